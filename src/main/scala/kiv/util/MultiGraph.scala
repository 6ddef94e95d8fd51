package kiv.util

import kiv.project.{Devgraph, Devunit, Specname, Unitname}
import kiv.util.ScalaExtensions.MutableSetExtensions

import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag

/**
  * A graph that can contain multiple edges between two nodes.
  * @tparam Node The node type
  * @tparam Edge The edge type. Must be a sub type of [[GenericEdge]]. If possible use [[DefaultEdge]] directly.
  */
class MultiGraph[Node, Edge <: GenericEdge[Node]] {
  /**
    * Represents a node.
    *
    * @param node     The node.
    * @param incoming The incoming edges.
    * @param outgoing The outgoing edges.
    */
  class NodeWrapper(
                     val node: Node,
                     val incoming: scala.collection.mutable.Set[EdgeWrapper] = scala.collection.mutable.Set[EdgeWrapper](),
                     val outgoing: scala.collection.mutable.Set[EdgeWrapper] = scala.collection.mutable.Set[EdgeWrapper]())

  /**
    * Represents an edge.
    *
    * @param edge   The edge.
    * @param source The source node of the edge.
    * @param target The target node of the edge.
    */
  class EdgeWrapper(val edge: Edge, val source: NodeWrapper, val target: NodeWrapper)

  /**
    * Contains all nodes currently in the graph.
    */
  private val nodes = scala.collection.mutable.Set[NodeWrapper]()

  /**
    * Contains all edges currently in the graph.
    */
  private val edges = scala.collection.mutable.Set[EdgeWrapper]()

  /**
    * Gets the number of nodes in the graph.
    *
    * @return The number of nodes in the graph.
    */
  def nodeCount: Int = nodes.size

  /**
    * Gets all nodes contained in the graph.
    *
    * @return All nodes contained in the graph.
    */
  def getNodes: List[Node] = nodes.toList.map(_.node)

  /**
    * Gets all edges contained in the graph.
    *
    * @return All edges contained in the graph.
    */
  def getEdges: Set[Edge] = edges.map(_.edge).toSet

  /**
    * Adds a node to the graph. If the node already exist, nothing happens.
    *
    * @param node The node to be added.
    */
  def add(node: Node): Unit = {
    if (!this.contains(node)) {
      // contains and this filter both compare with ==, so a hit here would mean two wrappers were
      // created for equal nodes.
      assert(this.filterNodes(_ == node).isEmpty)
      this.nodes.add(new NodeWrapper(node))
    }
  }

  /**
    * Removes a node from the graph. If the node is part of the graph, all adjacent
    * edges are removed too. If the node is not part of the graph, nothing happens.
    *
    * @param node The node to remove.
    */
  def remove(node: Node): Unit = {
    if (this.contains(node)) {
      // Edges go first so that no neighbour keeps a wrapper in its incoming or outgoing set that
      // still points at the removed node.
      this.removeAdjacentEdges(node)
      nodes.remove(this.getWrapper(node))
    }
  }

  /**
    * Removes a set of nodes from the graph. For each node the same rules apply as in [[remove]].
    *
    * @param nodes_ The nodes to remove.
    */
  def removeNodes(nodes_ : Set[Node]): Unit = nodes_.foreach(this.remove _)

  /**
    * Checks whether a node has some outgoing edges.
    *
    * @param node The node to check.
    * @return True iff the nodes has some outgoing edges.
    */
  def hasOutgoingEdges(node: Node): Boolean = this.getWrapper(node).outgoing.nonEmpty

  /**
    * Checks whether a node has some incoming edges.
    *
    * @param node The node to check.
    * @return True iff the nodes has some incoming edges.
    */
  def hasIncomingEdges(node: Node): Boolean = this.getWrapper(node).incoming.nonEmpty

  /**
    * Gets all outgoing edges of a given node.
    *
    * @param node The node for which all outgoing edges are queried.
    * @return All outgoing edges of node.
    */
  def getOutgoingEdges(node: Node): Set[Edge] = this.getWrapper(node).outgoing.map(_.edge).toSet

