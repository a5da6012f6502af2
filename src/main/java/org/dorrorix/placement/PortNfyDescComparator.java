/*
 * Orders NodePort objects by their nfy field from largest to smallest, so a sort puts the highest
 * value first and equal values compare as 0.
 */
package org.dorrorix.placement;

import java.util.Comparator;

import org.dorrorix.structure.NodePort;

final class PortNfyDescComparator implements Comparator {
    // Descending order with nfy 
	public int compare(Object a, Object b) {
	  NodePort an = (NodePort)a;
	  NodePort bn = (NodePort)b;
	  
	  if (an.nfy < bn.nfy) {
	    return 1;
	  } else
	  if (an.nfy > bn.nfy) {
	    return -1;
	  } else
		return 0;
	}

	public boolean equals(Object a) {
	  throw new Error();
	}
}
