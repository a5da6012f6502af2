package org.dorrorix.verilogp;

/**
 * GTECH cells: row k is the cell name, then its pin names in port order. The parser gives row k
 * the keyword code 10+k.
 */
class GTech {
	/**
	 * 13 rows, so codes 10..22. A row's pin names give the port order of that cell.
	 */
	static String[][] prim = {
		{"GTECH_AND2", "A", "B", "Z"},
		{"GTECH_OR2", "A", "B", "Z"},
		{"GTECH_XOR2", "A", "B", "Z"},
		{"GTECH_NOT", "A", "Z"},
		{"GTECH_FD1", "D", "CP", "Q", "QN"},
		{"GTECH_MUX2", "A", "B", "S", "Z"},
		{"GTECH_ZERO", "Z"},
		{"GTECH_NAND2", "A", "B", "Z"},
		{"GTECH_LD1", "D", "G", "Q", "QN"},
		{"GTECH_TBUF", "A", "E", "Z"},
		{"GTECH_FD2", "D", "CP", "Q", "QN", "CD"},
		{"GTECH_BUF", "A", "Z"},
		{"GTECH_ONE", "Z"},
	};
}