  /**
    * Gets all incoming edges of a given node.
    *
    * @param node The node for which all incoming edges are queried.
    * @return All incoming edges of node.
    */
  def getIncomingEdges(node: Node): Set[Edge] = this.getWrapper(node).incoming.map(_.edge).toSet

  /**
    * Gets all adjacent edges of a given node. Equivalent to the union of [[getOutgoingEdges]]
    * and [[getIncomingEdges]].
    *
    * @param node The node for which all adjacent edges are queried.
    * @return All adjacent edges of the nodes.
    */
  def getAdjacentEdges(node: Node): Set[Edge] = {
    // A loop is one wrapper held in both sets, so the union lists it once.
    val wrapper = this.getWrapper(node)
    (wrapper.incoming ++ wrapper.outgoing).map(_.edge).toSet
  }

  /**
    * Gets all adjacent edges of a set nodes.
    * @param nodes The nodes for which to ge all adjacent edges.
    * @tparam T Type of the used nodes. Must be a sub type of Node.
    * @return All adjacent edges of all nodes.
    */
  def getAdjacentEdges[T <: Node](nodes: Set[T]): Set[Edge] = {
    // Checked up front so a missing node fails with this message rather than the
    // IllegalArgumentException from getWrapper.
    nodes.foreach(node =>
      assert(this.contains(node), "node " + node + " not part of the graph"))
    nodes.flatMap(node => this.getAdjacentEdges(node))
  }

  /**
    * Removes all adjacent edges from a given node.
    *
    * @param node The node from which all adjacent edges are deleted.
    */
  def removeAdjacentEdges(node: Node): Unit = this.removeEdges(this.getAdjacentEdges(node))

  /**
    * Tries to return a graph node for which a given predicate holds. The method expects either zero
    * or one such nodes as the graph should contain at maximum one node matching the predicates.
    * If more than one node matches the predicate, an assertion error is thrown.
    *
    * @param f The predicate used to filter the nodes.
    * @return A single node such that f holds. If no such node exists, None is returned.
    */
  def getNode(f: Node => Boolean): Option[Node] = {
    val candidates = this.filterNodes(f)
    // The matching candidates are passed as the assertion message to show which nodes collided.
    assert(candidates.size <= 1, candidates)
    if (candidates.isEmpty) None else Some(candidates.head)
  }

  /**
    * Tries to return a graph node of type T (T must be a sub type of Node).
    * The method expects either exactly one such a node as the graph should contain at maximum
    * one node of type T. If more than one node has type T, an assertion error is thrown.
    *
    * @tparam T The type of nodes to search for. Must be a sub type of Node.
    * @return The unique node with type T. If no such node exists, None is returned.
    */
  def getNode[T <: Node : ClassTag]: Option[T] =
    // The ClassTag lets the type pattern test the runtime class despite erasure. The cast only
    // ever sees a node that matched T or None.
    this.getNode((node: Node) => node match {
      case _: T => true
      case _ => false
    }).asInstanceOf[Option[T]]

  /**
    * Checks whether a node is part of the graph.
    *
    * @param node The node to check.
    * @return True iff the node is part of the graph.
    */
  def contains(node: Node): Boolean = getWrapperOpt(node).isDefined

  /**
    * Gets the set of nodes for which the predicate f holds.
    *
    * @param f The predicate used to filter the nodes.
    * @return The set of nodes for which f holds.
    */
  def filterNodes(f: Node => Boolean): Set[Node] = nodes.filter(wrapper => f(wrapper.node)).map(_.node).toSet

  /**
    * Gets a set of nodes of type T (T must be a sub type of Node)
    *
    * @tparam T The type of nodes to search for. Must be a sub type of Node.
    * @return All nodes of type T.
    */
  def filterNodes[T <: Node : ClassTag]: Set[T] = nodes.map(_.node).filterType[T].toSet

  /**
    * Executes a method for each node contained in the graph.
    *
    * @param f The method to execute.
    */
  def foreachNode(f: Node => Unit): Unit = nodes.foreach(wrapper => f(wrapper.node))

