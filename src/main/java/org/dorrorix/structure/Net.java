package org.dorrorix.structure;

import java.util.Vector;

public class Net {
	public String name;
	/**
	 * A node with two pins on this net appears twice.
	 */
	public Vector inputs = new Vector(); // Vector of Node, one entry per reading pin
	public Node output; // driver
	/**
	 * Any code may use and change this field.
	 */
	public Net link; // scratch pointer
	public float cost;
}
