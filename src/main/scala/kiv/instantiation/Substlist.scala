package kiv.instantiation

import kiv.expr.{AllvarsSubstlist, Expr, Xov}

/** A substitution: the terms sutermlist for the variables suvarlist (same length, same order). */
@SerialVersionUID(123L)
case class Substlist(suvarlist: List[Xov], sutermlist: List[Expr]) extends AllvarsSubstlist {
  /** This substitution followed by the pairs of other. */
  def append(other: Substlist): Substlist = Substlist(suvarlist ::: other.suvarlist, sutermlist ::: other.sutermlist)
  /** The pairs whose variable is among vars. */
  def filter(vars: List[Xov]): Substlist = {
    val (vs, ts) = suvarlist.zip(sutermlist).filter { case (x, _) => vars.contains(x) }.unzip
    Substlist(vs, ts)
  }
  /** The same pairs, in any order. */
  def equal_substlp(other: Substlist): Boolean =
    suvarlist.length == other.suvarlist.length && suvarlist.zip(sutermlist).toSet == other.suvarlist.zip(other.sutermlist).toSet
}
