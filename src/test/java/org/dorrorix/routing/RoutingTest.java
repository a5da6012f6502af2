package org.dorrorix.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.dorrorix.TestFlow;
import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.NodeRoutable;
import org.dorrorix.util.Heap;
import org.junit.Test;

public class RoutingTest {
	@Test
	public void everyNetRunsFromItsDriverToEachReader() throws Exception {
		Graph g = TestFlow.placed("examples", "counter.v");
		Wavefront wavefront = new Wavefront(g);
		assertTrue(wavefront.route());
		assertEquals(0, wavefront.unroutedNets.size());
		for (int i=0; i<g.nets.size(); i++) {
			Net net = (Net)g.nets.elementAt(i);
			// follow the segments that hold the net from the driver's cell
			HashSet reached = new HashSet();
			Vector todo = new Vector();
			todo.add(net.output);
			while (!todo.isEmpty()) {
				NodeRoutable cell = (NodeRoutable)todo.remove(0);
				if (reached.add(cell))
					for (int side=0; side<8; side++)
						if (cell.segments[side] == net)
							todo.add(cell.neigh[side]);
			}
			for (int j=0; j<net.inputs.size(); j++)
				assertTrue(net.name, reached.contains(net.inputs.elementAt(j)));
		}
		assertTrue(wavefront.minFreeSegment() < 8);
	}

	@Test
	public void aNetWithoutDriverIsAnError() throws Exception {
		Graph g = TestFlow.placed("examples", "counter.v");
		Net net = new Net();
		net.name = "x";
		g.nets.add(net);
		try {
			new Wavefront(g).route();
			fail();
		} catch (Error e) {
			assertEquals("Errorneous net x!", e.getMessage());
		}
	}

	@Test
	public void heapGivesTheLeastAndRemovesThatVeryObject() {
		Heap heap = new Heap();
		Integer[] v = {5, 1, 4, 2, 3, 2};
		for (int i=0; i<v.length; i++)
			heap.add(v[i]);
		heap.remove(v[3]);
		try {
			heap.remove(Integer.valueOf(7));
			fail();
		} catch (NoSuchElementException e) {
		}
		int[] least = {1, 2, 3, 4, 5};
		for (int i=0; i<least.length; i++)
			assertEquals(least[i], ((Integer)heap.remove()).intValue());
		assertTrue(heap.isEmpty());
	}
}
