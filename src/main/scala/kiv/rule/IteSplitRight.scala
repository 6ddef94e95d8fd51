package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}

/**
 * Splits a formula of the succedent that contains an if-then-else term ite(b, t1, t2) (outside
 * binders) into the two cases: b holds and the term is t1, or b does not hold and the term is t2.
 */
object IteSplitRight extends Rule("ite split right", Set(Maingoaltype)) {

  import IteSplitLeft.pred

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(pred)(seq, goalinfo, devinfo)
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(pred)(seq, goalinfo, devinfo, args)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right(name, pred, noninteractiveApply)(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    IteSplitLeft.split(Rightloc, name)(seq, testres, args)
}
