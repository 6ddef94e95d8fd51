/*
 * Represents a local variable declaration as a sealed family with two cases: one binding a
 * variable to an initial term, one leaving its value random. The base class supplies false flags
 * and failing term accessors, which Vardecl overrides. Rvardecl only sets its flag, so asking it
 * for term raises a Typeerror.
 */
package kiv.prog

import kiv.dataasm._
import kiv.dataasm.refinement.{DeterminizeVdecl, LinearizeVdecl}
import kiv.expr._
import kiv.latex.LatexSequentVdecl
import kiv.rule.EquationVdecl
import kiv.signature.CurrentsigVdecl
import kiv.spec.{ApplyMappingVdecl, ApplyMorphismVdecl}
import kiv.tl.TLFctVdecl
import kiv.util.{KivType, Typeerror}

/**
 * Abbreviation for Variable Declaration.
 */
sealed abstract class Vdecl extends KivType with AllvarsVdecl with BoundVdecl with RemnumexprVdecl with ACImatchVdecl with VarsVdecl
with CurrentsigVdecl with AcmatchVdecl with TypeSubstVdecl with ApplyMorphismVdecl with ApplyMappingVdecl with PrecalltocallVdecl
with LegalpVdecl with DetermVdecl with CallstoChooseVdecl with DLTLprogpVdecl with InstVdecl with SubstReplVdecl with SubstTermVdecl
with EquationVdecl with rmghostVdecl with DefOpArgsVdecl with VariablesVdecl with checkGhostcodeVdecl with LatexSequentVdecl with TLFctVdecl
with DeterminizeVdecl with LinearizeVdecl{
  def vardeclp = false
  def rvardeclp = false
  /**
   * Throws a Typeerror naming the concrete class, so callers should test vardeclp before asking
   * for the term.
   */
  def term : PExpr  = throw Typeerror(List(simpleClassName + ".term undefined"))
  def termAsExpr : Expr = throw Typeerror(List(simpleClassName + ".termAsExpr undefined"))
  def vari : Xov
}

/**
 * Declaration of a local variable with its initial value: vari = term.
 */
case class Vardecl(vari: Xov, override val term: PExpr) extends Vdecl {
  override def vardeclp = true
  /**
   * Derives the Expr form from the stored PExpr on each call.
   */
  override def termAsExpr: Expr = term.toExpr
}

/**
 * Declaration of a local variable with a random initial value: vari = ?.
 */
case class Rvardecl(vari: Xov) extends Vdecl {
  override def rvardeclp = true
}
