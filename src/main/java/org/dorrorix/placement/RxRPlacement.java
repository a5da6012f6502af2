/*
 * Places graph nodes with a force-directed loop, then snaps them to a 24 by 24 grid of cells and
 * 96 border slots. The constructor seeds random float positions, and each doStep pulls connected
 * nodes together, pushes all pairs apart, rescales them into the grid and cools the schedule once
 * energy stops dropping fast. prePlacement then turns the float positions into slot indices for
 * NodeGPC and NodeIOC nodes. All state lives on the shared Node objects, whose fx, fy, nfx, nfy,
 * idx, x and y fields these methods overwrite in place.
 */
package org.dorrorix.placement;

import java.util.Arrays;
import java.util.Vector;

import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.Node;
import org.dorrorix.structure.NodeGPC;
import org.dorrorix.structure.NodeIOC;

public class RxRPlacement {
	// SPL placement user constants 
	private static final float 	MIN_DIST 	= 0.2f;
	private static final float 	INIT_TEMP 	= 0.5f;
	private static final float 	FINAL_TEMP 	= 0.01f;
	private static final float 	INIT_FORCE 	= 0.01f;
	private static final float 	FINAL_FORCE = 0.05f;
	private static final float 	DONE_FACTOR = 1.1f;
	private static final int 	NUM_STEPS	= 50;
	
	// SPL placement state attributes
	private Graph g;
	public float 		temperature 	= INIT_TEMP;
	public float		 	force 		= INIT_FORCE;
	public float 			energy;
	private float 		prevEnergy;
	public int 				curStep 	= NUM_STEPS;
	public boolean 			done 		= false;
	
	public int nGPC = 0;
	public int nIOC = 0;
	public int nInputs = 0;
	
	// Globals
	public Vector vnl = new Vector(); 
	/**
	 * One counter per NodeGPC.indexOf cell, since 576 is 24 times 24; a count above 1 marks a cell
	 * shared by several nodes.
	 */
	private int pos[] = new int[576]; 
	
	public RxRPlacement(Graph g) 
	{
		this.g = g;
		g.setRandomPositions(24, 24);
		g.createFloatPositions();
	}
	
	public void approach(float factor)
	{
		// Energy sums the Manhattan gap, weighted by weight[j], over each driver port j and every
		// reader of its net, measured before the reader moves. The reader then closes weight times
		// factor of the gap: reader fx 10, driver fx 4, weight 1 and factor 0.5 give 7.
		energy = 0;
		for (int i=0; i<g.nodes.size(); i++) {
			Node n = (Node)g.nodes.elementAt(i);
			for (int j=0; j<n.width; j++) {
				Net dst = n.ports[j]; 
				if (dst != null) {
					for (int k=0; k<dst.inputs.size(); k++) {
						Node p = (Node)dst.inputs.elementAt(k);
						energy +=	(Math.abs(p.fx-n.fx) + Math.abs(p.fy-n.fy)) * n.weight[j];
						p.fx -= (p.fx-n.fx) * n.weight[j] * factor;
						p.fy -= (p.fy-n.fy) * n.weight[j] * factor;
					}
				}
			}
		}
	}
	
	// Calculates the new positions
	public void distance(float factor)
	{
		for (int i=0; i<g.nodes.size(); i++) {
			Node n = (Node)g.nodes.elementAt(i);
			float sumfx = 0;
			float sumfy = 0;
			for (int j=0; j<g.nodes.size(); j++) 
				if (i !=j ) {
					Node p = (Node)g.nodes.elementAt(j);
					
					// This is the signed square of the offset, so an offset of 2 gives 4; it is
					// clamped to a magnitude of at least MIN_DIST, which keeps each factor/dx term
					// at most 5 times factor.
					float dx = ((p.fx-n.fx)*Math.abs(p.fx-n.fx));
					float dy = ((p.fy-n.fy)*Math.abs(p.fy-n.fy));
					
					if (dx >= 0) {
						if ( dx < MIN_DIST) 
							dx = MIN_DIST;
					} else
						if (dx > -MIN_DIST) 
							dx = -MIN_DIST;

					if (dy >= 0) {
						if (dy  < MIN_DIST) 
							dy = MIN_DIST;
					} else
						if (dy > -MIN_DIST) 
							dy = -MIN_DIST;

					sumfx += factor / dx;
					sumfy += factor / dy;
				}
			// Results go to nfx/nfy first so every pair in this pass sees the old positions; the
			// loop below commits them.
			n.nfx = n.fx - sumfx;
			n.nfy = n.fy - sumfy;
		}
		// put the new positions into array
		for (int i=0; i<g.nodes.size(); i++) {
			Node n = (Node)g.nodes.elementAt(i);
			n.fx = n.nfx;
			n.fy = n.nfy; 
		}
	}
	 
	
	public void doStep()
	{
		// Calculate
		prevEnergy = energy;
		approach(temperature);
		distance(force);
		
		zoom();
		// The schedule advances when energy fell by less than about 9 percent or is below 1. At
		// curStep 49, temperature becomes 0.49*0.98+0.01 = 0.4902 and force becomes
		// -0.04*0.98+0.05 = 0.0108, so attraction weakens as repulsion grows; a qualifying step at
		// curStep 0 sets done.
		if (energy * DONE_FACTOR > prevEnergy || energy < 1) {
			if (curStep > 0) {
				curStep--;
				temperature = (INIT_TEMP-FINAL_TEMP)*((float)curStep/NUM_STEPS) +FINAL_TEMP;
				force = (INIT_FORCE-FINAL_FORCE)*((float)curStep/NUM_STEPS) + FINAL_FORCE;
			} else 
				done = true;
		}
		
	}
	
