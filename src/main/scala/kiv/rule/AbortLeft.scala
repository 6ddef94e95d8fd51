/*
 * Finds and applies the abort-left step: pred accepts antecedent program formulas whose leading
 * statement is abort, the RuleGenerator helpers use it for testing and interactive choice, and
 * noninteractiveApply builds the proof step from the chosen formula position.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Text, Tree, TreeConstrs}

/**
 * Executes a leading abort of a program formula in the antecedent: a diamond formula is false
 * there, which closes the goal; a box formula is true and is dropped.
 */
object AbortLeft extends Rule("abort left", Set(Maingoaltype)) {
  private def pred(phi: Expr, devinfo: Devinfo): Boolean = phi.WPFmap && phi.leading_seq_stm_phi.abortp

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(pred)(seq, goalinfo, devinfo)
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(pred)(seq, goalinfo, devinfo, args)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left(name, pred, noninteractiveApply)(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(Leftloc, args)
    val phi = seq.select_fpos(fpos)
    // A box formula gives one premise, the goal without it; a diamond gives Nil, so mkvtree makes
    // a step with no open premise.
    val prems = if (phi.boxp) List(seq.remove_fpos(fpos)) else Nil
    // The goalinfo rotated at fpos is fitted to the premises; for a diamond there are none, so no
    // goalinfo results.
    Ruleresult(name, TreeConstrs.mkvtree(seq, prems, Text(name)), Refineredtype, Fmaposarg(fpos),
               Newinfosrestarg(RuleGenerator.fit_prems(prems, goalinfo.rotate_fmapos(fpos))), testres)
  }
}
