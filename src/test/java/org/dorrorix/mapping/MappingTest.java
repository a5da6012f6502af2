/*
 * Tests FlowMap mapping and GPCMap packing on small Verilog netlists. evaluate simulates a graph
 * of LUTs and ports, so a gate graph and its LUT mapping can be compared on every input. Other
 * tests check that a combinational loop is cut during labeling and closed again after mapping, and
 * that flip-flops end up inside GPCs.
 */
package org.dorrorix.mapping;

import static org.dorrorix.TestFlow.net;
import static org.dorrorix.TestFlow.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Vector;

import org.dorrorix.TestFlow;
import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.Node;
import org.dorrorix.structure.NodeCycleBreak;
import org.dorrorix.structure.NodeGPC;
import org.dorrorix.structure.NodeLUT;
import org.dorrorix.structure.NodePort;
import org.junit.After;
import org.junit.Test;

public class MappingTest {
	@After
	public void resetMode() {
		// OPTIMIZE_SIZE is static, so it is reset to keep other tests in the default mode.
		FlowMap.OPTIMIZE_SIZE = false;
	}

	/**
	 * Output port values of a combinational graph of LUTs, input ports set from the bits of in.
	 */
	private static String evaluate(Graph g, int in) {
		// Maps each Net to 0 or 1; a net never set reads as 0 through getOrDefault.
		HashMap values = new HashMap();
		Vector ports = new Vector();
		for (int i=0; i<g.nodes.size(); i++)
			if (g.nodes.elementAt(i) instanceof NodePort)
				ports.add(g.nodes.elementAt(i));
		// Sorting by name gives both graphs the same bit order; for input ports a, b, c and in=5,
		// a=1, b=0 and c=1.
		ports.sort((a, b) -> ((Node)a).name.compareTo(((Node)b).name));
		for (int i=0, bit=0; i<ports.size(); i++)
			if (((Node)ports.elementAt(i)).dir[0] == 2)
				values.put(((Node)ports.elementAt(i)).ports[0], (in >> bit++) & 1);
		// LUTs are evaluated in node order and the pass is repeated until no output changes.
		for (boolean changed = true; changed; ) {
			changed = false;
			for (int i=0; i<g.nodes.size(); i++)
				if (g.nodes.elementAt(i) instanceof NodeLUT) {
					NodeLUT lut = (NodeLUT)g.nodes.elementAt(i);
					int idx = 0;
					// Pin 0 ends up the most significant bit, as NodeLUT expects; pins 1, 0, 1
					// give idx 5.
					for (int k=0; k<lut.OUT; k++)
						idx = (idx << 1) | (Integer)values.getOrDefault(lut.ports[k], 0);
					// put returns the previous value, null the first time, so any new or different
					// output counts as a change.
					if (!Integer.valueOf(lut.calc(idx)).equals(values.put(lut.ports[lut.OUT], lut.calc(idx))))
						changed = true;
				}
		}
		// Output port values are joined in name order, e.g. "10"; a net never driven prints null.
		String out = "";
		for (int i=0; i<ports.size(); i++)
			if (((Node)ports.elementAt(i)).dir[0] == 1)
				out += values.get(((Node)ports.elementAt(i)).ports[0]);
		return out;
	}

	// Failed before with "Invalid number of inputs!" in both modes (wrong flows on shared cones).
	@Test(timeout = 20000)
	public void mapsReconvergentLogicIntoEquivalentLutsOfAtMostFiveInputs() throws Exception {
		String dir = "src/test/resources";
		Graph gates = TestFlow.read(dir, "reconvergent.v");
		// Mode 0 is the default mapping, mode 1 the size-optimizing one; the gate graph is read
		// once and compared with both.
		for (int mode=0; mode<2; mode++) {
			FlowMap.OPTIMIZE_SIZE = mode == 1;
			Graph luts = TestFlow.mapped(dir, "reconvergent.v");
			for (int i=0; i<luts.nodes.size(); i++)
				if (luts.nodes.elementAt(i) instanceof NodeLUT)
					assertTrue(((NodeLUT)luts.nodes.elementAt(i)).OUT <= 5);
			// in covers every value below 256, so every input combination is checked for up to
			// eight input ports.
			for (int in=0; in<256; in++)
				assertEquals(evaluate(gates, in), evaluate(luts, in));
		}
	}

