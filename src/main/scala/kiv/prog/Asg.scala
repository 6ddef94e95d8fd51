/*
 * A plain assignment gives its right side as both term and optterm, so free_assignterm and allvrs
 * see it.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}

/**
 * Assignment vari := term.
 */
case class Asg(vari: Xov, override val term: PExpr) extends Assign {
  override def asgp: Boolean = true
  def optterm: Option[PExpr] = Some(term)
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_asg(container, pos, this)
}
