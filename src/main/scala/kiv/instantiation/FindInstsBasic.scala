package kiv.instantiation

import kiv.expr.{Expr, PExpr, TyOv, Type, Xov}
import kiv.heuristic.{Closingheutype, Heutype}
import kiv.proof.Seq
import kiv.rewrite.{ACIList, InstallCode}
import kiv.util.Basicfuns.fail

/**
 * Matching for the search for instances of quantified variables: only the variables vars may be
 * bound (other variables must match themselves); the results are instantiations (Instlist).
 */
object FindInstsBasic {

  /** The instantiation of vars that makes pat equal to obj (fails if there is none). */
  def match_term(vars: List[Xov], pat: Expr, obj: Expr, acilist: ACIList): Instlist =
    match_termlist(vars, List(pat), List(obj), acilist)

  def match_termlist(vars: List[Xov], pats: List[PExpr], objs: List[PExpr], acilist: ACIList): Instlist =
    if (pats.length != objs.length) fail
    else {
      InstallCode.maybe_install_ac(acilist)
      val res = pats.zip(objs).foldLeft(Option((Map[Xov, Expr](), Map[TyOv, Type]()))) {
        case (Some((m, t)), (p, o)) => p.acmtch_pexpr(o, m, t, false)
        case (None, _) => None
      }
      res match {
        case Some((m, t)) => matched_inst(vars, Instlist(m, t))
        case None => fail
      }
    }

  /** The instantiation restricted to vars; fails if it binds another variable to something else. */
  def matched_inst(vars: List[Xov], inst: Instlist): Instlist = {
    val (own, other) = inst.subst.partition { case (x, _) => vars.contains(x) }
    if (other.exists { case (x, t) => x != t }) fail
    Instlist(own.filter { case (x, t) => x != t }, inst.tysubst)
  }

  /** The union of two instantiations; fails if they bind a variable differently. */
  def melt_instl(inst1: Instlist, inst2: Instlist): Instlist = {
    if (inst1.subst.exists { case (x, t) => inst2.subst.get(x).exists(_ != t) }) fail
    if (inst1.tysubst.exists { case (x, t) => inst2.tysubst.get(x).exists(_ != t) }) fail
    Instlist(inst1.subst ++ inst2.subst, inst1.tysubst ++ inst2.tysubst)
  }

  /** The formulas to compare with, without duplicates, the diamond formulas apart. */
  def distinct_fmalists(tocompare: List[(Expr, Boolean)]): Fmalists = {
    val (dias, fmas) = tocompare.distinct.partition { case (e, _) => e.diap || e.sdiap }
    Fmalists(fmas, dias)
  }

  /**
   * Each clause with its value, the sum of the heuristic weights (calc_value) of its formulas, the
   * clauses of least value (the easiest to close) first; both kinds of heuristics value alike.
   */
  def make_valued_clauses(clauses: List[List[Expr]], heuristictyp: Heutype): List[(List[Expr], Int)] =
    clauses.map(clause => (clause, clause.map(_.calc_value).sum)).sortBy(_._2)

  /**
   * The largest value of the formulas an instance may leave unmatched in its clause: 0 for the
   * heuristics that instantiate only to close the goal (Closingheutype), otherwise one less than the
   * largest value of a clause, so that an instance matches at least one formula of such a clause.
   * The diamonds, the sequent and the number of clauses do not change it.
   */
  def calc_border(valuedclauses: List[(List[Expr], Int)], nodiasp: Boolean, heuristictyp: Heutype, seq: Seq,
                  sorted: Fmalists, clauseno: Int): Int =
    heuristictyp match {
      case Closingheutype => 0
      case _ => if (valuedclauses.isEmpty) 0 else valuedclauses.map(_._2).max - 1
    }
}