  /**
    * Creates a new set of elements derived from the nodes of the graph.
    * The function f is applied to each node. The results are then collected in a set.
    *
    * @param f   The function the nodes of the graph a mapped on
    * @tparam T The result type of the mapping.
    * @return The set of all values res such that there is a node s in the graph for which
    *         f(s) = res
    */
  def mapNodes[T](f: Node => T): Set[T] = nodes.map(wrapper => f(wrapper.node)).toSet

  /**
    * Collects the defined results of f applied to each node of the graph.
    */
  def flatMapNodes[T](f: Node => Option[T]): Set[T] = nodes.flatMap(wrapper => f(wrapper.node)).toSet

  /**
    * Gets the number of edges in the graph.
    *
    * @return The number of edges in the graph.
    */
  def edgeCount: Int = edges.size

  /**
    * Adds an edge to the graph. If the edge already exist, nothing happens.
    * The source and the target of the edge must already be contained in the graph. If
    * either one is missing, an IllegalArgumentException is thrown.
    *
    * @param edge The edge to be added.
    */
  def add(edge: Edge) = {
    // Both endpoint lookups run before any set is changed, so an edge with a missing endpoint
    // throws and leaves the graph untouched.
    if (!this.contains(edge)) {
      val source = this.getWrapper(edge.source)
      val target = this.getWrapper(edge.target)
      val wrapper = new EdgeWrapper(edge, source, target)
      // All three sets must hold the same wrapper; remove(wrapper) relies on that to unlink it
      // everywhere.
      source.outgoing.add(wrapper)
      target.incoming.add(wrapper)
      this.edges.add(wrapper)
    }
  }

  /**
    * Removes an edge from the graph. If the edge is not part of the graph, an
    * IllegalArgumentException is thrown.
    *
    * @param edge The edge to remove.
    */
  def remove(edge: Edge): Unit = this.remove(this.getWrapper(edge))

  /**
    * Removes an edge from the graph.
    *
    * @param wrapper The wrapper of the edge to remove.
    * @return True iff the edge was removed from the incoming edges of its target.
    */
  private def remove(wrapper: EdgeWrapper) = {
    // The result is only that of the last removal, from the target's incoming set.
    this.edges.remove(wrapper)
    wrapper.source.outgoing.remove(wrapper)
    wrapper.target.incoming.remove(wrapper)
  }

  /**
    * Removes a set of edges from the graph. For each edge the same rules apply as in [[remove]].
    *
    * @param edges_ The set of edges to remove.
    */
  def removeEdges(edges_ : Set[Edge]): Unit = edges_.foreach(this.remove _)

  /**
    * Checks if a certain edge is part of the graph.
    *
    * @param edge The edge to be checked.
    * @return True iff the edge is part of the graph.
    */
  def contains(edge: Edge) = this.edges.exists(_.edge == edge)

  /**
    * Gets the set of edges for which the predicate f holds.
    *
    * @param f The predicate used to filter the edges.
    * @return The set of edges for which f holds.
    */
  def filterEdges(f: Edge => Boolean): Set[Edge] = edges.filter(wrapper => f(wrapper.edge)).map(_.edge).toSet

  /**
    * Gets a set of edges of type T (T must be a sub type of Edge)
    *
    * @tparam T The type of edges to search for. Must be a sub type of Edge.
    * @return All edges of type T.
    */
  def filterEdges[T <: Edge : ClassTag]: Set[T] = edges.map(_.edge).filterType[T].toSet

  /**
    * Executes a method for each edge contained in the graph.
    * @param f The method to execute.
    */
  def foreachEdge(f: Edge => Unit): Unit = edges.foreach(wrapper => f(wrapper.edge))

  /**
    * Removes all loops (edges in which the target equals the source) from the graph.
    */
  def removeLoops = edges.filter(edge => edge.source == edge.target).foreach(edge => remove(edge))

