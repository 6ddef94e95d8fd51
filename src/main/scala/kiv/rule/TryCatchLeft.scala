/*
 * Turns a program formula whose leading statement is a try-catch into one formula whose program is
 * the try body, with its exception specifications rebuilt from the handlers. pred picks the
 * formulas and modify builds the replacement. The Rule methods hand both to RuleGenerator for the
 * antecedent, and TryCatchRight reuses them for the succedent.
 */
package kiv.rule

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, Expr, OpExceptionSpecification, WPFma}
import kiv.kivstate.Devinfo
import kiv.prog.{DefaultHandler, OpHandler, ProgFct}
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}

/**
 * Executes a leading "try prog catch handlers" of a program formula in the antecedent: prog is
 * run, and an exception it throws continues with the handler for it (then the rest of the
 * program); exceptions without handler keep their exception formulas.
 */
object TryCatchLeft extends Rule("try-catch left", Set(Maingoaltype)) {
  /**
   * The && short-circuits, so leading_seq_stm_phi is only taken on a program formula.
   */
  private[rule] def pred(phi: Expr, devinfo: Devinfo): Boolean = phi.WPFmap && phi.leading_seq_stm_phi.trycatchp

  private[rule] def modify(phi0: Expr, rest: Seq, devinfo: Devinfo): List[Expr] = {
    // The cast relies on pred having accepted phi0.
    val phi = phi0.asInstanceOf[WPFma]
    val trycatch = phi.leading_seq_stm_phi
    val handlers = trycatch.handlers
    // With None, the try-catch is removed, leaving the rest of the program for normal termination.
    val continuation = phi.repl_leading_stm_wpfma(None)
    val handledspecs: List[ExceptionSpecification] = handlers.collect {
      case OpHandler(op, h) => OpExceptionSpecification(op, phi.repl_leading_stm_wpfma(Some(h)))
    }
    val handledops = handlers.collect { case OpHandler(op, _) => op }
    // Only the first default handler counts; it replaces every outer exception specification.
    val otherspecs: List[ExceptionSpecification] = handlers.collectFirst { case DefaultHandler(h) => h } match {
      case Some(h) => List(DefaultExceptionSpecification(phi.repl_leading_stm_wpfma(Some(h))))
      // Without a default handler, the outer specifications stay, except those for operations that
      // now have a handler. For example, handlers for e1 with outer specs e1, e2 and default give
      // e1 (handler, then rest), e2 and default.
      case None => phi.exceptions.filter {
        case OpExceptionSpecification(op, _) => !handledops.contains(op)
        case _ => true
      }
    }
    // The result is one formula, matching the no-split step in noninteractiveApply.
    List(ProgFct.mkcprogfma(phi)(trycatch.prog, continuation, handledspecs ::: otherspecs))
  }

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(pred)(seq, goalinfo, devinfo)
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(pred)(seq, goalinfo, devinfo, args)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left(name, pred, noninteractiveApply)(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    RuleGenerator.gen_rule_arg_nosplit(Leftloc, name, modify)(seq, goalinfo, testres, devinfo, args)
}
