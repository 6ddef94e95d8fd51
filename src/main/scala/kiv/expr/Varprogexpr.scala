package kiv.expr

import kiv.signature.GlobalSig

/** The temporal formula of a program run with local variables vl. */
@SerialVersionUID(123L)
case class Varprogexpr(override val vl: List[Xov], override val prog: PExpr) extends Expr {
  override def varprogexprp: Boolean = true
  override def typ: Type = GlobalSig.bool_type
}
