package kiv.heuristic

import kiv.expr.{Expr, Xov}
import kiv.proof.Seq

/** Matching of predicate logic formulas for the quantifier heuristics. */
object Predlogic {
  /**
   * The quantifier type of a term: the number the list gives a variable (0: matches nothing,
   * 1: matches any term), 2 for any other term (it matches only itself).
   */
  def quant_type(term: Expr, quant: List[(Xov, Int)]): Int =
    if (term.xovp) quant.find(_._1 == term).map(_._2).getOrElse(2) else 2

  /** Whether the terms match pairwise. */
  def flop_match_termstar(pattern_terms: List[Expr], pattern_quant: List[(Xov, Int)],
                          formula_terms: List[Expr], formula_quant: List[(Xov, Int)]): Boolean =
    pattern_terms.length == formula_terms.length &&
      pattern_terms.zip(formula_terms).forall { case (p, f) => p.flop_match_term(pattern_quant, f, formula_quant) }

  /**
   * For a sequent whose first antecedent formula is universally quantified: whether an instance
   * closes the goal, and the candidate instances of its first variable.
   */
  def gall_l_check(seq: Seq): (Boolean, List[Expr]) = ???

  /** As gall_l_check, for an existentially quantified first succedent formula. */
  def gex_r_check(seq: Seq): (Boolean, List[Expr]) = ???
}
