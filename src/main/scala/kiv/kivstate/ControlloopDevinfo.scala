package kiv.kivstate

import kiv.communication._
import kiv.gui.{DialogFactory, DialogFct, OutputFunctions, PaintTree}
import kiv.printer.Prettyprint
import kiv.project.{Specname, Unitname}
import kiv.proof.Treepath
import kiv.util.{Basicfuns, Failure, Usererror}

trait ControlloopDevinfo {
  self: Devinfo =>

  /**
   * One step of the control loop: runs the next pending command (a failing command that may be
   * tried leaves the state unchanged), or, without pending commands, the next command of the user.
   */
  def apply_a_command: Devinfo = devinfocurrentcommands match {
    case (cmd, tryp) :: rest =>
      val devinfo = copy(devinfocurrentcommands = rest, devinfononinteractivep = rest.nonEmpty)
      if (tryp) Basicfuns.orl(devinfo.run_command(cmd), devinfo).run_current_heuristics
      else devinfo.run_command(cmd).run_current_heuristics
    case Nil =>
      // The user's commands run interactively; one that fails, is refused or meets an error leaves the
      // state as it was.
      val devinfo = copy(devinfononinteractivep = false)
      try devinfo.run_command(read_user_command).run_current_heuristics
      catch {
        case Failure => devinfo
        case _: Usererror => devinfo
        case e: kiv.util.KIVError => Basicfuns.print_error(e.typeOfError + ": " + e.errorstringlist.mkString("\n")); devinfo
      }
  }

  /** The next command of the user (from the dialog; window 0: no tree window). */
  def read_user_command: CosiCommand = DialogFactory.getInstance().read_tree_command(0)

  /** The unit the user chooses among the units of the development graph. */
  private def select_unit: Unitname = {
    val units = devinfodvg.devunits.map(_.unitname)
    val (pos, _) = OutputFunctions.print_buttonlist("Work on unit", "Select a unit:", units.map(_.pp_unitname))
    units(pos - 1)
  }

  /** Runs the command. */
  def run_command(cmd: CosiCommand): Devinfo = cmd match {
    case ExitKIVCommand() => devinput_exit_davinci
    case WorkOnUnitCommand(unit_name) => work_on_unit(unit_name.getOrElse(select_unit))
    case AddTheoremUnitCommand(unit_name) => work_on_unit(unit_name).devinput_load_new_lemmas
    case ReplayAllProofsCommand(justinvalid, silentp) => replay_all_proofs(justinvalid, silentp)
    case ContinueProofArgCommand(param) => devinput_begin_proof_arg(param)
    case ApplyRuleArgCommand(param) => apply_rule_command(param)
    case UpdateProofCommand() => devinput_update_lemma
    case CloseProofCommand(true) => devinput_update_lemma.devinput_discard_current_proof
    case CloseProofCommand(false) => devinput_drop_proof_ask
    case DeleteTheoremsCommand(Some(names)) => devinput_delete_lemmas_arg(names, false)
    case DeleteTheoremsCommand(None) => devinput_delete_lemmas
    case HeuristicsCommand(None) => devinput_heuristic
    case HeuristicsCommand(Some(names)) =>
      devinput_heuristic_arg(kiv.command.Heuristics.heuristic_names_arg(names, devinfosysinfo.allheuristics), Some(false))
    case EnableHeuristicsCommand() => devinput_enable_heuristics
    case DisableHeuristicsCommand() => devinput_disable_heuristics
    case ContinueHeuristicsCommand() => devinput_continue
    case TreeMenuCommand("tree") => show_tree_window
    case TreeMenuCommand("make-lemma") => devinput_make_lemma_menu
    case PruneTreeCommand(id) => devinput_prune_tree(id, selected_path(id))
    case ReplayTreeCommand(id) => devinput_replay_proof_arg(Right((id, selected_path(id))), None)
    case MakeLemmaCommand(id) => devinput_make_lemma_tree(id, selected_path(id))
    case SavePruneViewTreeCommand(id) => devinput_save_prune_view(id, selected_path(id))
    // tree commands outside of a tree window that waits for them have nothing to act on
    case TreeQuitCommand(_) | TreeContinueCommand(_) =>
      Basicfuns.print_error_anyfail("No proof tree is shown here (the command tree shows the current proof's tree).")
    case _ => Basicfuns.print_error_anyfail(Prettyprint.lformat("The command ~A can't be run here.", cmd.getClass.getSimpleName))
  }

  /** The path of the node selected in tree window id. */
  private def selected_path(id: Int): Treepath =
    Option(Basicfuns.orl(PaintTree.last_selection_path(id), null)).map(Treepath(_))
      .getOrElse(Basicfuns.print_error_anyfail(Prettyprint.lformat("No node of tree ~A is selected.", id)))

