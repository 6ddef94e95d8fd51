package kiv.dataasm

import kiv.prog.{Opdeclaration0, Proc}
import kiv.util.{DefaultEdge, MultiGraph}

/** A call graph: an edge leads from a procedure to each procedure that it calls. */
class Callgraph[Node] extends MultiGraph[Node, DefaultEdge[Node]]

object Callgraph {

  /** The call graph of the procedures procs (by their symbols) with the calls edges (caller, callee). */
  def apply(procs: List[Symbol], edges: List[(Symbol, Symbol)]): Callgraph[Symbol] = {
    val graph = new Callgraph[Symbol]
    procs.distinct.foreach(graph.add)
    for ((source, target) <- edges.distinct) {
      if (!graph.contains(target)) graph.add(target)
      graph.add(DefaultEdge(source, target))
    }
    graph
  }

  /** The call graph of the procedures of decls and the procedures they call. */
  def apply(decls: List[Opdeclaration0]): Callgraph[Proc] = {
    val procs = decls.map(_.declprocdecl.proc)
    val edges = decls.flatMap(decl => decl.declprocdecl.prog.get_procnames.distinct.map(callee => (decl.declprocdecl.proc, callee)))
    val graph = new Callgraph[Proc]
    procs.distinct.foreach(graph.add)
    for ((source, target) <- edges.distinct) {
      if (!graph.contains(target)) graph.add(target)
      graph.add(DefaultEdge(source, target))
    }
    graph
  }
}
