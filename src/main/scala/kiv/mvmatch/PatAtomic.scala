/*
 * Pattern for an atomic block: its mover type, guard pattern and body pattern.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.prog.AtomicMoverType
import kiv.signature.GlobalSig

/** Pattern of atomic bxp { prog }. */
@SerialVersionUID(123L)
case class PatAtomic(movertype: AtomicMoverType, patbxp: PatExpr, patprog: PatPExpr) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
