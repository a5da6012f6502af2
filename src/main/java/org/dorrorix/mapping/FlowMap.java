/*
 * Maps a netlist of small LUT nodes onto LUTs of at most five inputs, choosing each LUT's cone
 * with a max-flow, min-cut search. labeling must run first. It visits nodes in topological order,
 * breaks cycles with inserted cycle-break nodes, and gives each LUT a depth label in y and an
 * order number in nfy. mapping then starts from LUTs that feed non-LUT consumers, uses joinLUTs to
 * cut the cone behind each one at its label, and uses buildLUT to compute the merged truth table.
 * Node fields hold shared scratch state: temp is the cone stamp, flag and link track the flow, fx
 * is the search mark, and visited and nfx mark the reachable side of the cut.
 */
package org.dorrorix.mapping;

import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;

import org.dorrorix.Conf;
import org.dorrorix.structure.Graph;
import org.dorrorix.structure.Net;
import org.dorrorix.structure.Node;
import org.dorrorix.structure.NodeCycleBreak;
import org.dorrorix.structure.NodeLUT;
import org.dorrorix.structure.NodePrim;

// Main class for mapping.

public final class FlowMap
{
   /**
    * Stamp of the cone being worked on. mark sets temp to it on every node it reaches, and flowR,
    * markAccessible and buildSame only move to nodes whose temp equals it, so bumping it drops the
    * previous cone at once.
    */
   private int tempCnt = 0;

   // Stamp of the current path search in flowR, kept in fx; a new stamp drops the old marks.
   private int search = 1;

   // Special pseudo node for building functions for new LUTs
   static class Variable extends Node
   {
      /**
       * Driver the boundary net had before buildLUT put this node in its place; buildLUT restores
       * it together with actualNet.
       */
      Node actualNode;
      Net actualNet;

      Variable()
      {
         super(0);
      }
   }

