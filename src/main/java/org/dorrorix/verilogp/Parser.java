package org.dorrorix.verilogp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Stack;

import org.dorrorix.Conf;
import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.Node;
import org.dorrorix.structure.NodeFF;
import org.dorrorix.structure.NodePort;
import org.dorrorix.structure.NodePrim;

/**
 * CLASS: Parser
 * 
 *  SUMMARY:
 *     Reads a structural Verilog file (one module per file) and builds
 *     a Graph of nodes and nets from it.  Instantiated modules are read
 *     from their own files and merged into the graph.
 */
public class Parser {
	private Graph graph;				// Output of the parser
	private VTokenizer tokenizer;		// Verilog-specialized tokenizer
	private Dictionary dictionary;		// Keywords and declared identifiers
	private String filename;
	private int lsb;					// Range read by the last readRange()
	private int msb;
    private int expr_mark = 0;			// Counter for naming nodes and nets generated from expressions

	
	public Parser(String filename) throws IOException {
	  graph = new Graph();
		
	  dictionary = new Dictionary();	
	  this.filename = filename;
	  BufferedReader reader = new BufferedReader(new FileReader(Conf.sdir+filename));
	  tokenizer = new VTokenizer(reader);

	  
	  try {
		parse();		// Enter the parser
	  } finally {
		reader.close();
	  }
	}
	
	
	private void assimilate( Net net1, Net net2 ) {
	// Reconnects the nodes attached to net1 onto net2, replacing all
	// port references to net1 with net2.
	
		int i,j;
		Node node;	
		if( net1.output instanceof NodePort && net1.output != null ) {
			for( i=0; i<net1.inputs.size(); i++ ) {
				node = (Node)net1.inputs.elementAt(i);
				for( j=0; j<node.width; j++ ) if( node.ports[j]==net1 ) node.ports[j] = net2;
				net2.inputs.addElement(node);				// Adding new nodes, without removing old ones
			}
		} else {
			node = net1.output;
			if( node == null ) throw new Error( errorPrefix()+"Net "+net1.name+" should have defined output." );
			for( j=0; j<node.width; j++ ) if( node.ports[j]==net1 ) node.ports[j] = net2;
			net2.output = node;
			for( i=0; i<net1.inputs.size(); i++ ) {
				node = (Node)net1.inputs.elementAt(i);
				if( !(node instanceof NodePort) && node!=null ) {
					for( j=0; j<node.width; j++ ) if( node.ports[j]==net1 ) node.ports[j] = net2;
					net2.inputs.addElement(node);
				}
			}
		}
	}
	
