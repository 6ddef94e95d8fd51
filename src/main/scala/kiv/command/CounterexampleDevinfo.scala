package kiv.command

import kiv.communication.{BeginSubproofCommand, CosiCommand, EvalCounterExampleCommand}
import kiv.expr.Expr
import kiv.expr.FormulaFct.mk_conjunction
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.proofreuse.Nodeinfo
import kiv.util.Basicfuns.print_error_anyfail

trait CounterexampleDevinfo {
  self: Devinfo =>

  /**
   * Searches a counterexample for the current goal: a subproof of the goal with the
   * counterexample heuristics, whose result is then evaluated (devinput_eval_counter_example).
   */
  def devinput_counterexample: Devinfo = {
    devinfosysinfo.check_currentgoal
    val ginfo = devinfogoalinfo
    val nodeinfos = Counterexample.mk_path_nodeinfos(devinfoctree, ginfo.goaltreepath.thetreepath, ginfo)
    val (spseq, spcmds) = devinfosysinfo.counter_commandparam(List(), nodeinfos, devinfoseq)
    add_currentdevcommands(List(BeginSubproofCommand(spseq, spcmds), EvalCounterExampleCommand(List(), nodeinfos)))
  }

  /** Traces the conditions back through the nodes of the current proof (Counterexample.compute_backtrace). */
  def devinput_backtrace(conditions: List[List[Expr]], nodeinfos: List[Nodeinfo]): Devinfo =
    queue_counterexample_commands(Counterexample.compute_backtrace(conditions, nodeinfos, devinfosysinfo, devinfoseqinfo,
      devinfoctree, devinfobase, true, this))

  /** Evaluates the subproof that searched a counterexample (Counterexample.eval_the_counter_example). */
  def devinput_eval_counter_example(conditions: List[List[Expr]], nodeinfos: List[Nodeinfo]): Devinfo = {
    val (spsysinfo, sptreeinfo) = last_subproof_result
    queue_counterexample_commands(Counterexample.eval_the_counter_example(conditions, nodeinfos, sptreeinfo.treeinfotree,
      spsysinfo, sptreeinfo.treeinfoinfos, devinfobase, devinfosysinfo, devinfoseqinfo, devinfoctree, this))
  }

  /**
   * Shows the result of the subproof that verified a counterexample (Counterexample.verify_counter_info);
   * the counterexample is the antecedent of the verified sequent.
   */
  def devinput_verify_info(conditions: List[List[Expr]], nodeinfos: List[Nodeinfo]): Devinfo = {
    val (_, sptreeinfo) = last_subproof_result
    queue_counterexample_commands(Counterexample.verify_counter_info(conditions, nodeinfos, sptreeinfo.treeinfoinfos,
      devinfosysinfo, devinfoseqinfo, devinfoctree, mk_conjunction(sptreeinfo.treeinfotree.concl.ant)))
  }

  private def last_subproof_result =
    get_unitinfo.unitinfosubproofresults.headOption.getOrElse(print_error_anyfail("There is no subproof to evaluate."))

  private def queue_counterexample_commands(res: (List[CosiCommand], Systeminfo)): Devinfo =
    set_devinfosysinfo(res._2).add_currentdevcommands(res._1)
}
