/*
 * Keeps two maps that hold the same pairs, one keyed by the left and one by the right element, so
 * a lookup from either side is one map access; every change builds both maps anew.
 */
package kiv.congruence

/**
 * An immutable one-to-one map, looked up in both directions. Adding a pair removes the pairs that
 * had the same left or the same right element.
 */
class BiMap[L, R] private (private val leftToRight: Map[L, R], private val rightToLeft: Map[R, L])
  extends Iterable[(L, R)] {

  def byLeft(l: L): Option[R] = leftToRight.get(l)
  def byRight(r: R): Option[L] = rightToLeft.get(r)
  def containsLeft(l: L): Boolean = leftToRight.contains(l)
  def containsRight(r: R): Boolean = rightToLeft.contains(r)

  /**
   * Example: from {a->1, b->2}, adding (a, 2) has removedLeft(a) drop a->1, then removedRight(2)
   * drop b->2, leaving {a->2}.
   */
  def +(pair: (L, R)): BiMap[L, R] = {
    val (l, r) = pair
    val cleaned = removedLeft(l).removedRight(r)
    new BiMap(cleaned.leftToRight + pair, cleaned.rightToLeft + (r -> l))
  }

  def removedLeft(l: L): BiMap[L, R] = leftToRight.get(l) match {
    case None => this
    case Some(r) => new BiMap(leftToRight - l, rightToLeft - r)
  }

  def removedRight(r: R): BiMap[L, R] = rightToLeft.get(r) match {
    case None => this
    case Some(l) => new BiMap(leftToRight - l, rightToLeft - r)
  }

  /**
   * Size, iteration, equality and hashing read leftToRight alone, since rightToLeft holds the same
   * pairs reversed.
   */
  override def iterator: Iterator[(L, R)] = leftToRight.iterator
  override def size: Int = leftToRight.size
  override def isEmpty: Boolean = leftToRight.isEmpty

  override def equals(other: Any): Boolean = other match {
    case that: BiMap[_, _] => leftToRight == that.leftToRight
    case _ => false
  }
  override def hashCode: Int = leftToRight.hashCode
  override def toString: String = leftToRight.mkString("BiMap(", ", ", ")")
}

object BiMap {
  def empty[L, R]: BiMap[L, R] = new BiMap(Map.empty, Map.empty)
}
