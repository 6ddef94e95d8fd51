/*
 * Mirror of the left rule that works on the succedent. Its test and position search go through the
 * right-side helpers with the same predicate. The formula at the chosen position loses its leading
 * skip, and the step has one premise.
 */
package kiv.rule

import kiv.expr.{Expr, WPFma}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}

/** Executes a leading skip of a program formula in the succedent: the skip is dropped. */
object SkipRight extends Rule("skip right", Set(Maingoaltype)) {
  /**
   * Applies only to program formulas that start with skip; other formulas are not touched.
   */
  private def pred(phi: Expr, devinfo: Devinfo): Boolean = phi.WPFmap && phi.leading_seq_stm_phi.skipp

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(pred)(seq, goalinfo, devinfo)
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(pred)(seq, goalinfo, devinfo, args)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right(name, pred, noninteractiveApply)(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    // Fixed to Rightloc, so a position argument is always read on the succedent.
    RuleGenerator.gen_rule_arg_nosplit(Rightloc, name,
      (phi: Expr, rest: Seq, d: Devinfo) => List(phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)))(seq, goalinfo, testres, devinfo, args)
}
