package kiv.shostak

import kiv.congruence.{Congruence, ConstantsMap}
import kiv.expr.{Ap, Expr}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Text, Tree, TreeConstrs}
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.util.Basicfuns

/**
 * The rule that decides a goal with Shostak's combination of decision procedures: the congruence
 * closure (with the theories of the interpreted operations) of the literals of the goal, the
 * antecedent ones assumed true and the succedent ones false, closes the goal when it is
 * inconsistent. Other formulas of the goal are left out.
 */
object RuleShostak extends Rule("shostak", Set(Maingoaltype)) {

  /** The equation of the congruence that assumes the literal to have the truth value; None for another formula. */
  private def cceq(phi: Expr, value: Boolean): Option[Expr] =
    if (phi.negp) cceq(phi.fma, !value)
    else if (value && (phi.eqp || phi.equivp)) Some(if (phi.eqp) phi else Ap(GlobalSig.eq_op(GlobalSig.bool_type), List(phi.term1, phi.term2)))
    else if (phi.eqp || phi.equivp || phi.predp || phi.xovp && phi.typ == GlobalSig.bool_type)
      Some(Ap(GlobalSig.eq_op(GlobalSig.bool_type), List(phi, if (value) GlobalSig.true_op else GlobalSig.false_op)))
    else None

  private def closedp(seq: Seq): Boolean = {
    val eqs = seq.ant.flatMap(cceq(_, true)) ::: seq.suc.flatMap(cceq(_, false))
    eqs.nonEmpty && !Congruence.buildFromCCEqs(eqs.iterator, ConstantsMap.empty, Congruence.minimal).isConsistent
  }

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (closedp(seq)) Oktestres else Notestres
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    if (args.emptyargp) check(seq, goalinfo, devinfo) else Notestres
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] = Nil

  /** The goal closed by the decision procedure. */
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    if (closedp(seq)) Ruleresult("shostak", TreeConstrs.mkvtree(seq, Nil, Text("shostak")), Refineredtype, Emptyarg, Emptyrestarg, testres)
    else Basicfuns.fail
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    interactiveApply(seq, goalinfo, testres, devinfo)
}