   /**
    * Builds one LUT for the cone of start. members are the flow's source nodes, and the nodes
    * reachable from them in the residual graph are marked. buildSame then gathers the rest of the
    * cone below start, and their truth tables are composed by enumeration into the new node. It
    * expects the boundary nets to still point at the sources and the flow state of joinLUTs to be
    * in place.
    */
   private NodeLUT buildLUT(NodeLUT start, Vector members)
   {
      Vector inputs = new Vector();
      Vector innodes = new Vector();

      // Mark nodes accessible from the flow inputs

      for (int i = 0; i < members.size(); i++)
         markAccessible((NodeLUT)members.elementAt(i), true);

      if (Conf.debug)
         Conf.log.println();

      // depth is start.y, so start always passes buildSame's test; innodes therefore holds at
      // least start.
      buildSame(start, start.y, innodes);

      if (Conf.debug)
         Conf.log.println();

      // Collects each distinct net that feeds a gathered node from outside the set; a net read by
      // several gathered nodes counts once. These nets become the inputs of the new LUT.
      for (int j = 0; j < innodes.size(); j++)
      {
         Node node = (NodeLUT)innodes.elementAt(j);

         // The last port is the output, so only ports 0 to width-2 are read as inputs.
         for (int i = 0; i < node.width - 1; ++i)
         {
            Net net = node.ports[i];
            final Node output = net.output;

            if (output instanceof NodeLUT)
            {
               // If output is one of the collected nodes
               // then don't count it as an input

               if (!innodes.contains(output))
               {
                  if (!inputs.contains(net))
                     inputs.add(net);
               }
            }
            else
            {
               if (!inputs.contains(net))
                  inputs.add(net);
            }
         }
      }

      if (Conf.debug)
      {
         Conf.log.println();

         for (int i = 0; i < innodes.size(); i++)
            Conf.log.print(((NodeLUT)innodes.elementAt(i)).name + "(" + ((NodeLUT)innodes.elementAt(i)).y + ") ");

         Conf.log.println();
         Conf.log.flush();
      }

      // Sort the NodeLUTs according to the node number

      NodeLUT[] sorted = new NodeLUT[innodes.size()];
      // nfy is the order in which labeling labeled the nodes, and a node is labeled only after its
      // unlabeled-fanin count reached zero. So this order puts each gathered node after the
      // gathered nodes that drive it, which the evaluation loop below needs.
      innodes.toArray(sorted);

      Arrays
         .sort(sorted,
            new java.util.Comparator()
            {
               public int compare(Object o1, Object o2)
               {
                  final NodeLUT node1 = (NodeLUT)o1;
                  final NodeLUT node2 = (NodeLUT)o2;

                  if (node1.nfy < node2.nfy)
                     return -1;

                  if (node1.nfy > node2.nfy)
                     return 1;

                  return 0;
               }

               public boolean equals(Object o)
               {
                  throw new Error();
               }
            });

      // One Variable per input net, in the order of inputs, so vars[i] becomes input port i of the
      // new LUT.
      final Variable[] vars = new Variable[inputs.size()];

      // Create variable nodes for the inputs

      for (int i = 0; i < inputs.size(); i++)
      {
         Net net = (Net)inputs.elementAt(i);
         vars[i] = new Variable();
         vars[i].actualNode = net.output;
         vars[i].actualNet = net;
      }
      // Connect new vars instead of old inputs

      for (int i = 0; i < inputs.size(); i++)
      {
         Net net = (Net)inputs.elementAt(i);
         // The Variable temporarily becomes the net's driver, so the gathered nodes read their
         // values from it during the enumeration; the real driver is put back at the end.
         net.output = vars[i];

         if (Conf.debug)
            Conf.log.print(net.name + " ");
      }

      if (Conf.debug)
      {
         Conf.log.println(inputs.size());
         Conf.log.flush();
      }

      // The truth table below has 2^inputs rows, and a LUT of more than five inputs is not built.
      if (inputs.size() > 5)
         throw new Error("Invalid number of inputs!");

      // Width is the input count plus one, because the last port is the output.
      NodeLUT nlut = new NodeLUT(vars.length + 1);

      float x = 0.0f;
      float y = 0.0f;

      for (int i = 0; i < innodes.size(); i++)
      {
         x += ((NodeLUT)innodes.elementAt(i)).fx;
         y += ((NodeLUT)innodes.elementAt(i)).fy;
      }

      // innodes holds at least start, so these averages never divide by zero.
      nlut.fx = x / innodes.size();
      nlut.fy = y / innodes.size();

      // Each i is one row of the truth table. Its bits are spread over the Variables, with vars[0]
      // taking the highest bit: with three inputs, i = 6 (binary 110) gives vars[0].x = 1,
      // vars[1].x = 1 and vars[2].x = 0.
      for (int i = 0; i < (1 << (vars.length)); i++)
      {
         int tmp = i;

         for (int j = vars.length - 1; j >= 0; j--)
         {
            vars[j].x = (tmp & 1);
            tmp = tmp >> 1;
         }

         // Evaluates the gathered nodes in sorted order. Each builds an index from its input
         // values with port 0 as the highest bit and looks up its output with calc, so a node with
         // inputs 1, 0, 1 asks for entry 5.
         for (int j = 0; j < sorted.length; j++)
         {
            int lutval = 0;

            for (int k = 0; k < sorted[j].width - 1; k++)
               lutval = (lutval << 1) | sorted[j].ports[k].output.x;

            sorted[j].x = sorted[j].calc(lutval);
         }

         // start is among the sorted nodes, so its x is the cone's output for this row. It is
         // stored as bit i of func, eight rows per element, so row 11 sets bit 3 of func[1].
         nlut.func[i >> 3] |= (start.x << (i & 7));
      }

      // Remove dummy connections

      for (int i = 0; i < vars.length; i++)
      {
         // Each net gets its old driver back and becomes the matching input port of the new LUT;
         // the caller sets the output port.
         vars[i].actualNet.output = vars[i].actualNode;
         nlut.ports[i] = vars[i].actualNet;
      }

      return nlut;
   }

