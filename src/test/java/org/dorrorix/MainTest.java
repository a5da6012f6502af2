/*
 * Runs Main on examples/counter.v with the log silenced and standard output captured, then checks
 * the printed summary lines.
 */
package org.dorrorix;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class MainTest {
	@Test
	public void runsTheFlowOnTheVerilogExample() throws Exception {
		Conf.log = new PrintWriter(new StringWriter());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(new String[] {"examples/counter.v"});
		} finally {
			// Standard output is restored even when main throws, so later tests still print.
			System.setOut(out);
		}
		String s = printed.toString();
		// The expected counts are those of the example netlist.
		assertTrue(s, s.contains("Design counter: 33 nodes, 27 nets"));
		assertTrue(s, s.contains("Mapped: 7 LUTs, 4 flip-flops"));
		assertTrue(s, s.contains("Placed: 7 GPCs, 9 I/O cells"));
		assertTrue(s, s.contains("Routing succeeded"));
		assertTrue(s, s.contains("Unrouted nets: none"));
	}
}
