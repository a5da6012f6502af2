/*
 * Cell port with a direction code and bit width. invertDirection swaps INPUT and OUTPUT, keeps
 * INOUT and maps other codes to 0.
 */
package org.dorrorix.edifp;

public class Port {
	public static final int INPUT=1;
	public static final int OUTPUT=2;
	public static final int INOUT=3;
	public final static String[] IONames={"null","INPUT","OUTPUT","INOUT"};
    String name;
	int direction;
	int width;
    ENet net;

	public final static int invertDirection(int d) {
		switch(d) {
			case INPUT: return OUTPUT;
			case OUTPUT: return INPUT;
			case INOUT: return INOUT;
			default: return 0;
		}
	}
}
