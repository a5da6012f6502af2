/*
 * Builds a graph up to a chosen stage as Main does: read, then mapped, packed and placed, each
 * calling the one before it. Netlists come either from a folder on disk or from files that write
 * creates in a new temporary folder. node and net look an entry up by name in the finished graph.
 */
package org.dorrorix;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dorrorix.mapping.FlowMap;
import org.dorrorix.mapping.GPCMap;
import org.dorrorix.placement.RxRPlacement;
import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.Node;

/**
 * Test helper: reads, maps and packs netlists as Main joins the steps.
 */
public class TestFlow {
	/**
	 * Writes name/text pairs into a new folder and returns it.
	 */
	public static String write(String... files) throws Exception {
		Path dir = Files.createTempDirectory("dorrorix");
		// Arguments alternate name, text, so their count must be even.
		for (int i=0; i<files.length; i+=2)
			Files.writeString(dir.resolve(files[i]), files[i+1]);
		return dir.toString();
	}

	/**
	 * Reads the netlist with the log going to a writer of the test's own.
	 */
	public static Graph read(String dir, String name) throws Exception {
		// Each read gets a fresh log, so parser messages are dropped.
		Conf.log = new PrintWriter(new StringWriter());
		// dir must not end in a separator, since one is appended here.
		Conf.sdir = dir+File.separator;
		return name.endsWith(".v") ? new org.dorrorix.verilogp.Parser(name).getGraph()
			: org.dorrorix.edifp.Parser.main(name);
	}

	public static Graph mapped(String dir, String name) throws Exception {
		Graph g = read(dir, name);
		FlowMap flowMap = new FlowMap();
		flowMap.labeling(g);
		return flowMap.mapping(g);
	}

	public static Graph packed(String dir, String name) throws Exception {
		Graph g = mapped(dir, name);
		GPCMap.group(g);
		return g;
	}

	public static Graph placed(String dir, String name) throws Exception {
		Graph g = packed(dir, name);
		RxRPlacement rxr = new RxRPlacement(g);
		// Same step loop as in Main.
		while (!rxr.done)
			rxr.doStep();
		rxr.prePlacement();
		return g;
	}

	/**
	 * A linear search that returns the first node with that name, or null when none matches.
	 */
	public static Node node(Graph g, String name) {
		for (int i=0; i<g.nodes.size(); i++)
			if (((Node)g.nodes.elementAt(i)).name.equals(name))
				return (Node)g.nodes.elementAt(i);
		return null;
	}

	public static Net net(Graph g, String name) {
		for (int i=0; i<g.nets.size(); i++)
			if (((Net)g.nets.elementAt(i)).name.equals(name))
				return (Net)g.nets.elementAt(i);
		return null;
	}
}
