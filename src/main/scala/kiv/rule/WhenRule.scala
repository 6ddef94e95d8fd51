package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq}

/** The rules for when statements (a guarded program): execute it, or split on its guard. */
object WhenRule {
  def when_test(leftp: Boolean, splitp: Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def when_test_arg(leftp: Boolean, splitp: Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def when_rule(leftp: Boolean, splitp: Boolean)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def when_rule_arg(leftp: Boolean, splitp: Boolean)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  private def when_rule_wrapper(name: String, leftp: Boolean, splitp: Boolean): Anyrule =
    RuleWrapper(name, Set(Maingoaltype), when_test(leftp, splitp), when_rule(leftp, splitp),
      when_test_arg(leftp, splitp), when_rule_arg(leftp, splitp), RuleGenerator.generic_update_fun)

  val all_when_rules: List[Anyrule] = List(
    when_rule_wrapper("when left", true, false),
    when_rule_wrapper("when right", false, false),
    when_rule_wrapper("when split left", true, true),
    when_rule_wrapper("when split right", false, true))
}
