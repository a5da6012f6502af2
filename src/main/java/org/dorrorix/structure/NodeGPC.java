package org.dorrorix.structure;

/**
 * A GPC cell: a LUT of up to 5 inputs and the flip-flop it feeds. Pins 0-4 are the LUT's inputs,
 * 5 the flip-flop's clock, 6 the output. Slot idx in 0..575 lies at (idx % 24, idx / 24).
 */
public class NodeGPC extends IndexedNode {
	/**
	 * Holds the LUT after packing; it keeps its own function table.
	 */
	public NodeLUT a;

	/**
	 * A pin that has nothing gets unused. With replace, a and ff give way to the GPC on the nets
	 * of its pins.
	 */
	public NodeGPC(NodeLUT a, NodeFF ff, boolean replace, Net unused) {
		super(7);
		this.a = a;
		name = a.name;
		for (int i=0; i<6; i++) {
			dir[i] = 1;
			// LUT inputs fill pins 0.. in order, and the rest get unused. For example, a 2-input
			// LUT fills pins 0 and 1, and pins 2 to 5 get unused.
			ports[i] = i < a.OUT ? a.ports[i] : unused;
		}
		if (ff != null)
			ports[5] = ff.ports[1];
		dir[6] = 2;
		// Without a flip-flop the GPC drives the LUT's own output net.
		ports[6] = ff != null ? ff.ports[2] : a.ports[a.OUT];
		if (replace)
			for (int i=0; i<width; i++) {
				Net net = ports[i];
				if (net == null)
					continue;
				// Every reading entry is rewritten, so a net read twice by a or ff lists the GPC
				// twice.
				for (int j=0; j<net.inputs.size(); j++)
					if (net.inputs.elementAt(j) == a || net.inputs.elementAt(j) == ff)
						net.inputs.setElementAt(this, j);
				if (net.output == a || net.output == ff)
					net.output = this;
			}
	}

	/**
	 * For example, (5, 2) gives 2*24+5 = 53, and posX(53) = 5, posY(53) = 2.
	 */
	public static int indexOf(int x, int y) {
		return y*24 + x;
	}

	public static int posX(int idx) {
		return idx % 24;
	}

	public static int posY(int idx) {
		return idx / 24;
	}

	public int posX() {
		return posX(idx);
	}

	public int posY() {
		return posY(idx);
	}
}
