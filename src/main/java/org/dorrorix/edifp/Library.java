package org.dorrorix.edifp;

import java.util.Vector;

class Library {
	String name;
	Vector cells=new Vector(); //Vector of Cell
	/**
	 * True for libraries read from an external block.
	 */
	boolean external;
}
