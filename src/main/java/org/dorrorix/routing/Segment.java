package org.dorrorix.routing;

import org.dorrorix.structure.NodeRoutable;

/**
 * 
 *   helper class for organizing a wavefront
 */
class Segment implements Comparable {
	/**
	 * prev points back toward the start, and side is the direction taken from prev's node. Heap
	 * order follows node.cost, so cost may change only while removed.
	 */
	Segment 		prev;
	NodeRoutable 	node;
	int				side;
	
	Segment(NodeRoutable node, int side, Segment prev)
	{
		this.node = node;
		this.side = side;
		this.prev = prev;
	}
	
	// Compare costs to sort the PQ
	public int compareTo(Object obj) 
	{
		NodeRoutable n =((Segment) obj).node;
		if (node.cost < n.cost)
			return -1;
		if (node.cost > n.cost)
			return 1;
		return 0;
	}

}
