package kiv.congruence

import kiv.congruence.CongruenceDevUtils._
import kiv.expr.Expr
import kiv.util.Primitive

import scala.collection.mutable

/** todo lists for the congruence closure algorithm.
  * mostly just a bundle of three queues, so that the CC algorithm
  * has easy access. */
case class CongruenceTodos(constEqs: mutable.ArrayBuffer[(Expr, Expr)],
                           unintEqs: mutable.ArrayBuffer[(Expr, Expr)],
                           aOrACEqs: mutable.PriorityQueue[AOrACEq]) {

  import ARewrites.{ARewriteRule => AR}
  import ACRewrites.{ACRewriteRule => ACR}
  def enqueueConstEq(const1: Expr, const2: Expr): Unit = constEqs.append((const1, const2))

  def enqueueUnintEq(lhs: Expr, rhs: Expr): Unit = {
    // The left side must be an application; this is checked only while assertions are enabled.
    assertCC(lhs.app)
    unintEqs.append((lhs, rhs))
  }
  def enqueueAEq(fct: Expr, rule: AR): Unit = aOrACEqs.enqueue(AEq(fct, rule))
  def enqueueACEq(fct: Expr, rule: ACR): Unit = aOrACEqs.enqueue(ACEq(fct, rule))


  /** removes the next todo entry for a constant equality, that is equations of the
    * form a = b, where a and b are rigid constants from the signature, and
    * returns it.
    * note: semantically, any order of todo entries would would be correct,
    * so we can choose the order that we think is fastest.
    */
  def popConstEq(): Option[(Expr, Expr)] = {
    // Returns None on an empty buffer rather than failing, so callers can drain the queue in a
    // loop.
    if (constEqs.isEmpty) return None
    // Takes the last entry, so the buffer acts as a stack and removal is constant time.
    val res = constEqs.last
    constEqs.remove(constEqs.length-1)
    Some(res)
  }

  /** removes the next todo entry for an equality between uninterpreted
    * function symbols, that is equations of the form f(a1,..) = g(b1,..),
    * where f and are uninterpreted functions symbols, and a1, b1,
    * .. are arbitrary (well-sorted) terms, and returns it.
    * note: semantically, any order of todo entries would would be correct,
    * so we can choose the order that we think is fastest.
    */
  def popUnintEq(): Option[(Expr, Expr)] = {
    if (unintEqs.isEmpty) return None
    val res = unintEqs.last
    unintEqs.remove(unintEqs.length-1)
    Some(res)
  }

  /** removes the next todo entry for an (A)- or (AC)-equality, that is equations of between
    * function symbol where the function satisfies the ACI properties.
    * for such equations, the larger side of the equations is always a defined
    * constant appearing in the lhs or a defined function applied to constants
    * appearing in the lhs.
    * note: we choose to return an equation where the larger side is
    * as large as possible, because intuitively, this means that we are possibly
    * closest to a decision procedure.
    */
  def popAOrACEq(): Option[AOrACEq] = {
    if (aOrACEqs.isEmpty) return None
    // Dequeue yields the greatest entry under AOrAcEqOrdering.
    Some(aOrACEqs.dequeue())
  }
  /**
   * The loop has work left while any of the three queues is non-empty.
   */
  def nonEmpty: Boolean = constEqs.nonEmpty || unintEqs.nonEmpty || aOrACEqs.nonEmpty
}

object CongruenceTodos {
  def empty =
    new CongruenceTodos(mutable.ArrayBuffer.empty, mutable.ArrayBuffer.empty,
      mutable.PriorityQueue.empty(AOrAcEqOrdering))

  object AOrAcEqOrdering extends Ordering[AOrACEq] {
    def lhs(eq: AOrACEq): List[Expr] = eq match {
      case AEq(_, rule) => rule.lhs
      case ACEq(_, rule) => rule.lhs
    }
    def rhs(eq: AOrACEq): List[Expr] = eq match {
      case AEq(_, rule) => rule.rhs
      case ACEq(_, rule) => rule.rhs
    }

    /** compares the two entries by heuristic how good the areA equation fits.
      * @return a positive integer iff x is a better fit for todo selection than y
      *         zero              iff x fits as good as y
      *         a negative integer iff y is a better fit for todo selection than x */
    override def compare(x: AOrACEq, y: AOrACEq): Int = {
      // make entries with larger rhs' come first
      val cmp1 = Primitive.lengthCompare(rhs(x), rhs(y))
      // Only entries with equally long right sides are ordered by left side length. When both
      // lengths match, the order among them is unspecified.
      if (cmp1 != 0) return cmp1
      // if both are similarly suited, take the one with larger lhs.
      Primitive.lengthCompare(lhs(x), lhs(y))
    }
  }

}
