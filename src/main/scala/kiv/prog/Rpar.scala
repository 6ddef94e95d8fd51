/*
 * Node for the parallel composition ||r of two programs, of unit type, printed through prep_rpar.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Parallel composition that runs until one side terminates.
 */
case class Rpar(override val prog1: PExpr, override val prog2: PExpr) extends AnyPar {
  override def rparp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_rpar(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  /**
   * The return type comes from both parts through parts_optreturntype.
   */
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  def binaryop: String = "||r"
  /**
   * Rebuilds an Rpar from the two new parts.
   */
  def BinaryProg_noeqcheck(sprog1: PExpr, sprog2: PExpr): Prog = Rpar(sprog1, sprog2)
}
