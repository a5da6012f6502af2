package org.dorrorix.placement;

import java.util.Comparator;

import org.dorrorix.structure.NodeSPC;

/**
 * Orders NodeSPC objects by their fy field from largest to smallest, so a sort puts the highest
 * value first and equal values compare as 0.
 */
final class SpcFyDescComparator implements Comparator {
    // Descending order with fy 
	public int compare(Object a, Object b) {
	  NodeSPC an = (NodeSPC)a;
	  NodeSPC bn = (NodeSPC)b;
	  
	  if (an.fy < bn.fy) {
	    return 1;
	  } else
	  if (an.fy > bn.fy) {
	    return -1;
	  } else
		return 0;
	}

	public boolean equals(Object a) {
	  throw new Error();
	}
}