  /**
    * Computes a topological sorting of the graph and returns it as a list.
    * The standard algorithm for topological sorting is used by this graph, hence
    * cycles lead to an error. In this case a [Usererror] exception is thrown.
    *
    * @return A list of all nodes in the graph in topological sorting.
    */
  def topological_sort(): List[Node] = {
    // Use standard algorithm for topological sorting ...
    val sorting = new ListBuffer[NodeWrapper]
    // This consumes the graph: every edge of a processed node is removed, so on success the graph
    // is left with no edges and on a cycle only the unresolved edges remain. Call it on copy when
    // the edges are still needed.
    val initialNodes = new ListBuffer() ++ getInitialNodeWrappers()
    while (initialNodes.nonEmpty) {
      // Taking from the front processes nodes in the order they became free of incoming edges.
      val nextNode = initialNodes.remove(0)
      sorting += nextNode
      // Snapshot the outgoing edges, because remove(edge) deletes from nextNode.outgoing while it
      // is being iterated.
      val outgoingEdges = nextNode.outgoing.toSet
      outgoingEdges.foreach(edge => {
        remove(edge)
        // A target is queued only when its last incoming edge goes, so with several parallel edges
        // from one node it is queued once, after the last of them, never twice.
        if (edge.target.incoming.isEmpty)
          initialNodes += edge.target
      })
    }
    // ... and throw an error if the graph contains cycles
    if (this.edgeCount != 0) throw Usererror(List("cycle with edges " + edges.map(_.edge).toString))
    sorting.map(_.node).toList
  }

  /**
    * From a set of initial nodes compute all nodes that can be reached from the initial
    * nodes via the edge relation.
    *
    * @param initialNodes The nodes from which search is started
    * @param edgeTest Only edges for which this predicate holds are followed.
    * @tparam T Type of the initial nodes. Must be a sub type of Node.
    * @return All nodes reachable from the initial nodes, including the initial nodes.
    */
  def reachableNodes[T <: Node](initialNodes: Set[T], edgeTest: Edge => Boolean = edge => true): Set[Node] = {
    // Throws IllegalArgumentException if any start node is not in the graph.
    val initialNodesSeq = initialNodes.map(node => this.getWrapper(node))
    val remainingNodes = collection.mutable.Queue[NodeWrapper]()
    val discoveredNodes = collection.mutable.Set[NodeWrapper]()
    remainingNodes ++= initialNodesSeq
    // Nodes are marked when queued rather than when dequeued, so a node reachable along several
    // edges is queued only once.
    discoveredNodes ++= initialNodesSeq
    while (remainingNodes.nonEmpty) {
      val node = remainingNodes.dequeue()
      node.outgoing.foreach(edge => {
        // Parallel edges are tested one by one, so a node is reached if any single edge to it
        // passes edgeTest.
        if (edgeTest(edge.edge) && !discoveredNodes.contains(edge.target)) {
          remainingNodes.enqueue(edge.target)
          discoveredNodes.add(edge.target)
        }
      })
    }
    discoveredNodes.map(_.node).toSet
  }

  import MultiGraph.DFSNodeLabel
  import MultiGraph.DFSEdgeLabel

  /**
    * Type used to represent the state of a depth-first search (DFS) on the graph nodes.
    *
    * NodeWrapper -> DFSNodeLabel.Type
    */
  type DFSState = scala.collection.mutable.Map[NodeWrapper, DFSNodeLabel.Type]

  /**
    * Creates the initial state of a DFS on the graph nodes.
    *
    * @return The initial DFS state for this graph.
    */
  def initialDFSState(): DFSState = scala.collection.mutable.Map[NodeWrapper, DFSNodeLabel.Type]()

