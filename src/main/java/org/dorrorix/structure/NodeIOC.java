package org.dorrorix.structure;

/**
 * An I/O cell; slots 0-23 lie at (idx, -1), 24-47 at (idx-24, 24), 48-71 at (-1, idx-48) and
 * 72-95 at (24, idx-72).
 */
public class NodeIOC extends IndexedNode {
	public NodeIOC(int width) {
		super(width);
	}

	public static int posX(int idx) {
		// For example, idx 30 gives (6, 24) on the top row and idx 50 gives (-1, 2) on the left
		// column.
		return idx < 24 ? idx : idx < 48 ? idx-24 : idx < 72 ? -1 : 24;
	}

	public static int posY(int idx) {
		return idx < 24 ? -1 : idx < 48 ? 24 : idx < 72 ? idx-48 : idx-72;
	}

	public int posX() {
		return posX(idx);
	}

	public int posY() {
		return posY(idx);
	}
}
