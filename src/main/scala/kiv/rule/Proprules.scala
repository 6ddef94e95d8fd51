package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Fmainfo0, Goalinfo, Seq, Text, TreeConstrs}
import kiv.util.Typeerror

/**
 * Propositional structure rules: weakening (dropping formulas), cut, case distinction,
 * propositional simplification, and applying axioms of the lemma base or of specifications.
 */
object Proprules {

  private def valid_pos(seq: Seq, fpos: Fmapos): Boolean =
    fpos.thepos >= 1 && fpos.thepos <= (if (fpos.theloc.leftlocp) seq.ant.length else seq.suc.length)

  /* ---- weakening ---- */

  def weakening_formulas_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (seq.ant.nonEmpty || seq.suc.nonEmpty) Oktestres else Notestres

  def weakening_formulas_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.fmaposlistargp() && arg.thefmaposlist.nonEmpty && arg.thefmaposlist.forall(valid_pos(seq, _))) Oktestres
    else if (arg.fmaposargp() && valid_pos(seq, arg.thefmapos)) Oktestres
    else Notestres

  /** Asks which formulas to drop. */
  def weakening_formulas_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???

  /** The goal without the formulas at the positions; their formula infos are dropped too. */
  def weakening_formulas_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fposes = if (arg.fmaposargp()) List(arg.thefmapos) else arg.thefmaposlist
    if (!fposes.forall(valid_pos(seq, _))) throw Typeerror(List("Illegal formula position for weakening"))
    def keep[A](xs: List[A], leftp: Boolean): List[A] =
      xs.zipWithIndex.filterNot { case (_, i) => fposes.exists(p => p.theloc.leftlocp == leftp && p.thepos == i + 1) }.map(_._1)
    val prem = Seq(keep(seq.ant, true), keep(seq.suc, false))
    val info = if (goalinfo.antfmainfos.length == seq.ant.length && goalinfo.sucfmainfos.length == seq.suc.length)
                 goalinfo.setAntfmainfos(keep(goalinfo.antfmainfos, true)).setSucfmainfos(keep(goalinfo.sucfmainfos, false))
               else RuleGenerator.fit_prems(List(prem), goalinfo).head
    val tree = TreeConstrs.mkvtree(seq, List(prem), Text("weakening"))
    Ruleresult("weakening", tree, Refineredtype, Fmaposlistarg(fposes), Newinfosrestarg(List(info.setFromrule(1))), testres)
  }

  /* ---- cut ---- */

  def cut_formula_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = Oktestres

  def cut_formula_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.fmaargp() && arg.thefma.fmap) Oktestres else Notestres

  /** Asks for the formula to cut. */
  def cut_formula_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???

  /** Cut with the formula: it is to be shown (first premise) and may be assumed (second premise). */
  def cut_formula_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val phi = arg.thefma
    val prems = List(Seq(seq.ant, phi :: seq.suc), Seq(phi :: seq.ant, seq.suc))
    val tree = TreeConstrs.mkvtree(seq, prems, Text("cut formula"))
    Ruleresult("cut formula", tree, Refineredtype, Fmaarg(phi), Emptyrestarg, testres)
  }

  /* ---- case distinction, propositional simplification, axioms ---- */

  def case_distinction_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def case_distinction_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def case_distinction_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def case_distinction_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def prop_simplification_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def prop_simpl_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def prop_simpl_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def prop_simpl_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def apply_axiom_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def apply_axiom_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def apply_axiom_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def apply_axiom_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def apply_spec_axiom_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def apply_spec_axiom_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def apply_spec_axiom_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def apply_spec_axiom_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???
}
