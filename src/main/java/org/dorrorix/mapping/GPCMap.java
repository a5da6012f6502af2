package org.dorrorix.mapping;

import java.util.Vector;

import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.Node;
import org.dorrorix.structure.NodeFF;
import org.dorrorix.structure.NodeGPC;
import org.dorrorix.structure.NodeLUT;

public class GPCMap {

    public static void group(Graph g) {

	// get all LUTs
	Vector luts = new Vector(g.nodes.size()/2);
	for (int i=0; i<g.nodes.size(); i++) {
	    Node n = (Node)g.nodes.elementAt(i);
	    if (n instanceof NodeLUT) luts.add(n);
	}

	// The LUT list was collected beforehand, so GPC nodes added to g.nodes are not revisited.
	for (int i=0; i<luts.size(); i++) {
	    NodeLUT lut = (NodeLUT)luts.elementAt(i);
	    // if lut.output has only one connection and it is FF
	    Net net = lut.ports[lut.OUT];

	    NodeFF ff = null;
	    
	    // A flip-flop is absorbed only when it is the sole consumer of the LUT output and takes it
	    // on port 0. Then that net disappears.
	    if (net.inputs.size()==1 && net.inputs.firstElement() instanceof NodeFF) {

		ff = (NodeFF)net.inputs.firstElement();
		
		if (ff.ports[0] == net) {
		    g.nets.remove(net);
		} else ff = null;
	    } 
	    
	    NodeGPC gpc = new NodeGPC(lut, ff, true, g.global[0]);

	    g.nodes.remove(lut);
	    g.nodes.remove(ff);
	    g.nodes.add(gpc);
	}

	// A flip-flop that no LUT took gets a pass-through LUT of its own, reading its D net.
	for (int i=0; i<g.nodes.size(); i++) {
	    if (!(g.nodes.elementAt(i) instanceof NodeFF)) continue;
	    NodeFF ff = (NodeFF)g.nodes.elementAt(i);
	    NodeLUT lut = new NodeLUT(2);
	    lut.func[0] = 0x02;
	    lut.name = ff.name;
	    lut.ports[0] = ff.ports[0];
	    g.nodes.setElementAt(new NodeGPC(lut, ff, true, g.global[0]), i);
	}
    }
}
