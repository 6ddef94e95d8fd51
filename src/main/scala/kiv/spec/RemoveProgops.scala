package kiv.spec

import kiv.expr.{Expr, ExprConstrs, Exprfuns, FormulaFct, Op, Xov}
import kiv.signature.{DefNewSig, GlobalSig}

/** Removes the operations that a mapping maps to procedures (progops) from formulas. */
object RemoveProgops {
  /**
   * The formula without applications of progops: each application is replaced by a new variable
   * (avoiding genvars) that the formula quantifies, with the equation that defines it.
   * Applications that contain variables bound in the formula, and expressions that are no
   * formulas, are left as they are.
   */
  def removeProgopsFma(fma: Expr, genvars: List[Xov], progops: List[Op]): Expr = {
    def progopap(t: Expr): Boolean = t.app && t.fct.instopp && progops.contains(t.fct.rawop)
    // inner applications first, so that an outer one is defined with the variables of its inner ones
    val aps = fma.terms_of_expr(false, false).filter(progopap).reverse
    if (aps.isEmpty || fma.typ != GlobalSig.bool_type) fma
    else {
      // (variable, application, application with the inner applications replaced)
      val (defs, body, _) = aps.foldLeft((List[(Xov, Expr, Expr)](), fma, genvars ::: fma.allvars)) {
        case ((ds, phi, forbidden), ap) =>
          val y = DefNewSig.newxov_for_expr(ap, false, Nil, forbidden, false)
          val defn = ds.foldLeft(ap)((t, d) => t.subst_term(d._3, d._1))
          (ds :+ ((y, ap, defn)), phi.subst_term(defn, y), y :: forbidden)
      }
      val eqs = defs.map { case (y, _, defn) => Exprfuns.mkeq(y, defn) }
      ExprConstrs.mkall(defs.map(_._1), Exprfuns.mkimp(FormulaFct.mk_conjunction(eqs), body))
    }
  }
}
