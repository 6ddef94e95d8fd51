package kiv.command

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Rulearg, Testresult}

/** Applying the entries of the context menus of goals. */
object ContextFct {
  /** a menu entry: its text and what choosing it does */
  type NamedCtxtapplyfun = (String, () => Devinfo)
  /** a menu: for a goal (at the place of ctxtarg) the entries that apply */
  type Ctxtmenu = (Seq, Goalinfo, Devinfo, Ctxtarg) => List[NamedCtxtapplyfun]

  /** Applies the rule with the argument to the current goal. */
  def ckivrule_app(devinfo: Devinfo, rulename: String, rulearg: Rulearg, testres: Testresult): Devinfo = ???

  /**
   * Shows the entries of the menus that apply at the place of ctxtarg in the goal, and applies
   * the chosen one (without asking for the entries named in dontask).
   */
  def crule_apply(menus: List[Ctxtmenu], seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, ctxtarg: Ctxtarg,
                  dontask: List[String]): Devinfo = ???
}