  /**
   * Shows the current proof's tree in its window and reads a command there: continue leaves the
   * window, quit closes it, another command (prune, replay, lemma or save at a node) is run.
   */
  def show_tree_window: Devinfo = {
    if (!devinfosysinfo.current_proofp) Basicfuns.print_error_anyfail("No proof selected.")
    val options = devinfosysinfo.sysoptions
    val sysinfo = devinfoctree.display_new_tree(devinfoseqinfo, devinfosysinfo, true,
      options.tree_collapse_closed_branchesp, options.tree_collapse_symbolic_executionp, true)
    if (sysinfo.treewindow == 0) Basicfuns.print_error_anyfail("The proof tree can't be shown.")
    val devinfo = set_devinfosysinfo(sysinfo)
    DialogFactory.getInstance().read_tree_command(sysinfo.treewindow) match {
      case TreeContinueCommand(_) => devinfo
      case TreeQuitCommand(id) => DialogFct.close_treewin(id); devinfo.set_devinfosysinfo(sysinfo.setTreewindow(0))
      case cmd => Basicfuns.orl(devinfo.run_command(cmd), devinfo)
    }
  }

  /**
   * Applies the rule to the current goal: with its argument, or without one (Emptyarg) choosing
   * the argument interactively; the step goes into the proof tree.
   */
  def apply_rule_command(param: kiv.command.Applyrulecmdparam): Devinfo = {
    devinfosysinfo.check_currentproof
    val devinfo = set_devinfosysinfo(devinfosysinfo.set_a_backtrackpoint(devinfoctree, devinfoseqinfo, devinfobase))
    val heuristic = if (param.applyruleheuristic == "") "user" else param.applyruleheuristic
    val devinfo1 = try {
      if (param.applyrulearg.emptyargp())
        kiv.heuristic.HeuristicSwitch.heu_switch(param.applyrulename, None, None, heuristic,
          devinfo.devinfoseq, devinfo.devinfogoalinfo, devinfo)
      else
        kiv.heuristic.HeuristicSwitch.heu_switch(param.applyrulename, Some(param.applyrulearg),
          if (param.applyruletestres.oktestresp) Some(param.applyruletestres) else None, heuristic,
          devinfo.devinfoseq, devinfo.devinfogoalinfo, devinfo)
    } catch {
      // the rule does not apply to the goal, or its argument was not given
      case Failure => Basicfuns.print_error_anyfail(Prettyprint.lformat("The rule ~A was not applied.", param.applyrulename))
    }
    val sysinfo = devinfo1.devinfosysinfo
    if (sysinfo.currentgoal > 0) kiv.gui.IOFunctions.display_goal(devinfo1.devinfoseq, devinfo1.devinfogoalinfo, sysinfo)
    else DialogFct.write_status(Prettyprint.lformat("The proof of ~A has no open goals.", sysinfo.proofname))
    devinfo1
  }

  /** Applies the current heuristics (e.g. Replay) to the current goal as long as one of them applies. */
  def apply_heuristics_loop: Devinfo = {
    def step(devinfo: Devinfo): Option[Devinfo] =
      if (devinfo.devinfosysinfo.currentgoal == 0) None
      else Basicfuns.orl(Some(devinfo.devapply_heuristics_check), None)
    Iterator.iterate(Option(self: Devinfo))(_.flatMap(step)).takeWhile(_.isDefined).map(_.get).toList.last
  }

  /**
   * After a command: the heuristics, while they are on, work on the goals of the current proof
   * (see apply_heuristics_loop); if they made steps, the new current goal is shown.
   */
  def run_current_heuristics: Devinfo = {
    val devinfo = Basicfuns.orl(apply_heuristics_loop, self)
    if (devinfo ne self) {
      val sysinfo = devinfo.devinfosysinfo
      if (sysinfo.currentgoal > 0) kiv.gui.IOFunctions.display_goal(devinfo.devinfoseq, devinfo.devinfogoalinfo, sysinfo)
      else DialogFct.write_status(Prettyprint.lformat("The proof of ~A has no open goals.", sysinfo.proofname))
    }
    devinfo
  }

  /**
   * Replays the proofs of the current unit (justinvalid: only those that are not valid and
   * proved) and saves those that are complete; reports the proofs replayed and those that
   * remained incomplete (silentp: as text, else in a window).
   */
  def replay_all_proofs(justinvalid: Boolean, silentp: Boolean): Devinfo = {
    val lemmas = get_unitinfo.unitinfobase.thelemmas.filter(l => (l.proofexistsp || l.proofstoredp) &&
      (!justinvalid || !l.provedp || !l.strongvalidp))
    val (devinfo, replayed, failed) = lemmas.foldLeft((self: Devinfo, List[String](), List[String]())) {
      case ((devinfo, replayed, failed), linfo) =>
        val name = linfo.lemmaname
        DialogFct.write_status(Prettyprint.lformat("Replaying ~A ...", name))
        Basicfuns.orl({
          val devinfo1 = devinfo.devinput_replay_proof_arg(Left(name), None).apply_heuristics_loop
          if (devinfo1.devinfosysinfo.sysopengoals == 0)
            (devinfo1.devinput_update_lemma.devinput_discard_current_proof, replayed :+ name, failed)
          else (devinfo1.devinput_discard_current_proof, replayed, failed :+ name)
        }, (devinfo, replayed, failed :+ name))
    }
    val report = Prettyprint.lformat("Replayed ~A proof(s) of ~A: ~{~A~^, ~}~%Incomplete: ~{~A~^, ~}",
      replayed.length, devinfo.devinfounitname.pp_unitname, replayed, failed)
    if (silentp) println(report) else DialogFct.display("Replay proofs", report)
    devinfo
  }
}
