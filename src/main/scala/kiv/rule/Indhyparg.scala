package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** An induction hypothesis: its kind, pre- and postcondition, the induction term, the substitution and the tree path of the node it comes from. */
case class Indhyparg(override val indhyptype: String, override val indhypprecond: Expr, override val indhyppostcond: Expr, override val indvar: Expr, override val indhypsubst: Substlist, override val indhyppath: List[Int]) extends Rulearg {
  override def indhypargp(): Boolean = true
}
