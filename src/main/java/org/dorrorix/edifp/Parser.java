/*
 * Recursive-descent parser that reads EDIF netlist tokens into Edif, Library, Cell, Port, Instance
 * and ENet objects, then hands the Edif to Convert to get a Graph. Each construct method is
 * entered just after its keyword and loops on checkEmpty, dispatching on the next keyword and
 * skipping unknown blocks whole. curPath holds the objects being built, so nested methods attach
 * children to them. refPath receives the targets of reference lookups, which resolveRef fills from
 * nested qualifiers. Any syntax or reference error closes the log and throws Error.
 */
package org.dorrorix.edifp;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.Vector;

import org.dorrorix.Conf;
import org.dorrorix.structure.Graph;

public class Parser {
	private static boolean debug = false;
	private Lex lex;
	private static PrintWriter err;
	
	/**
	 * Side outputs of the latest getID: realName, numArray (array width, 1 if none) and arrayElt
	 * (member index, 0 if none). Every getID call resets the last two, so callers must read them
	 * at once.
	 */
	private String realName;
	private int numArray;
	private int arrayElt;

	/**
	 * Objects currently being defined; each construct method sets its own level before parsing
	 * children that read it.
	 */
	private PathScope curPath = new PathScope();
	/**
	 * Targets found by the last reference lookup; each lookup overwrites it, so callers read it
	 * right after the call.
	 */
	private PathScope refPath = new PathScope();
	
	public Parser(Lex lex) {
		this.lex = lex;
	}
	
	private void _interface() throws Exception {
		/*
		 * If there is nothing this will fail and generate an error 
		 */
		boolean donep = checkEmpty();
		
		while (!donep) {
	
			Symbol tok = next();
			switch (tok.type) {
				case sym.PORT:
				port();
				break;
				default:
				skipBlock(tok);
			}
	
			donep = checkEmpty();
		}

	}
	
	/**
	 * The cell is added to the current library before its body is read, so later cellRef or
	 * viewRef lookups in that library can find it.
	 */
	private void cell() throws Exception {
		Cell cell = new Cell();
		curPath.cell = cell;
		cell.name = getID();
		curPath.lib.cells.addElement(cell);

		/*
		 * If there is nothing this will fail and generate an error 
		 */
		boolean donep = checkEmpty();

		while (!donep) {
		
			Symbol tok = next();
			switch (tok.type) {
				case sym.VIEW:
				view();
				break;
				default:
				skipBlock(tok);
			}

			donep = checkEmpty();
		}
	}
	
	/*
	 * Returns a reference in field cell of refPath.
	 */
	private void cellRef() throws Exception {
		// A nested libraryRef is resolved first; without one, the current library is searched and
		// the first case-insensitive name match wins.
		String name = getID();
		refPath.lib=null;
		resolveRef(1);
		if(refPath.lib==null)refPath.lib= curPath.lib;
		Vector v=refPath.lib.cells;
		int i = -1;
		for (int j = 0; i < 0 && j < v.size(); j++)
			if (name.equalsIgnoreCase(((Cell)v.elementAt(j)).name))
				i=j;
		if (i >= 0)
			refPath.cell=(Cell)v.elementAt(i);
		else
			error("Invalid reference '"+name+"'.");
	}
	
	/**
	 * A '(' means another element follows and is consumed, so the next token read is that
	 * element's keyword. A ')' ends the enclosing block; anything else is an error.
	 */
	private boolean checkEmpty() throws Exception  {
		Symbol tok = next();
		if (tok.type == sym.LPAREN)
			return false;
		if (tok.type == sym.RPAREN) {
	
			return true;
		}
		error(sym.RPAREN);
		return false;
	}
	
	private void contents() throws Exception {
		/*
		 * If there is nothing this will fail and generate an error 
		 */
		boolean donep = checkEmpty();

		while (!donep) {
		
			Symbol tok = next();
			switch (tok.type) {		
				case sym.INSTANCE:
				instance();
				break;
				case sym.NET:
				net();
				break;
				default:
				skipBlock(tok);
			}

			donep = checkEmpty();
		}
	}
	