	private String errorPrefix() { return filename+"("+tokenizer.lineno()+"): "; }
	public Graph getGraph() { return graph; }
	
	
	/** 
	 * Processes Module
	 * Only one module per file is allowed.
	 */
	private void module() throws IOException {
	// Entry rule
		String moduleid;
		// Each instance parses its module's file with a new Parser, so building the graph nests
		// one level per module, and a module that instantiates itself never returns.
		int token;
			
		readKeyword( 0 );
		moduleid = readNewWord();
		graph.name = moduleid;

		token = tokenizer.nextToken();
		if( token == '(' ) {
			// Names in the port list are only reserved as empty Ranges here; the input or output
			// declaration later fills in the range or swaps in a Net.
			do {
				Range rtn;
				moduleid = readNewWord();
				rtn = new Range();
				rtn.name = moduleid;
				dictionary.add( moduleid, rtn );
				token = tokenizer.nextToken();
			} while( token == ',' );
			if( token != ')' ) throw new Error( errorPrefix()+"Expected )" );
		} else tokenizer.pushBack();
	
		readSym(';');

		token = 0; 
		// Keyword 1 ends the module; keyword 0 opens it, and -1 means a word that is not a keyword
		// and so starts an instance.
		while( token != 1 ) {				// Keyword 1 ends the module
			switch( (token=readKeyword()) ) {
				case -1: // Instance of another module; its type name is the current word
						readModule(tokenizer.sval); break;
				case 1: break;
				case 2: readWIRE(); break;
				case 3: readIN_OUT(1); break;
				case 4: readIN_OUT(2); break;
				case 5: readASSIGN(); break;
					default:
						if( token >= 10 && token < 100 ) {
							Node node = null;
							int sep;
							switch( token ) {				     
								case 10: node = new NodePrim(2); break;
								case 11: node = new NodePrim(3); break;
								case 12: node = new NodePrim(1); break;
								case 13: node = new NodePrim(0); break;
								case 14:
								case 20: node = new NodeFF(); break;
								case 16: node = new NodePrim(6); break;
								case 17: node = new NodePrim(4); break;
								case 21: node = new NodePrim(8); break;
								case 22: node = new NodePrim(7); break;
								default: throw new Error( errorPrefix()+"Unsupported primitive '"+tokenizer.sval+"'." );
							}
							// Codes 10 to 22 index GTech.prim directly, so code 21 uses row 11.
							// Row 0 of each entry is skipped when looking up pin names, and pin
							// names start at column 1.
							int prim = token - 10;		// Row of the primitive in GTech.prim
							node.name = readNewWord();
							graph.nodes.addElement( node );
							
							readSym('(');
							sep = ',';
							do {
								if( sep != ',' ) throw new Error( errorPrefix()+"Syntax." );
								readSym('.');
								tokenizer.nextToken();
								String nid = tokenizer.sval;
								int index = -1;
								// Pins may be named in any order. The pin's position among the
								// names is its slot in node.ports, so pin column 3 fills port 2.
								for( int i=1; i<GTech.prim[prim].length; i++ ) if( nid.equals(GTech.prim[prim][i]) ) index = i-1;
								if( index < 0 ) throw new Error( errorPrefix()+"Invalid parameter." );
								readSym('(');
								Object obj = readParam();
								// Pins past the node's width are accepted but not connected, and
								// are logged only in verbose mode.
								if( index < node.width ) {
									node.ports[index] = (Net)obj;
									// dir 1 means the node reads the net and is added to its
									// inputs; otherwise the node drives the net and replaces any
									// earlier driver.
									if( node.dir[index] == 1 ) ((Net)obj).inputs.addElement(node);
									else ((Net)obj).output = node;
								}
								else if( Conf.verbose ) 
									Conf.log.println( errorPrefix()+"Ignoring parameter "+GTech.prim[prim][index+1] );
								readSym(')');
								sep = tokenizer.nextToken();
							} while( sep != ')' );
							readSym(';');
						} else throw new Error( errorPrefix()+"Keyword expected." );
						break;
					} // switch("keywords")
		} // while(token != 1)
		// A further module after end-of-module is rejected, as is any other trailing token.
		if( tokenizer.nextToken() != VTokenizer.TT_EOF ) throw new Error( errorPrefix()+"Only one module per file allowed." );
	}

	private void parse() throws IOException {
		module();
	}
	


	/**
	 *  Process an Assign statement
	 *  <assignment> ::= <assign> <wire> <eq> <expr>
		<expr> ::= <terminal>
		<terminal> ::= <final>
		<terminal> ::= <terminal> & <final>
		<final> ::= <wire>
		<final> ::= ~ <final>
		<final> ::= ( <expr> )
	 */
	private void readASSIGN() throws IOException {
		int token;
		
		// The range is read only to reject vectors; both ends must be equal, as with no range,
		// which gives 0 and 0.
		readRange();
		token = ',';
		
		do {
			if( token != ',' ) throw new Error( errorPrefix()+"Syntax" );
			Object l_value;
			l_value = readParamSimple();
						if( !(l_value instanceof Net) ) throw new Error( errorPrefix()+"Net expected." );
			readSym('=');
			// This is checked after the left side is read, so any [msb:lsb] after assign fails on
			// the first target.
			if( msb != lsb ) throw new Error( errorPrefix()+"Array assignment not supported" );

			// The driver of the expression's net now drives the assigned net
			Net target = (Net)l_value;
			// The expression's result net is dropped and its driver moved onto the assigned net. A
			// bare wire on the right keeps its driver and readers: it gets a buffer, whose output
			// net is the one dropped.
			int mark = expr_mark;
			Net result = readExpr();
			if( expr_mark == mark ) {
				Node buf = new NodePrim( 8 );
				buf.name = "a"+tokenizer.lineno()+"_"+expr_mark++;
				graph.nodes.add( buf );
				buf.ports[0] = result;
				result.inputs.add( buf );
				result = new Net();
				buf.ports[1] = result;
				result.output = buf;
			}
			target.output = result.output;
			Node node = target.output;
			int i;
			// Only the driver's ports are repointed; result is new, so nothing reads it.
			for( i=0; i<node.width; i++ ) 
				if( node.ports[i] == result ) node.ports[i] = target;
			
			graph.nets.remove(result);
			
			token = tokenizer.nextToken();
		} while( token != ';' );
	}
	