   /**
    * Collects into innodes the part of the cone that the new LUT covers. Starting from the given
    * node, it walks down through fanin LUTs of the current cone while a node is at the target
    * label or was not reached by markAccessible (nfx still 0). A node that fails the test is
    * neither added nor walked through, so the walk stops at the cut.
    */
   private void buildSame(NodeLUT node, int depth, Vector innodes)
   {
      if (node.y == depth || node.nfx == 0.0f)
      {
         // contains keeps a node reached along several paths from being listed twice, though the
         // walk below it is repeated.
         if (!innodes.contains(node))
            innodes.add(node);

         for (int i = 0; i < node.width - 1; ++i)
         {
            if (node.ports[i] != null)
            {
               Node no = node.ports[i].output;

               if (Conf.debug)
                  Conf.log.print(node.name + ":" + no.name + " ");

               if ((no instanceof NodeLUT) && no.temp == tempCnt)
                  buildSame((NodeLUT)no, depth, innodes);
            }
         }

         return;
      }
   }

   /**
    * Decides whether the cone of n can be cut with at most five input nets when every node already
    * at label depth, n included, is merged into the sink. Each boundary net gets a temporary
    * source node as its driver. Augmenting paths are pushed from the sources one input at a time,
    * and counting stops as soon as the flow passes five. Returns true when it does, meaning no
    * such cut exists.
    */
   private boolean flow(Vector inputs, Node n, int depth)
   {
      // n gets the label depth so that flowR treats it as part of the sink; labeling overwrites y
      // with label's result afterwards.
      n.y = depth;

      int flow = 0;

      final Vector fins = new Vector(inputs.size());

      for (int i = 0; i < inputs.size(); i++)
      {
         Net net = (Net)inputs.elementAt(i);
         // Source node for one boundary net. link keeps the net's real driver for restoring, and
         // temp puts the source in the current cone.
         NodePrim nl1 = new NodePrim(8);
         nl1.ports[nl1.OUT] = net;
         nl1.link = net.output;
         nl1.flag = false;
         nl1.temp = tempCnt;
         nl1.name = "FI-" + net.name;
         fins.add(nl1);
      }

      int path = 0;
      int i = 0;
      mainloop: while (i < inputs.size())
      {
         final Net net = (Net)inputs.elementAt(i);
         final Node fin1 = (NodePrim)fins.elementAt(i);
         // The source replaces the net's driver, so backward moves from the cone's nodes through
         // this net lead to it.
         net.output = fin1;

         // If some consumer of this net in the cone already carries the target label, the net
         // counts as one unit of flow at once and no path search is made.
         for (path = 0; path < fin1.ports[1].inputs.size(); path++)
            if (((Node)fin1.ports[1].inputs.elementAt(path)).y == depth
               && ((Node)fin1.ports[1].inputs.elementAt(path)).temp == tempCnt)
               break;

         if (path == fin1.ports[1].inputs.size())
         {
            // A success adds one unit and searches again from the same source, and a failed search
            // moves on to the next input.
            for (;;)
            {
               boolean res = flowR(fin1, true, depth);

               if (!res)
               {
                  i++;
                  continue mainloop;
               }

               flow++;

               if (flow > 5)
                  break;
            }

            // Reached only when the flow has passed five, so the outer loop ends without trying
            // the remaining inputs.
            break;
         }
         else
         {
            // The source is marked as carrying flow, just as a pushed path would mark it.
            fin1.flag = true;
            flow++;

            if (flow > 5)
               break;
         }

         i++;
      }

      // Every net gets its real driver back, whether or not the loop ran to the end.
      for (i = 0; i < fins.size(); i++)
      {
         NodeLUT nl = (NodeLUT)fins.elementAt(i);
         nl.ports[nl.OUT].output = nl.link;
      }

      return flow > 5;
   }

