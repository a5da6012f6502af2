package org.dorrorix;

import java.io.PrintWriter;

/**
 * Settings shared by every part of the flow.
 */
public class Conf {
	/**
	 * Folder of the netlist, ending in a separator, or empty; every netlist path starts with it.
	 */
	public static String sdir = "";
	public static PrintWriter log = new PrintWriter(System.err, true);
	/**
	 * Set by the -d and -v flags of Main.
	 */
	public static boolean debug = false;
	public static boolean verbose = false;
}
