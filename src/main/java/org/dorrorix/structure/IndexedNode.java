package org.dorrorix.structure;

/**
 * A routable node that takes a numbered slot.
 */
public abstract class IndexedNode extends NodeRoutable {
	/**
	 * The slot number. Its meaning, and the position it stands for, is set by each subclass.
	 */
	public int idx;

	public IndexedNode(int width) {
		super(width);
	}
}