   /**
    * Depth-first search for one augmenting path in a cone where every node has capacity one. flag
    * tells whether n is entered forwards, along a net from driver to consumer, or backwards,
    * against existing flow. n.flag says whether n carries flow, and n.link records the node the
    * flow entered it from. On success the flags and links along the path are updated as the calls
    * return; nodes searched without success keep the current stamp in fx, so this search skips
    * them.
    */
   private boolean flowR(Node n, boolean flag, int depth)
   {
      int i;

      if (Conf.debug)
         Conf.log.print("(" + n.name + " " + flag + "" + depth + n.flag + ")");

      // Reaching a node whose label is at or above depth ends an augmenting path; the flow
      // changes, so the marks of this search are dropped.
      if (n.y >= depth)
      {
         if (Conf.debug)
            Conf.log.println();

         search++;
         return true;
      }

      // A node that carries flow and is entered forwards can only lead back to the fanin its flow
      // came from, so its out-copy stays unmarked.
      if (!flag || !n.flag)
         n.fx = search;

      // Forward moves go to each LUT consumer of n's output net that is in the current cone and
      // not yet searched.
      if (!flag || !n.flag)
      {
         Vector vec = n.ports[n.width - 1].inputs;

         for (i = 0; i < vec.size(); i++)
         {
            if (!(vec.elementAt(i) instanceof NodeLUT))
               continue;

            Node nn = (NodeLUT)vec.elementAt(i);

            // A node marked in this search has been searched already without reaching the sink.
            if (nn.fx == search)
               continue;

            if (nn.temp != tempCnt)
               continue;

            if (Conf.debug)
               Conf.log.print(n.name + "+" + nn.name + " ");

            boolean res = flowR(nn, true, depth);

            if (res)
            {
               if (Conf.debug)
                  Conf.log.println(n.name + "+" + nn.name + " ");

               // Entered backwards, n already carries flow and keeps it, with the flow now leaving
               // by a different consumer.
               if (flag)
                  n.flag = true;

               // The flow now enters nn from n.
               nn.link = n;

               return true;
            }
         }
      }

      // Backward moves undo flow through a node that carries it. They go only to the fanin its
      // flow entered through (link).
      if (n.flag)
         for (i = 0; i < n.width - 1; i++)
            if (n.ports[i] != null)
            {
               Node nn = n.ports[i].output;

               if (nn instanceof NodeLUT && nn == n.link)
                  if (nn.fx != search && nn.temp == tempCnt)
                  {
                     if (Conf.debug)
                        Conf.log.print(n.name + "-" + nn.name + " ");

                     boolean res = flowR(nn, false, depth);

                     if (res)
                     {
                        if (Conf.debug)
                           Conf.log.println(n.name + "-" + nn.name + " ");

                        // Entered and left backwards, the path cancels the flow into and out of n,
                        // so n no longer carries flow. Entered forwards, n keeps its flow, which
                        // now comes from the previous node on the path.
                        if (!flag)
                           n.flag = false;

                        return true;
                     }
                  }
            }

      return false;
   }