	/**
	 * Only cellRef is read here; the referenced cell becomes the design that Convert turns into
	 * the graph.
	 */
	private void design() throws Exception {
		getID();

		/*
		 * If there is nothing this will fail and generate an error 
		 */
		boolean donep = checkEmpty();

		while (!donep) {
		
			Symbol tok = next();
			switch (tok.type) {		
				case sym.CELLREF:
				cellRef();
				curPath.edif.design = refPath.cell;
				break;
				default:
				skipBlock(tok);
			}

			donep = checkEmpty();
		}
	}
	
	/**
	 * Parses a reference's optional nested qualifiers and resolves those allowed at this level
	 * into refPath, skipping the rest. Level 1 allows libraryRef, 2 adds cellRef, 3 adds viewRef,
	 * 4 adds instanceRef and net, and 5 adds portRef. It consumes input through the reference's
	 * own closing ')'.
	 */
	private void resolveRef(int level) throws Exception {
		boolean donep = checkEmpty();
		while (!donep) {
		
			Symbol tok = next();
			switch (tok.type) {
				case sym.CELLREF:
				if(level>=2)cellRef();
				else skipBlock(tok);
				break;
				case sym.LIBRARYREF:
				if(level>=1)libraryRef();
				else skipBlock(tok);
				break;
				case sym.VIEWREF:
				if(level>=3)viewRef();
				else skipBlock(tok);
				break;
				case sym.NET:
				if(level>=4)netRef();
				else skipBlock(tok);
				break;
				case sym.PORTREF:
				if(level>=5)portRef();
				else skipBlock(tok);
				break;
				case sym.INSTANCEREF:
				if(level>=4)instanceRef();
				else skipBlock(tok);
				break;

				default:
				skipBlock(tok);
			}
			donep = checkEmpty();
		}
	}
	
	/**
	 * The file must open with '(edif name'; the version block holds three numbers.
	 */
	private Graph edif() throws Exception {
		lp();
		get(sym.EDIF);
	
		Edif edif = new Edif(); 

		curPath.edif = edif;

		edif.name = getID();
		if(debug)err.println(edif.name);

		/*
		 * If there is nothing this will fail and generate an error 
		 */
		boolean donep = checkEmpty();

		while (!donep) {
			Symbol tok = next();
	
			switch (tok.type) {
				case sym.EDIFV:
				edif.version[0]=getNum();
				edif.version[1]=getNum();
				edif.version[2]=getNum();
				rp();
				break;
	
				case sym.LIBRARY:
				library();
				break;
				case sym.EXTERNAL:
				external();
				break;
				case sym.DESIGN:
				design();
				break;
				default:
				skipBlock(tok);
			}
	
			// Check for end
			donep = checkEmpty();
		}

		// Conversion starts only after the whole file has been parsed, so every reference has
		// already been looked up.
		Convert c=new Convert(edif);
		return c.graph;

	}
	
	/*
	 * Parser Utilities for simple tasks
	 */
	void error(int expected) {
		error("Invalid token found (expected #"+expected+").");
	}

	/**
	 * Prints the message, closes the shared log and throws Error, so parsing stops at the first
	 * problem.
	 */
	void error(String expected) {
		err.println();
		err.println(expected);
		err.close();
		throw new Error(expected);
	}
	
	/**
	 * Works like library() but marks the library external; its cells are still defined here and
	 * can be referenced.
	 */
	private void external() throws Exception {
		Library lib = new Library();
		lib.external=true;
		curPath.lib = lib;
		curPath.edif.libraries.addElement(lib);

		lib.name = getID();

		/*
		 * If there is nothing this will fail and generate an error 
		 */
		boolean donep = checkEmpty();

		while (!donep) {
			
			Symbol tok = next();
			switch (tok.type) {
				case sym.CELL:
				cell();
				break;
				default:
				skipBlock(tok);
			}

			donep = checkEmpty();
		}
	}
	
