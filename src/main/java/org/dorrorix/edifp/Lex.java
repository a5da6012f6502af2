/*
 * Splits an EDIF byte stream into tokens, one per call to getToken, reading ahead by at most one
 * character and pushing it back. A token is a parenthesis, a quoted string, a signed integer, a
 * keyword from the fixed list, or an ID for any other word or single character.
 */
package org.dorrorix.edifp;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Hashtable;

/**
 * EDIF lexer: parentheses, strings, integers, keywords of sym (compared without case) and other
 * words as IDs.
 */
class Lex {
	/**
	 * Maps lower-cased keyword text to its code, so EDIF, edif and Edif all give the same token.
	 */
	private static final Hashtable keywords = new Hashtable();
	static {
		String[] names = {"inout", "input", "output", "edif", "edifVersion", "library", "view",
			"net", "interface", "port", "direction", "rename", "contents", "instance", "viewRef",
			"cellRef", "portRef", "instanceRef", "libraryRef", "property", "joined", "design",
			"cell", "viewType", "netlist", "external", "array", "member"};
		// Keyword codes run from sym.INOUT in this order.
		for (int i=0; i<names.length; i++)
			keywords.put(names[i].toLowerCase(), Integer.valueOf(sym.INOUT+i));
	}

	private PushbackInputStream in;

	Lex(InputStream in) {
		this.in = new PushbackInputStream(in);
	}

	private static boolean isWordChar(int c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '&';
	}

	/**
	 * End of stream (-1) is never pushed back, so the next read sees end of stream again.
	 */
	private void unread(int c) throws IOException {
		if (c >= 0)
			in.unread(c);
	}

	Symbol getToken() throws IOException {
		int c = in.read();
		while (c >= 0 && Character.isWhitespace(c))
			c = in.read();
		if (c < 0)
			return new Symbol(sym.EOF);
		if (c == '(')
			return new Symbol(sym.LPAREN);
		if (c == ')')
			return new Symbol(sym.RPAREN);
		StringBuffer s = new StringBuffer();
		// Strings have no escapes; an unclosed string ends at end of stream.
		if (c == '"') {
			for (c = in.read(); c >= 0 && c != '"'; c = in.read())
				s.append((char)c);
			return new Symbol(sym.STRING, s.toString());
		}
		// A sign not followed by a digit is a one-character ID; for example, "-3" gives NUMBER -3
		// but "- " gives ID "-".
		if (c == '-' || c == '+') {
			int d = in.read();
			unread(d);
			if (d < 0 || !Character.isDigit(d))
				return new Symbol(sym.ID, String.valueOf((char)c));
		}
		if (Character.isDigit(c) || c == '-' || c == '+') {
			s.append((char)c);
			for (c = in.read(); c >= 0 && Character.isDigit(c); c = in.read())
				s.append((char)c);
			unread(c);
			// Integer.valueOf throws NumberFormatException when the digits overflow an int.
			return new Symbol(sym.NUMBER, Integer.valueOf(s.toString()));
		}
		// Any other non-word character becomes a one-character ID.
		if (!isWordChar(c))
			return new Symbol(sym.ID, String.valueOf((char)c));
		for (; c >= 0 && isWordChar(c); c = in.read())
			s.append((char)c);
		unread(c);
		// A keyword's code is sym.INOUT plus its position in the list; for example, edifVersion is
		// sym.INOUT+4.
		Integer k = (Integer)keywords.get(s.toString().toLowerCase());
		if (k != null)
			return new Symbol(k.intValue());
		return new Symbol(sym.ID, s.toString());
	}
}
