/*
 * Box formula pattern over program, postcondition and exception patterns, always of boolean type.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a box formula. */
@SerialVersionUID(123L)
case class PatBoxe(prog: PatPExpr, override val patfma: PatExpr, override val patexceptions: PatEsl) extends PatExpr {
  /**
   * Answers the generic patprog accessor with prog.
   */
  override def patprog: PatPExpr = prog
  def typ: Type = GlobalSig.bool_type
}
