package org.dorrorix.structure;

import java.util.Vector;

public class Graph {
	public String name;
	public Vector nodes = new Vector(); // Vector of Node
	public Vector nets = new Vector(); // Vector of Net
	/**
	 * global[0] the constant-0 net, global[1] the constant-1 net; in neither vector, no driver.
	 */
	public NetGlobal[] global = {new NetGlobal(), new NetGlobal()};
	/**
	 * The routing grid: pos[x+1][y+1] for x, y in -1..24, the GPC area and the I/O ring.
	 */
	public NodeRoutable[][] pos;

	public Graph() {
		global[0].name = "GND";
		global[1].name = "VCC";
	}

	/**
	 * Every node gets x in 0..w-1 and y in 0..h-1, and positions may repeat.
	 */
	public void setRandomPositions(int w, int h) {
		for (int i=0; i<nodes.size(); i++) {
			Node n = (Node)nodes.elementAt(i);
			n.x = (int)(Math.random()*w);
			n.y = (int)(Math.random()*h);
		}
	}

	public void createFloatPositions() {
		for (int i=0; i<nodes.size(); i++) {
			Node n = (Node)nodes.elementAt(i);
			n.fx = n.x;
			n.fy = n.y;
		}
	}

	/**
	 * Lays the grid out from the nodes' positions, empty cells where no node is, and frees every
	 * segment and input pin.
	 */
	public void emptySegments() {
		// The grid is 26 by 26: the 24 by 24 GPC area plus the ring at -1 and 24. A node outside
		// -1..24, or one that is not a NodeRoutable, throws here.
		pos = new NodeRoutable[26][26];
		for (int i=0; i<nodes.size(); i++) {
			NodeRoutable n = (NodeRoutable)nodes.elementAt(i);
			pos[n.x+1][n.y+1] = n;
		}
		for (int x=0; x<26; x++)
			for (int y=0; y<26; y++)
				if (pos[x][y] == null) {
					// Cells no node holds, the four corners among them, get a zero-pin filler, so
					// every neighbour link leads to an object.
					pos[x][y] = new NodeRoutable(0);
					pos[x][y].x = x-1;
					pos[x][y].y = y-1;
				}
		for (int x=0; x<26; x++)
			for (int y=0; y<26; y++) {
				NodeRoutable n = pos[x][y];
				for (int k=0; k<8; k++) {
					int nx = x+NodeRoutable.neighCoor[k][0], ny = y+NodeRoutable.neighCoor[k][1];
					// Links that would leave the grid are null. This covers the double lines too,
					// which reach 2 cells.
					n.neigh[k] = nx >= 0 && nx < 26 && ny >= 0 && ny < 26 ? pos[nx][ny] : null;
					n.segments[k] = null;
				}
				n.nSegments = 8;
				n.portsUnassigned = 0;
				// Only reading pins (dir 1) wait for a net; driving pins never get a bit.
				for (int j=0; j<n.width; j++)
					if (n.dir[j] == 1)
						n.portsUnassigned |= 1 << j;
				n.temp = 0;
			}
	}

	public void clearNodes() {
		for (int x=0; x<pos.length; x++)
			for (int y=0; y<pos[x].length; y++)
				pos[x][y].cost = Float.MAX_VALUE;
	}
}
