package kiv.expr

import kiv.mvmatch.PatExpr
import kiv.signature.GlobalSig

/** The run ended with an exception: the exception optop if given, otherwise any exception. */
@SerialVersionUID(123L)
case class LastExc(override val optop: Option[Op]) extends Expr with PatExpr {
  override def lastexcp: Boolean = true
  override def typ: Type = GlobalSig.bool_type
}
