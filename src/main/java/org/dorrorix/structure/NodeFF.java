package org.dorrorix.structure;

/**
 * A flip-flop: D (0), clock (1), Q (2).
 */
public class NodeFF extends Node {
	public NodeFF() {
		super(3);
		// The pin order D, clock, Q is what NodeGPC reads as ff.ports[1] and ff.ports[2].
		dir[0] = 1;
		dir[1] = 1;
		dir[2] = 2;
	}
}
