package org.dorrorix.routing;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.dorrorix.Conf;
import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.Node;
import org.dorrorix.structure.NodeRoutable;
import org.dorrorix.util.Heap;

/**
 * Routes each net by cheapest-first wavefront from its output to its input ports; nets that fail
 * grow costlier and every net is rerouted, for up to 45 passes.
 */
public class Wavefront {
	// central routing attributes
	public static final int NUM_ITERATIONS = 45;
	public static final float COST_MODIFIER = 1.2f;
	
	private Graph g;
	private Vector tree;
	public Vector unroutedNets;
	
	// Statistical information
	public int[] statLenCnt  = new int[120]; // wire length distribution
	public int[] statWireCnt = new int[120];  // number of wires per wave front expansion
	public int[] statHopCnt = new int[120];  // used segments (paths) for (successful) paths
	
	public Wavefront(Graph g)
	{
		this.g = g;
		// One loop clears all three arrays, so they must keep the same length.
		for (int i=0; i<statLenCnt.length; i++) 
			statWireCnt[i] = statHopCnt[i] = statLenCnt[i] = 0;
	}
	 
	void findWayBack(Segment seg, Heap pq) 
	{
		Segment tmp = seg;
		Segment prev;
		
		// Stops at the first cost-0 node: the start or a node already on this net's tree. Each
		// path node gets cost 0 and is queued again, so later ports branch from the tree for free.
		while (seg.node.cost != 0) {
			tree.add(seg);
			seg.node.cost = 0;
			prev = seg.prev;
			// keep statistics
			if (prev != null) {
				// Check for illegal backtracking
				if (prev.node.segments[seg.side] != null)
					throw new Error("Segment should be free!");
				statLenCnt[Math.abs(seg.node.x-prev.node.x + seg.node.y-prev.node.y)]++;
			}
			// Remove and add again to repair heap
			try {
				// The node may already be out of the heap; it is added either way.
				pq.remove(seg);
			} catch (NoSuchElementException e) {
			}
			pq.add(seg);
			seg = prev;
		}
		// Fix the heap
		pq.repair();
		// Calculate wire length
		int dist = Math.abs(tmp.node.x-seg.node.x) + Math.abs(tmp.node.y-seg.node.y);
		// Longer wires fall into the last bucket.
		if (dist >= statWireCnt.length)
			dist = statWireCnt.length-1;
		statWireCnt[dist]++;
	}
	
	/** Returns the minimum number of free segments at any routing channel. */
	public int minFreeSegment()
	{
		// 8 caps the result; with no channels 8 is returned.
		int s = 8;
		for (int i=0; i<g.pos.length; i++) {
			for (int j=0; j<g.pos[i].length; j++)
				if (s > g.pos[i][j].nSegments)
					s = g.pos[i][j].nSegments;
		}
		return s;
	}
	
	/** Central routing method. Returns true if routing was successful. */
	public boolean route()
	{
		// set number of unassigned ports
		for (int i=0; i < g.nodes.size(); i ++)
			((Node)g.nodes.elementAt(i)).temp = 0;
		
		// Initialise net cost
		Net[] nets = new Net[g.nets.size()];		
		// Costs restart at 1 on every call.
		for (int i=0; i < g.nets.size(); i++) {
			Net n = (Net)g.nets.elementAt(i);
			n.cost = 1;
			nets[i] = n;
		}

		// multiple routing passes with increasing net cost
		for (int it = 0; it < NUM_ITERATIONS; it ++) {
			// sort nets according to cost in descending order
			Arrays.sort(nets, new NetCostDescComparator());
			// perform the routing
			spread(nets);
			// Success needs one full pass with every net routed.
			if (unroutedNets.size() == 0)
				return true;
			// show (and alter) the unrouted nets
			for (int i=0; i<unroutedNets.size(); i++) {
				Net n = (Net)unroutedNets.elementAt(i);
				// After k failed passes a net's cost is 1.2^k, e.g. 1.728 after three, moving it
				// ahead in the next sort.
				n.cost *= COST_MODIFIER;
				Conf.log.print(n.name + " ");
			}
			Conf.log.println(it + ": " + unroutedNets.size());
			System.out.print(it + ": " + unroutedNets.size() + "   ");
		}
		Conf.log.println();
		System.out.println();
		
		return false;
	}

