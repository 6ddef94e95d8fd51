package kiv.gui

import kiv.expr.{Expr, Type, Xov}
import kiv.kivstate.Systeminfo
import kiv.parser.Parse
import kiv.signature.Currentsig
import kiv.util.{Failure, Parsererror}

/**
 * Reading expressions that the user types, parsed over a signature with the variables of the
 * current goal, and asked again until they are acceptable.
 */
object Edit {

  /** Reads an expression that test accepts (test throws a Parsererror with the reason if not). */
  private def read_expr(title: String, label: String, vars: List[Xov], csig: Currentsig, test: Expr => Unit,
                        emptyokp: Boolean = false): Expr = {
    var text = ""
    while (true) {
      DialogFactory.getInstance().read_input(title, label, text) match {
        case None => throw Failure
        case Some(input) =>
          text = input
          try {
            val expr = Parse.parse_expr(if (emptyokp && input.trim.isEmpty) "true" else input, vars, csig)
            test(expr)
            return expr
          } catch {
            case Failure => throw Failure
            case e: Exception => DialogFct.warn(e.getMessage)
          }
      }
    }
    throw Failure
  }

  /**
   * Reads a formula over the variables vars. With freevarsokp it may have free variables that are
   * not among vars; with emptyokp an empty input gives true.
   */
  def read_fma_plus(title: String, label: String, sysinfo: Systeminfo, vars: List[Xov], csig: Currentsig,
                    freevarsokp: Boolean, emptyokp: Boolean): Expr =
    read_expr(title, label, vars, csig, fma => {
      if (!fma.fmap) throw Parsererror("Your input is no formula.")
      val newvars = fma.free.filterNot(vars.contains)
      if (!freevarsokp && newvars.nonEmpty)
        throw Parsererror(kiv.printer.Prettyprint.lformat("Your formula contains the new variables ~{~A~^, ~}.", newvars))
    }, emptyokp)

  /** Reads a term of one of the sorts gensorts (of a generated data type) for an induction. */
  def read_genterm_plus(title: String, label: String, sysinfo: Systeminfo, vars: List[Xov], csig: Currentsig,
                        gensorts: List[Type]): Expr =
    read_expr(title, label, vars, csig, term => {
      if (!term.termp) throw Parsererror("Your input is no term.")
      if (!gensorts.exists(sort => sort.match_type(term.typ).isDefined))
        throw Parsererror("The sort of your term is not generated.")
    })
}
