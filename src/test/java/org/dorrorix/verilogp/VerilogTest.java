/*
 * Tests the Verilog reader and its tokenizer. Designs, whether from the examples or from small
 * files written through TestFlow, are read into a Graph. The tests then check that submodules are
 * flattened into the top graph with their port nodes and port nets removed, that bus bits become
 * nets named "name index", and that assigns become primitive nodes. They also check that reader
 * errors name the file and line, and how sized numbers are tokenized.
 */
package org.dorrorix.verilogp;

import static org.dorrorix.TestFlow.net;
import static org.dorrorix.TestFlow.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.dorrorix.TestFlow;
import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.Node;
import org.dorrorix.structure.NodeFF;
import org.dorrorix.structure.NodePort;
import org.dorrorix.structure.NodePrim;
import org.junit.Test;

public class VerilogTest {
	@Test
	public void readsASubmoduleIntoTheTopGraph() throws Exception {
		Graph g = TestFlow.read("examples", "counter.v");
		assertEquals("counter", g.name);
		// the submodule's gates read the top's nets, bit by bit through {q[3], q[2:1], q[0]}
		for (int i=0; i<4; i++) {
			// Bit i of bus q is looked up as the net "q i".
			Net q = net(g, "q "+i);
			assertTrue(q.output instanceof NodeFF);
			assertTrue(q.inputs.contains(node(g, "x"+i)));
			assertSame(q, node(g, "x"+i).ports[0]);
			assertSame(node(g, "x"+i), net(g, "s "+i).output);
			assertSame(net(g, "s "+i), node(g, "m"+i).ports[0]);
		}
		assertSame(node(g, "n3"), net(g, "tc").output);
		// the submodule's port nodes and port nets are gone
		for (int i=0; i<g.nodes.size(); i++)
			if (g.nodes.elementAt(i) instanceof NodePort)
				assertTrue(((Node)g.nodes.elementAt(i)).name.matches("clk|en|clr|q \\d|tc|zero"));
		assertNull(net(g, "a 0"));
		assertNull(net(g, "ci"));
		// assign zero = ~q[3] & ~q[2] & (~q[1] & ~q[0])
		NodePrim and = (NodePrim)net(g, "zero").output;
		assertEquals(0x08, and.func[0]);
		// This walks from the AND's first input net to its driver, then from that driver's first
		// input net to the inverter that reads q[3].
		NodePrim inv = (NodePrim)and.ports[0].output.ports[0].output;
		assertEquals(0x01, inv.func[0]);
		assertEquals(2, inv.width);
		assertSame(net(g, "q 3"), inv.ports[0]);
		// a submodule two levels down whose output c is left unconnected
		String dir = TestFlow.write("top.v", "module top ( a, b, s );\ninput a, b;\noutput s;\n"
			+ "mid u ( .a(a), .b(b), .s(s) );\nendmodule\n",
			"mid.v", "module mid ( a, b, s );\ninput a, b;\noutput s;\nhalf h ( .a(a), .b(b), .s(s) );\n"
			+ "endmodule\n",
			"half.v", "module half ( a, b, s, c );\ninput a, b;\noutput s, c;\n"
			+ "GTECH_XOR2 x ( .A(a), .B(b), .Z(s) );\nGTECH_AND2 n ( .A(a), .B(b), .Z(c) );\nendmodule\n");
		// Reading top.v pulls in mid.v and half.v from the same directory, so the XOR sits two
		// instance levels below top.
		g = TestFlow.read(dir, "top.v");
		// Net s is driven by the XOR through both levels of port connections.
		assertSame(node(g, "x"), net(g, "s").output);
		// Port 2 is the AND's Z output, and c is connected at no level, so that port stays null.
		assertNull(node(g, "n").ports[2]);
	}

	@Test
	public void assignOfABareWireBuffersIt() throws Exception {
		// x is driven by a gate declared after the assign, and read by another gate
		Graph g = TestFlow.read(TestFlow.write("asn.v", "module asn ( a, b, y, z );\ninput a, b;\n"
			+ "output y, z;\nwire x;\nassign y = x;\nGTECH_AND2 g ( .A(a), .B(b), .Z(x) );\n"
			+ "GTECH_NOT n ( .A(x), .Z(z) );\nendmodule\n"), "asn.v");
		Net x = net(g, "x");
		assertSame(node(g, "g"), x.output);
		// The assign does not merge y into x; instead y is driven by a new buffer node whose first
		// input is x.
		NodePrim buf = (NodePrim)net(g, "y").output;
		assertEquals(0x02, buf.func[0]);
		assertSame(x, buf.ports[0]);
		// x keeps both readers even though its driver g is declared after the assign.
		assertTrue(x.inputs.contains(buf));
		assertTrue(x.inputs.contains(node(g, "n")));
	}

	/**
	 * Returns the message of the Error thrown by reading the text as bad.v, and fails the test if
	 * reading succeeds.
	 */
	private static String error(String text) throws Exception {
		try {
			TestFlow.read(TestFlow.write("bad.v", text), "bad.v");
		} catch (Error e) {
			return e.getMessage();
		}
		fail();
		return null;
	}

	@Test
	public void errorsNameTheirCause() throws Exception {
		assertEquals("bad.v(4): Syntax.", error("module bad ( a, z );\ninput a;\noutput z;\n"
			+ "GTECH_NOT n1 ( .A(a) .Z(z) );\nendmodule\n"));
		assertEquals("bad.v(1): keyword 'module' expected.", error("modul bad ( a );\n"));
		assertEquals("bad.v(3): Unsupported primitive 'GTECH_MUX2'.", error("module bad ( a, z );\n"
			+ "input a;\nGTECH_MUX2 m ( .A(a), .B(a), .S(a), .Z(z) );\n"));
	}

	@Test
	public void sizedNumbers() throws Exception {
		VTokenizer t = new VTokenizer(new StringReader("8'hff 'b101 4'b10101"));
		assertEquals(VTokenizer.NUMBER, t.nextToken());
		// The 8' prefix gives the width, and ff gives the value 255.
		assertEquals(255, (int)t.nval);
		assertEquals(8, t.nbits);
		// unsized: as wide as its value
		assertEquals(VTokenizer.NUMBER, t.nextToken());
		assertEquals(5, (int)t.nval);
		assertEquals(3, t.nbits);
		// 4'b10101 has five binary digits for a four-bit width, so the tokenizer throws.
		try {
			t.nextToken();
			fail();
		} catch (Error e) {
			assertEquals("Number too large.", e.getMessage());
		}
	}
}
