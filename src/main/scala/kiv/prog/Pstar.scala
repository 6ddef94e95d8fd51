/*
 * Program node for iteration, of unit type, that prints through prep_pstar and rebuilds itself
 * around a new body.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Iteration prog* (any number of runs of prog).
 */
case class Pstar(override val prog: PExpr) extends UnaryProg {
  override def pstarp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_pstar(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  /**
   * The loop's return type is derived from its parts by parts_optreturntype.
   */
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  def unaryop: String = "*"
  def UnaryProg_noeqcheck(sprog: PExpr): Prog = Pstar(sprog)
}