	private Net readExpr() throws IOException {
	// Reads <expr> as <terminal>
		Net ans;
		
		ans = readTerminal();
		// This one-token lookahead only checks that readTerminal returned a net; the token is
		// pushed back unread.
		tokenizer.nextToken();
		if( ans == null ) throw new Error( errorPrefix()+"Syntax" );
		
		tokenizer.pushBack();
		return ans;
	}
	
	
	
		
	/**
	 * Reads Final (always to a NET)
	 * ~ final
	 * ( expr )
	 * wire
	 * @return
	 */
                private Net readFinal() throws IOException {
                    int token;
                    Node node;
                    Net ans, ans2;

                    token = tokenizer.nextToken();
                    switch( token ) {
                        case '~' :
                            node = new NodePrim( 0 );		// Inverter
                            ans = new Net();
                            ans2 = readFinal();
                            // The name uses the counter before the increment on the next line, so
                            // the node and its output net share a suffix, for example a12_3 and
                            // na12_3.
                            node.name = "a"+tokenizer.lineno()+"_"+expr_mark;
                            ans.name = "na"+tokenizer.lineno()+"_"+expr_mark++;
                            graph.nodes.add( node );
                            graph.nets.add( ans );
                            // For the inverter, port 0 is the input and port 1 the output. This
                            // must match the pin order of NodePrim(0).
                            node.ports[0] = ans2;
                            ans2.inputs.add( node );
                            node.ports[1] = ans;
                            ans.output = node;
                            return ans;
                        case '(': ans = readExpr();
                            readSym(')');
                            return ans;
                        case VTokenizer.TT_WORD:
                            tokenizer.pushBack();
                            Object obj = readParamSimple();
                            if( obj instanceof Range ) throw new Error( errorPrefix()+"Arrays not supported in assign statement." );
                            else if( obj instanceof Net ) ;
                            else throw new Error( errorPrefix()+"Wire expected." );
                            return (Net)obj;
                        default:
                            throw new Error( errorPrefix()+"Syntax." );

                    }
                }
		
	/**
	 *	Reads an input or output declaration; dir is the direction of the port nodes
	 */
	private void readIN_OUT(int dir) throws IOException {
		int token;
		Object obj;

		readRange();
	
		token = ',';
		do {
			if( token != ',' ) throw new Error( errorPrefix()+"Syntax" );
			// An undeclared name gives null and gets a new Range. Names from the module header are
			// Ranges already. Anything else, such as a wire or a port declared twice, is rejected.
			obj = readWord();
			
			if( obj == null ) {
				obj = new Range();
				((Range)obj).name = tokenizer.sval;
				dictionary.add( tokenizer.sval, obj );
			} else if( !(obj instanceof Range) ) {
				throw new Error( errorPrefix()+"Nondefined, but declared port expected." );
			}
				Range rng = (Range)obj;
			// For msb 7 and lsb 0: inc is -1, the array holds (0-7)*-1+1 = 8 nets, and bit i is
			// stored at (i-7)*-1, so bit 7 comes first. When msb is less than lsb, inc is +1 and
			// lsb comes last.
			if( msb != lsb ) {
				int inc = 1;
				if( msb > lsb ) inc = -1;
				rng.msb = msb; rng.lsb = lsb; rng.inc = inc;
				obj = rng.array = new Object[(lsb-msb)*inc+1];
				// Each port bit gets its own port node and an internal net, both named "name i".
				// The Range itself is already registered under its name from the header.
				for( int i=msb; i!=lsb+inc; i+=inc ) {
					Node node = new NodePort(dir);
					graph.nodes.addElement(node);
					node.name = rng.name+" "+i;
					Net net = new Net();
					if( node.dir[0] == 1 ) net.inputs.addElement(node);
					else net.output = node;
					node.ports[0] = net;	// Port connects back to internal version of wire
					net.name = node.name;
					graph.nets.addElement(net);
					rng.array[(i-msb)*inc] = net;
				}
			} else {
				Net net;
				Node node = new NodePort(dir);
				graph.nodes.addElement(node);
				node.name = rng.name;
				net = new Net();
				if( node.dir[0] == 1 ) net.inputs.addElement(node);
				else net.output = node;
				node.ports[0] = net;	// Port connects back to internal version of wire
				net.name = node.name;
				graph.nets.addElement(net);
				// Scalar ports are registered as a Net, which replaces the header's Range
				// placeholder, so later references resolve to the wire.
				dictionary.add( net.name, net );
			}
			token = tokenizer.nextToken();
		} while( token != ';' );
	}

	
	/** 
	 * Return keyword, if found, else -1.
	 */
	private int readKeyword() throws IOException {
		int token;
				
		token = tokenizer.nextToken();
		// Numbers and symbols are not keywords, so they return -1 like unknown words.
		if( token != VTokenizer.TT_WORD ) return -1;
		Object obj = dictionary.get(tokenizer.sval);
		if( !(obj instanceof Integer) ) return -1;
		return ((Integer)obj).intValue();
	}
	
	
	private void readKeyword( int keyword ) throws IOException {
	// Checks if keyword matches next element
		if( tokenizer.nextToken() != VTokenizer.TT_WORD || !Integer.valueOf(keyword).equals(dictionary.get(tokenizer.sval)) ) 
			throw new Error( errorPrefix()+"keyword '"+dictionary.keywords[keyword]+"' expected." );
	}

