package kiv.command

import kiv.communication.StringInputValidator
import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Rulearg, Testresult}
import kiv.util.Basicfuns

trait ShowSeqDevinfo {
  self: Devinfo =>

  /**
   * Abbreviates the expression given by the argument in the display of the goal: the name the user
   * gives becomes a parser abbreviation for the expression (shown by "show info for symbol"), and the
   * goal is shown with the name in the expression's place. The goal itself is not changed.
   */
  def abbrev_expr_rule_arg(seq: Seq, info: Goalinfo, testres: Testresult, arg: Rulearg): Devinfo = {
    val expr = arg.thefma
    val text = Prettyprint.xpp(expr)
    val goal = Prettyprint.xpp(seq)
    if (!goal.contains(text))
      Basicfuns.print_error_anyfail(Prettyprint.lformat("~A does not occur in the goal.", text))
    val name = DialogFct.read_input_validate("abbreviate expression", Prettyprint.lformat("Abbreviation for ~A:", text),
                                             false, new StringInputValidator, None).trim
    if (name == "" || name.exists(_.isWhitespace))
      Basicfuns.print_error_anyfail(Prettyprint.lformat("The abbreviation '~A' is no name.", name))
    val abbs = Parse.get_parser_abbreviations()
    val sym = Symbol(name)
    Parse.set_parser_abbreviations(
      if (abbs.exists(_._1 == sym)) abbs.map(a => if (a._1 == sym && !a._2.contains(expr)) (sym, a._2 :+ expr) else a)
      else abbs :+ ((sym, List(expr))))
    DialogFct.display("Abbreviations", Prettyprint.lformat("~A := ~A~2%~A", name, text, goal.replace(text, name)))
    self
  }
}
