/*
 * Rewrites binary equalities whose two sides both satisfy typePred into the expression
 * extensionalityf builds from them, by passing the partial function to ToolBox.replaceHOL.
 */
package kiv.smt

import kiv.expr.{Ap, Expr, InstOp, Type}
import kiv.signature.GlobalSig

/**
* Replaces only equalities whose two arguments have types satisfying typePred
*/
case class ExtensionalityReplacerHelper(extensionalityf: (Expr, Expr) => Expr, typePred: Type => Boolean) {

  def apply(e: Expr) : Expr = {
    ToolBox.replaceHOL(e)(replaceFun)
  }

  private def replaceFun : PartialFunction[Expr, Expr] = {
    case Ap(fct: InstOp, termlist)
      // Only two-argument equality applications match, and all other terms fall outside the
      // partial function.
      if GlobalSig.eq_rop == fct.rawop && termlist.size == 2
        && typePred(termlist(0).typ) && typePred(termlist(1).typ) =>
      extensionalityf(termlist(0), termlist(1))
  }
}
