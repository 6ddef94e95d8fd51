/*
 * Helpers that build negation, diamond and box pattern formulas from their parts.
 */
package kiv.mvmatch

import kiv.expr.InstOp
import kiv.signature.GlobalSig

/** Constructors of pattern formulas. */
object PatConstrs {
  /**
   * Negation is the not operation, at its own type, applied to the single formula pattern.
   */
  def mkpatneg(patfma: PatExpr): PatExpr = PatAp(InstOp(GlobalSig.not_rop, GlobalSig.not_rop.typ), List(patfma))
  def mkpatdia(patprog: PatPExpr, patfma: PatExpr, patexceptions: PatEsl): PatExpr = PatDiae(patprog, patfma, patexceptions)
  def mkpatbox(patprog: PatPExpr, patfma: PatExpr, patexceptions: PatEsl): PatExpr = PatBoxe(patprog, patfma, patexceptions)
}