   /**
    * Builds the LUT that replaces nl in the mapped graph. It stamps nl's cone with mark, gives
    * each boundary net a source node as flow does, and pushes as much flow as it can toward the
    * nodes at nl's own label. buildLUT then reads the resulting cut. The caller bumps tempCnt
    * before the call.
    */
   private NodeLUT joinLUTs(NodeLUT nl)
   {
      int i, depth = 0, flow = 0;

      Vector fathers = new Vector();

      for (i = 0; i < nl.width - 1; ++i)
      {
         // depth is only passed to mark, where with OPTIMIZE_SIZE it lets the cone grow through
         // fanins at that label.
         depth = Math.max(depth, nl.ports[i].output.y);

         if (nl.ports[i].output.y < 0)
            throw new Error("Invalid topo order.");
      }

      mark(nl, fathers, depth);

      if (Conf.debug)
      {
         Conf.log.println("----------------------------");
         Conf.log.println(nl.name);

         for (i = 0; i < fathers.size(); i++)
            Conf.log.print(((Net)fathers.elementAt(i)).name + " ");

         Conf.log.println(fathers.size());
      }

      final Vector fins = new Vector(fathers.size());

      for (i = 0; i < fathers.size(); i++)
      {
         Net net = (Net)fathers.elementAt(i);
         NodePrim nl1 = new NodePrim(8);
         nl1.ports[nl1.OUT] = net;
         nl1.link = net.output;
         nl1.flag = false;
         nl1.temp = tempCnt;
         nl1.name = "FI-" + net.name;
         // nfx 0 on the sources matches the reset that mark gives cone nodes.
         nl1.nfx = 0.0f;
         fins.add(nl1);
      }

      for (i = 0; i < fathers.size(); i++)
      {
         final Net net = (Net)fathers.elementAt(i);
         final Node fin1 = (NodePrim)fins.elementAt(i);
         net.output = fin1;
         int path;

         for (path = 0; path < fin1.ports[1].inputs.size(); path++)
            if (((Node)fin1.ports[1].inputs.elementAt(path)).y == nl.y
               && ((Node)fin1.ports[1].inputs.elementAt(path)).temp == tempCnt)
               break;

         if (path == fin1.ports[1].inputs.size())
         {
            // Unlike flow, the pushing has no cap: it keeps going from this source until a search
            // fails.
            while (flowR(fin1, true, nl.y))
               flow++;
         }
         else
         {
            fin1.flag = true;
            flow++;
         }
      }

      if (Conf.debug)
         Conf.log.println("nFlows: " + flow);

      // A cone narrowed by OPTIMIZE_SIZE can need more than 5 inputs; the node is then mapped on
      // its full cone.
      final boolean narrowed = OPTIMIZE_SIZE && flow > 5;
      // buildLUT must run while the sources still drive the boundary nets; they are restored only
      // after it.
      NodeLUT n1 = narrowed ? null : buildLUT(nl, fins);

      for (i = 0; i < fins.size(); i++)
      {
         NodeLUT nl1 = (NodeLUT)fins.elementAt(i);
         nl1.ports[nl1.OUT].output = nl1.link;
      }

      // The retry uses a new stamp. OPTIMIZE_SIZE is set back to true afterwards because narrowed
      // implies it was true on entry.
      if (narrowed)
      {
         OPTIMIZE_SIZE = false;
         tempCnt++;
         n1 = joinLUTs(nl);
         OPTIMIZE_SIZE = true;
      }

      return n1;
   }

   /**
    * Computes the depth label of n from its fanins' labels, and non-LUT nodes get 0. With p the
    * largest fanin label, n gets p+1 when flow finds more than five units, else max(p, 1); fanin
    * labels 2 and 3 give 4 or 3. A cone with fewer than five boundary nets gets 1 directly. Every
    * fanin must already be labeled, and n must not be.
    */
   private int label(Node n)
   {
      if (!(n instanceof NodeLUT))
         return 0;

      if (n.y >= 0)
         throw new Error("Node already labeled.");

      final Vector fathers = new Vector(); // fathers = set of fathers
      int depth = 0; // maximum of fipi, father input levels
      int flow = 0; // max flow from root node to the
      // inputs of the fathers of the node

      for (int i = 0; i < n.width - 1; ++i)
      {
         depth = Math.max(depth, n.ports[i].output.y);

         if (n.ports[i].output.y < 0)
            throw new Error("Invalid topo order.");
      }

      // A new stamp for n's cone, so marks from the previous call no longer count.
      tempCnt++;
      mark(n, fathers, depth);

      if (fathers.size() < 5)
      {
         return 1;
      }
      else
      {
         flow = flow(fathers, n, depth) ? 1 : 0;
      }

      if (flow > 0)
         depth = depth + 1;

      return (flow > 0 ? depth : (flow == 0 ? Math.max(depth, 1) : 0));
   }

