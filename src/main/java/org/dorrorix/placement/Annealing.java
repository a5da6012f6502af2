/*
 * Improves a placement by simulated annealing: a random node is tried at a random slot on the
 * 576-slot GPC grid or the 96-slot port ring, and each move is kept or undone by the Metropolis
 * rule on the change in wiring cost. A net's wiring cost is a Prim spanning-tree estimate built on
 * a precomputed 27x27 hop table and cached in the net's cost field, so a move recomputes only the
 * nets on the moved node's ports. The slot tables posGPC and posIOC must agree with each node's
 * idx; reset builds them and picks a starting temperature. Each temperature step is anneal
 * followed by updateTemperature, repeated until doneCriteria holds.
 */
package org.dorrorix.placement;

import org.dorrorix.Conf;
import org.dorrorix.structure.Graph;
import org.dorrorix.structure.IndexedNode;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.NetGlobal;
import org.dorrorix.structure.Node;
import org.dorrorix.structure.NodeGPC;
import org.dorrorix.structure.NodeIOC;
import org.dorrorix.structure.NodeRoutable;

public class Annealing {

  private static final int INNER_NUM_K = 10;
  private static final int INITIAL_TEMP_K = 1;

  /**
   * Moves attempted per temperature before anneal returns; set in reset from the node count.
   */
  private int INNER_NUM;

  /**
   * Scale for doneCriteria: the temperature is compared with this fraction of the average per-net
   * cost change or cost.
   */
  private static final double DONE_CONSTANT = 0.001;

  private Graph g;
  /**
   * Slot tables indexed by idx, null where free; reset fills them and each accepted move keeps
   * them equal to the nodes' idx.
   */
  private NodeGPC[] posGPC  = new NodeGPC[576];
  private NodeIOC[] posIOC = new NodeIOC[96];
  /**
   * Current temperature; larger values let allowMove accept more cost increases.
   */
  private double temp;

  // total wiring cost
  private int wiringCost;

  // number of attempted moves at a given temperature
  private int tempMoves = 0;
  
  // number of accepted moves at a given temperature
  private int tempAccepted = 0;
  
  // change in wiring cost at a given temperature
  private int tempWiringChange = 0;


  //
  // pairs of {acceptance ratio bound, cooling factor}; the first bound
  // not below the acceptance ratio selects the cooling factor
  private final double[][] alpha =
    {{0.15,.8},{.8,.95},{.96,.9},{1.0,.5}};
  
  // previous costs of the nets
  private float[] costs = null;

  //
  // Minimum Steiner distances
  // 
  private int[][] distance;

  public Annealing(Graph g) {
    this.g = g;
    // buildDist must run before reset, because reset computes net costs through dist and MST.
    buildDist();
    reset();
  }
  
  //
  // heuristic for MST computation
  //
  private int MST(Net net) {
    // Prim's algorithm over the net's inputs plus its output, with d[j] the cheapest hop count
    // from the growing tree to node j; a visited node is marked by nulling its entry in v. A net
    // with an output and one input returns that single distance directly.
    int n = net.inputs.size();
    Node[] v;
    if (net.output != null)
      if (net.inputs.size() == 1)
        return dist(net.output.x-((Node) net.inputs.firstElement()).x,
                    net.output.y-((Node) net.inputs.firstElement()).y);
      else {
        n++;
        v = new Node[n];
        v[v.length-1] = net.output;
      }
    else
      v = new Node[n];
    int[] d = new int[n];
    int i, j;
    
    int cost = 0;
    for (i = 0; i < net.inputs.size(); i++)
      v[i] = (Node) net.inputs.elementAt(i);
    
    for (i = 0; i < n; i++)
      d[i] = Integer.MAX_VALUE;
    // Node 0 starts the tree at distance 0, which is why the relaxation loop below starts at j =
    // 1.
    int cur = i = 0;
    d[i] = 0;
		
    while (i < n) {
      int min = Integer.MAX_VALUE;
      int a = 0;
      int ax = v[cur].x, ay = v[cur].y;
      
      v[cur] = null;
      
      // Relaxes each unvisited node against the node just added and picks the nearest to visit
      // next; e.g. with dist A-B 3, B-C 1 and A-C larger, the sum is 0 + 3 + 1 = 4.
      for (j = 1; j < n; j++) {
        if (v[j] != null) {
          d[j] = Math.min(d[j], dist(ax-v[j].x, ay-v[j].y));
          if (min > d[j]) {
            min = d[j];
            a = j;
          }
        }
      }
      // Adds the edge that reached cur; after the last node min stays at MAX_VALUE and the loop
      // ends as i reaches n.
      cost += d[cur];
      cur = a;
      i++;
    }
    return cost;
  }

