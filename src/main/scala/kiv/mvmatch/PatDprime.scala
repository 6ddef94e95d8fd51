/*
 * Pattern of a double-primed variable; its type is that of the inner pattern.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig

/** Pattern of a double-primed variable. */
@SerialVersionUID(123L)
case class PatDprime(patvar: PatExpr) extends PatExpr {
  /**
   * Only a concrete variable gives patvari; any other inner pattern throws a Typeerror.
   */
  override def patvari: kiv.expr.Xov = patvar match {
    case x: kiv.expr.Xov => x
    case _ => throw kiv.util.Typeerror(List(simpleClassName + ".patvari undefined"))
  }
  def typ: Type = patvar.typ
}
