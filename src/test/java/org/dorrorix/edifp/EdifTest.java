/*
 * Checks the EDIF reader end to end: the example netlist, hand-written netlists built with CELLS,
 * and two malformed files that must throw Error with a fixed message. The graph is inspected
 * through node and net lookups and the node order the reader produces.
 */
package org.dorrorix.edifp;

import static org.dorrorix.TestFlow.net;
import static org.dorrorix.TestFlow.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.dorrorix.TestFlow;
import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.Node;
import org.dorrorix.structure.NodeFF;
import org.dorrorix.structure.NodePort;
import org.dorrorix.structure.NodePrim;
import org.junit.Test;

public class EdifTest {
	private static final String CELLS = "(external L"
		+ " (cell AND2 (view v (viewType NETLIST) (interface (port (array I 2) (direction INPUT))"
		+ " (port Z (direction OUTPUT))))))";

	@Test
	public void readsTheExampleIntoAGraph() throws Exception {
		Graph g = TestFlow.read("examples", "counter2.edf");
		assertEquals("COUNTER2", g.name);
		// The first six nodes are the top ports, in this order.
		String[] ports = {"clk", "en", "rst", "q0", "q1", "nonzero"};
		for (int i=0; i<ports.length; i++) {
			Node port = (Node)g.nodes.elementAt(i);
			assertTrue(port instanceof NodePort);
			assertEquals(ports[i], port.name);
		}
		assertTrue(node(g, "F0") instanceof NodeFF);
		Node and = node(g, "A0");
		assertTrue(and instanceof NodePrim);
		// The instance gets the truth table NodePrim holds for AND2.
		assertEquals(0x08, ((NodePrim)and).func[0]);
		// an input port drives its net, an output port reads it
		Net en = net(g, "en");
		// Node 1, port en, drives the net, and two pins read it.
		assertSame(g.nodes.elementAt(1), en.output);
		assertEquals(2, en.inputs.size());
		Net q0 = net(g, "q0");
		assertSame(node(g, "F0"), q0.output);
		// q0 has four readers, among them output port node 3 and node O0.
		assertEquals(4, q0.inputs.size());
		assertTrue(q0.inputs.contains(g.nodes.elementAt(3)));
		assertTrue(q0.inputs.contains(node(g, "O0")));
		assertSame(q0, node(g, "O0").ports[0]);
	}

	@Test
	public void arrayMembersRenamesAndKeywordCase() throws Exception {
		String dir = TestFlow.write("t.edf", "(EDIF t (EDIFVERSION 2 0 0) " + CELLS
			+ " (Library W (cell T (view v (viewType NETLIST)"
			+ " (interface (port (array a 2) (direction INPUT))"
			+ "  (port (rename z \"Z OUT\") (direction OUTPUT)))"
			+ " (contents (instance U (viewRef v (cellRef AND2 (libraryRef L))) (property p (integer -3)))"
			+ "  (net a (joined (portRef (member a 0)) (portRef (member I 1) (instanceRef U))))"
			+ "  (net b (joined (portRef (member a 1)) (portRef (member I 0) (instanceRef U))))"
			+ "  (net z (joined (portRef Z (instanceRef U)) (portRef z)))))))"
			+ " (design t (cellRef T (libraryRef W))))");
		Graph g = TestFlow.read(dir, "t.edf");
		Node and = node(g, "U");
		// pin index: bit index plus the widths of the ports before it
		assertSame(net(g, "b"), and.ports[0]);
		assertSame(net(g, "a"), and.ports[1]);
		assertSame(and, net(g, "z").output);
		// a top port has a node per bit, named "name i"; the ports after it follow its bits
		assertEquals("a 1", ((Node)g.nodes.elementAt(1)).name);
		assertSame(g.nodes.elementAt(1), net(g, "b").output);
		assertSame(g.nodes.elementAt(2), net(g, "z").inputs.firstElement());
	}

	@Test(timeout = 20000)
	public void missingInstanceAndTruncatedFileAreErrors() throws Exception {
		// The net names instance U9, which is never declared.
		String dir = TestFlow.write("t.edf", "(edif t (edifVersion 2 0 0) " + CELLS
			+ " (library W (cell T (view v (viewType NETLIST)"
			+ " (interface (port a (direction INPUT)))"
			+ " (contents (instance U (viewRef v (cellRef AND2 (libraryRef L))))"
			+ "  (net a (joined (portRef a) (portRef (member I 0) (instanceRef U9))))))))"
			+ " (design t (cellRef T (libraryRef W))))");
		try {
			TestFlow.read(dir, "t.edf");
			fail();
		} catch (Error e) {
			assertEquals("Invalid reference 'U9'.", e.getMessage());
		}
		// the file ends inside a block the reader skips
		try {
			// The timeout fails the test instead of hanging if skipping a block never stops at end
			// of stream.
			TestFlow.read(TestFlow.write("t.edf", "(edif t (status (written"), "t.edf");
			fail();
		} catch (Error e) {
			assertEquals("Invalid token found (expected #2).", e.getMessage());
		}
	}
}
