/*
 * Orders Net objects by cost from largest to smallest, so a sort lists the costliest nets first
 * and equal costs compare as 0.
 */
package org.dorrorix.routing;

import java.util.Comparator;

import org.dorrorix.structure.Net;

final class NetCostDescComparator implements Comparator {
    // Descending order with cost 
	public int compare(Object a, Object b) {
	  Net an = (Net)a;
	  Net bn = (Net)b;
	  
	  if (an.cost < bn.cost) {
	    return 1;
	  } else
	  if (an.cost > bn.cost) {
	    return -1;
	  } else
		return 0;
	}

	public boolean equals(Object a) {
	  throw new Error();
	}
}
