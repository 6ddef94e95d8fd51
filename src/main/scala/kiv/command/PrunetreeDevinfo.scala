package kiv.command

import kiv.communication.StringInputValidator
import kiv.gui.{DialogFct, IOFunctions, PaintTree}
import kiv.kivstate.{Devinfo, Goalstate}
import kiv.printer.Prettyprint
import kiv.proof.{Goalinfo, GoalinfoFct, Tree, Treeinfo, Treepath}
import kiv.util.Basicfuns

trait PrunetreeDevinfo {
  self: Devinfo =>

  /**
   * Cuts the current proof back to the node at the path of tree window id: the steps above it are
   * dropped, its sequent becomes the current goal (with the goalinfo of the step that is cut off).
   */
  def devinput_prune_tree(id: Int, treepath: Treepath): Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    if (!sysinfo.current_proofp) Basicfuns.print_error_anyfail("No proof selected.")
    if (id != sysinfo.treewindow) Basicfuns.print_error_anyfail("You selected the wrong tree window.")
    val Treeinfo(c_tree, seq_info) = unit_info.unitinfotreeinfo
    val (new_tree, (cut_tree, prems_left)) = c_tree.divide_tree(treepath.thetreepath)
    if (cut_tree.seqp) Basicfuns.print_error_anyfail("The node is a premise: there is nothing to prune.")
    // a step made by a rule keeps the goalinfo of its goal; other steps (with a text) start afresh
    val goalinfo = (if (cut_tree.comment.cosicommentp) cut_tree.comment.cominfo else Goalinfo.default_goalinfo)
      .setGoaltreepath(treepath).remove_statistic_lheuinfo
    val new_infos = GoalinfoFct.mark_goals(1, seq_info.take(prems_left) ::: goalinfo :: seq_info.drop(prems_left + cut_tree.premno))
    val sysinfo1 = sysinfo.set_a_backtrackpoint(c_tree, seq_info, unit_info.unitinfobase).setSysstate(Goalstate(false))
      .adjust_sysinfo(0, new_infos).setSysproofsteps(new_tree.nodecount)
      .setCurrentgoal(prems_left + 1).setOutcurrentgoal(prems_left + 1)
    val sysinfo2 = new_tree.update_tree_window(new_infos, sysinfo1, true, true)
    DialogFct.write_status(Prettyprint.lformat("The proof of ~A is pruned.", sysinfo.proofname))
    IOFunctions.display_goal(new_tree.prem(prems_left + 1), goalinfo, sysinfo2)
    put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo2, unitinfotreeinfo = Treeinfo(new_tree, new_infos)))
  }

  /**
   * Saves the view of the tree of window id pruned at the node at the path (the steps above it left
   * out), drawn as a tree of its own, as a picture in a file the user names.
   */
  def devinput_save_prune_view(id: Int, treepath: Treepath): Devinfo = {
    val tinfo = PaintTree.find_treeinfo_bag(id).getOrElse(
      Basicfuns.print_error_anyfail(Prettyprint.lformat("There is no tree ~A.", id)))
    val pruned = tinfo.tree match {
      case tree: Tree => tree.divide_tree(treepath.thetreepath)._1
      case _ => Basicfuns.print_error_anyfail(Prettyprint.lformat("Tree ~A is no proof tree.", id))
    }
    val file = DialogFct.read_input_validate("Save tree view", "The file of the picture (PNG):", false,
      new StringInputValidator, Some(Prettyprint.lformat("~A-tree.png", devinfosysinfo.proofname)))
    val old_show_local_simprules = PaintTree._show_local_simprules_
    PaintTree._show_local_simprules_ = true // drawn without goalinfos: no premise is hidden as a local simplifier rule
    try {
      val vid = PaintTree.paint_a_tree(pruned, Prettyprint.lformat("~A (view)", tinfo.params.title))
      try DialogFct.dialog_export_tree(vid, file) finally DialogFct.close_treewin(vid)
    } finally PaintTree._show_local_simprules_ = old_show_local_simprules
    DialogFct.write_status(Prettyprint.lformat("The tree view is saved in ~A.", file))
    self
  }
}
