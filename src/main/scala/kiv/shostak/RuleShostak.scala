package kiv.shostak

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}
import kiv.rule._

/**
 * The rule that decides a goal with Shostak's combination of decision procedures (congruence
 * closure with the theories of the interpreted operations). The decision procedure itself is not
 * part of this build, so the rule is never offered.
 */
object RuleShostak extends Rule("shostak", Set(Maingoaltype)) {
  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = Notestres
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult = Notestres
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] = Nil
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult = ???
}
