/*
 * A singleton boolean-typed expression, also usable as a pattern, that answers true to blockedp
 * and is printed by the environment's prep_blocked.
 */
package kiv.expr

import kiv.mvmatch.PatExpr
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

case object Blocked extends Expr with PatExpr {
  /**
   * Returns the singleton itself.
   */
  def Blocked: Expr = this
  override def blockedp: Boolean = true
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_blocked(container, pos, this)
}
