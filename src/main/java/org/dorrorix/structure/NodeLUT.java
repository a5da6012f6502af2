package org.dorrorix.structure;

/**
 * A look-up table: pins 0..OUT-1 read, pin OUT drives. Input pin 0 is the most significant bit
 * of a table index.
 */
public class NodeLUT extends Node {
	public final int OUT;
	public byte[] func; // truth table, 8 entries a byte

	public NodeLUT(int width) {
		super(width);
		// The table has 2^OUT entries. For example, OUT 5 needs 32 bits, which is 4 bytes, and OUT
		// 0 still needs 1 byte.
		OUT = width-1;
		for (int i=0; i<OUT; i++)
			dir[i] = 1;
		dir[OUT] = 2;
		func = new byte[((1 << OUT) + 7) / 8];
	}

	public int calc(int i) {
		// Entry i is bit i&7 of byte i>>3. For example, i = 10 is bit 2 of byte 1.
		return (func[i>>3] >> (i&7)) & 1;
	}
}
