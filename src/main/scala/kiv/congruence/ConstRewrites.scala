package kiv.congruence

import kiv.expr.Expr
import kiv.signature.GlobalSig
import kiv.congruence.CongruenceDevUtils.logCC

object ConstRewrites {
  val empty: ConstRewrites = new ConstRewrites(DisjointSets.empty)

  def build(constEqs: List[Expr], order: ConstOrder, prev: ConstRewrites = ConstRewrites.empty) = {
    constEqs.foldLeft(prev)((acc, eq) => {
      // Equalities whose two sides are already identical are skipped. Only the updated structure
      // from the returned tuple is kept.
      if (eq.term1 != eq.term2) acc.add(eq.term1, eq.term2, order)._1
      else acc
    })
  }
}

/**
  * A persistent data structure for keeping track of equality between constants.
  *
  * Internally is is represented using the [[DisjointSets]] data structure.
  *
  * Call [[empty]] to create an empty instance.
  * Call [[add]] to add a new constant equalities (rewrites).
  * Call [[normalize]] to normalize an expr according to the constant equalities.
  */
case class ConstRewrites(private val sets: DisjointSets[Expr]) extends AnyVal {
  /**
    * Add a constant equality.
    * Returns a new data structure to reflect this equality.
    *
    * Given expr1 -> expr2 according to an arbitrary order, the equality will be saved with lhs -> rhs.
    */
  def add(expr1: Expr, expr2: Expr, order: ConstOrder): (ConstRewrites, Expr, Expr) = {
    // Both sides are normalized first, so the union joins their current normal forms. If these
    // match, the equality already holds and the structure is returned unchanged.
    val const1N = normalize(expr1)
    val const2N = normalize(expr2)

    val (rewrite, rewriteTo) = {
      // The side that is smaller by the order becomes the target rhs. When neither is smaller,
      // expr1's normal form is the one rewritten.
      if (order.lt(const1N, const2N)) (const2N, const1N)
      else (const1N, const2N)
    }

    if (rewrite != rewriteTo) {
      logCC(s"C: Adding const equality $rewrite -> $rewriteTo")
      // A true -> false equality is only logged here. The union below is still performed.
      if (rewrite == GlobalSig.true_op) {
        if (rewriteTo == GlobalSig.false_op) {
          logCC(s"C: Got Inconsistent!")
        }
      }

      val disjointSets = sets.union(rewrite, rewriteTo)
      (ConstRewrites(disjointSets), rewrite, rewriteTo)
    } else {
      (ConstRewrites(sets), rewrite, rewriteTo)
    }
  }

  /**
    * Return the normalization of the given expression according to the equalities in the data structure
    */
  def normalize(expr: Expr): Expr = {
    sets.find(expr)
  }

  /**
    * Number of internal equalities
    */
  def size: Int = sets.parent.size

  /**
    * Iterator for internal rewrite rules.
    */
  def rulesIter: Iterator[(Expr, Expr)] = {
    sets.parent.keysIterator.map(it => (it, sets.find(it)))
  }
}
