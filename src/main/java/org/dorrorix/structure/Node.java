package org.dorrorix.structure;

/**
 * A node with width pins. ports[i], dir[i] and weight[i] belong to pin i.
 */
public class Node implements Cloneable {
	public String name;
	public int width;
	public Net[] ports;
	/**
	 * 1: the pin reads its net, 2: it drives it (as edifp.Port.INPUT and OUTPUT).
	 */
	public int[] dir;
	/**
	 * Pull of each pin in force-directed placement.
	 */
	public float[] weight;

	public int x, y;
	public float fx, fy, nfx, nfy;
	public int temp;
	public boolean flag, visited;
	public Node link;

	public Node(int width) {
		this.width = width;
		ports = new Net[width];
		dir = new int[width];
		weight = new float[width];
		for (int i=0; i<width; i++)
			weight[i] = 1;
	}

	/**
	 * The copy has its own ports, dir and weight arrays.
	 */
	public Object clone() {
		try {
			// The shallow copy shares the Net objects and the link pointer with the original; only
			// the three arrays are new.
			Node n = (Node)super.clone();
			n.ports = (Net[])ports.clone();
			n.dir = (int[])dir.clone();
			n.weight = (float[])weight.clone();
			return n;
		} catch (CloneNotSupportedException e) {
			// This cannot happen because Node implements Cloneable.
			throw new Error(e);
		}
	}
}
