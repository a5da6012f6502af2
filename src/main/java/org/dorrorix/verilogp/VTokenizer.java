package org.dorrorix.verilogp;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * VTokenizer extends StreamTokenizer by handling back slash, 
 * signed numbers, numbers of the format <n>'<c><number> and
 * /* ... *&#47; and // ...  style comments.
 **/
class VTokenizer extends StreamTokenizer  {
    /**
     * Width of the last number parsed. Negation leaves it unchanged.
     */
    public int nbits = 0;

    /**
     * Constructor. Initializes StreamTokenizer, including
     * the handling of comments
     **/
    VTokenizer(Reader reader) {
        super(reader);
        slashSlashComments(true);
        slashStarComments(true);
        setTable();
	wordChars(128, 255); // IDs can have chars > 127
    }

    static final int EOF = TT_EOF;
    static final int NUMBER = TT_NUMBER;
    static final int LPAREN = '(';
    static final int RPAREN = ')';
    static final int COMMA = ',';
    static final int COLON = ':';
    static final int DOT = '.';
    static final int SEMI = ';';
    static final int LBRACKET = '[';
    static final int RBRACKET = ']';
    static final int NOT = '~';
    static final int AND = '&';
    static final int OR =  '|';
    static final int XOR = '^';
    static final int EQUAL = '=';
    static final int BSLASH = '\\';
    static final int LCBRACKET = '{';
    static final int RCBRACKET = '}';


    /**
     * Reads the next token from the reader and returns an int indicating
     * its type. For Verilog the token types are TT_EOF, NUMBER, or any
     * single character. Any other token is a word and fetched by
     * reading sval. Verilog has numbers in the form 12 'h3fc0 etc. and
     * negative numbers. Processing is done here to recognize such
     * inputs. Back slash is recognized and the following word is assembled
     * from every non-whitespace character
     **/
    public int nextToken() throws IOException {
	int c = super.nextToken();
	if (c == '\\') {
	    // all non-whitespace characters are part of the word
	    wordChars(33, 127);
	    c = super.nextToken();
	    // Restores the normal table, so the widened word set applies to the escaped token only.
	    setTable();
	} else if (c == TT_WORD) {
	    // Is the word a  number?
	    if (Character.isDigit(sval.charAt(0)) || sval.charAt(0) == '\'') {
		nval = parseNumber(sval);
		return TT_NUMBER;
	    }
	} else if (c == '-') {
	    // Recursive call, so a sized number can also be negated; if no number follows, that token
	    // is pushed back and '-' is returned alone.
	    if (nextToken() == TT_NUMBER) {	// now get the nval
		nval = -nval;
		return TT_NUMBER;
	    }
	    pushBack();		// if not a number
	}
	return c;
    }

    /**
     * Parses a plain decimal number, a sized number such as 8'hff
     * or an unsized one such as 'hff, and sets nbits to its width.
     **/
    private int parseNumber(String s) {
	int i = 0;
	int end = s.length();
	while (i < end && Character.isDigit(s.charAt(i))) i++;
	// An unsized number such as 'b101 takes up to 32 digits, and its width is its bit length.
	int nbOfBits = i == 0 ? 32 : Integer.parseInt(s.substring(0, i));
	int result = nbOfBits;
	if (s.length() == i) {
	    nbits = 0;
	    // Bit length of a plain number: 12 is 1100, so nbits is 4. Zero still counts as 1 bit.
	    while (result != 0) {
		result >>= 1;
		nbits += 1;
	    }
	    nbits = Math.max(nbits, 1);
	    return nbOfBits;
	}
	if (s.charAt(i) != '\'') throw new Error("\"'\" expected");
	char base = s.charAt(i+1);
	String number = s.substring(i+2);
	// Lets hex digits a-f through; the base letter itself must still be lowercase.
	number = number.toUpperCase();
	end = number.length();
	result = 0;
	// Compares the digit count, not the value, to the width. 4'b10101 is rejected; 8'hff gives 255
	// with nbits 8.
	if (end > nbOfBits) {
	    throw new Error("Number too large.");
	}
	nbits = nbOfBits;
	switch (base) {
	case 'b':
	    for (i = 0; i < end; i++) {
		switch (number.charAt(i)) {
		case '0':
		    result *= 2;
		    break;
		case '1':
		    result = 2*result + 1;
		    break;
		default:
		    throw new Error("Invalid binary number");
		}
	    }
	    break;
	case 'o':
	    for (i = 0; i < end; i++) {
		if (number.charAt(i) < '0' ||
		    number.charAt(i) > '7') {
		    throw new Error("Invalid octal number");
		}
		result = 8*result + number.charAt(i) - '0';
	    }
	    break;
	case 'd':
	    for (i = 0; i < end; i++) {
		if (!Character.isDigit(number.charAt(i)))
		    throw new Error("Invalid decimal number");
		result = 10*result + number.charAt(i) - '0';
	    }
	    break;
	case 'h':
	    for (i = 0; i < end; i++) {
		if (Character.isDigit(number.charAt(i))) {
		    result = 16*result + number.charAt(i) - '0';
		} else if (number.charAt(i) >= 'A' &&
			number.charAt(i) <= 'F') {
		    result = 16*result + number.charAt(i)-'A'+10;
		} else {
		    throw new Error("Invalid hex number");
		}
	    }
	    break;
	default:
	    throw new Error("Invalid number format.");
	}
	if (s.charAt(0) == '\'') nbits = Math.max(32 - Integer.numberOfLeadingZeros(result), 1);
	return result;
    }

    /**
     * Selects ordinary chars and word chars. '_' is set
     * as a wordChar, ie. it can appear in identifiers.
     **/
    private void setTable() {
	whitespaceChars(0,32);
	// Clears StreamTokenizer's default number parsing on digits, '-' and '.', so numbers arrive as
	// words for parseNumber. Later calls override earlier ones, so this must precede the wordChars
	// calls.
	ordinaryChars(33,64);
	wordChars('A','Z');
	// This range ends at 'a' (97) and covers '_'; the following wordChars calls restore both.
	ordinaryChars(91,97);
	wordChars('a','z');
	ordinaryChars(123, 127);
	wordChars('_', '_');
	wordChars('0', '9');
	wordChars('\'', '\'');	// sized numbers like 8'hff form one word
	ordinaryChar('.');
	quoteChar('"');
    }
}
