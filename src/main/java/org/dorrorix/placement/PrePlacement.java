/*
 * Turns fractional positions fx, fy into legal slots before annealing. GPCs are rounded and
 * clamped to the 24x24 grid, then any sharing an index are pushed to the nearest free index; ports
 * are sorted by weight, heaviest first, and each takes the free perimeter slot closest to it. Both
 * steps write idx and the matching x, y on the nodes and record counts in nGPC, nIOC and nInputs;
 * vnl collects the GPCs in graph order.
 */
package org.dorrorix.placement;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Node;
import org.dorrorix.structure.NodeGPC;
import org.dorrorix.structure.NodeIOC;

public class PrePlacement {

  private Graph g;

  public int nGPC = 0;
  public int nIOC = 0;
  public int nInputs = 0;
  public Vector vnl = new Vector();

  /**
   * Occupant count per GPC index, filled by prePlacementGPC.
   */
  private int[] pos = new int[576];

  public PrePlacement(Graph g) {
    this.g = g;
  }

  /**
   * Port slots: 0-23 along y=-1, 24-47 along y=24, 48-71 along x=-1, 72-95 along x=24, e.g. slot
   * 50 is (-1, 2); returns the Manhattan distance from (x, y).
   */
  private float portDist(float x, float y, int pos) {
    int px,py;
    if (pos < 24*2) {
      if (pos < 24) {
        px = pos;
        py = -1;
      } else {
        px = pos-24;
        py = 24;
      }
    } else {
      pos -= 24*2;
      if (pos < 24) {
        px = -1;
        py = pos;
      } else {
        px = 24;
        py = pos-24;
      }
    }
    return (Math.abs(px-x)+Math.abs(py-y));
  }

  public void prePlacement() {
    prePlacementGPC();
    prePlacementIOC();
  }

  public void prePlacementGPC() {
    
    int cNode = 0;
    nInputs = 0;

    // initialize
    for (int i = 0; i < g.nodes.size(); i++) {
      Node node = (Node) g.nodes.elementAt(i);
      
      if (node instanceof NodeGPC) {
        nInputs += ((NodeGPC) node).a.width-1;
        // Example: fx=-0.4 clamps to 0, and fx=23.7 rounds to 24 and clamps to 23.
        int x = Math.round(node.fx);
        int y = Math.round(node.fy);
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x >= 24) x = 23;
        if (y >= 24) y = 23;
        
        ((NodeGPC) node).idx = NodeGPC.indexOf(x,y);
        pos[((NodeGPC) node).idx]++;

        cNode++;
        vnl.addElement(node);
      }
    }
    
    nGPC = cNode;

    if (cNode > 576)
      throw new Error("Number of GPCs too large for this architecture.");
    
    // move GPCs sharing a position to the nearest free index
    for (int i = 0; i < vnl.size(); i++) {
      NodeGPC n = (NodeGPC) vnl.elementAt(i);
      
      // Tries idx-1, idx+1, idx-2, ... taking the first empty one, lower side first. The first GPC
      // met at a shared index moves and decrements the count, so the last one there stays; e.g.
      // two at 10 with 9 taken and 11 free: the first goes to 11.
      if (pos[n.idx] > 1) {
        int dev = 0;
        int by = -1;

        while (by < 0) {
          dev++;
          if (n.idx - dev >= 0 && pos[n.idx - dev] == 0) {
            by = n.idx - dev;
          } else if (n.idx + dev < pos.length && pos[n.idx + dev] == 0) {
            by = n.idx + dev;
          }
        }

        pos[n.idx]--;
        n.idx = by;
        pos[n.idx]++;
      }
      // Every GPC, moved or not, gets coordinates from its final index.
      n.x = n.posX();
      n.y = n.posY();
    }
  }

  public void prePlacementIOC() {
    
    int nPorts = 0;
    int p[] = new int[96];
    Vector vp = new Vector();

    for (int i = 0; i < g.nodes.size(); i++) {
      Node node = (Node) g.nodes.elementAt(i);
      
      if (node instanceof NodeIOC) {
        nPorts++;
        vp.addElement(node);
        
        // use the weight as sort key
        node.nfy = node.weight[0];
      }
    }
    
    nIOC = nPorts;

    
    if (nPorts > 96)
      throw new Error("Number of ports too large for this architecture.");
    
    Object[] sp = vp.toArray();

    
    // sort ports by weight, descending
    Arrays.sort(sp, new Comparator() {
        // Returns 1 when p1 is lighter, putting heavier ports first; equal weights keep their
        // order because Arrays.sort on objects is stable.
        public int compare(Object np1, Object np2) {
          NodeIOC p1 = (NodeIOC) np1,
            p2 = (NodeIOC) np2;
          if (p1.nfy < p2.nfy)
            return 1;
          else if (p1.nfy > p2.nfy)
            return -1;
          else
            return 0;
        }
        public boolean equals(Object obj) {
          throw new Error();
        }
      });
    
    for (int i = 0; i < p.length; i++)
      p[i] = 0;
    
    // place them
    for (int i = 0; i < sp.length; i++) {
      // Each port scans all 96 slots for the free one with least portDist, and the strict < keeps
      // the lowest index on ties; with at most 96 ports a free slot always exists.
      int pos = 0;
      float minDist = Float.MAX_VALUE;
      for (int j = 0; j < p.length; j++) {
        if (p[j] == 0) {
          float dist = portDist(((NodeIOC) sp[i]).fx,
                                ((NodeIOC) sp[i]).fy, j);
          if (dist < minDist) {
            minDist = dist;
            pos = j;
          }
        }
      }
      p[pos]++;
      ((NodeIOC) sp[i]).idx = pos;
      ((NodeIOC) sp[i]).x = ((NodeIOC) sp[i]).posX();
      ((NodeIOC) sp[i]).y = ((NodeIOC) sp[i]).posY();
    }
  }

  public void setGraph(Graph g) {
    // Only the graph is replaced; counts, vnl and pos keep their values.
    this.g = g;
  }
}
