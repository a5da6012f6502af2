package org.dorrorix.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.dorrorix.TestFlow;
import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.Node;
import org.dorrorix.structure.NodeGPC;
import org.dorrorix.structure.NodeIOC;
import org.dorrorix.structure.NodePrim;
import org.junit.Test;

public class PlacementTest {
	/**
	 * Every GPC and every port has its own slot, and its x, y are that slot's.
	 */
	private static void assertLegal(Graph g) {
		// 576 is 24 by 24 GPC slots; 96 is 24 slots on each of 4 sides. Any non-GPC node must be
		// an NodeIOC, or the cast throws.
		boolean[] gpc = new boolean[576], ioc = new boolean[96];
		for (int i=0; i<g.nodes.size(); i++) {
			Node n = (Node)g.nodes.elementAt(i);
			if (n instanceof NodeGPC) {
				NodeGPC c = (NodeGPC)n;
				assertTrue(!gpc[c.idx]);
				gpc[c.idx] = true;
				assertEquals(c.idx, NodeGPC.indexOf(c.x, c.y));
				assertTrue(c.x >= 0 && c.x < 24 && c.y >= 0 && c.y < 24);
			} else {
				NodeIOC p = (NodeIOC)n;
				assertTrue(!ioc[p.idx]);
				ioc[p.idx] = true;
				assertEquals(NodeIOC.posX(p.idx), p.x);
				assertEquals(NodeIOC.posY(p.idx), p.y);
			}
		}
	}

	@Test(timeout = 20000)
	public void placersGiveEachCellItsOwnSlot() throws Exception {
		assertLegal(TestFlow.placed("examples", "counter.v"));
		// all cells start at 0, 0: the legalizer moves every GPC but one to a free slot
		Graph g = TestFlow.packed("examples", "counter.v");
		new PrePlacement(g).prePlacement();
		assertLegal(g);
		// a full grid whose one free cell is the first: the GPC that shares cell 1 moves there
		g = new Graph();
		for (int i=0; i<576; i++)
			g.nodes.add(new NodeGPC(new NodePrim(0), null, false, null));
		RxRPlacement rxr = new RxRPlacement(g);
		for (int i=0; i<576; i++) {
			Node n = (Node)g.nodes.elementAt(i);
			// Node 0 and node 1 both get cell 1, so cell 0 is the only one left free.
			n.fx = Math.max(i, 1) % 24;
			n.fy = Math.max(i, 1) / 24;
		}
		rxr.prePlacement();
		assertLegal(g);
	}

	@Test
	public void forceStepSumsTheEnergyOfAllNodes() {
		Graph g = new Graph();
		Net net = new Net();
		Node a = at(g, 0, 0), b = at(g, 0, 0);
		a.ports[0] = b.ports[0] = net;
		net.output = a;
		net.inputs.add(b);
		RxRPlacement rxr = new RxRPlacement(g);
		a.fx = a.fy = b.fy = 0;
		b.fx = 3;
		// Runs one step with argument 0 and reads the energy it sums.
		rxr.approach(0);
		// a pulls on b from 3 away; b, the last node, reads the net only
		assertEquals(3, rxr.energy, 0);
	}

	@Test(timeout = 60000)
	public void annealingKeepsItsCostRightAndDoesNotWorsenIt() throws Exception {
		// the last run: a lone port, whose wiring cost is 0 from the start
		String one = TestFlow.write("one.v", "module one ( a );\ninput a;\nendmodule\n");
		// Runs 0 to 2 repeat the counter to try different random outcomes.
		for (int run=0; run<4; run++) {
			Graph g = run < 3 ? TestFlow.placed("examples", "counter.v") : TestFlow.placed(one, "one.v");
			Annealing annealing = new Annealing(g);
			int before = annealing.getWiringCost();
			boolean done;
			do {
				annealing.anneal();
				done = annealing.doneCriteria();
				annealing.updateTemperature();
			} while (!done);
			// The cost kept during annealing must match one computed from scratch on the final
			// placement.
			assertEquals(new Annealing(g).getWiringCost(), annealing.getWiringCost());
			assertTrue(before+" -> "+annealing.getWiringCost(), annealing.getWiringCost() <= before);
			assertLegal(g);
		}
	}

	private static Node at(Graph g, int x, int y) {
		Node n = new Node(1);
		n.x = x;
		n.y = y;
		g.nodes.add(n);
		return n;
	}

	@Test
	public void statisticsCountTreeEdgesByLength() {
		Graph g = new Graph();
		Net three = new Net(), two = new Net();
		three.output = at(g, 0, 0);
		three.inputs.add(at(g, 3, 0));
		three.inputs.add(at(g, 3, 2));
		two.output = three.output;
		two.inputs.add(at(g, 0, 4));
		g.nets.add(three);
		g.nets.add(two);
		int[] d = new Statistics(g).distCnt;
		// the three-pin tree: its start (0), (3,0)-(3,2) (2), (3,0)-(0,0) (3); the two-pin net: 4
		assertEquals(1, d[0]);
		assertEquals(1, d[2]);
		assertEquals(1, d[3]);
		assertEquals(1, d[4]);
		// A total of 4: one count for each edge found in the two trees.
		assertEquals(4, d[0]+d[1]+d[2]+d[3]+d[4]+d[5]);
	}
}
