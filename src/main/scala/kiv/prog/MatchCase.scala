/*
 * Holds one MATCH case, a pattern expression and the program run when it matches, with printing
 * delegated to the Prepenv.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepobj, Prepenv}
import kiv.signature.CurrentsigMatchCase
import kiv.util.KivType



/******************
* match cases
******************/

// Pattern und Programm eines MATCH-Falls:


case class MatchCase(matchPat: Expr, prog: PExpr) extends KivType with AllvarsMatchCase with FreeMatchCaseOld
 with FreeMatchCase with ACImatchMatchCase with AcmatchMatchCase with VarsMatchCase with CurrentsigMatchCase with
 SubstReplMatchCase with RemnumexprMatchCase
{
  override def prep(container : Any, pos : Int, pe: Prepenv) : Prepobj  = pe.prep_matchcase(container, pos, this)
  // The case's type comes from its program alone; the pattern's type is never consulted.
  def typ : Type = prog.typ
  def optreturntype = prog.optreturntype
}