	/** Try to route a net with a wave front expansion
	  *   Start from ouput of net and find first node in current wave front.
	  *   Check if neighbours is start of a target -> backtrack, assign ports
	  *   or if neighbour is not yet visited -> add to wave front if cost is smaller
	  */
	public boolean spread(Net net)
	{
		if (net.output == null)
			throw new Error("Errorneous net " + net.name + "!");
		NodeRoutable source = (NodeRoutable)net.output;
		// Initialise priority queue (only start node at this stage)
		Heap pq = new Heap();
		tree = new Vector(1);
		// Add starting point
		Segment seg = new Segment(source, -1, null);
		pq.add(seg);
		// Reset all other segments
		g.clearNodes();
		seg.node.cost = 0;
		
		if (Conf.debug) {
			Conf.log.println("O:" +net.output.name +"(" + net.output.x + "," + net.output.y + ")");		
		}

		// Mark all relevant channels
		for (int i=0; i < net.inputs.size(); i ++) {
		    Node src = (Node)net.inputs.elementAt(i);
		    // temp counts this net's still unassigned ports on each node; route zeroes it first.
		    src.temp++; 
			if (Conf.debug) {
				Conf.log.print(src.name + "(" + src.x + "," + src.y + ") ");				
			}
		}
		if (Conf.debug) {
			Conf.log.println();				
		}

		int nPorts = net.inputs.size();
		// An emptied queue with ports left means the net failed.
		while ((nPorts > 0) && (!pq.isEmpty())) {
			seg = (Segment)(pq.remove());
			
			if (Conf.debug) {
				if (seg.prev != null) 
					Conf.log.print(seg.prev.node.name + "[" + seg.prev.node.x + "," + seg.prev.node.y + "]-");
				Conf.log.print(seg.node.name + "[" + seg.node.x + "," + seg.node.y + "] ");
			}

			// Check for neighbours
			for (int side=0; side < seg.node.neigh.length; side++)
				if (seg.node.segments[side] == null) { 
					if (Conf.debug) Conf.log.print(side);
					// Check if neighbor is 
					NodeRoutable an = seg.node.neigh[side];
					if (an != null) {
						if (Conf.debug) Conf.log.print("!");
						float newCost = seg.node.cost + seg.node.calcCost(side);
						// Check for a free target port in that neighbouring channel
						if (an.temp > 0) {
							boolean found = false;
							for (int j=0; j < an.ports.length; j ++) { 
							    // A port matches when its dir is 1, it carries this net, its
							    // unassigned bit is set, and it can connect from the arriving
							    // side.
							    if ((an.dir[j] == 1) && (an.ports[j] == net) && (((an.portsUnassigned >> j)&1) == 1) && (an.isConnectable(j, NodeRoutable.opposite(side)))) { 
									found = true;
									// Assign port to the net
									an.portsUnassigned = an.portsUnassigned ^ (1 << j);
									an.temp--;
								    nPorts--;
									// Count hop statistics
									int hops = (int)newCost;
									// Hops is the path cost truncated; large values share the last
									// bucket.
									if (hops >= statHopCnt.length)
										hops = statHopCnt.length-1;
									statHopCnt[hops]++;
								}
							}
							// Backtrack to the source 
							if (found) {
								findWayBack(new Segment(an, side, seg), pq);
							}
						} else
						// Neighbour is not the target yet - check cost
						if (newCost < an.cost) {
							// Cost of neighbor was already initialized
							if (an.cost != Float.MAX_VALUE) {
								// Find out if neighbour was already added to the PQ
								Segment aa = null;
								for (int d=0; d < pq.size(); d++) {
									Segment a = (Segment)pq.elementAt(d);
									if (a.node == an) {
										// this is the neighbour
										aa = a;
										break;
									}
								}
								// in Heap -> decrease cost
								if (aa != null) {
									// Remove and add again to repair heap
									pq.remove(aa);
									// Cost changes only while the segment is outside the heap,
									// which keeps heap order valid.
									an.cost = newCost;
									aa.prev = seg;
									aa.side = side;
									pq.add(aa);
								} else {
									// Not in Heap -> insert to Heap
									an.cost = newCost;
									pq.add(new Segment(an, side, seg));
								}
							} else {
								// Insert neighbour with adjusted cost into PQ
								an.cost = newCost;
								pq.add(new Segment(an, side, seg));
							}
						}
					}
				}
			if (Conf.debug) Conf.log.println(" >" + seg.node.cost);
		}
		if (Conf.debug) {
			Conf.log.println();
		}
		// Check for success
		if (nPorts == 0)
			return true;
		// Readers left unreached drop their counts, so the nets after this one can pass them.
		for (int i=0; i < net.inputs.size(); i ++)
			((Node)net.inputs.elementAt(i)).temp = 0;
		return false;

	}

	
	/** Main routing method 
	 * Input: unsorted list of nets
	 * Output: list of nets currently not routable in unroutedNets
	 */
	public void spread(Net[] nets)
	{
		// Remove all channels in use 
		g.emptySegments();
		unroutedNets = new Vector();
		// Attempt to find a route for each net
		for (int i=0; i<nets.length; i++) {
			Net net = nets[i];
			if (Conf.debug) {
				Conf.log.println("Routing " + net.name + " ");
			}
			if (spread(net)) {
				// Assign segments in net
				for (int j=0; j < tree.size(); j ++) { 
					// Allocate new segments in channel(s)
					Segment seg = (Segment)tree.elementAt(j);
					// The start segment has no prev and claims no channel.
					if (seg.prev != null) {
						// Check for illegal double use
						if (seg.prev.node.segments[seg.side] != null) {
							throw new Error("Segment should be free!");
						}
						// Claiming the segment makes later nets in this pass skip that side of the
						// channel.
						seg.prev.node.segments[seg.side] = net;
						// nSegments counts free segments per channel; minFreeSegment reads it.
						seg.prev.node.nSegments--;
						if (seg.prev.node.nSegments < 0) {
							throw new Error("Invalid count.");
						}
					}
					if (Conf.debug) {
						Conf.log.print("(" + seg.node.x + "," + seg.node.y + ") ");
					}
				}
				if (Conf.debug) {
					Conf.log.println();
				}
				if (Conf.debug) {
					Conf.log.println("OK");
				}
			} else {
				if (Conf.debug) {
					Conf.log.println("FAILED");
				}
				// remember net as unrouted
				unroutedNets.add(net);
			}
		}
	}
}
