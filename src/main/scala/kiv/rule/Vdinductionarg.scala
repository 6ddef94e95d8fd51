package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** The substitution and positions for a VD induction. */
case class Vdinductionarg(override val vdinductionsubst: Substlist, override val vdinductionints: List[Int]) extends Rulearg {
  override def vdinductionargp(): Boolean = true
  /** The positions, as the proof tree's painter reads them. */
  override def theints: List[Int] = vdinductionints
  /** Printed as the substitution and the tree path of the VD induction step. */
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj =
    pe.prep_rawstring(RuleIO.print_substlist_plus(vdinductionsubst, vdinductionsubst.suvarlist).replace("\n", ", ") +
                      " (VD induction at " + vdinductionints.mkString("[", ",", "]") + ")", pos)
}