	@Test
	public void combinationalLoopIsCutWhileLabelingAndClosedAfterMapping() throws Exception {
		// Two cross-coupled NAND2 gates: q feeds n2 and qn feeds n1, a loop with no flip-flop.
		String dir = TestFlow.write("latch.v", "module latch ( s, r, q, qn );\ninput s, r;\noutput q, qn;\n"
			+ "GTECH_NAND2 n1 ( .A(s), .B(qn), .Z(q) );\nGTECH_NAND2 n2 ( .A(r), .B(q), .Z(qn) );\nendmodule\n");
		Graph g = TestFlow.read(dir, "latch.v");
		FlowMap flowMap = new FlowMap();
		flowMap.labeling(g);
		// Labeling adds the cut as the last node.
		assertTrue(g.nodes.lastElement() instanceof NodeCycleBreak);
		Graph m = flowMap.mapping(g);
		// After mapping no cut is left, and the loop is found when some LUT reads the net it
		// drives.
		boolean loop = false;
		for (int i=0; i<m.nodes.size(); i++) {
			Node n = (Node)m.nodes.elementAt(i);
			assertFalse(n instanceof NodeCycleBreak);
			if (n instanceof NodeLUT)
				for (int k=0; k<((NodeLUT)n).OUT; k++)
					loop |= n.ports[k] == n.ports[((NodeLUT)n).OUT];
		}
		assertTrue(loop);
	}

	@Test
	public void packsFlipFlopsIntoGPCs() throws Exception {
		// g1 feeds only f1, f2 is fed straight by port c, and f3 is fed by f2 through q2.
		String dir = TestFlow.write("pack.v", "module pack ( clk, a, b, c, q1, q3 );\n"
			+ "input clk, a, b, c;\noutput q1, q3;\nwire d, q2;\n"
			+ "GTECH_AND2 g1 ( .A(a), .B(b), .Z(d) );\nGTECH_FD1 f1 ( .D(d), .CP(clk), .Q(q1) );\n"
			+ "GTECH_FD1 f2 ( .D(c), .CP(clk), .Q(q2) );\nGTECH_FD1 f3 ( .D(q2), .CP(clk), .Q(q3) );\n"
			+ "endmodule\n");
		Graph g = TestFlow.packed(dir, "pack.v");
		// the LUT that feeds only f1 and f1 are one GPC; the net between them is gone
		NodeGPC g1 = (NodeGPC)node(g, "g1");
		assertSame(g1, net(g, "q1").output);
		assertSame(net(g, "clk"), g1.ports[5]);
		assertNull(net(g, "d"));
		// a flip-flop fed by a port, and one fed by a flip-flop, are GPCs of their own
		NodeGPC f2 = (NodeGPC)node(g, "f2"), f3 = (NodeGPC)node(g, "f3");
		assertSame(net(g, "c"), f2.ports[0]);
		assertSame(f2, net(g, "q2").output);
		// f2's LUT passes its single input straight through.
		assertEquals(1, f2.a.calc(1));
		assertEquals(0, f2.a.calc(0));
		// All three GPCs read clk on their clock pin.
		assertEquals(3, net(g, "clk").inputs.size());
		for (int i=0; i<g.nodes.size(); i++)
			assertTrue(g.nodes.elementAt(i) instanceof NodeGPC || g.nodes.elementAt(i) instanceof NodePort);
		// Every driver and every reader of every net is a node of the packed graph, so no replaced
		// LUT or flip-flop is still referenced.
		for (int i=0; i<g.nets.size(); i++) {
			Net net = (Net)g.nets.elementAt(i);
			assertTrue(g.nodes.contains(net.output));
			for (int j=0; j<net.inputs.size(); j++)
				assertTrue(g.nodes.contains(net.inputs.elementAt(j)));
		}
		assertTrue(net(g, "q2").inputs.contains(f3));
	}
}
