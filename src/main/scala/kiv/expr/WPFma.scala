package kiv.expr

import kiv.signature.GlobalSig

/**
 * The program formulas of dynamic logic: box, diamond and strong diamond of a program, a
 * postcondition and the exception specifications.
 */
abstract class WPFma extends Expr {
  def prog: PExpr
  def fma: Expr
  def exceptions: List[ExceptionSpecification]
  override def typ: Type = GlobalSig.bool_type
  /** The same modality with another program, postcondition and exception specifications. */
  def WPFma(prog: PExpr, fma: Expr, exceptions: List[ExceptionSpecification]): Expr
  /** The same formula with the leading statement of the program replaced by bagnew (removed for
   * None; without a statement left, the formula after the program). */
  def repl_leading_stm_wpfma(bagnew: Option[PExpr]): Expr =
    kiv.util.Basicfuns.orl(WPFma(prog.repl_leading_stm_nostep(bagnew), fma, exceptions), fma)
  def replLeadingProg(newstm: PExpr): Expr = repl_leading_stm_wpfma(Some(newstm))
}

object WPFma {
  def unapply(w: WPFma): Some[(PExpr, Expr, List[ExceptionSpecification])] = Some((w.prog, w.fma, w.exceptions))
}
