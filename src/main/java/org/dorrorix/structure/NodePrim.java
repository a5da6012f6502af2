/*
 * names, widths and funcs are parallel arrays indexed by type; a type outside 0..8 throws
 * ArrayIndexOutOfBoundsException.
 */
package org.dorrorix.structure;

/**
 * A gate; its type indexes names.
 */
public class NodePrim extends NodeLUT {
	public static String[] names = {"INV", "XOR2", "AND2", "OR2", "NAND2", "NOR2", "GND", "VCC", "BUF"};
	private static final int[] widths = {2, 3, 3, 3, 3, 3, 1, 1, 2};
	private static final byte[] funcs = {0x01, 0x06, 0x08, 0x0E, 0x07, 0x01, 0x00, 0x01, 0x02};

	public NodePrim(int type) {
		super(widths[type]);
		func[0] = funcs[type];
	}
}
