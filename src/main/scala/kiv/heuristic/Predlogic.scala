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

  /** The atomic formulas of a formula, through the propositional connectives (not into quantifiers). */
  private def atoms(phi: Expr): List[Expr] =
    if (phi.negp) atoms(phi.fma)
    else if (phi.conp || phi.disp || phi.impp || phi.equivp) atoms(phi.fma1) ::: atoms(phi.fma2)
    else if (phi.allp || phi.exp) Nil
    else List(phi)

  /** Extends the substitution of the variables so that the pattern becomes the term, if possible. */
  private def match_term(pat: Expr, t: Expr, vars: List[Xov], subst: Map[Xov, Expr]): Option[Map[Xov, Expr]] =
    if (pat.xovp && vars.contains(pat)) {
      val x = pat.asInstanceOf[Xov]
      subst.get(x) match {
        case Some(u) => if (u == t) Some(subst) else None
        case None => if (x.typ == t.typ) Some(subst + (x -> t)) else None
      }
    }
    else if (pat.app && t.app && pat.termlist.length == t.termlist.length && pat.fct == t.fct)
      pat.termlist.zip(t.termlist).foldLeft(Option(subst)) { case (acc, (p, u)) => acc.flatMap(match_term(p, u, vars, _)) }
    else if (pat == t) Some(subst)
    else None

  /**
   * The instances of the first quantified variable of phi that make one of its atomic formulas
   * equal to an atomic formula of the other formulas; whether one of the instances closes the
   * goal is not decided here (false).
   */
  private def quant_check(phi: Expr, others: List[Expr]): (Boolean, List[Expr]) = {
    val vl = phi.vl
    val otheratoms = others.flatMap(atoms).distinct
    val candidates = for {
      a <- atoms(phi.fma)
      b <- otheratoms
      subst <- match_term(a, b, vl, Map.empty).toList
      t <- subst.get(vl.head).toList
    } yield t
    (false, candidates.distinct)
  }

  /**
   * For a sequent whose first antecedent formula is universally quantified: whether an instance
   * closes the goal, and the candidate instances of its first variable.
   */
  def gall_l_check(seq: Seq): (Boolean, List[Expr]) = quant_check(seq.ant.head, seq.ant.tail ::: seq.suc)

  /** As gall_l_check, for an existentially quantified first succedent formula. */
  def gex_r_check(seq: Seq): (Boolean, List[Expr]) = quant_check(seq.suc.head, seq.ant ::: seq.suc.tail)
}
