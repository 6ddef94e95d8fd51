package kiv.util

import scala.annotation.tailrec

/**
 * Topological sorting of the elements of a relation given as a list of pairs. A pair (a, b) says
 * that a comes before b (a is greater than b in a precedence, or a uses b).
 */
object TopsortFct {

  private def nodes_of[A](pali: List[(A, A)]): List[A] =
    pali.flatMap(pa => List(pa._1, pa._2)).distinct

  /** The nodes of todo that are not the second element of a pair of pali. */
  private def minimal_nodes[A](todo: List[A], pali: List[(A, A)]): List[A] = {
    val seconds = pali.map(_._2).toSet
    todo.filterNot(seconds.contains)
  }

  /**
   * Sorts in layers: the first layer holds the nodes that no pair puts after another node, the
   * next layer the nodes that only the first layer precedes, and so on. Stops when the remaining
   * pairs form cycles; returns the layers and the remaining pairs (empty if the relation is
   * acyclic). Nodes on or after a cycle are in no layer.
   */
  def wtopsort[A](pali: List[(A, A)]): (List[List[A]], List[(A, A)]) = {
    @tailrec def sort(todo: List[A], pairs: List[(A, A)], acc: List[List[A]]): (List[List[A]], List[(A, A)]) =
      if (todo.isEmpty) (acc.reverse, pairs)
      else {
        val layer = minimal_nodes(todo, pairs)
        if (layer.isEmpty) (acc.reverse, pairs)
        else sort(todo.filterNot(layer.contains), pairs.filterNot(pa => layer.contains(pa._1)), layer :: acc)
      }
    sort(nodes_of(pali), pali.distinct, Nil)
  }

  /**
   * A cycle of the pairs, written as a list li of nodes where (li(i+1), li(i)) is a pair for every
   * i and (li.head, li.last) closes the cycle. Every node of todo has a predecessor, so following
   * predecessors must come back to a node already seen.
   */
  private def find_cycle[A](todo: List[A], pairs: List[(A, A)]): List[A] = {
    @tailrec def walk(node: A, path: List[A]): List[A] =
      if (path.contains(node)) {
        // path is in reverse order of the walk: its head is the latest node.
        val cycle = path.takeWhile(_ != node) :+ node
        cycle.reverse
      } else {
        val pred = pairs.find(pa => pa._2 == node && todo.contains(pa._1)).get._1
        walk(pred, node :: path)
      }
    walk(todo.head, Nil)
  }

  /**
   * Like wtopsort, but a cycle does not stop the sort: resolve_fun is given the cycle (as in
   * find_cycle) and the remaining pairs and chooses a pair, which is dropped and returned among the
   * conflicts. The layers then hold every node of the relation. (resolve_fun is typed over Any so
   * that a function literal given for it needs no parameter types.)
   */
  def extwtopsort[A](pali: List[(A, A)], resolve_fun: (List[Any], List[(Any, Any)]) => (Any, Any)): (List[List[A]], List[(A, A)]) = {
    @tailrec def sort(todo: List[A], pairs: List[(A, A)], acc: List[List[A]], confls: List[(A, A)]): (List[List[A]], List[(A, A)]) =
      if (todo.isEmpty) (acc.reverse, confls.reverse)
      else {
        val layer = minimal_nodes(todo, pairs)
        if (layer.isEmpty) {
          val cycle = find_cycle(todo, pairs)
          val pa = resolve_fun(cycle, pairs).asInstanceOf[(A, A)]
          if (!pairs.contains(pa))
            throw Typeerror(List("extwtopsort: the chosen pair is not part of the relation"))
          sort(todo, pairs.filterNot(_ == pa), acc, pa :: confls)
        } else
          sort(todo.filterNot(layer.contains), pairs.filterNot(pa => layer.contains(pa._1)), layer :: acc, confls)
      }
    sort(nodes_of(pali), pali.distinct, Nil, Nil)
  }

  /** A pair of pali that lies on the cycle li (written as in find_cycle); fails if there is none. */
  def mincycle[A](li: List[A], pali: List[(A, A)]): (A, A) = {
    val cyclepairs = (if (li.isEmpty) Nil else li.zip(li.tail).map(pa => (pa._2, pa._1))) ::: (if (li.isEmpty) Nil else List((li.head, li.last)))
    cyclepairs.find(pali.contains) match {
      case Some(pa) => pa
      case None => throw Failure
    }
  }

  /**
   * Sorts the nodes of the relation into one list, each node before the nodes that it precedes.
   * At a cycle the sort is aborted: the result holds the nodes sorted so far and the pairs left
   * (empty if the relation is acyclic).
   */
  def topsort_abort[A](pali: List[(A, A)]): (List[A], List[(A, A)]) = {
    val (layers, rest) = wtopsort(pali)
    (layers.flatten, rest)
  }
}