	private float portDist(float fx, float fy, int position)
	{
		// Slots 0 to 23 lie on row y=-1, 24 to 47 on row y=24, 48 to 71 on column x=-1 and 72 to
		// 95 on column x=24; slot 30 is (6, 24), so a node at (5.5, 20) is 4.5 away.
		int x, y;
		if (position < 48) {
			// Top/bottom
			if (position >= 24) {
				x = position-24;
				y = 24;
			} else {
				x = position;
				y = -1;
			}
		} else {
			position -= 48;
			if (position >= 24) {
				// Right
				y = position-24;
				x = 24;
			} else {
				// Left
				y = position;
				x = -1;
			}
		}
		return Math.abs(x-fx) + Math.abs(y-fy);
	}
	
	public void prePlacement()
	{
		prePlacementGPC();
		prePlacementIOC();
	}
	
	public void prePlacementGPC()
	{
		int n = 0;
		nInputs = 0;
		for (int i=0; i<g.nodes.size(); i++) {
			Node node = (Node)g.nodes.elementAt(i);
			if (node instanceof NodeGPC) {
				// Calculate number of input pins (width excluding)
				nInputs += ((NodeGPC) node).a.width-1;
				
				// Rounded coordinates are clamped into 0..23 so indexOf gets a cell inside the
				// grid.
				int x = Math.round(node.fx);
				int y = Math.round(node.fy);

				if ( x < 0)
					x = 0;
				if ( y < 0)
					y = 0;
				if (x >= 24)
					x = 23;
				if (y >= 24)
					y = 23;
				
				((NodeGPC)node).idx = NodeGPC.indexOf(x, y);
				pos[((NodeGPC)node).idx]++;
				n++;
				vnl.addElement(node);
			}
		}
		nGPC = n;
		if (n > 576)
			throw new Error("Number of GPCs too large for this architecture.");
		// Reassign colliding GPCs
		for (int i=0; i < vnl.size(); i++) {
			NodeGPC node = (NodeGPC)vnl.elementAt(i);
			// Each extra occupant searches outward, trying index minus d before index plus d, and
			// takes the first empty cell; the last one left keeps the cell. Three nodes on cell
			// 100, with 99 and 101 free, end on 99, 101 and 100.
			if (pos[node.idx] > 1) {
				// This position of the GPC is occupied
				int d = 0;
				int idx = -1;
				while (idx < 0) {
					d++;
	
					if ((node.idx-d >= 0) && (pos[node.idx-d] == 0)) {
						idx = node.idx-d;
						break;
					}
					if ((node.idx+d < pos.length) && (pos[node.idx+d] == 0)) {
						idx = node.idx+d;
						break;
					}
				}
				pos[node.idx]--;
				node.idx = idx;
				pos[node.idx]++;
			} 
			// Set positions to the positions of the blocks
			node.x = node.posX();
			node.y = node.posY();
		}
	}
	
	public void prePlacementIOC()
	{
		int n = 0;
		int[] p = new int[96]; 
		Vector v = new Vector(); 
		// Copy to a temporary array
		for (int i=0; i<g.nodes.size(); i++) {
			Node node = (Node)g.nodes.elementAt(i);
			if (node instanceof NodeIOC) {
				n++;
				v.addElement(node);
				// Sort key: weight of the first port
				node.nfy = node.weight[0];
			}
		}
		nIOC = n;
		if (n > 96)
			throw new Error("Number of ports too large for this architecture.");
		
		Object pa[] = v.toArray();
		Arrays.sort(pa,new IocNfyDescComparator());
		
		// Clear array
		for (int i=0; i<p.length; i++)
			p[i]=0;
		
		// Assign the ports (greedy algorithm)
		for (int a=0; a < pa.length; a++) {
			// Find closest free slot to ideal location
			int slot = 0;
			// The strict comparison keeps the lowest-index slot on ties; with at most 96 ports, a
			// free slot remains for each one.
			float dist = Float.MAX_VALUE; 
			for (int i=0; i<p.length; i++) {
				if (p[i] == 0) {
					float curDist = portDist(((NodeIOC)pa[a]).fx, ((NodeIOC)pa[a]).fy, i);
					if (curDist < dist) {
						dist = curDist;
						slot = i;
					}
				}
			}
			// Place port
			p[slot]++;
			((NodeIOC)pa[a]).idx = slot;
			((NodeIOC)pa[a]).x = ((NodeIOC)pa[a]).posX();
			((NodeIOC)pa[a]).y = ((NodeIOC)pa[a]).posY();
		}
	}
	
	public void setGraph(Graph g)
	{
		this.g = g;
	}
	
	public void zoom()
	{
		if (g.nodes.size() == 0)
			return;
		// Calculate bounding box
		float maxx = ((Node)g.nodes.elementAt(0)).fx;
		float maxy = ((Node)g.nodes.elementAt(0)).fy;
		float minx = maxx;
		float miny = maxy;
        for (int i=1; i<g.nodes.size(); i++) {
            Node node = (Node)g.nodes.elementAt(i);
            if (node.fx > maxx)
            	maxx = node.fx;
            if (node.fy > maxy)
            	maxy = node.fy;
            if (node.fx < minx)
            	minx = node.fx;
            if (node.fy < miny)
            	miny = node.fy;
        }
        // Stretches each axis to span 24; x from 2 to 8 gives factor 4, so x=5 becomes 12.
        // An axis on which all nodes share one coordinate is left at 0.
        float factx = maxx > minx ? 24.0F/(maxx-minx) : 0;
        float facty = maxy > miny ? 24.0F/(maxy-miny) : 0;
        // Transform all node positions
        for (int i=0; i<g.nodes.size(); i++) {
            Node node = (Node)g.nodes.elementAt(i);
            node.fx = (node.fx-minx)*factx;
            node.fy = (node.fy-miny)*facty;
        }
	}
}