   /**
    * Labels every node in topological order and records that order in nfy. x counts a LUT's input
    * ports whose driver is not yet labeled, and a node goes on the stack when its count reaches
    * zero. When the stack runs dry while nodes still wait, one waiting node is forced. Each of its
    * inputs from an unlabeled driver is cut by a cycle-break node, so the node can then be
    * labeled.
    */
   public void labeling(Graph circuit)
   {
      // queue = set of nodes that only have PI as input nodes

      Stack queue = new Stack();

      int i;
      int nbrofnodes = 0;

      // Init the existing nodes ...

      int nodeidx = 0;

      for (i = 0; i < circuit.nodes.size(); i++)
      {
         final Node node = (Node)circuit.nodes.elementAt(i);

         // The current stamp and the unlabeled value -1 are set on every node.
         node.temp = tempCnt;
         node.x = 0;
         node.y = -1;

         // count input ports (dir 1 = input, dir 2 = output)
         if (node instanceof NodeLUT)
            for (int j = 0; j < node.dir.length; j++)
               if (node.dir[j] == 1)
                  node.x++;

         // Non-LUT nodes keep a count of 0 and start the labeling, as do LUTs with no input ports.
         if (node.x == 0)
            queue.push(node); // no predecessors
      }

      while (nodeidx >= 0)
      {
         while (!queue.isEmpty())
         {
            // Pick a node

            Node n = (Node)queue.pop();

            n.y = label(n);
            // buildLUT later sorts by this number so that drivers are evaluated before the nodes
            // they feed.
            n.nfy = nbrofnodes++;

            for (i = 0; i < n.ports.length; i++)
            {
               // Direction 2 is an output port. Each consumer on it has one fewer unlabeled fanin;
               // consumers already at 0, such as non-LUT nodes pushed at the start, are skipped so
               // they are not pushed again.
               if (n.dir[i] == 2)
               {
                  Net net = n.ports[i];

                  if (net != null)
                     for (int j = 0; j < net.inputs.size(); j++)
                     {
                        final Node nnode = (Node)net.inputs.elementAt(j);

                        if (nnode.x > 0)
                        {
                           nnode.x--;

                           if (nnode.x == 0)
                              queue.push(nnode);
                        }
                     }
               }
            }
         }

         // Looks for the waiting node with the fewest unlabeled fanins. A count of 1 ends the
         // search early, since no waiting node can have fewer. nodeidx stays -1 when nothing
         // waits, which ends the outer loop.
         int minx = circuit.nodes.size();
         nodeidx = -1;

         for (i = 0; i < circuit.nodes.size(); i++)
         {
            final Node n = (Node)circuit.nodes.elementAt(i);

            if (n.x != 0)
               if (n.x < minx)
               {
                  minx = n.x;
                  nodeidx = i;

                  if (minx == 1)
                     break;
               }
         }

         if (nodeidx >= 0)
         {
            final Node n = (Node)circuit.nodes.elementAt(nodeidx);

            // A deadlock, insert a new latch
            for (i = 0; i < n.width; i++)
            {
               // The old net now feeds the cycle-break node, and a new net from that node feeds n
               // at the same port, so the loop is broken at n's input.
               if (n.ports[i] != null && n.dir[i] == 1 && (n.ports[i].output.y < 0))
               {
                  // Cycle breaker

                  final Net newnet = new Net();
                  final Node fatherold = n;
                  final Node father = new NodeCycleBreak();
                  final Net oldnet = fatherold.ports[i];
                  newnet.name = "NCBN" + nbrofnodes;
                  father.name = "NCB" + nbrofnodes;
                  oldnet.inputs.remove(fatherold);
                  oldnet.inputs.add(father);
                  father.ports[0] = oldnet;
                  newnet.output = father;
                  father.ports[1] = newnet;
                  fatherold.ports[i] = newnet;
                  newnet.inputs.add(fatherold);
                  fatherold.x--;
                  circuit.nodes.add(father);
                  circuit.nets.add(newnet);
                  // The cycle-break node gets a number and a zero count but is never pushed, so it
                  // is not labeled here.
                  father.nfy = nbrofnodes++;
                  father.x = 0;
               }
            }

            // Every unlabeled fanin was cut above, so the count must now be zero.
            if (n.x != 0)
               throw new Error();

            queue.push(n);
         }
      }
   }

   // Mapping

   public static boolean OPTIMIZE_SIZE = false;

