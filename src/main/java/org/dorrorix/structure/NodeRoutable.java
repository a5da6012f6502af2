package org.dorrorix.structure;

/**
 * A cell of the routing grid. Each cell has 8 wires out: single lines to the 4 next cells and
 * double lines to the cells 2 away.
 */
public class NodeRoutable extends Node {
	public static int[][] neighCoor = {{0,1},{1,0},{0,-1},{-1,0},{0,2},{2,0},{0,-2},{-2,0}};

	public NodeRoutable[] neigh = new NodeRoutable[8]; // null off the grid
	public Net[] segments = new Net[8]; // net holding the wire leaving through that side
	public int nSegments = 8; // free segments
	public int portsUnassigned; // bit j set while input pin j waits for its net
	public float cost; // wavefront cost

	public NodeRoutable(int width) {
		super(width);
	}

	/**
	 * The side pointing back.
	 */
	public static int opposite(int side) {
		// Flipping bit 1 pairs 0 with 2, 1 with 3, 4 with 6 and 5 with 7, which are the opposite
		// entries of neighCoor.
		return side ^ 2;
	}

	/**
	 * The base cell accepts any pin on any side.
	 */
	public boolean isConnectable(int port, int side) {
		return true;
	}

	public float calcCost(int side) {
		// Every side costs the same in the base cell.
		return 1;
	}
}
