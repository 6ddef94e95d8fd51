package kiv.command

import kiv.communication.CosiCommand
import kiv.gui.{DialogFct, IOFunctions}
import kiv.kivstate.{Devinfo, Goalstate}
import kiv.printer.Prettyprint
import kiv.proof.{Goalinfo, Seq, Treeinfo, Treepath}
import kiv.rule.RuleGenerator

trait SubproofDevinfo {
  self: Devinfo =>

  /**
   * Begins a subproof of the sequent in the current unit: the pending commands, the system info
   * and the tree are saved (devinput_end_subproof restores them), the subproof starts without
   * heuristics and runs the commands.
   */
  def devinput_begin_subproof(seq: Seq, cmds: List[CosiCommand]): Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo0 = unit_info.unitinfosysinfo
    val backup = (devinfocurrentcommands, sysinfo0, unit_info.unitinfotreeinfo)
    val infos = RuleGenerator.fit_prems(List(seq), Goalinfo.default_goalinfo.setGoaltreepath(Treepath.empty_treepath))
    val sysinfo = sysinfo0.setSysstate(Goalstate(false)).setCurrentgoal(1).setOutcurrentgoal(1).setSelectedgoal(1)
      .setSysopengoals(1).setSysproofsteps(0).setSyssavedstates(List()).setBacktrackpoints(0).setGlobalheuinfos(List())
      .heuristics_set(true, List())
    val devinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo, unitinfotreeinfo = Treeinfo(seq, infos),
                                              unitinfobackup = backup :: unit_info.unitinfobackup))
    DialogFct.write_status(Prettyprint.lformat("Subproof of ~A begun.", sysinfo.proofname))
    IOFunctions.display_goal(seq, infos.head, sysinfo)
    devinfo.set_current_devcommands_plus(cmds, true)
  }
}
