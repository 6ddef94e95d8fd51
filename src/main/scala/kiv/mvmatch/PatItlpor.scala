package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a nondeterministic choice prog1 or* prog2 of interval temporal logic. */
@SerialVersionUID(123L)
case class PatItlpor(patprog1: PatPExpr, patprog2: PatPExpr) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
