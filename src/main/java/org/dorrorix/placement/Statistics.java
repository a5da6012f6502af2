/*
 * Builds a wire-length histogram: for each net, distCnt[d] counts the edges of Manhattan length d
 * in a minimum spanning tree grown Prim-style over the net's readers and driver, using their
 * integer x and y. A net with a driver and one reader counts its single edge directly.
 */
package org.dorrorix.placement;

import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.Node;

/** Class to collect statistical information:
 * 	- distance of wires
 */
public class Statistics {
	
	public int[] distCnt = new int[48]; 

	public Statistics(Graph g)
	{
		for (int i=0; i<distCnt.length; i++) 
			distCnt[i] = 0;
		
		// Check each net
		for (int i=0; i<g.nets.size(); i++)
			MST((Net)g.nets.elementAt(i));
	}
	
	private void MST(Net net)
	{
		int N = net.inputs.size();
		if (net.output != null) {
			if (net.inputs.size() == 1) {
				// 2 node graph
				Node n = (Node)net.inputs.firstElement();
				distCnt[manhattan(net.output.x-n.x, net.output.y-n.y)]++;
				return;
			} else
				N++;
		}
		// src holds the readers first and the driver, if any, in the last slot.
		Node src[] = new Node[N];
		int dist[] = new int[N];
		if (net.output != null)
			src[N-1] = net.output;
		for (int i=0; i < net.inputs.size(); i++)
			src[i] = (Node)net.inputs.elementAt(i);

	    int m = 0;   // first node
	    for (int i=0; i<N; i++)
	        dist[i] = Integer.MAX_VALUE;
	    dist[m] = 0;
	    for (int i=0; i<N; i++) {
	      // find lightest node
	      int p = Integer.MAX_VALUE;
	      int old_m = m;
	      int xm = src[m].x;
	      int ym = src[m].y;

	      src[m] = null;
	      m = 0;
	      for (int j=1; j<N; j++) {
	        if (src[j] != null) {
	            dist[j] = Math.min(dist[j], manhattan(xm-src[j].x, ym-src[j].y));
	            if (p > dist[j]) {
	                p = dist[j];
	                m = j;
	            }
	        }
	      }
	      // Each node adds its link distance as it joins the tree, so the starting node always
	      // adds one entry at 0.
	      distCnt[dist[old_m]]++;
	    }

	}
	
	private final static int manhattan(int x, int y)
	{
		return Math.abs(x) + Math.abs(y);
	}
}
