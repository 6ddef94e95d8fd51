package kiv.heuristic

import kiv.expr.Expr
import kiv.heuristic.HeuristicSwitch.heu_switch
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Fmapos, Fmaposlistarg, Leftloc}
import kiv.util.Basicfuns.fail

/**
 * The heuristics that apply the rule weakening: they drop the antecedent formulas that have
 * nothing to do with the succedent. Two formulas are related when they share a symbol; a formula
 * that is related neither to a succedent formula nor to the induction hypothesis, directly or over
 * other formulas, is dropped. For strong weakening the symbols are the free variables and the
 * operations, so a dropped formula shares no symbol with the rest (and can only matter by being
 * contradictory in itself): a counterexample of the weakened goal stays one of the goal
 * (Counterexample.adjust_condition_weakening passes its condition on unchanged). For weakening
 * only the free variables and the constants count, so formulas that share no more than functions
 * or predicates with the rest are dropped too; the counterexample search checks them.
 */
object Weakening {

  /** The positions of the antecedent formulas unrelated to the succedent and to the induction hypothesis. */
  private def unrelated_fposes(seq: Seq, goalinfo: Goalinfo, symbols: Expr => List[Any]): List[Fmapos] = {
    val indpos = if (goalinfo.indhypp) 1 + goalinfo.antmainfmano else 0
    val ants = seq.ant.zipWithIndex.map { case (phi, i) => (Fmapos(Leftloc, i + 1), symbols(phi)) }
    val (start, rest) = ants.partition(_._1.thepos == indpos)
    def unrelated(syms: Set[Any], rest: List[(Fmapos, List[Any])]): List[Fmapos] = {
      val (related, others) = rest.partition(_._2.exists(syms.contains))
      if (related.isEmpty) others.map(_._1) else unrelated(syms ++ related.flatMap(_._2), others)
    }
    if (seq.suc.isEmpty) Nil else unrelated((seq.suc.flatMap(symbols) ::: start.flatMap(_._2)).toSet, rest)
  }

  private def h_weakening_h(heu_name: String, symbols: Expr => List[Any])(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val fposes = unrelated_fposes(seq, goalinfo, symbols)
    if (fposes.isEmpty) fail
    heu_switch("weakening", Some(Fmaposlistarg(fposes)), None, heu_name, seq, goalinfo, devinfo)
  }

  def h_weakening(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    h_weakening_h("weakening", phi => phi.free ::: phi.ops_of_expr.filter(_.constp))(seq, goalinfo, devinfo)

  def h_strong_weakening(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    h_weakening_h("strong weakening", phi => phi.free ::: phi.ops_of_expr)(seq, goalinfo, devinfo)
}
