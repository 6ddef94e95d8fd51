package kiv.command

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.gui.OutputFunctions
import kiv.rule.{Rulearg, Testresult}
import kiv.util.Basicfuns

/** Applying the entries of the context menus of goals. */
object ContextFct {
  /** a menu entry: its text and what choosing it does */
  type NamedCtxtapplyfun = (String, () => Devinfo)
  /** a menu: for a goal (at the place of ctxtarg) the entries that apply */
  type Ctxtmenu = (Seq, Goalinfo, Devinfo, Ctxtarg) => List[NamedCtxtapplyfun]

  /** Applies the rule with the argument to the current goal. */
  def ckivrule_app(devinfo: Devinfo, rulename: String, rulearg: Rulearg, testres: Testresult): Devinfo =
    devinfo.apply_rule_command(Applyrulecmdparam(false, rulename, rulearg, "", testres))

  /**
   * Shows the entries of the menus that apply at the place of ctxtarg in the goal, and applies
   * the chosen one (without asking for the entries named in dontask).
   */
  def crule_apply(menus: List[Ctxtmenu], seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, ctxtarg: Ctxtarg,
                  dontask: List[String]): Devinfo = {
    val entries = menus.flatMap(menu => Basicfuns.orl(menu(seq, goalinfo, devinfo, ctxtarg), Nil))
    entries match {
      case Nil => Basicfuns.print_error_anyfail("No rule applies here.")
      // A single entry named in dontask is applied at once.
      case List((name, appfun)) if dontask.contains(name) => appfun()
      case _ => OutputFunctions.print_buttonlist_2("Context menu", "Select the rule to apply:", entries)()
    }
  }
}
