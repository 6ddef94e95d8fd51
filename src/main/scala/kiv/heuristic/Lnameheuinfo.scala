/*
 * Holds a name for a goal; reading any other Lheuinfo field throws.
 */
package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism

/** A name recorded for a goal. */
case class Lnameheuinfo(override val thename: String) extends Lheuinfo {
  override def lnameheuinfop: Boolean = true
}
