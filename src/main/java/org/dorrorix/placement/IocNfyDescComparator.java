/*
 * Orders NodeIOC objects by their nfy field from largest to smallest, so a sort puts the highest
 * value first and equal values compare as 0.
 */
package org.dorrorix.placement;

import java.util.Comparator;

import org.dorrorix.structure.NodeIOC;

final class IocNfyDescComparator implements Comparator {
    // Descending order with nfy 
	public int compare(Object a, Object b) {
	  NodeIOC an = (NodeIOC)a;
	  NodeIOC bn = (NodeIOC)b;
	  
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
