package kiv.rule

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}

/**
 * Executes a leading throw of a program formula in the succedent: the rest of the program is not
 * run, and the formula becomes the exception formula given for the thrown operation (or the
 * default exception formula; without one, that of the kind of the formula).
 */
object ThrowRight extends Rule("throw right", Set(Maingoaltype)) {
  import ThrowLeft.{exception_fma, pred}

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(pred)(seq, goalinfo, devinfo)
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(pred)(seq, goalinfo, devinfo, args)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right(name, pred, noninteractiveApply)(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    RuleGenerator.gen_rule_arg_nosplit(Rightloc, name, (phi: Expr, rest: Seq, d: Devinfo) => List(exception_fma(phi)))(seq, goalinfo, testres, devinfo, args)
}
