package kiv.heuristic

import kiv.expr.Expr
import kiv.heuristic.HeuristicSwitch.heu_switch
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Casedarg, Fmapos, Fmaposarg, Leftloc, Proprules, Rightloc}
import kiv.util.Basicfuns.fail

/**
 * The heuristics that apply the rule case distinction: to the first formula of the goal
 * (antecedent first) that splits into cases, among the formulas of predicate logic (pl case
 * distinction) or among all formulas, those with programs too (dl case distinction).
 */
object CaseDistinction {

  private def h_case_distinction(heu_name: String, candidatep: Expr => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val fposes = seq.ant.indices.map(i => Fmapos(Leftloc, i + 1)).toList ::: seq.suc.indices.map(i => Fmapos(Rightloc, i + 1)).toList
    val fpos = fposes.find(p => candidatep(seq.select_fpos(p)) &&
      Proprules.case_distinction_test_arg(seq, goalinfo, devinfo, Fmaposarg(p)).oktestresp).getOrElse(fail)
    heu_switch("case distinction", Some(Casedarg(fpos, Nil)), None, heu_name, seq, goalinfo, devinfo)
  }

  def h_pl_case_distinction(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    h_case_distinction("pl case distinction", _.plfmap())(seq, goalinfo, devinfo)

  def h_dl_case_distinction(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    h_case_distinction("dl case distinction", _ => true)(seq, goalinfo, devinfo)
}
