/*
 * Sequential composition, written ";", rebuilt through BinaryProg.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * Sequential composition prog1; prog2.
 */
case class Comp(override val prog1: PExpr, override val prog2: PExpr) extends BinaryProg {
  override def compp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_comp(container, pos, this)
  /**
   * The type comes from prog2 alone, while the return type combines both parts via
   * parts_optreturntype.
   */
  def typ: Type = prog2.typ
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  def binaryop: String = ";"
  def BinaryProg_noeqcheck(sprog1: PExpr, sprog2: PExpr): Prog = Comp(sprog1, sprog2)
}
