/*
 * Asynchronous parallel composition is a binary program of unit type, written with the operator
 * "||a".
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Asynchronous parallel composition.
 */
case class Apar(override val prog1: PExpr, override val prog2: PExpr) extends AnyPar {
  override def aparp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_apar(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  /**
   * Both branches feed the return type through parts_optreturntype.
   */
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  def binaryop: String = "||a"
  /**
   * BinaryProg calls this only when a part differs by identity.
   */
  def BinaryProg_noeqcheck(sprog1: PExpr, sprog2: PExpr): Prog = Apar(sprog1, sprog2)
}
