package org.dorrorix.edifp;

import java.util.Vector;

/**
 * A cell instance; link is its graph node index, set in Convert.
 */
class Instance {
	String name;
	Cell cell;		//Cell reference.
	Vector nets = new Vector();	//Vector of Net
	int link; //Auxiliary value for linking purposes. -1 for null value
}
