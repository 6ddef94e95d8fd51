package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.signature.Currentsig
import kiv.util.Usererror

/** Input and output of the rules: choosing positions and instances. */
object RuleIO {

  /**
   * The position (counted from 1) of the formula a rule without argument works on: the first
   * formula of the list the test accepts.
   */
  def get_position(fmas: List[Expr], rulename: String, test: Expr => Boolean): Int = {
    val pos = fmas.indexWhere(test)
    if (pos < 0) throw Usererror(List("No formula for rule " + rulename + " found."))
    pos + 1
  }

  /** A substitution for the given variables, one line per variable. */
  def print_substlist_plus(subst: Substlist, vars: List[Xov]): String =
    vars.map(v => {
      val i = subst.suvarlist.indexOf(v)
      Prettyprint.xformat("~A := ~A", v, if (i < 0) v else subst.sutermlist(i))
    }).mkString("\n")

  /**
   * Asks for the instances of the quantified variables of phi (offering the computed ones);
   * gives the chosen instance and whether the input was aborted.
   */
  def get_quantinst_input(phi: Expr, devinfo: Devinfo, vars: List[Xov], insts: List[Instlist], extras: List[Expr],
                          goalvars: List[Xov], abortedp: Boolean, csig: Currentsig, discardp: Boolean): (Instlist, Boolean) = ???
}
