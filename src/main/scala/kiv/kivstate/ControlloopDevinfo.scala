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
        case e: Usererror => Basicfuns.print_error(e.errorstringlist.mkString("\n")); devinfo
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

  /** The units among the loaded ones that the user chooses. */
  private def select_loaded_units: List[Unitname] = {
    val units = devinfounits.map(_.unitinfoname)
    if (units.isEmpty) Basicfuns.print_error_anyfail("No unit is loaded.")
    OutputFunctions.print_multichoice_list("Discard which units?", units.map(_.pp_unitname))._1.map(pos => units(pos - 1))
  }

  /** Whether the command acts on the current unit. */
  private def unit_command_p(cmd: CosiCommand): Boolean = cmd match {
    case ReplayAllProofsCommand(_, _) | ContinueProofArgCommand(_) | ApplyRuleArgCommand(_) | UpdateProofCommand() |
         CloseProofCommand(_) | DeleteTheoremsCommand(_) | HeuristicsCommand(_) | EnableHeuristicsCommand() |
         DisableHeuristicsCommand() | ContinueHeuristicsCommand() | MenuEntryCommand("drop-proof") |
         LemmaVariantsCommand(_, _) => true
    case MenuEntryCommand(w) => !List("reload", "html-all", "html-statistics", "html-symbols", "statistics", "add-specs", "add-modules",
      "check-units", "reload-module", "reload-spec", "reload-specs", "reload-this-unit", "discard-units", "exit-all").contains(w)
    case _ => false
  }

  /** Runs the command. */
  def run_command(cmd: CosiCommand): Devinfo = cmd match {
    case _ if unit_command_p(cmd) && !devinfocurrentunitp =>
      Basicfuns.print_error_anyfail("You work on no unit: type work SPEC or work module MODULE first.")
    case ExitKIVCommand() => devinput_exit_davinci
    case WorkOnUnitCommand(unit_name) => work_on_unit(unit_name.getOrElse(select_unit)).restore_unit_heuristics
    case AddTheoremUnitCommand(unit_name) => work_on_unit(unit_name).devinput_load_new_lemmas
    case ReplayAllProofsCommand(justinvalid, silentp) => replay_all_proofs(justinvalid, silentp)
    case ContinueProofArgCommand(param) => devinput_begin_proof_arg(param)
    case ApplyRuleArgCommand(param) => apply_rule_command(param)
    case UpdateProofCommand() => devinput_update_lemma
    case CloseProofCommand(true) => devinput_update_lemma.devinput_discard_current_proof
    case CloseProofCommand(false) => devinput_drop_proof_ask
    case DeleteTheoremsCommand(Some(names)) => devinput_delete_lemmas_arg(names, false)
    case DeleteTheoremsCommand(None) => devinput_delete_lemmas
    case HeuristicsCommand(None) => devinput_heuristic.keep_unit_heuristics
    case HeuristicsCommand(Some(names)) =>
      devinput_heuristic_arg(kiv.command.Heuristics.heuristic_names_arg(names, devinfosysinfo.allheuristics), Some(false))
        .keep_unit_heuristics
    case EnableHeuristicsCommand() => devinput_enable_heuristics
    case DisableHeuristicsCommand() =>
      if (devinfosysinfo.heuristics_disabledp) Basicfuns.print_error_anyfail("The heuristics are off already.")
      else devinput_disable_heuristics
    case ContinueHeuristicsCommand() => devinput_continue
    case MenuEntryCommand("reload") => devinput_reload_unit
    case MenuEntryCommand("html-proof") => devinput_export_proof
    case MenuEntryCommand("html-unit") => devinput_create_html_unit_arg(kiv.fileio.file.resolveKIVPath("."), devinfounitname,
      create_devinfolinks, Basicfuns.print_confirm("Generate proofs, too?"))
    case MenuEntryCommand("html-all") =>
      val devinfo = devinput_html_all_theorem_bases_arg(kiv.fileio.file.resolveKIVPath("."), Basicfuns.print_confirm("Generate proofs, too?"))
      devinfo.xml_devgraph(kiv.fileio.file.resolveKIVPath("."))
      try devinfo.html_index_for_project(kiv.fileio.file.resolveKIVPath("."))
      catch { case e: Usererror => Basicfuns.print_error(e.errorstringlist.mkString("\n")) }
      devinfo
    case MenuEntryCommand("html-statistics") => devinput_html_statistics(kiv.fileio.file.resolveKIVPath("."))
    case MenuEntryCommand("html-symbols") => devinput_html_symbols(kiv.fileio.file.resolveKIVPath("."))
    case MenuEntryCommand("latex-spec") => devinput_latex_spec
    case MenuEntryCommand("latex-base") => devinput_latex_base
    case MenuEntryCommand("latex-proof") => devinput_latex_proof
    case MenuEntryCommand("statistics") => devinput_project_statistic
    case MenuEntryCommand("check-proofs") => devinput_check_proofs
    case MenuEntryCommand("delete-proofs") => devinput_delete_some_proofs
    case MenuEntryCommand("invalidate-proofs") => devinput_invalidate_some_proofs
    case MenuEntryCommand("make-lemma") => devinput_make_current_lemma
    case MenuEntryCommand("apply-heuristics") =>
      Basicfuns.orl(devinput_appy_heuristics, Basicfuns.print_error_anyfail("No heuristic applies to the current goal."))
    case MenuEntryCommand("view-feature") => devinput_view_feature
    case MenuEntryCommand("add-feature") => devinput_add_feature
    case MenuEntryCommand("delete-feature") => devinput_delete_feature
    case MenuEntryCommand("lemma-dependency") => show_lemma_dependency
    case MenuEntryCommand("show-forward") => devinput_show_forward_rules
    case MenuEntryCommand("add-forward") => devinput_add_forward_rule
    case MenuEntryCommand("delete-forward") => devinput_delete_from_forward_rules
    case MenuEntryCommand("show-local-forward") => devinput_show_local_forward_rules
    case MenuEntryCommand("add-local-forward") => devinput_add_local_forward_rule
    case MenuEntryCommand("delete-local-forward") => devinput_delete_from_local_forward_rules
    case MenuEntryCommand("show-cut") => devinput_show_cut_rules
    case MenuEntryCommand("add-cut") => devinput_add_cut_rule
    case MenuEntryCommand("delete-cut") => devinput_delete_from_cut_rules
    case MenuEntryCommand("show-local-cut") => devinput_show_local_cut_rules
    case MenuEntryCommand("add-local-cut") => devinput_add_local_cut_rule
    case MenuEntryCommand("delete-local-cut") => devinput_delete_from_local_cut_rules
    case LemmaVariantsCommand(name, varianttype) => devinput_generateLemmaVariants(name, varianttype)
    case MenuEntryCommand("counterexample") => devinput_counterexample
    case BeginSubproofCommand(seq, cmds) => devinput_begin_subproof(seq, cmds)
    case EvalCounterExampleCommand(conditions, nodeinfos) => devinput_eval_counter_example(conditions, nodeinfos)
    case BacktraceCommand(conditions, nodeinfos) => devinput_backtrace(conditions, nodeinfos)
    case VerifyInfoCommand(conditions, nodeinfos) => devinput_verify_info(conditions, nodeinfos)
    case ContextMenuCommand(List(path)) => devinfosysinfo.check_currentgoal; devgoal_display_popup_menu_arg(kiv.proof.Treepath(path), false)
    case ContextMenuCommand(paths) => devinfosysinfo.check_currentgoal; devgoal_display_popup_menu_multiple_arg(paths, false)
    case FixProjectCommand() => fix_project
    case MenuEntryCommand("add-specs") => devinput_add
    case MenuEntryCommand("add-modules") => devinput_add_module
    case MenuEntryCommand("check-units") => devinput_check_units
    case MenuEntryCommand("reload-this-unit") => devinput_reload_this_unit
    case MenuEntryCommand("reload-current-unit") => devinput_reload_current_unit
    case MenuEntryCommand("reload-module") => devinput_reload_module
    case MenuEntryCommand("reload-spec") => devinput_reload_specification
    case MenuEntryCommand("reload-specs") => devinput_reload_specifications
    case MenuEntryCommand("discard-units") => devinput_discard_units_arg(select_loaded_units)
    case MenuEntryCommand("exit-all") => devinput_exit_all
    case MenuEntryCommand("drop-proof") =>
      if (devinfosysinfo.current_proofp) devinput_drop_proof_dont_ask else Basicfuns.print_error_anyfail("You have no current proof.")
    case MenuEntryCommand("tree") => show_tree_window
    case MenuEntryCommand("tree-lemma") => devinput_make_lemma_menu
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
    devinfosysinfo.check_currentgoal
    val devinfo = set_devinfosysinfo(devinfosysinfo.set_a_backtrackpoint(devinfoctree, devinfoseqinfo, devinfobase))
    val heuristic = if (param.applyruleheuristic == "") kiv.proof.GoalinfoFct.interactive_heu else param.applyruleheuristic
    val devinfo1 = try {
      if (param.applyrulearg.emptyargp()) devinfo.lookup_rule(param.applyrulename) match {
        // a command offered as a rule (show info for symbol, abbreviate expression) works on the state, with an
        // expression of the goal as its argument
        case w: kiv.rule.DevinforuleWrapper =>
          val arg = kiv.rule.Fmaarg(read_goal_expr(w.name))
          val testres = w.argtest(devinfo.devinfoseq, devinfo.devinfogoalinfo, devinfo, arg)
          if (!testres.oktestresp) Basicfuns.fail
          w.argrule(devinfo.devinfoseq, devinfo.devinfogoalinfo, testres, devinfo, arg)
        case _ =>
        kiv.heuristic.HeuristicSwitch.heu_switch(param.applyrulename, None, None, heuristic,
          devinfo.devinfoseq, devinfo.devinfogoalinfo, devinfo)
      }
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

  /** An expression typed by the user over the signature and the variables of the current goal. */
  private def read_goal_expr(title: String): kiv.expr.Expr =
    DialogFactory.getInstance().read_input(title, "Which expression of the goal?", "") match {
      case Some(text) if text.trim.nonEmpty =>
        kiv.parser.Parse.parse_expr(text, devinfoseq.free, kiv.signature.GlobalSig.readcurrentsig)
      case _ => Basicfuns.fail
    }

  /**
   * Repairs the project's state files after an interrupted session: the locks that the theorem
   * bases of its units still hold (no command holds one when it is done) are removed.
   */
  def fix_project: Devinfo = {
    val locked = devinfodvg.devunitnameswithlemmabases.filter(unit =>
      new java.io.File(unitlemmadir(unit).truename, kiv.lemmabase.Basicfuns.lock_file_name).exists)
    locked.foreach(unit => kiv.lemmabase.Basicfuns.unlockdir(unitlemmadir(unit)))
    DialogFct.write_status(if (locked.isEmpty) Prettyprint.lformat("Project ~A needs no repair.", projectname)
      else Prettyprint.lformat("Project ~A fixed: the theorem bases of ~{~A~^, ~} are unlocked.", projectname, locked.map(_.pp_unitname)))
    self
  }

  /**
   * The heuristics chosen for the current unit, written into its heuristics file for its next
   * session; those of a subproof (e.g. a counter example search) are the system's and are not kept.
   */
  def keep_unit_heuristics: Devinfo = if (is_subproof) self else write_heuristics_file(devinfosysinfo.currentheuristics.map(_._1))

  /** The heuristics of the current unit's heuristics file (if it has one) chosen again, unless a proof goes on. */
  def restore_unit_heuristics: Devinfo = {
    val names = devinfosysinfo.read_heuristics_from_file_no_error
    if (names.isEmpty || devinfosysinfo.current_proofp) self else devinput_heuristic_arg(names, Some(false))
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
   * Shows which lemmas each proof of the current unit uses, a lemma before the lemmas it uses
   * (Lemmabase.lemma_dependency); uses that lie on a cycle are named apart.
   */
  def show_lemma_dependency: Devinfo = {
    val base = get_unitinfo.unitinfobase
    val (sorted, cyclic) = base.lemma_dependency
    val users = sorted.flatMap(name => base.thelemmas.find(_.lemmaname == name)).filter(l => l.weakvalidp && l.usedlemmas.nonEmpty)
    if (users.isEmpty && cyclic.isEmpty) Basicfuns.print_info_anyfail("", "No proof of this unit uses lemmas.")
    DialogFct.display("Lemma dependency", Prettyprint.lformat("~{~A~%~}~:[~;Cyclic uses: ~{~A~^, ~}~]",
      users.map(l => Prettyprint.lformat("~A uses ~{~A~^, ~}", l.lemmaname, l.usedlemmas)),
      cyclic.nonEmpty, cyclic.map(pa => pa._1 + " uses " + pa._2)))
    self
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
