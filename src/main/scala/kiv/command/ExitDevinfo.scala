/*
 * Handles leaving proofs, subproofs, units and the whole session, mostly by returning an updated
 * Devinfo while also driving dialog windows. Discarding a proof resets a unit's sysinfo and tree,
 * and clears the goal display when that unit is current. Ending a subproof instead pops the newest
 * backup off unitinfobackup. Bulk exits first save and discard every unit whose proof is absent or
 * unchanged, then save the development graph, and use orl to fall back to that state if discarding
 * fails. The heuristic commands flip the disabled flag on the current unit's sysinfo, setting a
 * backtrack point before enabling.
 */
package kiv.command

import kiv.fileio.GlobalFileDirNames
import kiv.gui.DialogFct
import kiv.kivstate._
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.project._
import kiv.util.Basicfuns._
import kiv.signature._

trait ExitDevinfo { self: Devinfo =>

  /**
   * Restores the sysinfo and tree saved in the newest backup entry and pushes the subproof's final
   * sysinfo/tree pair onto unitinfosubproofresults. It fails with an error when there is no
   * backup.
   */
  def devinput_end_subproof: Devinfo = {
    if (is_subproof == false)
      print_error_fail("end subproof: No backup - this can't be a subproof!")
    val old_unitinfo = get_unitinfo
    val (old_coms,old_sysinfo,old_treeinfo) = old_unitinfo.unitinfobackup.head
    val subproofres = (old_unitinfo.unitinfosysinfo,old_unitinfo.unitinfotreeinfo)::old_unitinfo.unitinfosubproofresults
    val unit_info = old_unitinfo.copy(unitinfosysinfo = old_sysinfo,unitinfotreeinfo = old_treeinfo,
      unitinfosubproofresults = subproofres,unitinfobackup = old_unitinfo.unitinfobackup.tail)
    val devinfo = put_unitinfo(unit_info)
    // A nonempty saved command list resumes non-interactive execution of those commands. An empty
    // one leaves the mode unchanged.
    val devinfo1 = if (old_coms.isEmpty) devinfo else devinfo.copy(devinfononinteractivep = true, devinfocurrentcommands = old_coms)
    devinfo1.correct_window
    old_sysinfo.restore_line
    devinfo1.set_devinfosysinfo(old_sysinfo)
  }

