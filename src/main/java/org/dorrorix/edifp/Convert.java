/*
 * Builds a Graph from the parsed top design cell in three passes: top ports become nodes, then
 * supported instances become nodes, then each net is wired to node pins. The instance pass stores
 * each node's index in Instance.link for the net pass to use. Because top-port nodes come first,
 * one per bit, a top-port bit's flat position is also its node index.
 */
package org.dorrorix.edifp;

import java.io.PrintWriter;

import org.dorrorix.Conf;
import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.Node;
import org.dorrorix.structure.NodeFF;
import org.dorrorix.structure.NodePort;
import org.dorrorix.structure.NodePrim;

class Convert {
	Graph graph=new Graph();
	private boolean debug = false;
	
	Convert(Edif edif) {
		debug=Conf.debug;
		graph.name=edif.design.name;
		Cell top= edif.design;
		PrintWriter err=Conf.log;
		{
			int i;
			// Top ports become the first nodes, in declaration order, one node per bit, as top-port
			// references index them by bit. A bit of an array port is named "name i".
			for(i=0;i< top.ports.size();i++) {
					Port port=(Port)top.ports.elementAt(i);
					for(int b=0;b< port.width;b++) {
						Node node=new NodePort(port.direction);
						node.name=port.width>1?port.name+" "+b:port.name;
						graph.nodes.addElement(node);
					}
			}
		}
		for(int i=0;i< top.inst.size();i++) {
				Instance inst=(Instance)
				top.inst.elementAt(i);
				// A cell named OFDX becomes a flip-flop node; any other cell name is matched
				// case-insensitively against NodePrim.names, and the match index gives the
				// primitive type. Unmatched cells are reported and get link -1.
				Node node=null;
				int type=-1;
				if(inst.cell.name.equalsIgnoreCase("OFDX")) {
					node=new NodeFF();
					type=0;
				}
				if(type<0) {
					int k;
					for(k=0;k<NodePrim.names.length;k++) {
						if(inst.cell.name.equalsIgnoreCase(NodePrim.names[k])){
							type=k;
							break;
						}
					}
					if(type>=0) {
						node=new NodePrim(type);
					} else {
						err.println("Unsupported primitive: " +inst.cell.name +".");
					}
				}
				if(type>=0) {
					inst.link=graph.nodes.size();
					graph.nodes.addElement(node);
					node.name=inst.name;
				}else {
					inst.link=-1;
				}
		}
		for(int i=0;i< top.nets.size();i++) {
				ENet enet=(ENet)
				top.nets.elementAt(i);
				if(debug) {
					err.println(enet.name);
				}
				Net net=new Net();
				net.name=enet.name;
				for(int j=0;j< enet.inst.size();j++) {
						int k;
						Node node;
						Instance inst=
								(Instance)
								enet.inst.elementAt(j);
						// q starts as the bit within the referenced port. Adding the widths of the
						// ports declared before it in the instance's cell gives the pin number on
						// that node. Endpoints on instances that got no node are skipped.
						int q=((Integer)enet.ports_i.elementAt(j)).intValue();
						int p=q;
						if(inst!=null) {
							err.println("  "+inst.name);
							if(inst.link<0)continue;
							p=inst.link;
							for(k=0; enet.ports.elementAt(j)!=inst.cell.ports.elementAt(k);k++) {
								if(debug) {
									err.println("    "+k);
								}
								q+=((Port)inst.cell.ports.elementAt(k)).width;
							}
						}else {
							if(debug) {
								err.println("  design");
							}
							// For a top port the same sum is the node index, and the pin is 0.
							// Example: ports a (width 1), then b (width 4); bit 2 of b gives 2 + 1
							// = 3, the node "b 2".
							for(k=0; enet.ports.elementAt(j)!=edif.design.ports.elementAt(k);k++) {
								if(debug) {
									err.println("    "+k);
								}
								q+=((Port)edif.design.ports.elementAt(k)).width;
							}
							p=q;
							q=0;
						}
						node=(Node)graph.nodes.elementAt(p);
						if(node!=null) {
							if(debug) {
								err.println("    -"+node.name+" "+p+" "+q);
							}
							// A pin takes one net. An input pin adds its node to the net's inputs;
							// any other direction makes the node the net's single driver.
							if(node.ports[q]!=null) {
								err.flush();
								throw new Error("Only one net per port permitted.");
							}
							node.ports[q]=net;
							if(node.dir[q]==Port.INPUT)net.inputs.addElement(node);
							else {
								if(net.output!=null)throw new Error("Only one net per port permitted!");
								net.output=node;
							}
						}
				}
				graph.nets.addElement(net);
		}
	}	
}
