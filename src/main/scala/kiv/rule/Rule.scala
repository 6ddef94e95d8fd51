package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Basicgoaltype, Goalinfo, Goaltype, Maingoaltype, Seq, Tree}

/**
 * A calculus rule: its name and the goal types it is offered for, a test whether it applies to a
 * goal (without and with a given argument), its application (choosing the argument itself or
 * with the given one) and the update function that computes the goalinfos of the premises.
 */
abstract class Rule(val name: String, val goaltypes: Set[Goaltype]) extends Anyrule {
  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo]
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult

  /**
   * Whether the rule is for the goal's type. An open goal is also a basic one when the basic rules
   * are used (the option "Ruleset: Use basic rules").
   */
  def goaltypep(goalinfo: Goalinfo, devinfo: Devinfo): Boolean = {
    val basicp = goalinfo.goaltype == Maingoaltype && devinfo.devinfosysinfo.sysoptions.usebasicrulesp
    goaltypes.contains(goalinfo.goaltype) || (basicp && goaltypes.contains(Basicgoaltype))
  }

  /** Whether the rule is offered for the goal: its goal type fits and the test succeeds. */
  def applicable(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (goaltypep(goalinfo, devinfo)) check(seq, goalinfo, devinfo) else Notestres
}
