package kiv.instantiation

import kiv.expr.{Expr, PExpr, Xov}
import kiv.heuristic.Heutype
import kiv.proof.Seq
import kiv.rewrite.ACIList
import kiv.util.Basicfuns.fail

/**
 * Matching for the search for substitutions of quantified variables: as FindInstsBasic, with
 * the results as substitutions (Substlist).
 */
object FindSubstsBasic {

  private def to_substlist(inst: Instlist): Substlist = inst.to_substlist

  def match_term(vars: List[Xov], pat: Expr, obj: Expr, acilist: ACIList): Substlist =
    to_substlist(FindInstsBasic.match_term(vars, pat, obj, acilist))

  def match_termlist(vars: List[Xov], pats: List[PExpr], objs: List[PExpr], acilist: ACIList): Substlist =
    to_substlist(FindInstsBasic.match_termlist(vars, pats, objs, acilist))

  /** The substitution of the renaming vs -> rvs restricted to vars. */
  def matched_subst(vars: List[Xov], vs: List[Xov], rvs: List[Xov]): Substlist =
    to_substlist(FindInstsBasic.matched_inst(vars, Instlist(vs.zip(rvs).toMap, Map())))

  /** The union of two substitutions; fails if they substitute a variable differently. */
  def melt_substl(vl1: List[Xov], tl1: List[Expr], vl2: List[Xov], tl2: List[Expr]): Substlist =
    to_substlist(FindInstsBasic.melt_instl(Instlist(vl1.zip(tl1).toMap, Map()), Instlist(vl2.zip(tl2).toMap, Map())))

  def distinct_fmalists(tocompare: List[(Expr, Boolean)]): Fmalists = FindInstsBasic.distinct_fmalists(tocompare)

  /** As FindInstsBasic.make_valued_clauses. */
  def make_valued_clauses(clauses: List[List[Expr]], heuristictyp: Heutype): List[(List[Expr], Int)] =
    FindInstsBasic.make_valued_clauses(clauses, heuristictyp)

  /** As FindInstsBasic.calc_border. */
  def calc_border(valuedclauses: List[(List[Expr], Int)], nodiasp: Boolean, heuristictyp: Heutype, seq: Seq,
                  sorted: Fmalists, clauseno: Int): Int =
    FindInstsBasic.calc_border(valuedclauses, nodiasp, heuristictyp, seq, sorted, clauseno)
}
