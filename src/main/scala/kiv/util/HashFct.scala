package kiv.util

import scala.collection.mutable

/**
 * Functions on mutable hash tables whose values are lists (multimaps).
 */
object HashFct {

  /** Puts value in front of the list stored under key. */
  def hashtablecons[K, V](key: K, value: V, ht: mutable.Map[K, List[V]]): Unit =
    ht(key) = value :: ht.getOrElse(key, Nil)

  /** Puts value in front of the list under each key; returns the table. */
  def hashtableconss[K, V, M <: mutable.Map[K, List[V]]](keys: List[K], value: V, ht: M): M = {
    keys.foreach(key => hashtablecons(key, value, ht))
    ht
  }

  /** Like hashtablecons, but a value already stored under key (==) is not added again. */
  def hashtableadjoin[K, V](key: K, value: V, ht: mutable.Map[K, List[V]]): Unit = {
    val old = ht.getOrElse(key, Nil)
    if (!old.contains(value)) ht(key) = value :: old
  }

  /** Removes every entry == value from the lists under the keys; a key left without values is
   *  removed. Returns the table. */
  def hashtableremove_equals[K, V, M <: mutable.Map[K, List[V]]](keys: List[K], value: V, ht: M): M = {
    keys.foreach(key => ht.get(key) match {
      case Some(old) =>
        val rest = old.filterNot(_ == value)
        if (rest.isEmpty) ht -= key else ht(key) = rest
      case None =>
    })
    ht
  }

  /** A table of the pairs; for a key that occurs twice the later pair wins. */
  def listtohashtable[K, V](li: List[(K, V)]): mutable.HashMap[K, V] = {
    val ht = new mutable.HashMap[K, V]
    li.foreach(kv => ht += kv)
    ht
  }

  /**
   * For a graph given as (node, direct successors) pairs, returns two tables: node to its direct
   * successors, and node to its direct predecessors (the nodes that have it as successor). Every
   * node of the list has an entry in both tables, possibly empty.
   */
  def graph_hierarchy[A](gra: List[(A, List[A])]): (mutable.HashMap[A, List[A]], mutable.HashMap[A, List[A]]) = {
    val down = new mutable.HashMap[A, List[A]]
    val up = new mutable.HashMap[A, List[A]]
    gra.foreach { case (node, succs) =>
      down(node) = succs.distinct
      if (!up.contains(node)) up(node) = Nil
    }
    gra.foreach { case (node, succs) =>
      succs.distinct.foreach(succ => up(succ) = up.getOrElse(succ, Nil) :+ node)
    }
    (down, up)
  }
}
