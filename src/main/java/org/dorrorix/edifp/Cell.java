package org.dorrorix.edifp;

import java.util.Vector;

/**
 * A cell read from EDIF; ports, instances and nets belong to its view.
 */
class Cell {
	String name;

	Vector ports = new Vector(); // Vector of Port
	Vector inst = new Vector(); // Vector of Instance
	Vector nets = new Vector(); // Vector of ENet
	String view;// Type of view
}
