package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * Assignment vari :=? chooseterm of some element of the set chooseterm.
 */
case class Casg(vari: Xov, override val chooseterm: Expr) extends Assign {
  override def casgp: Boolean = true
  def optterm: Option[PExpr] = Some(chooseterm)
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_casg(container, pos, this)
}