	/**
	 * error always throws, so the final return is reached only with a matching token.
	 */
	private Symbol get(int expected) throws Exception {
		Symbol tok = next();
		if (tok.type == expected)
			return tok;

		error(expected);
	
		return tok;
	}
	
	private String getID() throws Exception {
		return getID(false);
	}
	
	/**
	 * Accepts a plain identifier, the keywords net or netlist used as names, or a parenthesized
	 * form handled by rename. With a plain name, width stays 1 and element stays 0.
	 */
	private String getID(boolean isArray) throws Exception {
		Symbol tok = next();

		numArray=1;
		arrayElt=0;
		switch (tok.type) {
			case sym.LPAREN:
			tok.value = rename (isArray);
			break;
	
			case sym.ID:
			realName = (String)tok.value;
			break;
	
			case sym.NET:
			tok.value = "net";
			tok.type = sym.ID;
			realName = (String)tok.value;
			break;
	
			case sym.NETLIST:
			tok.value = "netlist";
			tok.type = sym.ID;
			realName = (String)tok.value;
			break;
	
			default:
			error("Invalid ID");
		}
	
		return (String)tok.value;
	}
	
	private int getNum() throws Exception {
		return ((Integer)get(sym.NUMBER).value).intValue();
	}
	
	private void instance() throws Exception {
		Instance inst = new Instance();
		curPath.inst=inst;
		inst.name=getID();
		curPath.cell.inst.addElement(inst);

		/*
		 * If there is nothing this will fail and generate an error 
		 */
		boolean donep = checkEmpty();

		while (!donep) {
		
			Symbol tok = next();
			switch (tok.type) {
			
	
				case sym.VIEWREF:
				viewRef();
				// refPath.cell is set by the cellRef nested inside this viewRef, through
				// resolveRef.
				inst.cell = refPath.cell;
				break;
	
				
				case sym.PROPERTY:
				property(inst);
				break;
				default:
				skipBlock(tok);
			}

			donep = checkEmpty();
		}
	}
	
	/**
	 * A nested view or cell qualifier is resolved first; without one, the instance is searched in
	 * the current cell.
	 */
	private void instanceRef() throws Exception {
		String name = getID();
		refPath.cell=null;
		resolveRef(3);
		if(refPath.cell==null)refPath.cell= curPath.cell;
		Vector v=refPath.cell.inst;
		int i = -1;
		for (int j = 0; i < 0 && j < v.size(); j++)
			if (name.equalsIgnoreCase(((Instance)v.elementAt(j)).name))
				i=j;

		if (i >= 0)
			refPath.inst = (Instance)v.elementAt(i);
		else {
			error("Invalid reference '"+name+"'.");
		}
	}
	
	/**
	 * Each portRef adds one endpoint to the current net as three parallel entries: instance (null
	 * for a port of the enclosing cell), port and bit index. Convert reads these lists by the same
	 * index.
	 */
	private void joined() throws Exception {
		/*
		 * If there is nothing this will fail and generate an error 
		 */
		boolean donep = checkEmpty();

		while (!donep) {
				
			Symbol tok = next();
			switch (tok.type) {
	
	
				case sym.PORTREF:
				portRef();
				curPath.net.inst.addElement(refPath.inst);
				curPath.net.ports.addElement(refPath.port);
				curPath.net.ports_i.addElement(new Integer(refPath.port_i));
				break;
	
				default:
				skipBlock(tok);
			}

			donep = checkEmpty();
		}
	}
	
	private void library() throws Exception {
		Library lib = new Library();
		lib.external=false;
		curPath.lib = lib;
		curPath.edif.libraries.addElement(lib);

		lib.name = getID();

		/*
		 * If there is nothing this will fail and generate an error 
		 */
		boolean donep = checkEmpty();

		while (!donep) {
			
			Symbol tok = next();
			switch (tok.type) {
	
				case sym.CELL:
				cell();
				break;
				default:
				skipBlock(tok);
			}

			donep = checkEmpty();
		}
	}
	
