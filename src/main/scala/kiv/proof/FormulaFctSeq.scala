package kiv.proof

import kiv.expr._
import kiv.expr.FormulaFct._

/** A sequent as a formula, and its atomic formulas. */
trait FormulaFctSeq { self: Seq =>

  /** The conjunction of the antecedent implies the disjunction of the succedent, closed over vars. */
  def seq_to_fma(vars: List[Xov]): Expr =
    mk_t_f_all(vars, mk_t_f_imp(mk_t_f_conjunction(ant), mk_t_f_disjunction(suc)))

  /** The formula of the sequent, closed over all its free variables. */
  def seq_to_closedfma(): Expr = seq_to_fma(self.free)

  def atexprs_of_seq(indiasp: Boolean): List[Expr] =
    (ant ::: suc).flatMap(_.atexprs_of_expr(indiasp)).distinct

  /** Both sides have the same length and their formulas are almost equal pairwise. */
  def almost_equal_seq(other: Seq): Boolean =
    ant.length == other.ant.length && suc.length == other.suc.length &&
      (ant ::: suc).zip(other.ant ::: other.suc).forall { case (f1, f2) => f1.almost_equal_fma(f2) }
}
