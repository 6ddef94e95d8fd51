package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.gui.{DialogFactory, DialogFct, OutputFunctions}
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.signature.Currentsig
import kiv.util.{Failure, Usererror}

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
                          goalvars: List[Xov], abortedp: Boolean, csig: Currentsig, discardp: Boolean): (Instlist, Boolean) = {
    val title = if (phi.allp) "all left" else if (phi.exp) "exists right" else "Instances"
    val label = Prettyprint.lformat("Instances for ~{~A~^, ~} in~%~A~A", vars, phi,
                                    if (abortedp) "\n(the search for instances was stopped)" else "")
    val enter = "Enter the instances"
    val chosen =
      if (insts.isEmpty) 0
      else OutputFunctions.print_buttonlist(title, label, enter :: insts.map(i => print_substlist_plus(i.to_substlist, vars)))._1 - 1
    if (chosen > 0) (insts(chosen - 1), false)
    else (Instlist(vars.zip(vars.map(read_instance(title, _, goalvars, csig))).toMap, Map.empty), false)
  }

  /** Reads a term of the variable's sort over the goal's variables; asks again until one parses. */
  private def read_instance(title: String, v: Xov, goalvars: List[Xov], csig: Currentsig): Expr = {
    var text = ""
    while (true) {
      DialogFactory.getInstance().read_input(title, Prettyprint.lformat("Instance for ~A (~A):", v, v.typ), text) match {
        case None => throw Failure
        case Some(input) =>
          text = input
          try {
            val t = Parse.parse_expr(input, goalvars, csig)
            if (t.typ == v.typ) return t
            DialogFct.warn(Prettyprint.lformat("The instance ~A has sort ~A, not ~A.", t, t.typ, v.typ))
          } catch {
            case Failure => throw Failure
            case e: Exception => DialogFct.warn(String.valueOf(e.getMessage))
          }
      }
    }
    throw Failure
  }
}
