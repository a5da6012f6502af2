package org.dorrorix.edifp;

import java.util.Vector;

class ENet {
	String name;
	Vector inst = new Vector(); //Vector of Instance
	Vector ports = new Vector(); //Vector of Port
	/**
	 * Parallel lists: entry j of inst, ports and ports_i is one connection. A null inst means a
	 * top-level port.
	 */
	Vector ports_i = new Vector(); //Vector of Integer
}