   /**
    * Builds a new graph from a labeled circuit. Non-LUT nodes are copied, each needed LUT is
    * replaced by one LUT from joinLUTs, and nets are mirrored. The cycle-break nodes are removed
    * again by joining their input and output nets. Old and new nodes and nets point at each other
    * through link, which the later passes use for rewiring; labeling must have run on circuit
    * first.
    */
   public Graph mapping(Graph circuit)
   {
      // Every node gets stamp 0 below, and tempCnt is bumped before each joinLUTs call, so no node
      // starts inside a cone.
      tempCnt = 0;

      int i;
      final Graph result = new Graph();
      result.name = circuit.name;

      Stack queue = new Stack();

      // PHASE #1 - Copy non-LUT nodes from one graph to the another

      for (i = 0; i < circuit.nodes.size(); i++)
      {
         final Node node = (Node)circuit.nodes.elementAt(i);
         node.temp = tempCnt;

         if (!(node instanceof NodeLUT))
         {
            // Only the copy's output ports get new nets here; its input ports are switched further
            // down.
            final Node newnode = (Node)node.clone();
            newnode.temp = tempCnt;
            newnode.link = node;
            node.link = newnode;
            result.nodes.addElement(newnode);

            for (int j = 0; j < node.ports.length; j++)
            {
               if (node.ports[j] != null && node.dir[j] == 2)
               {
                  final Net newnet = new Net();
                  result.nets.addElement(newnet);
                  newnet.name = node.ports[j].name;
                  newnode.ports[j] = newnet;
                  newnet.output = newnode;
                  // The input rewiring below follows old.link to reach this net.
                  newnet.link = node.ports[j];
                  node.ports[j].link = newnet;
               }
            }
         }
         else
         {
            // A null link marks the LUT as not yet mapped.
            node.link = null;

            if (node.ports[node.width - 1] != null)
            {
               final Vector vect = node.ports[node.width - 1].inputs;

               for (int j = 0; j < vect.size(); j++)
               {
                  // A LUT is queued as a start point when some consumer of its output is not a
                  // LUT. A LUT that feeds only LUTs is queued later, when a mapped LUT reads it.
                  if (!(vect.elementAt(j) instanceof NodeLUT))
                  {
                     queue.push(node);

                     break;
                  }
               }
            }
         }
      }

      if (Conf.debug)
      {
         for (i = 0; i < queue.size(); i++)
            Conf.log.print(((Node)queue.elementAt(i)).name + " ");

         Conf.log.println();
      }

      // While there are some strangers to our plan ... phase #2

      while (!queue.isEmpty())
      {
         final NodeLUT stranger = (NodeLUT)queue.pop();
         tempCnt++;

         final NodeLUT newnode = joinLUTs(stranger);

         for (i = 0; i < newnode.width - 1; i++)
         {
            final Node input = newnode.ports[i].output;

            // A LUT whose output net has no link has not been mapped yet. The contains check keeps
            // it from being queued twice.
            if (newnode.ports[i].link == null && input instanceof NodeLUT)
               if (!queue.contains(input))
                  queue.push(input);
         }

         // Set the link pointers

         if (newnode.width - 1 > 5)
            throw new Error("Invalid number of inputs!");

         // Linking stranger to its replacement, and its output net to the new net, marks it as
         // mapped.
         newnode.link = stranger;
         stranger.link = newnode;
         result.nodes.add(newnode);
         newnode.name = stranger.name;
         newnode.temp = tempCnt;

         final Net newnet = new Net();

         newnet.name = stranger.ports[stranger.width - 1].name;
         result.nets.add(newnet);
         newnode.ports[newnode.width - 1] = newnet;
         newnet.output = newnode;
         newnet.link = stranger.ports[stranger.width - 1];
         stranger.ports[stranger.width - 1].link = newnet;
      }

      // Switch down old connections

      for (i = 0; i < result.nodes.size(); i++)
      {
         // Input ports of new nodes still refer to old nets. link swaps each for its mirror and
         // registers the node as consumer, and an old net with no link leaves the port null.
         final Node node = (Node)result.nodes.elementAt(i);

         for (int j = 0; j < node.ports.length; j++)
         {
            if (node.dir[j] == 1 && node.ports[j] != null)
            {
               node.ports[j] = node.ports[j].link;

               if (node.ports[j] != null)
                  node.ports[j].inputs.add(node);
            }
         }

         if (Conf.debug)
            System.out.print(node.name + " ");
      }

      // Remove latches between cycles

      for (i = 0; i < result.nodes.size(); i++)
      {
         final Node node = (Node)result.nodes.elementAt(i);

         // A copied cycle-break node drives port 1 from port 0. Its consumers are moved onto the
         // input net, which restores the connection the cut had replaced.
         if (node instanceof NodeCycleBreak)
         {
            final NodeCycleBreak latch = (NodeCycleBreak)node;

            final Net outputnet = latch.ports[1];
            final Net inputnet = latch.ports[0];
            inputnet.inputs.remove(latch);

            for (int j = 0; j < outputnet.inputs.size(); j++)
            {
               final Node father = (Node)outputnet.inputs.elementAt(j);

               for (int k = 0; k < father.width; k++)
               {
                  if (father.ports[k] == outputnet)
                  {
                     father.ports[k] = inputnet;
                     inputnet.inputs.add(father);
                  }
               }
            }
         }
      }

      // Delete old latches and nets

      for (i = 0; i < result.nodes.size(); i++)
      {
         // i is stepped back after each removal so that the element shifted into slot i is checked
         // too.
         final Node node = (Node)result.nodes.elementAt(i);

         if (node instanceof NodeCycleBreak)
         {
            result.nodes.removeElementAt(i);
            result.nets.remove(node.ports[1]);

            i--;
         }
      }

      return result;
   }

