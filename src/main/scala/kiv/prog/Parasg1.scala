/*
 * Represents several assignments done at once as one unit-typed program.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Parallel assignment of all assignments at once (x1 := t1, ..., xn := tn).
 */
case class Parasg1(override val assignlist1: List[Assign]) extends Prog {
  override def parasgp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_parasg1(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  def optreturntype: Option[Type] = parts_optreturntype(subpexprs)
  /**
   * Each assignment gives its variable followed by its term, if any; for example x := t, y := u
   * gives x, t, y, u.
   */
  override def subpexprs: List[PExpr] = assignlist1.flatMap(asg => asg.vari :: asg.optterm.toList)
}