	private void libraryRef() throws Exception {
		String name = getID();
		// Libraries are matched by case-insensitive name among those parsed so far, so a library
		// must appear before it is referenced.
		rp(); //Data inside the parentheses is irrelevant
		Vector v=curPath.edif.libraries;
		int i = -1;
		for (int j = 0; i < 0 && j < v.size(); j++)
			if (name.equalsIgnoreCase(((Library)v.elementAt(j)).name))
				i=j;
		if (i >= 0)
			refPath.lib = (Library)v.elementAt(i);
		else
			error("Invalid reference '"+name+"'.");
	}
	
	private void lp() throws Exception {
		get(sym.LPAREN);
	}
	
	public static Graph main(String fname) throws Exception {
		// The file is opened relative to Conf.sdir. The shared log and debug flag are set before
		// parsing, and the stream is closed even when parsing throws.
		FileInputStream in = new FileInputStream(Conf.sdir+fname);
		Lex lex = new Lex(in);
		err=Conf.log;
		debug=Conf.debug;
	
		Parser parser = new Parser(lex);
	
		try {
			return parser.parse();
		} finally {
			in.close();
		}
	}
	
	private void net() throws Exception {
		ENet net = new ENet();
		// curPath.net lets joined() append this net's endpoints.
		curPath.net = net;
		net.name = getID();
		curPath.cell.nets.addElement(net);
		/*
		 * If there is nothing this will fail and generate an error 
		 */
		boolean donep = checkEmpty();

		while (!donep) {
		
			Symbol tok = next();
			switch (tok.type) {
			
	
				case sym.JOINED:
				joined();
				break;
	
				default:
				skipBlock(tok);
			}

			donep = checkEmpty();
		}
	
	}
	
	private void netRef() throws Exception {
		String name = getID();
		refPath.cell=null;
		resolveRef(3);
		if(refPath.cell==null)refPath.cell= curPath.cell;
		Vector v=refPath.cell.nets;
		int i = -1;
		for (int j = 0; i < 0 && j < v.size(); j++)
			if (name.equalsIgnoreCase(((ENet)v.elementAt(j)).name))
				i=j;

		if (i >= 0)
			refPath.net = (ENet) v.elementAt(i);
		else
			error("Invalid reference '"+name+"'.");
	}
	
	private Symbol next() throws Exception {
		Symbol tok = lex.getToken();
				
		if (debug) {
			err.print(tok);	
		}
		return tok;
	}
	
	public Graph parse() throws Exception {
		return edif();
	}
	
	private void port() throws Exception {
		Port port = new Port();
		curPath.port=port;
		port.name=getID(true);
		// Names are read with arrays allowed, so an array form sets the width from numArray;
		// otherwise the width is 1. The direction stays 0 if no direction block appears.
		port.width=numArray;
		curPath.cell.ports.addElement(port);

		/*
		 * If there is nothing this will fail and generate an error 
		 */
		boolean donep = checkEmpty();

		while (!donep) {
			
			Symbol tok = next();
			switch (tok.type) {
	
				case sym.DIRECTION:
				tok = next();
				switch(tok.type) {
					case sym.INOUT:
					port.direction = Port.INOUT;
					break;
					case sym.INPUT:
					port.direction = Port.INPUT;
					break;
					case sym.OUTPUT:
					port.direction = Port.OUTPUT;
					break;
					default:
					error(sym.OUTPUT);
				}
				rp();
				break;
	
				default:
				skipBlock(tok);
			}

			donep = checkEmpty();
		}


	}
	
