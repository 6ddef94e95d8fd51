/*
 * Existential quantification pattern over a variable list pattern and a body, typed boolean.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of an existential quantification. */
@SerialVersionUID(123L)
case class PatEx(override val patvl: PatVl, override val patfma: PatExpr) extends PatExpr {
  def typ: Type = GlobalSig.bool_type
}
