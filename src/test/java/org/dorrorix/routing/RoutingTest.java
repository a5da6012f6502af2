/*
 * Tests the wavefront router and the heap it imports. One test routes a placed example design and
 * walks each net's segments outward from its driver cell to check that every reader is reached.
 * Another builds a small grid by hand where exactly one net must fail, then checks that the later
 * nets still route. The last two check the error for a net with no driver, and the heap's
 * ascending order and removal of a given element.
 */
package org.dorrorix.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
				// HashSet.add returns false for a cell already reached, so each cell's eight sides
				// are expanded once and loops in the segments cannot make the walk run forever.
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

	/**
	 * A grid node at x, y with one pin per entry of dirs.
	 */
	private static NodeRoutable cell(Graph g, int x, int y, int... dirs) {
		// The pin count fixes the size of ports; dirs gives each pin's direction in the same
		// order.
		NodeRoutable n = new NodeRoutable(dirs.length);
		n.x = x;
		n.y = y;
		n.dir = dirs;
		g.nodes.add(n);
		return n;
	}

	private static void connect(Net net, NodeRoutable n, int pin) {
		n.ports[pin] = net;
		// Direction 2 makes the node the net's single driver, replacing any earlier one; any other
		// value appends it as a reader.
		if (n.dir[pin] == 2)
			net.output = n;
		else
			net.inputs.add(n);
	}

	@Test
	public void aFailedNetLeavesItsReadersOpenToTheNetsAfterIt() {
		Graph g = new Graph();
		// The corner has five driving pins and the sink has four reading pins.
		NodeRoutable corner = cell(g, -1, -1, 2, 2, 2, 2, 2), sink = cell(g, 5, 5, 1, 1, 1, 1);
		Net[] nets = new Net[6];
		for (int i=0; i<6; i++)
			nets[i] = new Net();
		// the corner has 4 wires out, so the fifth net it drives fails
		for (int i=0; i<5; i++)
			connect(nets[i], corner, i);
		for (int i=0; i<4; i++)
			connect(nets[i], sink, i);
		// its readers are the only cells with a wire into the far corner, which the last net reads
		int[][] at = {{24, 23}, {23, 24}, {24, 22}, {22, 24}};
		for (int i=0; i<4; i++)
			connect(nets[4], cell(g, at[i][0], at[i][1], 1), 0);
		// Net 5 runs from (10,10) to (24,24), the far corner that the readers of net 4 surround.
		connect(nets[5], cell(g, 10, 10, 2), 0);
		connect(nets[5], cell(g, 24, 24, 1), 0);
		Wavefront wavefront = new Wavefront(g);
		// spread is given the array directly, so net 4 is tried before net 5.
		wavefront.spread(nets);
		assertEquals(1, wavefront.unroutedNets.size());
		assertSame(nets[4], wavefront.unroutedNets.firstElement());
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
			// route reports a net with no driver by throwing an Error whose message ends with the
			// net's name.
			assertEquals("Errorneous net x!", e.getMessage());
		}
	}

	@Test
	public void heapGivesTheLeastAndRemovesThatVeryObject() {
		Heap heap = new Heap();
		Integer[] v = {5, 1, 4, 2, 3, 2};
		for (int i=0; i<v.length; i++)
			heap.add(v[i]);
		// This removes one of the two 2s, so one 2 is left.
		heap.remove(v[3]);
		try {
			// 7 was never added, so removing it must throw NoSuchElementException.
			heap.remove(Integer.valueOf(7));
			fail();
		} catch (NoSuchElementException e) {
		}
		// Six values added and one removed leave five, which come out smallest first.
		int[] least = {1, 2, 3, 4, 5};
		for (int i=0; i<least.length; i++)
			assertEquals(least[i], ((Integer)heap.remove()).intValue());
		assertTrue(heap.isEmpty());
	}
}