   /**
    * Reads an instance of another module: parses the module's own file
    * and merges its nodes and nets into this graph, connecting its ports.
    */   
	private void readModule( String module_type ) throws IOException {
		String instance_name = readNewWord();
		System.out.println("Including '" + instance_name + "'.");
		if(Conf.debug) Conf.log.println("Including '" + instance_name + "'.");
		// The submodule is fully parsed before its connections are read. Its own dictionary is
		// then used to look up the formal port names.
		Parser parser = new Parser(module_type+".v");
		int token = ',';
		readSym('(');
		while( token == ',' ) {                               
			Range rport = null; Net nport = null;
			readSym('.'); 			
			if( tokenizer.nextToken() != VTokenizer.TT_WORD ) throw new Error( errorPrefix()+"Syntax." );
			int i;
			Object parameter = parser.dictionary.get(tokenizer.sval);
			if( parameter == null ) throw new Error( errorPrefix()+"Parameter name not found." );			     
			if( parameter instanceof Range ) rport = (Range)parameter;
			else if( parameter instanceof Net ) nport = (Net)parameter;
		     else throw new Error( errorPrefix()+"Parameter name not found." );
		
			readSym('(');		
			Object obj = readParam();
			
			if( obj instanceof Net ) {              
				if( nport != null ) {                    
					// The submodule's port net merges into the actual net. On a driven port, the
					// inner driver becomes the actual net's output; on a read port, the inner
					// readers are appended to it.
					assimilate(nport,(Net)obj);
				} else throw new Error( errorPrefix()+"Single wire expected." );
			} else {                             
				// Vector ports connect bit by bit in array order, so both sides must have the same
				// bit count, though not the same index numbering.
				if(  rport == null || rport.array.length != ((Range)obj).array.length ) throw new Error( errorPrefix()+"Array of same size expected." );
				for( i= 0; i< rport.array.length; i++ ) {
					assimilate((Net)rport.array[i],(Net)((Range)obj).array[i]);
				}
			}
			readSym(')');
			token = tokenizer.nextToken();
		}
                   
		int i;
		for( i=0; i<parser.graph.nodes.size(); i++ ) {
			Node node = (Node)parser.graph.nodes.elementAt(i);
			if( node instanceof NodePort ) {              
				Net net = node.ports[0];
				// A net that links to itself marks a submodule port net, so it can be skipped when
				// nets are copied and detected on node ports below.
				net.link = net;	// Mark the submodule's port nets
			}
		}
			// Port nodes are left out. Any inner pin still on a marked net at this point was not
			// covered by assimilate.
			for( i=0; i<parser.graph.nodes.size(); i++ ) {
				Node node = (Node)parser.graph.nodes.elementAt(i);
			if( !(node instanceof NodePort) ) {   
				graph.nodes.addElement(node);

				// Ports on marked nets: driven ones are dropped, read ones get a new net and driver node
				for( int j=0; j<node.width; j++ ) if( node.ports[j] != null && node.ports[j].link != null ) {
					      // A dir 2 pin drives the net, and that output is cut off. A pin that
					      // reads the net gets a new net fed by a NodePrim(6) driver with the same
					      // name.
					      if( node.dir[j] == 2 ) {
					        node.ports[j] = null;
						   } else {
					        Net net = new Net();
					        Node nodex = new NodePrim(6);
					        net.name = nodex.name = node.ports[j].name;
				           nodex.ports[0] = net; node.ports[j] = net;
					        net.inputs.addElement(node);
					        net.output = nodex;
							graph.nodes.addElement(nodex);
							graph.nets.addElement(net);
						}
					}
				}
				}
			for( i=0; i<parser.graph.nets.size(); i++ ) {
				Net net = (Net)parser.graph.nets.elementAt(i);
				// Marked port nets are left out; the nodes now reference the outer nets or the new
				// ones made above.
				if( net.link == null ) graph.nets.addElement(net);
			}
			if( token != ')' ) throw new Error( errorPrefix()+"Syntax." ); 
			readSym(';');	

	}
	