  /**
   * Improvements always pass; a rise passes with probability exp(-costDiff/temp), e.g. costDiff 2
   * at temp 4 passes about 61% of the time.
   */
  private final boolean allowMove(float costDiff) {
    if (costDiff < 0) return true;
    return Math.random() <= Math.exp(-costDiff/temp);
  }

  public void anneal() {
    // Stops once tempMoves exceeds INNER_NUM; only setTemp clears tempMoves, so this returns at
    // once unless setTemp ran since the last call.
    while (!stopCriteria()) {
      
      // Any node that is not a NodeGPC is cast to NodeIOC, so the graph must hold only these two
      // kinds.
      Node cell = (Node) g.nodes.elementAt((int) (Math.random()*g.nodes.size()));
      if (cell instanceof NodeGPC)
        move((NodeGPC) cell);
      else
        move((NodeIOC) cell);

      tempMoves++;
    }
  }
  
  //
  // initialize minimal Steiner distances
  //
  private final void buildDist() {
    // Hop counts for absolute offsets 0..26 per axis: from (i, j) it repeatedly subtracts
    // whichever of the eight NodeRoutable.neighCoor offsets leaves the smallest Manhattan
    // distance, counting steps until (0, 0).
    distance = new int[27][];

    for (int i = 0; i < distance.length; i++) {
      distance[i] = new int[27];
      for (int j = 0; j < distance[i].length; j++) {
        int x = i, y = j;
        int dist = 0;
        while (manhattan(x,y) > 0) {
          int k, rot = -1;
          int mdist = Integer.MAX_VALUE;
          for (k = 0; k < 8; k++) {
            int c = Math.abs(x-NodeRoutable.neighCoor[k][0])
              +
              Math.abs(y-NodeRoutable.neighCoor[k][1]);
            if (c < mdist) {
              mdist = c;
              rot = k;
            }
          }
          x-=NodeRoutable.neighCoor[rot][0];
          y-=NodeRoutable.neighCoor[rot][1];
          dist++;
        }
        distance[i][j] = dist;
      }
    }
  }

  private int calcTotalWiringCost() {

    int cnt = 0;
    for (int i=0;i<g.nets.size();i++) {
      Net net = (Net) g.nets.elementAt(i);
      if (net == null || (net instanceof NetGlobal))
        continue;
      // Caches each estimate in net.cost, the baseline moveCost compares against; null and global
      // nets are skipped.
      cnt += (net.cost = MST(net));
    }
    return cnt;
  }

  private float checkWiringCost() {

    // Logs every net whose cached cost differs from a fresh MST and returns cached total minus
    // fresh total, so 0 means the cache matches.
    float cnt = 0, cnt2 = 0;
    for (int i=0;i<g.nets.size();i++) {
      Net net = (Net) g.nets.elementAt(i);
      if (net == null || (net instanceof NetGlobal))
        continue;
      float mst = MST(net);
      cnt += net.cost;
      cnt2 += mst;
      if (net.cost != mst)
        Conf.log.println("!!! "+net.name+"("+net.cost+","+mst+")");
    }
    return cnt-cnt2;
  }

  private final int dist(int x, int y) {
    // Only magnitudes matter; each offset must be at most 26 to stay inside the table.
    return distance[Math.abs(x)][Math.abs(y)];
  }

  /**
   * The annealing is finished if the temperature decreases below
   * some fraction of average net cost
   */
  public final boolean doneCriteria() {
    // Done when this temperature's net change is non-negative and temp is below 0.001 times the
    // average per-net change, or nothing changed and temp is at most 0.001 times the average net
    // cost; e.g. wiringCost 5000 over 100 nets gives a bound of 0.05.
    return (tempWiringChange >= 0 &&
            (temp < DONE_CONSTANT*tempWiringChange/g.nets.size()
             ||
             tempWiringChange == 0 && temp <= DONE_CONSTANT*wiringCost/g.nets.size()));
  }
  
