/*
 * A defined operation whose type is the type of its Op.
 */
package kiv.spec

import kiv.expr.{Op, Type, Xov}
import kiv.util.Typeerror

case class DefOp(op: Op) extends AnyDefOp {
  def typ: Type = op.typ
  def apply_morphism(morph: Morphism): AnyDefOp = DefOp(op.ap_morphism_op(morph))
  def apply_mapping(mapp: Mapping, genvars: List[Xov], actvars: List[Xov]): List[AnyDefOp] = {
    val (prog, exprs) = op.toInstOp.apply_mapping(mapp, genvars, actvars)
    // The mapping may turn the operation into a program or into other expressions. It is accepted
    // only with a skip program and plain operation results, and each result becomes one DefOp;
    // otherwise a Typeerror is thrown.
    if (!prog.skipp || !exprs.forall(e => e.instopp && e.rawop.opp))
      throw Typeerror(List("Defined operation " + op.opsym.name + " is not mapped to operations"))
    exprs.map(e => DefOp(e.rawop.asInstanceOf[Op]))
  }
}
