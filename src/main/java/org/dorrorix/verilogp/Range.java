package org.dorrorix.verilogp;

/**
 * Vector of nets declared with a [msb:lsb] range.
 */
 
class Range {
		/**
		 * array[0] holds bit msb. inc is -1 when msb is greater than lsb, otherwise +1, and each
		 * element is a Net.
		 */
		int msb;
		int lsb;
		int inc;
		String name;
		Object array[];
}
