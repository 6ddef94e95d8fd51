package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a formula used as a program, [PL fma]. */
@SerialVersionUID(123L)
case class PatExprprog(patfma: PatExpr) extends PatProg {
  def typ: Type = GlobalSig.unit_type
}
