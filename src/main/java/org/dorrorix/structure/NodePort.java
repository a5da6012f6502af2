package org.dorrorix.structure;

import org.dorrorix.edifp.Port;

/**
 * A top-level port: an input port drives its net inside the design, an output port reads it.
 */
public class NodePort extends NodeIOC {
	public NodePort(int dir) {
		super(1);
		// The pin's direction is the port's own, inverted, as the class comment describes.
		this.dir[0] = Port.invertDirection(dir);
	}
}