  public double getTemp() {
    return temp;
  }
	
  public int getWiringCost() {
    return wiringCost;
  }

  private static final int manhattan(int x, int y) {
    return Math.abs(x)+Math.abs(y);
  }
  
  private boolean move(IndexedNode cell, IndexedNode other, int toX,
                       int toY, int to) {

    int fromX,fromY;
    float delta;

    // A target slot that already holds a node is rejected, so only moves into free slots are
    // evaluated.
    if (other != null)
      return false;

    fromX = cell.x;
    fromY = cell.y;

    // moveCost already puts the cell at the target and updates its nets' cached costs, leaving
    // their previous costs in this.costs.
    delta = moveCost(cell,toX,toY);

    float costs0[] = costs;

    if (other != null) {
      delta += moveCost(other, fromX, fromY);
    }
    
    if (allowMove(delta)) {
      
      if (other != null) {
        other.idx = cell.idx;
      }
      // On acceptance the new coordinates and net costs stay; only idx and the counters change
      // here, and the caller updates the slot table.
      cell.idx = to;
      
      tempAccepted++;
      tempWiringChange += delta;
      
      return true;
    }
    
    if (other != null) {
      takeBackMove(other);
      other.x = toX;
      other.y = toY;
    }

    // REVERT
    this.costs = costs0;
    
    // take back the move
    takeBackMove(cell);
    // Net costs are restored first from the array moveCost saved for this cell, then its
    // coordinates.
    cell.x = fromX;
    cell.y = fromY;
      
    return false;
  }

  /**
   * Try to move a GPC to a random position
   */
  private void move(NodeGPC cell) {

    // Choosing the cell's own slot finds it occupied, so that move is rejected.
    int nPos = (int) (Math.random()*576);
    NodeGPC other = posGPC[nPos];
    
    int toX,toY;
    
    if (other != null) {
      toX = other.x;
      toY = other.y;
    } else {
      toX = NodeGPC.posX(nPos);
      toY = NodeGPC.posY(nPos);
    }
    
    int from = cell.idx;

    if (move(cell, other, toX, toY, nPos)) {
      // other is null whenever the move is accepted, so the old slot is cleared and the new one
      // takes the cell.
      posGPC[from] = other;
      posGPC[nPos] = cell;
    }
  }

  /**
   * Try to move a port to a random position
   */
  private void move(NodeIOC cell) {

    // Same as the GPC case, over the 96 port slots.
    int nPos = (int) (Math.random()*96);
    NodeIOC other = posIOC[nPos];
    
    int toX,toY;
    
    if (other != null) {
      toX = other.x;
      toY = other.y;
    } else {
      toX = NodeIOC.posX(nPos);
      toY = NodeIOC.posY(nPos);
    }
    
    int from = cell.idx;

    if (move(cell, other, toX, toY, nPos)) {
      posIOC[from] = other;
      posIOC[nPos] = cell;
    }
  }

  /**
   * Calculate the predicted change in wiring cost
   */
  private final float moveCost(Node n, int x, int y) {

    float cost = 0, precost = 0;

    // Leaves the node at (x, y) and each changed net's cost updated, so the caller must undo both
    // on rejection; costs keeps every port's previous net cost, indexed by port, for takeBackMove.
    costs = new float[n.width];
    
    n.x = x;
    n.y = y;

    //
    // initialize links
    //
    for (int i = 0; i < n.width; i++)
      if ((n.ports[i] != null) && !(n.ports[i] instanceof NetGlobal))
        n.ports[i].link = n.ports[i];

    //
    // update links and save current costs
    //
    boolean link[] = new boolean[n.width];
    // Deduplicates nets reaching several ports: each net's link was set to itself above, the first
    // port to see it clears it and is marked, later ports of that net see null and are skipped.
    // Example: ports 0 and 2 on one net count it once, at port 0.
    for (int i = 0; i < n.width; i++)
      if ((n.ports[i] != null) && !(n.ports[i] instanceof NetGlobal)) {
        costs[i] = n.ports[i].cost;
        link[i] = false;
        if (n.ports[i].link != null) {
          n.ports[i].link = null;
          link[i] = true;
          precost += n.ports[i].cost;
        }
      }

    //
    // calculate delta in cost
    //
    for (int i = 0; i < n.width; i++)
      if ((n.ports[i] != null) && !(n.ports[i] instanceof NetGlobal)) {
          // Only marked ports recompute, so the delta is new minus old cost summed over distinct
          // nets.
          if (link[i]) {
            n.ports[i].cost = MST(n.ports[i]);
            cost += n.ports[i].cost;
          }
      }
    return cost-precost;
  }

