package kiv.util

import kiv.expr.NumOp
import kiv.printer.{Prepenv, Prepobj}

/**
 * An operation printed as its bare name (as in a signature), not as an expression.
 */
case class Ppop(op: NumOp) extends KivType {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_rawstring(op.opsym.name, pos)
}
