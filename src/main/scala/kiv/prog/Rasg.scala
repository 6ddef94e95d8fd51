/*
 * Random assignment node that assigns no term, so optterm is None, and prints through prep_rasg.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * Random assignment vari := ?.
 */
case class Rasg(vari: Xov) extends Assign {
  override def rasgp: Boolean = true
  def optterm: Option[PExpr] = None
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_rasg(container, pos, this)
}