  public void reset() {
    // Rebuilds the slot tables from each node's idx and throws an Error if two nodes share a slot.
    for (int i = 0; i < 576; i++)
      posGPC[i] = null;
    for (int i = 0; i < 96; i++)
      posIOC[i] = null;
    for (int i = 0; i < g.nodes.size(); i++) {
      Node node = (Node) g.nodes.elementAt(i);

      if (node instanceof NodeGPC) {
        int pos = ((NodeGPC) node).idx;
        if (posGPC[pos] == null)
          posGPC[pos] = (NodeGPC) node;
        else
          throw new Error("GPC pos not unique");
      } else {
        int pos = ((NodeIOC) node).idx;
        if (posIOC[pos] == null)
          posIOC[pos] = (NodeIOC) node;
        else
          throw new Error("Port pos not unique");
      }
    }
    wiringCost = calcTotalWiringCost();
    // The fresh total already holds every accepted change, so none is added again below.
    tempWiringChange = 0;
    
    // Moves per temperature grow as 10*N^(4/3); 100 nodes give (int)(10*464.16) = 4641.
    INNER_NUM = (int) (INNER_NUM_K*Math.pow(g.nodes.size(),4.0/3.0));
    // Must follow the cost computation, since stdDev's trial moves measure deltas against the
    // cached net costs.
    setTemp(stdDev());
  }
  
  public void setTemp(double temperature) {
    // Folds the change accumulated at the old temperature into wiringCost before clearing the
    // counters; clearing first would lose it.
    wiringCost += tempWiringChange;
    tempWiringChange = 0;
    tempAccepted = 0;
    tempMoves = 0;
    this.temp = temperature;
  }
  
  private double stdDev() {
    double sum = 0;
    for (int i = 0; i < g.nodes.size(); i++) {
      Node cell = (Node) g.nodes.elementAt(i);

      int xx = cell.x, yy = cell.y;
      // Each node is tried at a random (x, y) in 0..23, its cost change measured and undone; the
      // result is the mean of the squared changes, with no square root taken.
      double c = moveCost(cell,(int) (Math.random()*24),
                          (int) (Math.random()*24));
      takeBackMove(cell);
      cell.x = xx;
      cell.y = yy;
      sum += c*c;
    }
    Conf.log.println();
    return sum/(g.nodes.size());
  }
  
  private final boolean stopCriteria() {
    return tempMoves > INNER_NUM;
  }

  private void takeBackMove(Node n) {
    // costs must come from the last moveCost on this same node; a width mismatch shows otherwise
    // and throws.
    if (costs.length != n.width) {
      throw new Error();
    }
    for (int i = 0; i < n.width; i++)
      if ((n.ports[i] != null) && !(n.ports[i] instanceof NetGlobal)) {
        n.ports[i].cost = costs[i];
      }
  }
  
  public void updateTemperature() {
    // With no attempted moves there is no acceptance ratio, so the temperature is left unchanged.
    if (tempMoves == 0)
      return;
    
    int i = 0;
    // Example: 50 of 100 accepted gives 0.5, which passes the 0.15 bound and stops at 0.8, so temp
    // is multiplied by 0.95; a ratio above 0.96 selects 0.5. The ratio never exceeds 1.0, so the
    // index stays in range.
    double frac = (double) tempAccepted/tempMoves;
    while (frac > alpha[i][0]) i++;
    setTemp(temp * alpha[i][1]);
  }
}
