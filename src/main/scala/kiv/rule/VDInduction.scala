package kiv.rule

import kiv.expr.Expr
import kiv.expr.FormulaFct.mk_conjunction
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text, Tree, TreeConstrs}
import kiv.util.Basicfuns.orl
import kiv.util.Primitive.disjoint_eq
import kiv.util.Typeerror

/** Induction over variable declarations (VD induction), its weakening and applying its hypothesis. */
object VDInduction {
  def apply_vdinduction_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def apply_vdinduction_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def apply_vdinduction_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def apply_vdinduction_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  /* ---- weaken VD induction ---- */

  /**
   * Weakening the VD induction hypotheses (as "ind weaken" does with the induction hypothesis of
   * the temporal logic calculus): the conjuncts of a hypothesis that share no free variable with
   * the rest of the goal (its formulas other than the hypotheses) are dropped, and a hypothesis
   * left without conjuncts is dropped. The new antecedent, or None if nothing is dropped.
   */
  private def weakened_ant(seq: Seq, goalinfo: Goalinfo): Option[List[Expr]] = {
    val hyps = seq.get_vdindhyps(goalinfo)
    if (hyps.isEmpty) None
    else {
      val restvars = Seq(seq.ant.filterNot(hyps.contains), seq.suc).free
      def keep(phi: Expr): List[Expr] = phi.split_conjunction.filterNot(psi => disjoint_eq(psi.free, restvars))
      val newant = seq.ant.flatMap(phi => if (!hyps.contains(phi)) List(phi)
                                          else { val cs = keep(phi); if (cs.isEmpty) Nil else List(mk_conjunction(cs)) })
      if (newant == seq.ant) None else Some(newant)
    }
  }

  def weaken_vdinduction_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (orl(weakened_ant(seq, goalinfo).isDefined, false)) Oktestres else Notestres

  def weaken_vdinduction_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) weaken_vdinduction_test(seq, goalinfo, devinfo) else Notestres

  def weaken_vdinduction_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val newant = weakened_ant(seq, goalinfo).getOrElse(throw Typeerror(List("No VD induction hypothesis to weaken")))
    val prem = Seq(newant, seq.suc)
    // the formula infos of the hypotheses that are kept stay at their places
    val infos =
      if (goalinfo.antfmainfos.length != seq.ant.length) RuleGenerator.fit_prems(List(prem), goalinfo)
      else {
        val hyps = seq.get_vdindhyps(goalinfo)
        val restvars = Seq(seq.ant.filterNot(hyps.contains), seq.suc).free
        List(goalinfo.setAntfmainfos(seq.ant.zip(goalinfo.antfmainfos).filter { case (phi, _) =>
          !hyps.contains(phi) || phi.split_conjunction.exists(psi => !disjoint_eq(psi.free, restvars)) }.map(_._2)))
      }
    val tree = TreeConstrs.mkvtree(seq, List(prem), Text("weaken VD induction"))
    Ruleresult("weaken VD induction", tree, Refineredtype, Emptyarg, Newinfosrestarg(infos.map(_.setFromrule(1))), testres)
  }

  def weaken_vdinduction_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    if (arg.emptyargp) weaken_vdinduction_rule(seq, goalinfo, testres, devinfo)
    else throw Typeerror(List("weaken VD induction takes no argument"))

  def vdinduction_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def vdinduction_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def vdinduction_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def vdinduction_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???
}
