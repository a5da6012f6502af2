/*
 * Parsed EDIF file: name, three-part version, libraries and top design cell.
 */
package org.dorrorix.edifp;

import java.util.Vector;

class Edif {
	String name;
	int version[]=new int[3];
	Vector libraries= new Vector(); //Vector of Library
	Cell design;
}