  /**
    * Executes a depth-first search (DFS) ob the graph starting from a given node. For each
    * edge in the graph edgefun is executed once it is explored.
    *
    * @param startNode The node to start the search from.
    * @param edgefun The function to execute for each edge in the graph.
    * @param nodeLabeling An object storing the current DFSState.
    */
  def depthFirstSearch(startNode: Node, edgefun: (Edge, DFSEdgeLabel.Type) => Unit, nodeLabeling: DFSState): Unit = {
    // A shared state may only carry fully explored nodes. A leftover Discovered label would come
    // from an interrupted search and would turn ordinary edges into back edges.
    assert(nodeLabeling.forall({ case (_, l) => l == DFSNodeLabel.Explored }))
    val wrapper = this.getWrapper(startNode)
    // An already visited start node is skipped, so calling this for every node with one shared
    // state labels each edge once across the resulting forest.
    if (!nodeLabeling.contains(wrapper)) {
      nodeLabeling += (wrapper -> DFSNodeLabel.Discovered)
      // The order in which this search discovered its nodes: a finished node found later than the
      // current one is its descendant
      val discoveryOrder = scala.collection.mutable.Map(wrapper -> 0)
      // Stack of the nodes on the current search path, each with its not yet visited outgoing edges
      var path = List((wrapper, wrapper.outgoing.iterator))
      while (path.nonEmpty) {
        val (nextNode, edgeIter) = path.head
        var foundNewNode = false
        // Stop at the first new node and descend into it; the partly consumed iterator stays in
        // the path entry and resumes when the search returns to this node.
        while (!foundNewNode && edgeIter.hasNext) {
          val edge = edgeIter.next()
          val target = edge.target
          if (!nodeLabeling.contains(target)) {
            edgefun(edge.edge, DFSEdgeLabel.Tree)
            nodeLabeling += (target -> DFSNodeLabel.Discovered)
            discoveryOrder += (target -> discoveryOrder.size)
            path = (target, target.outgoing.iterator) :: path
            foundNewNode = true
          } else if (nodeLabeling(target) == DFSNodeLabel.Discovered)
            edgefun(edge.edge, DFSEdgeLabel.Back)
          else
            edgefun(edge.edge, if (discoveryOrder.get(target).exists(_ > discoveryOrder(nextNode))) DFSEdgeLabel.Forward else DFSEdgeLabel.Cross)
        }
        // Only once all outgoing edges are used up is the node finished and popped, which keeps
        // Discovered exactly equal to the nodes on path.
        if (!foundNewNode) {
          nodeLabeling += (nextNode -> DFSNodeLabel.Explored)
          path = path.tail
        }
      }
    }
  }

  /**
    * Creates a copy of the graph containing the same nodes and edges.
    *
    * @return A copy of the graph.
    */
  def copy: MultiGraph[Node, Edge] = {
    // The copy gets new wrappers but the same node and edge objects, so mutating a node affects
    // both graphs.
    val copiedGraph = new MultiGraph[Node, Edge]
    // Nodes before edges, since add(edge) requires both endpoints to be present already.
    this.getNodes.foreach(node => copiedGraph.add(node))
    this.getEdges.foreach(edge => copiedGraph.add(edge))
    copiedGraph
  }

  /**
    * Computes the set of nodes with no incoming edges.
    *
    * @return The set of all nodes for which holds hasIncomingEdges(node) = false.
    */
  private def getInitialNodeWrappers(): Set[NodeWrapper] = nodes.filter(wrapper => wrapper.incoming.isEmpty).toSet

  /**
    * Gets the wrapper for a specified node. If the wrapper does not exist, an IllegalArgumentException is thrown.
    *
    * @param node The node for which the wrapper is queried.
    * @return The wrapper of the node.
    */
  private def getWrapper(node: Node): NodeWrapper = {
    // Lookup is a linear scan over all wrappers using ==.
    val candidate = getWrapperOpt(node)
    if (candidate.isEmpty) throw new IllegalArgumentException(node.toString + " not found")
    candidate.get
  }

  /**
    * Gets the wrapper for a specified node if it exist.
    *
    * @param node The node for which the wrapper is queried.
    * @return The wrapper of the node or None if the node is not part of the graph.
    */
  private def getWrapperOpt(node: Node): Option[NodeWrapper] = this.nodes.find(_.node == node)

  /**
    * Gets the wrapper for a specified edge. If the wrapper does not exist, an IllegalArgumentException is thrown.
    *
    * @param edge The edge for which the wrapper is queried.
    * @return The wrapper of the edge.
    */
  private def getWrapper(edge: Edge): EdgeWrapper = {
    val candidate = getWrapperOpt(edge)
    if (candidate.isEmpty) throw new IllegalArgumentException(edge.toString + " not found")
    candidate.get
  }

