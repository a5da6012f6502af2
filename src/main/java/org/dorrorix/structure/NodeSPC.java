/*
 * A bare node of the given width; every pin's dir stays 0.
 */
package org.dorrorix.structure;

public class NodeSPC extends Node {
	public NodeSPC(int width) {
		super(width);
	}
}
