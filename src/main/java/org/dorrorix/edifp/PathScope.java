/*
 * Library, cell, instance, port, bit and net that a parse step refers to.
 */
package org.dorrorix.edifp;

class PathScope {
	Edif edif;
	Library lib;
	Cell cell;
	Instance inst;
	Port port;
	int port_i;
    ENet net;

	void copyFrom(PathScope c) {
		edif=c.edif;
		lib=c.lib;
		cell=c.cell;
		inst=c.inst;
		port=c.port;
		net=c.net;
	}
}