	  /**
	   * Reads an identifier that is not yet in the dictionary.
	   */
	  private String readNewWord() throws IOException {
	    int token = tokenizer.nextToken();
	    if( token != VTokenizer.TT_WORD ) { 
	      throw new Error( errorPrefix()+"Word expected, found token#"+token+"." );
	    }
	    // Keywords and already declared names are rejected
	    if( dictionary.get(tokenizer.sval) != null ) throw new Error( errorPrefix()+"Invalid identifier" );	// Reuse of a word
		
		  return tokenizer.sval;
	  }
	
	private int readNumber() throws IOException {
		readSym(VTokenizer.TT_NUMBER);
		// nval is a double from the tokenizer and is truncated to int.
		return (int)tokenizer.nval;
	}
	
	/**
	 * Used to read input to either modules or the assign statement
	 *
	  <param> ::= <wire>
	  <param> ::= <idx_wire>
	  <param> ::= { <list_of_wires> }
	  <list_of_wires> ::= <wire> , <list_of_wires>
	  <list_of_wires> ::= <wire>
	  <wire> ::= #bin_num
	  <wire> ::= #dec_num
	     
	 */
	private Object readParam() throws IOException {
		Object obj;
		int token;
				
  	token = tokenizer.nextToken();
	
      	if( token == '{' ) {
      	Stack stack = new Stack();
      	int n = 0;
      	token = ',';
      	do {
      		if( token != ',' ) throw new Error( errorPrefix()+"Syntax." );
      		stack.push(obj = readParamSimple());
      		// n counts bits, not list items; a single vector of one bit still counts as 1.
      		if( obj instanceof Net ) n++; else n = n + ((Range)obj).array.length;
      		token = tokenizer.nextToken();
      	} while( token != '}' );
       	// A concatenation of one bit becomes a plain Net, so callers expecting a vector get a Net
       	// instead.
       	if( n == 1 ) return stack.elementAt(0);			// List of nets reduced to a single net
       	Range rng1 = new Range();
      	// The result is indexed from 0 upward in list order. The first item listed lands at index
      	// 0, matching the msb-first layout of declared vectors.
      	rng1.msb = 0; rng1.lsb = n-1; rng1.inc = 1;
      	rng1.array = new Object[n];				// Fill in parameter array
       	int i,i1 = 0;
       	for( i=0; i<stack.size(); i++ ) {
					 if( !(stack.elementAt(i) instanceof Net) ) {
       			Range rng2 = (Range)stack.elementAt(i);
       			for( int i2=0; i2<rng2.array.length; i2++ ) rng1.array[i1++] = rng2.array[i2];
       		} else rng1.array[i1++] = stack.elementAt(i);
       	}
       	return rng1;
   	}
   	tokenizer.pushBack();				      // look at it again in readParamSimple
   	return readParamSimple(); 
	}
	
	private Object readParamSimple() throws IOException {
		int token;
		Object obj;
		
		obj = readWord();
		if( obj instanceof Range ) {
			Range rng1 = (Range)obj;
				token = tokenizer.nextToken();
			if( token == '[' ) {
				int i;
				i = readNumber();
				token = tokenizer.nextToken();
				if( token == ']' ) {
						// The declared index is converted to an array slot. For [7:0], index 5
						// gives (5-7)*-1 = 2.
						i = (i - rng1.msb)*rng1.inc;
					if( rng1.array[i] instanceof Net ) return rng1.array[i];
					else throw new Error( errorPrefix()+"Wire expected." );
				} else if( token == ':' ) {
					Range rng2 = new Range();
					rng2.msb = i;					// NO Error Check for weird ranges
					rng2.lsb = readNumber();
					readSym(']');
					// The slice keeps its written direction. For w[3:1] on [7:0], inc is -1 and
					// array holds bits 3, 2, 1.
					rng2.inc = rng2.msb > rng2.lsb ? -1 : 1;
					rng2.array = new Object[(rng2.lsb-rng2.msb)*rng2.inc+1];
					for( int i2=0; i2<rng2.array.length; i2++ ) {
						rng2.array[i2] = rng1.array[(rng2.msb+i2*rng2.inc-rng1.msb)*rng1.inc];
					}
					return rng2;
				}
				throw new Error( errorPrefix()+"Syntax." );
			} else tokenizer.pushBack();
			return rng1;
		}
		else if( obj instanceof Net ) return obj;
		throw new Error( errorPrefix()+"Wire expected." ); 
	}
	
	
	private void readRange() throws IOException {
	// Reads an optional [msb:lsb]; without one both are 0
		if( tokenizer.nextToken() == '[' ) {
			msb = readNumber();
			readSym(':');
			lsb = readNumber();
			readSym(']');
		} else {
			msb = lsb = 0;
		tokenizer.pushBack();
	}
	}
	
