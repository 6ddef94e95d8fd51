package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of lastexc (the run ended with an exception), lastexc(op) for the exception op. */
@SerialVersionUID(123L)
case class PatLastExc(override val patoptop: Option[PatOp]) extends PatExpr {
  def typ: Type = GlobalSig.bool_type
}
