/*
 * Models a while loop over a condition and a body; the loop's value type is always unit.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Loop while bxp do prog.
 */
case class While(override val bxp: PExpr, override val prog: PExpr) extends AnyWhile {
  override def whilep: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_while(container, pos, this)
  /**
   * Fixed to unit whatever the body's type, unlike TryCatch and When, which take the body's type.
   */
  def typ: Type = GlobalSig.unit_type
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  /**
   * Always builds a new While from the given condition and body.
   */
  def AnyWhile_noeqcheck(sbxp: PExpr, sprog: PExpr): Prog = While(sbxp, sprog)
}