	private void readSym( int symbol ) throws IOException {
		if( tokenizer.nextToken() != symbol ) throw new Error( errorPrefix()+"Symbol expected." );
	}
	
	private Net readTerminal() throws IOException {
	// Each '&' adds an AND node combining the result so far with the next final
		Net net1;
		int token;
		Node node;
		Net net2;
				
		net1 = readFinal();
		for( ;; ) {
			token = tokenizer.nextToken();

			switch( token ) {
				case '&' :
					node = new NodePrim( 2 );
					net2 = new Net();
					Net net3 = readFinal();
					node.name = "a"+tokenizer.lineno()+"_"+expr_mark;
					net2.name = "na"+tokenizer.lineno()+"_"+expr_mark++;
					graph.nodes.add( node );
					graph.nets.add( net2 );
					node.ports[0] = net1;
					net1.inputs.add( node );
					node.ports[1] = net3;
					net3.inputs.add( node );
					node.ports[2] = net2;
					net2.output = node;
					net1 = net2;
					break;
				default:
					tokenizer.pushBack();
					return net1;
			}
		}
	}
	
                private void readWIRE() throws IOException {
                    int token;

                    readRange();
                    token = ',';
                    do {
                        if( token != ',' ) throw new Error( errorPrefix()+"Syntax" );

                        String nid = readNewWord();
                        Range rng = new Range();
                        int inc = 1;
                        if( msb != lsb ) {
                            rng.name = nid;
                            if( msb > lsb ) inc = -1;
                            rng.msb = msb; rng.lsb = lsb; rng.inc = inc;
                            rng.array = new Object[(lsb-msb)*inc+1];
                            for( int i=msb; i!=lsb+inc; i+=inc ) {
                                Net net = new Net();
                                graph.nets.addElement(net);
                                net.name = rng.name+" "+i;
                                rng.array[(i-msb)*inc] = net;
                            }
                            dictionary.add( nid, rng );
                            token = tokenizer.nextToken();
                        } else {
                            Net net = new Net();
                            graph.nets.addElement(net);
                            net.name = nid;
                            token = tokenizer.nextToken();
                            dictionary.add( nid, net );
                        }
                    } while( token != ';' );
                }
                
		private Object readWord() throws IOException {
			int token = tokenizer.nextToken();
			Object obj = null;
                switch (token) {
                case VTokenizer.TT_WORD:
                    break;
                // Number literals become constant bits taken from graph.global by the low bit of
                // the value.
                case VTokenizer.TT_NUMBER:	// constant bits from the global nets
                    // One bit resolves straight to global[0] or global[1].
                    if (tokenizer.nbits == 1) {
                        return graph.global[0x01 & (int) tokenizer.nval];
                    } else {
                        Range r= new Range(); int i;
                        r.array = new Object[tokenizer.nbits]; 
                        // msb is set to nbits rather than nbits-1. Only array.length is used when
                        // this constant is connected or concatenated.
                        r.lsb = 0; r.msb = tokenizer.nbits; r.inc = 1;
                        // Bits are taken from the low end and filled from the last index, so the
                        // first index ends up holding the most significant bit.
                        for( i=tokenizer.nbits-1; i>=0; i-- ) {	// MSB first
                            r.array[i] = graph.global[0x01 & (int)tokenizer.nval];
                            tokenizer.nval = ((int)tokenizer.nval)>>1;
                        } return r;
                    }
                default:
                    throw new Error(errorPrefix() + "Word expected, found token#" + token + ".");
                }
                // An undeclared word returns null here. readIN_OUT depends on that to detect a new
                // port name.
                obj = dictionary.get(tokenizer.sval);
                if (obj instanceof Integer) {
                    throw new Error(errorPrefix() + "ID expected, keyword found.");
                }
                return obj;
            }
	}
