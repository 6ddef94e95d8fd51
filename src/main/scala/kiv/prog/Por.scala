/*
 * Represents the plain or variant of nondeterministic choice between two programs.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * Nondeterministic choice prog1 or prog2.
 */
case class Por(override val prog1: PExpr, override val prog2: PExpr) extends AnyPor {
  override def porp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_por(container, pos, this)
  /**
   * The choice takes the type of its first branch; prog2 is not compared with it here.
   */
  def typ: Type = prog1.typ
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  def binaryop: String = "or"
  def BinaryProg_noeqcheck(sprog1: PExpr, sprog2: PExpr): Prog = Por(sprog1, sprog2)
}
