package kiv.tl

import kiv.expr.Expr
import kiv.expr.Exprfuns.mkeq
import kiv.prog.Vdecl

/**
 * Mixed into Vdecl.
 */
trait TLFctVdecl {
  this: Vdecl =>

  /** The equation "x = t" of a declaration of x with the initial value t. */
  def tl_vardecl2eq: Expr = mkeq(vari, termAsExpr)
}