  /**
    * Gets the wrapper for a specified edge if it exist.
    *
    * @param edge The edge for which the wrapper is queried.
    * @return The wrapper of the edge or None if the edge is not part of the graph.
    */
  private def getWrapperOpt(edge: Edge): Option[EdgeWrapper] = this.edges.find(_.edge == edge)
}

object MultiGraph {
  /**
    * Object that holds an enumeration for all possible edge labels during a DFS.
    */
  object DFSEdgeLabel extends Enumeration {
    type Type = Value
    val Tree: Value = Value
    val Back: Value = Value
    val Forward: Value = Value
    val Cross: Value = Value
  }

  /**
    * Object that holds an enumeration for all possible node labels during a DFS.
    */
  object DFSNodeLabel extends Enumeration {
    type Type = Value
    val Discovered: Value = Value
    val Explored: Value = Value
  }

  /**
    * Converts a given devgraph to a MultiGraph using the specification
    * (*.in files) and the modspecs (*.asig, *.imp, *.pu files).
    * If a unit should not be added to the graph (e.g. because it does not contain what you are looking
    * for) None should be returned. Otherwise Some(node) where node i the node for the unit
    * should be returned.
    *
    * @param devgraph The devgraph to convert.
    * @param nodef A function used to construct the nodes from the unit.
    * @tparam Node The type of nodes which should be used in the graph.
    * @return A graph containing a node for each unit and edges between nodes
    *         if the corresponding units are connected.
    */
  def toGraph[Node](devgraph: Devgraph, nodef: Devunit => Option[Node]): MultiGraph[Node, DefaultEdge[Node]] = {
    val graph = new MultiGraph[Node, DefaultEdge[Node]]()
    val unitnameToNode = collection.mutable.Map[Unitname, Node]()
    // Create all nodes in the graph
    for (unit <- devgraph.devspeclist ++ devgraph.devmodlist) {
      nodef(unit) match {
        case Some(node) =>
          graph.add(node)
          // Keyed by unit name; a later unit with the same name replaces the earlier mapping.
          unitnameToNode += (unit.unitname -> node)
        // Units rejected by nodef get no node, and every edge that would touch them is dropped
        // below without error.
        case None =>
      }
    }
    // Setup all edges for all inbuild specs
    for (unit <- devgraph.devspeclist) {
      val sourceOpt = unitnameToNode.get(unit.unitname)
      for (specusing <- unit.specusing) {
        // Used spec names are looked up through Specname, the same key type as unitname, so the
        // names have to match exactly.
        val targetOpt = unitnameToNode.get(Specname(specusing))
        if (sourceOpt.isDefined && targetOpt.isDefined)
          graph.add(new DefaultEdge(sourceOpt.get, targetOpt.get))
      }
    }
    // Setup all edges for all specs of modspecs
    for (unit <- devgraph.devmodlist) {
      unitnameToNode.get(unit.unitname) match {
        case Some(modnode) =>
          val exportName = Specname(unit.modexport)
          val importName = Specname(unit.modimport)
          // A module gets an outgoing edge to its export spec and another to its import spec, each
          // only if that spec has a node.
          unitnameToNode.get(exportName).foreach(exportNode => graph.add(new DefaultEdge(modnode, exportNode)))
          unitnameToNode.get(importName).foreach(importNode => graph.add(new DefaultEdge(modnode, importNode)))
        case None =>
      }
    }
    graph
  }

  /**
    * A node that wraps a single [[kiv.project.Devunit]] and thus represents a single unit of a devgraph.
    * @param unit The devunit the node represents.
    */
  class DevgraphNode(val unit: Devunit)

  /**
    * Converts a given devgraph to a MultiGraph using the specification
    * (*.in files) and the modspecs (*.asig, *.imp, *.pu files).
    *
    * @param devgraph The devgraph to convert.
    * @return A graph containing a node for each unit and edges between nodes
    *         if the corresponding units are connected.
    */
  def fromDevgraph(devgraph: Devgraph): MultiGraph[DevgraphNode, DefaultEdge[DevgraphNode]] =
    // Every unit is wrapped, so the graph has a node for each spec and module of the devgraph.
    MultiGraph.toGraph(devgraph, node => Some(new DevgraphNode(node)))
}
