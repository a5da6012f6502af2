/*
 * Runs the whole flow on one netlist and prints a summary line after each stage. The netlist is
 * read into a Graph, labeled and mapped into LUTs, grouped into GPCs, placed step by step,
 * improved by annealing, measured by wire length and finally routed. Every stage works on the same
 * Graph g, except mapping, which returns a new graph that replaces g for every later stage.
 * Command-line settings go into the static fields of Conf and FlowMap before any stage runs.
 */
package org.dorrorix;

import java.io.File;

import org.dorrorix.mapping.FlowMap;
import org.dorrorix.mapping.GPCMap;
import org.dorrorix.placement.Annealing;
import org.dorrorix.placement.RxRPlacement;
import org.dorrorix.placement.Statistics;
import org.dorrorix.routing.Wavefront;
import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.NodeFF;
import org.dorrorix.structure.NodeLUT;

/**
 * Runs the flow on one netlist: java -jar target/dorrorix.jar [-d] [-v] [-s] <netlist>
 */
public class Main {
	public static void main(String[] args) throws Exception {
		String fname = null;
		// Flags may come in any order; every other argument is taken as the netlist, so with
		// several the last one wins.
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-d"))
				Conf.debug = true;
			else if (args[i].equals("-v"))
				Conf.verbose = true;
			else if (args[i].equals("-s"))
				FlowMap.OPTIMIZE_SIZE = true;
			else
				fname = args[i];
		}
		if (fname == null) {
			System.err.println("usage: java -jar target/dorrorix.jar [-d] [-v] [-s] <netlist>");
			System.exit(1);
		}
		File file = new File(fname);
		// Every netlist path starts with Conf.sdir, so it must be set before reading; a bare file
		// name gives an empty prefix, relative to the working directory.
		Conf.sdir = file.getParent() == null ? "" : file.getParent()+File.separator;
		// The suffix of this name picks the reader: a name ending in .v goes to the Verilog
		// parser, any other to the EDIF parser.
		String name = file.getName();

		// Read
		Graph g = name.endsWith(".v") ? new org.dorrorix.verilogp.Parser(name).getGraph()
			: org.dorrorix.edifp.Parser.main(name);
		System.out.println("Design "+g.name+": "+g.nodes.size()+" nodes, "+g.nets.size()+" nets");

		// Map into LUTs
		FlowMap flowMap = new FlowMap();
		// labeling must run on g before mapping.
		flowMap.labeling(g);
		g = flowMap.mapping(g);
		int luts = 0, ffs = 0;
		for (int i=0; i<g.nodes.size(); i++) {
			if (g.nodes.elementAt(i) instanceof NodeLUT)
				luts++;
			if (g.nodes.elementAt(i) instanceof NodeFF)
				ffs++;
		}
		System.out.println("Mapped: "+luts+" LUTs, "+ffs+" flip-flops, "+g.nets.size()+" nets");

		// Pack and place
		GPCMap.group(g);
		RxRPlacement rxr = new RxRPlacement(g);
		// doStep is repeated until the placer sets done; only then does prePlacement give the
		// cells their slots.
		while (!rxr.done)
			rxr.doStep();
		rxr.prePlacement();
		System.out.println("Placed: "+rxr.nGPC+" GPCs, "+rxr.nIOC+" I/O cells, "+rxr.nInputs+" inputs");

		Annealing annealing = new Annealing(g);
		// The cost is taken before the first round so the printed pair shows what annealing
		// gained.
		int before = annealing.getWiringCost();
		boolean done;
		// doneCriteria is checked after each round, but updateTemperature still runs once more
		// before the loop ends.
		do {
			annealing.anneal();
			done = annealing.doneCriteria();
			annealing.updateTemperature();
		} while (!done);
		System.out.println("Wiring cost: "+before+" before annealing, "+annealing.getWiringCost()+" after");

		Statistics statistics = new Statistics(g);
		System.out.println("Wire lengths (length: count):");
		// Only lengths with a nonzero count are printed.
		for (int i=0; i<statistics.distCnt.length; i++)
			if (statistics.distCnt[i] > 0)
				System.out.println("  "+i+": "+statistics.distCnt[i]);

		// Route
		Wavefront wavefront = new Wavefront(g);
		boolean routed = wavefront.route();
		System.out.println("Routing "+(routed ? "succeeded" : "failed"));
		// Names of the nets the router left unrouted are joined with leading spaces; an empty
		// result prints as none.
		String unrouted = "";
		for (int i=0; i<wavefront.unroutedNets.size(); i++)
			unrouted += " "+((Net)wavefront.unroutedNets.elementAt(i)).name;
		System.out.println("Unrouted nets:"+(unrouted.length() > 0 ? unrouted : " none"));
		System.out.println("Minimum free segments: "+wavefront.minFreeSegment());
	}
}
