package org.dorrorix.structure;

/**
 * Cuts a combinational loop during labeling: in (0), out (1).
 */
public class NodeCycleBreak extends Node {
	public NodeCycleBreak() {
		super(2);
		// The cut splits the loop into a net that is only read and a net that is only driven.
		dir[0] = 1;
		dir[1] = 2;
	}
}
