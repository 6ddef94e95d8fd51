package kiv.congruence

// Disjoint sets over a parent map; find compresses paths as it goes.
final class DisjointSets[A](var parent: Map[A, A]) {
  // find_aux finds the representative element for a and 
  // returns it along with a map where all the elements 
  // encountered between a and its representative are 
  // directly connected to their representative
  private def find_aux(a: A, parent0: Map[A, A]): (A, Map[A, A]) = {
    // A key missing from the map is its own representative, so unseen elements are singletons.
    val b = parent0.getOrElse(a, a)
    if (b == a)
      (a, parent0)
    else {
      val (r, parent1) = find_aux(b, parent0)
      (r, parent1 + ((a -> r)))
    }
  }

  // Find representative element for a connected component.
  // It calls find_aux to find the representative.
  // The extra map returned by find_aux is used to update
  // the state of the disjoint sets with shortcuts that 
  // will speed up future calls.
  def find(a: A): A = {
    val (r, parent1) = find_aux(a, parent)
    parent = parent1
    r
  }

  // Join disjoint sets of a1 and a2.
  def union(a1: A, a2: A): DisjointSets[A] = {
    val r1 = find(a1)
    val r2 = find(a2)
    // The new instance is built from this.parent after both finds have compressed it. When r1
    // equals r2, this adds r1 -> r1, which find still treats as a root.
    new DisjointSets(parent + ((r1 -> r2)))
  }

  override def toString(): String = {
    val keys = parent.keys.toList
    val setsByRep = keys.foldLeft(Map.empty: Map[A, List[A]])(
      { case (acc, key) =>
          // find rewrites parent here, so printing also compresses paths. For example, {a->c,
          // b->c} prints "(b | a) -> c".
          val rep = find(key)
          val set = acc.getOrElse(rep, Nil)
          acc + (rep -> (key :: set))
      })
    val builder = new StringBuilder("DisjointSets(")
    for ((v, i) <- setsByRep.iterator.zipWithIndex) {
      if (i > 0)
        builder ++= ", "
      if (v._2.length > 1)
        builder ++= "("
      for ((c, i) <- v._2.iterator.zipWithIndex) {
        if (i > 0)
          builder ++= " | "
        builder ++= c.toString
      }
      if (v._2.length > 1)
        builder ++= ")"
      builder ++= " -> "
      builder ++= v._1.toString
    }
    builder ++= ")"
    builder.toString
  }
}

object DisjointSets {
  // Start with an empty set of disjoint sets.
  def empty[A]: DisjointSets[A] =
    new DisjointSets(Map.empty)
}