   /**
    * Stamps the cone of node with tempCnt and collects into network the nets where the cone
    * starts, each net once. A fanin driven by a non-LUT is always a boundary net. With
    * OPTIMIZE_SIZE the walk also stops at a LUT fanin that is not at depth, already mapped and not
    * read by exactly one node. That LUT's existing output is then used as an input.
    */
   private void mark(Node node, Vector network, int depth)
   {
      // Each node is visited once per stamp. The reset flag, search mark (fx), visited and nfx
      // prepare it for flowR, markAccessible and buildSame.
      if (node.temp == tempCnt)
         return;

      node.temp = tempCnt;
      node.flag = false;
      node.fx = 0.0f;
      node.visited = false;
      node.nfx = 0.0f;

      for (int i = 0; i < node.width - 1; i++)
      {
         // If father is not NodeLUT

         if (!(node.ports[i].output instanceof NodeLUT))
         {
            if (!network.contains(node.ports[i]))
               network.add(node.ports[i]);

            continue;
         }

         Node father = node.ports[i].output;

         if (!OPTIMIZE_SIZE || (father.y == depth || node.ports[i].link == null || node.ports[i].inputs.size() == 1))
            mark(father, network, depth);
         else if (!network.contains(node.ports[i]))
            network.add(node.ports[i]);
      }
   }

   /**
    * Marks, with visited and nfx set to 1, every cone node reachable from n in the residual graph
    * of the flow. It uses the same forward and backward moves as flowR but has no sink and changes
    * no flow. buildLUT calls it from each source, and buildSame treats nodes whose nfx stays 0 as
    * beyond the cut.
    */
   private void markAccessible(NodeLUT n, boolean flag)
   {
      int i;

      if (Conf.debug)
         Conf.log.print("(" + n.name + " " + flag + (int)n.nfx + n.flag + ")");

      if (!flag || !n.flag)
         n.visited = true;

      // nfx is set even when a node carrying flow is entered forwards and visited is not, so such
      // a node still counts as reachable for buildSame.
      n.nfx = 1.0f;

      if (!flag || !n.flag)
      {
         Vector vec = n.ports[n.width - 1].inputs;

         for (i = 0; i < vec.size(); i++)
         {
            if (!(vec.elementAt(i) instanceof NodeLUT))
               continue;

            Node nn = (NodeLUT)vec.elementAt(i);

            // visited persists across the calls made from the different sources, so no node is
            // walked twice.
            if (nn.visited)
               continue;

            if (nn.temp != tempCnt)
               continue;

            if (Conf.debug)
               Conf.log.print(n.name + "+" + nn.name + " ");

            markAccessible((NodeLUT)nn, true);
         }
      }

      if (n.flag)
         for (i = 0; i < n.width - 1; i++)
            if (n.ports[i] != null)
            {
               Node nn = n.ports[i].output;

               if (nn instanceof NodeLUT && nn == n.link)
                  if (!nn.visited && nn.temp == tempCnt)
                  {
                     if (Conf.debug)
                        Conf.log.print(n.name + "-" + nn.name + " ");

                     // Backward move to the fanin this node's flow came from.
                     markAccessible((NodeLUT)nn, false);
                  }
            }
   }
}
