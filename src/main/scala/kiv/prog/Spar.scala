/*
 * Node for the synchronous parallel composition ||s, built like Rpar: unit type, printing through
 * prep_spar.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Synchronous parallel composition.
 */
case class Spar(override val prog1: PExpr, override val prog2: PExpr) extends AnyPar {
  override def sparp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_spar(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  /**
   * The return type comes from both parts.
   */
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  def binaryop: String = "||s"
  /**
   * Rebuilds an Spar from the two new parts.
   */
  def BinaryProg_noeqcheck(sprog1: PExpr, sprog2: PExpr): Prog = Spar(sprog1, sprog2)
}
