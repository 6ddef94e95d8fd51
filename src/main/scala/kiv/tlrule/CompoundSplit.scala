package kiv.tlrule

import kiv.expr.Expr
import kiv.proof.Seq

/** Splitting of compound temporal formulas into premises. */
object CompoundSplit {
  /**
   * The premise with phi at succedent position pos of the sequent, the other formulas restricted
   * to what holds in the rest of the run (by restrict, which also gets whether the formula is in
   * the antecedent), keeping the induction hypothesis at indhyppos (0: none). Positions are
   * 1-based, and every formula keeps its place, so the goal's formula infos still fit.
   */
  def restrict_sucpos_seq(pos: Int, phi: Expr, seq: Seq, indhyppos: Int, restrict: (Expr, Boolean) => Expr): Seq = {
    val ant = seq.ant.zipWithIndex.map { case (fma, i) => if (i + 1 == indhyppos) fma else restrict(fma, true) }
    val suc = seq.suc.zipWithIndex.map { case (fma, i) => if (i + 1 == pos) phi else restrict(fma, false) }
    Seq(ant, suc)
  }

  /** The same with the restriction given in a second argument list. */
  def restrict_sucpos_seq(pos: Int, phi: Expr, seq: Seq, indhyppos: Int)(restrict: (Expr, Boolean) => Expr)(implicit d: DummyImplicit): Seq =
    restrict_sucpos_seq(pos, phi, seq, indhyppos, restrict)
}
