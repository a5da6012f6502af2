package org.dorrorix.verilogp;

import java.util.Hashtable;

/**
 * Names to objects: keyword k is Integer k, GTech row k is Integer 10+k, declared names are their
 * Net or Range.
 */
class Dictionary {
	/**
	 * Keyword k maps to Integer k. This list must stay under 10 long, or its codes clash with
	 * GTech rows.
	 */
	static final String[] keywords = {"module", "endmodule", "wire", "input", "output", "assign"};

	private Hashtable table = new Hashtable();

	Dictionary() {
		for (int i=0; i<keywords.length; i++)
			table.put(keywords[i], Integer.valueOf(i));
		for (int i=0; i<GTech.prim.length; i++)
			table.put(GTech.prim[i][0], Integer.valueOf(10+i));
	}

	void add(String name, Object obj) {
		// A later name replaces an earlier one, keywords included.
		table.put(name, obj);
	}

	/**
	 * Null when absent.
	 */
	Object get(String name) {
		return table.get(name);
	}
}
