/*
 * Lexer token: a type code from sym plus an optional value, printed as #type(value).
 */
package org.dorrorix.edifp;

class Symbol {
	Object value = null;
	int type;

	Symbol(int type) {
		this.type = type;
	}

	Symbol(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	public String toString() {
		if (value!=null)
			return "#"+ type +"("+value+")";
		else
			return "#"+ type;
	}
}
