package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}

/**
 * Executes a leading atomic statement "atomic b prog" of a program formula in the succedent:
 * it waits until its (defined) guard b holds, then runs prog. A box formula holds if b implies
 * the formula with prog in its place; a diamond formula needs b and that formula.
 */
object AtomicRight extends Rule("atomic right", Set(Maingoaltype)) {
  import AtomicLeft.{modify, pred}

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(pred)(seq, goalinfo, devinfo)
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(pred)(seq, goalinfo, devinfo, args)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right(name, pred, noninteractiveApply)(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    RuleGenerator.gen_rule_arg_nosplit(Rightloc, name, modify)(seq, goalinfo, testres, devinfo, args)
}
