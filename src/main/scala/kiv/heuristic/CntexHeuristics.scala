package kiv.heuristic

import kiv.kivstate.{Devinfo, Goalstate, Nogoalstate}
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.Emptyarg
import kiv.util.Basicfuns.fail

/** The heuristics of the counterexample search (Counterexample.pl_cntex_heuristics, dl_cntex_heuristics). */
object CntexHeuristics {

  /**
   * Puts the proof into counterexample mode (the simplifier is strong, the strong simplifier is
   * offered) and records the specification data of the constructor cut: the operations of the
   * data specification and the not freely and the freely generated sorts.
   */
  def init_h_cntex_batch_mode(devinfo: Devinfo): Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val gens = sysinfo.sysdatas.speclemmabases.get_all_gens_from_specbases ::: devinfo.devinfobase.get_all_gens_from_base
    val info = Cntexheuinfo(List(sysinfo.sysdatas.dataspec.specops), gens.filterNot(_.freep).map(gen => (gen, Nil)), gens.filter(_.freep))
    val state = if (sysinfo.currentgoal > 0) Goalstate(true) else Nogoalstate(true)
    devinfo.set_devinfosysinfo(sysinfo.setSysstate(state).set_heuristic_info("constructor cut", info))
  }

  /** The mode is set when the heuristic is initialised; on a goal it makes no step. */
  def h_cntex_batch_mode(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = fail

  /** The strong simplifier rule, applied where it changes the goal. */
  def h_strong_simplifier(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val (treeinfo, stopp) = HeuristicSwitch.heu_switch_apply("strong simplifier", Some(Emptyarg), None, "strong simplifier",
                                                             None, false, true, seq, goalinfo, devinfo)
    if (treeinfo.treeinfotree.prems == List(seq)) fail
    val devinfo1 = devinfo.update_treeinfo(treeinfo, goalinfo.goaltreepath)
    if (stopp) devinfo1.update_devinfo_on_stop else devinfo1
  }
}