	private void portRef() throws Exception {
		String name = getID();
		// Saved first, because the nested getID calls in resolveRef reset arrayElt.
		int n=arrayElt;
		Vector v;
		// Without an instanceRef the port belongs to the current cell, which Convert treats as a
		// top-level port. The bit must lie in 0..width-1; for example, member 4 of a width-4 port
		// is rejected.
		refPath.inst=null;
		resolveRef(4);
		if(refPath.inst==null)
			v= curPath.cell.ports;
		else
			v=refPath.inst.cell.ports;

		int i = -1;
		for (int j = 0; i < 0 && j < v.size(); j++)
			if (name.equalsIgnoreCase(((Port)v.elementAt(j)).name))
				i=j;

		if (i >= 0) {
			refPath.port = (Port)v.elementAt(i);
			refPath.port_i=n;
			if((n>=refPath.port.width)||n<0)error("Invalid index.");
		}
		else {
			error("Invalid reference '"+name+"'.");
		}
	}
	
	private void property(Instance inst) throws Exception {
		// Whatever the name, the single value block is skipped and the property's closing ')' is
		// then checked.
		String name = getID();

		if (name.equalsIgnoreCase("LIBVER")) {
			lp();
			skipBlock(next());
			rp();
		} else {

			lp();
			skipBlock(next());
			rp();
		}
	}
	
	/**
	 * Called after '(' inside a name. Each form consumes its own ')'. rename keeps the first
	 * identifier and puts the string in realName, member stores its index in arrayElt, and array
	 * stores its width in numArray. For example, (array data 8) returns "data" with numArray 8.
	 */
	private String rename(boolean allowArray) throws Exception {
		String returnValue = null;

		Symbol tok = next();
		switch (tok.type) {
			case sym.RENAME:
			returnValue = getID();
			realName = (String)get(sym.STRING).value;
			rp();
			break;
			case sym.MEMBER:
			returnValue = getID();
			arrayElt=getNum();
			rp();
			break;
			case sym.ARRAY:
			if(!allowArray)error("Array not allowed here.");
			returnValue = getID();
			numArray=getNum();
			rp();
			break;
			default:
			error("Renaming, member or array expected.");
		}
	
		return returnValue;
	}
	
	private void rp() throws Exception {
		get(sym.RPAREN);	
	}
	
	/**
	 * The caller has already consumed the block's '(' and keyword, so depth starts at 1 and nested
	 * parentheses are counted until the matching ')'. Property blocks are skipped without a
	 * report.
	 */
	private void skipBlock(Symbol tok) throws Exception {
		int blockLevel = 1;
	
		if (tok.type != sym.PROPERTY) {
			err.println ("Unknown token found: "+tok);
		}
	
		while (blockLevel>0) {
			tok = next();
			switch (tok.type) {
				case sym.LPAREN:
				blockLevel++;
				break;
				case sym.RPAREN:
				blockLevel--;
				break;
				// A file that ends inside the block lacks its closing parenthesis.
				case sym.EOF:
				error(sym.RPAREN);
				default:
			}
		}
	}
	
	private void view() throws Exception {
		// The view name stored on the cell is what viewRef later matches. A netlist view type is
		// accepted and other view types are skipped.
		curPath.cell.view = getID();

		/*
		 * If there is nothing this will fail and generate an error 
		 */
		boolean donep = checkEmpty();

		while (!donep) {
		
			Symbol tok = next();
			switch (tok.type) {
	
				case sym.VIEWTYPE:
					Symbol vt=next();
					if(vt.type==sym.NETLIST) {
						rp();
					}else {
						skipBlock(vt);
					}
					break;
				case sym.INTERFACE:
				_interface();
				break;
				case sym.CONTENTS:
				contents();
				break;
				default:
				skipBlock(tok);
			}

			donep = checkEmpty();
		}
	}
	
	/**
	 * The name is matched against the view names of cells in the referenced or current library.
	 * Level 2 also resolves a nested cellRef, which is what sets refPath.cell.
	 */
	private void viewRef() throws Exception {
		String name = getID();
		refPath.lib=null;
		resolveRef(2);
		if(refPath.lib==null)refPath.lib=curPath.lib;
		Vector v=refPath.lib.cells;
		int i = -1;
		for (int j = 0; i < 0 && j < v.size(); j++)
			if (name.equalsIgnoreCase(((Cell)v.elementAt(j)).view))
				i=j;

		if (i < 0)
			error("Invalid reference '"+name+"'.");
	}
}