  /**
   * orl yields self if any step fails, for example when the unit has no current proof.
   * do_not_switch_windows suppresses the GUI changes even for the current unit.
   */
  def devinput_discard_proof_unit_arg(unit_name: Unitname,
                                      do_not_switch_windows: Boolean = false) : Devinfo = orl({
    val unit_info = find_unitinfo(unit_name)
    val currentp = devinfocurrentunitp && unit_name==devinfocurrentunit
    val sysinfo0 = unit_info.unitinfosysinfo
    val (base,tree_info) = (unit_info.unitinfobase,unit_info.unitinfotreeinfo)
    val tree = tree_info.treeinfotree
    val unitspecmode = sysinfo0.proofname
    if (!sysinfo0.current_proofp) fail
    // All counters and the proof name are reset and the state becomes Noproofstate(false). Setting
    // proofunchangedp makes later uncritical-checks accept this unit.
    val sysinfo = {
      if (currentp && !do_not_switch_windows) {
        DialogFct.write_goal_string("")
        DialogFct.write_command(List())
        sysinfo0.close_treewins
      }
      else
        sysinfo0
    }.setProofunchangedp(true).setProofname(GlobalFileDirNames.empty_name).setGlobalheuinfos(List()).setSyssavedstates(List()).
      setBacktrackpoints(0).setSysopengoals(0).setSysproofsteps(0).setSelectedgoal(0).setOutcurrentgoal(0).
      setCurrentgoal(0).setSysstate(Noproofstate(false))
    // Only the proof tree is emptied; the unit's base is written back unchanged.
    val new_treeinfo = Treeinfo(Seq.null_seq,List())
    val devinfo1 = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo,
      unitinfotreeinfo = new_treeinfo,unitinfobase = base))
    if (currentp && !do_not_switch_windows)
    {
      devinfo1.correct_window
      sysinfo.restore_line
      devinfo1.enable_strategy_buttons
    }
    devinfo1
  }, self)

  /**
   * A nonempty backup means a subproof is active, so only that subproof ends rather than the whole
   * proof.
   */
  def devinput_discard_current_proof =
    if(get_unitinfo.unitinfobackup.isEmpty) devinput_discard_proof_unit_arg(devinfocurrentunit,false)
    else devinput_end_subproof

  def devinput_drop_proof_dont_ask = devinput_discard_current_proof

  def devinput_drop_proof_ask: Devinfo = {
    val unit_info = get_unitinfo
    val subproofp = unit_info.unitinfobackup.nonEmpty
    val sysinfo = unit_info.unitinfosysinfo
    // Because && short-circuits, the dialog appears only for a modified top-level proof. Answering
    // No still discards the proof.
    val updatep = sysinfo.current_proofp && ! sysinfo.proofunchangedp && !subproofp &&
      print_confirm_or_cancel(Prettyprint.lformat( "The proof is modified. Update the theorem first?~%~\n                       (If you select 'No' the current proof will be discarded.)"))
    val devinfo1 = if (updatep) devinput_update_lemma else self
    devinfo1.devinput_discard_current_proof
  }

  def save_and_discard_proof_unit(unit_name: Unitname) : Devinfo =
    save_theorembase_unit(unit_name).devinput_discard_proof_unit_arg(unit_name)

  /**
   * Units whose current proof is modified are left alone, and orl also returns self when saving or
   * discarding fails.
   */
  def save_and_discard_unit_if_uncritical(unit_name: Unitname) : Devinfo = orl({
    val unit_info = find_unitinfo(unit_name)
    val sysinfo = unit_info.unitinfosysinfo
    if (!sysinfo.current_proofp || sysinfo.proofunchangedp)
      save_and_discard_proof_unit(unit_name)
    else fail
  }, self)

  /**
   * Each fold step starts from the Devinfo produced for the previous unit, so the saves
   * accumulate.
   */
  def save_and_discard_all_units_if_uncritical: Devinfo = devinfounits.foldLeft(self: Devinfo)((p1,p2)=>p1.save_and_discard_unit_if_uncritical(p2.unitinfoname))

  def devinput_exit_all: Devinfo = {
    // print_warning_fail aborts the exit when no_exit_allp holds.
    if (no_exit_allp)
      print_warning_fail("Use `Close' to leave.")
    kiv.gui.DialogFct.resetInterruptFlag()
    // The current unit's signature is updated before the exit flag is set.
    val devinfo1 = if (devinfocurrentunitp) update_cursig_devinfo else self
    devinfo1.copy(devinfoexitp = true)
  }

  def devinput_exit_davinci_arg =  {
    var devinfo: Devinfo = save_and_discard_all_units_if_uncritical
    devinfo = devinfo.save_devgraph_if_necessary
    // If any unit still may not be discarded, orl returns devinfo with the saves already done but
    // without devinfoexitp.
    orl({
      devinfo.ok_to_discard_units()
      DialogFct.close_all_treewins
      kiv.gui.DialogFct.resetInterruptFlag()
      devinfo.copy(devinfoexitp = true)
    }, devinfo)
  }

  def devinput_exit_davinci = devinput_exit_davinci_arg

  def devinput_discard_units_arg(unit_names: List[Unitname]): Devinfo = {
    val curp = devinfocurrentunitp && unit_names.contains(devinfocurrentunit)
    // Every named unit is checked before any is removed. Windows close only when the current unit
    // is among them.
    for (x <- unit_names) ok_to_discard_unit(x)
    if (curp) DialogFct.close_all_treewins
    /* in case of some
    curunit-selection we order the dv to show the devgraph again: */
    if (curp) DialogFct.showDevgraph(projectname)
    remove_unitinfos(unit_names)
  }

  def devinput_discard_all_units_arg = {
    var devinfo: Devinfo = save_and_discard_all_units_if_uncritical
    devinfo = devinfo.save_devgraph_if_necessary
    orl({
      devinfo.ok_to_discard_units()
      DialogFct.close_all_treewins /* in case of some
                              curunit-selection we order the dv to
                              show the devgraph again: */
      DialogFct.showDevgraph(devinfo.projectname)
      // Marks the global current signature undefined, to match the cleared bases, units and
      // current unit below.
      GlobalSig.current_sig_defined.value = false
      devinfo.copy(devinfobases = List(), devinfoswitchwindowsp = true, currentUnit = None, devinfounits = List())
    }, {
      println("[INFO] Function \"devinput_discard_all_units_arg\" failed!")
      devinfo
    })
  }

  def devinput_discard_all_units = devinput_discard_all_units_arg

  def devinput_disable_heuristics: Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo0 = unit_info.unitinfosysinfo
    val offp = sysinfo0.heuristics_disabledp
    // Disabling twice fails. The heuristic list is kept so that enabling can reuse it.
    if (offp) fail
    val sysinfo = sysinfo0.heuristics_set(true,sysinfo0.currentheuristics)
    put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo))
  }

  /**
   * When heuristics are already on or none are chosen, the fallback
   * devinput_dlg_send_current_heuristics is returned instead.
   */
  def devinput_enable_heuristics_arg: Devinfo = orl({
    val unit_info = get_unitinfo
    var sysinfo = unit_info.unitinfosysinfo
    val (c_tree, base,seq_info) = (unit_info.unitinfoctree,unit_info.unitinfobase,unit_info.unitinfoseqinfo)
    val onp = sysinfo.heuristics_enabledp
    if (onp) fail
    if (sysinfo.currentheuristics.isEmpty) fail
    // The backtrack point records the tree before heuristics run, so the user can return to it.
    sysinfo = sysinfo.set_a_backtrackpoint(c_tree,seq_info,base)
    sysinfo = sysinfo.heuristics_set(false,sysinfo.currentheuristics)
    put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo))
  }, devinput_dlg_send_current_heuristics)

  /**
   * With no heuristics selected, devinput_heuristic is used instead, so that there is something to
   * enable.
   */
  def devinput_enable_heuristics: Devinfo =
    if (devinfosysinfo.currentheuristics.isEmpty) devinput_heuristic
    else devinput_enable_heuristics_arg

  /**
   * Toggles heuristics based on the current unit's disabled flag.
   */
  def devinput_continue: Devinfo =
    if (devinfosysinfo.heuristics_disabledp) devinput_enable_heuristics
    else devinput_disable_heuristics

}
