package kiv.gui

import kiv.communication.{MakeLemmaCommand, SavePruneViewTreeCommand, ReplayTreeCommand, PruneTreeCommand, TreeContinueCommand, TreeQuitCommand, CosiCommand}
import kiv.kivstate.{Systeminfo, Options}
import kiv.proof.{Tree, Goalinfo, GoalinfoFct}
import kiv.util.Basicfuns

trait OutputFunctionsTree {
  self: Tree =>


  /**
   * Adjusts `sysinfo` and calls `pptree(this,...)` with a set of arguments depending on the current Systeminfo.
   *
   * For example recycles the current tree window unless `sysinfo.sysoptions.dontrecycletreewindowp` is set.
   * If displaying fails, showing and updating of trees is switched off in the options.
   *
   * @param ginfos list of Goalinfo
   * @param sysinfo Systeminfo of the current proof situation
   * @param openp boolean, if set to true then `pptree` is called, otherwise an existing tree window is updated
   * @param abbrev boolean, whether the options `tree_collapse_closed_branchesp` should be set
   * @param symbexc boolean, whether the options `tree_collapse_symbolic_executionp` should be set
   * @param currentp boolean, fed into `pptree` and `updatetree` in [[kiv.gui.DialogFct]]
   * @return an adjusted Systeminfo
   *
   * @see pptree, updatetree in [[kiv.gui.DialogFct]]
   */
  def display_new_tree(ginfos: List[Goalinfo], sysinfo: Systeminfo, openp: Boolean, abbrev: Boolean, symbexc: Boolean,
                       currentp: Boolean): Systeminfo = {
    // If anything in the block fails, tree display is switched off entirely instead of passing the
    // error on. The tree window id then stays as it was.
    Basicfuns.orl(
      {
        val title = "current proof"
        val recyclep = !sysinfo.sysoptions.dontrecycletreewindowp
        // Id 0 asks pptree for a fresh window instead of reusing the current one.
        val id = if (recyclep) sysinfo.treewindow else 0
        // Goals are numbered for display starting at 1.
        val pginfos = GoalinfoFct.set_outgoalnos(ginfos, 1)
        // This differs from display_tree only in also setting tree_no_reusep.
        val opts = sysinfo.sysoptions.set_tree_collapse_closed_branchesp(abbrev).set_tree_collapse_symbolic_executionp(symbexc).set_tree_no_reusep(true)
        // The current goal is passed for highlighting only when currentp is set; otherwise 0 is
        // passed.
        val newid = if (openp) DialogFct.pptree(this, id, title, currentp, if (currentp) sysinfo.currentgoal else 0, pginfos, opts)
        else if (id != 0) DialogFct.updatetree(this, id, title, currentp, if (currentp) sysinfo.currentgoal else 0 , pginfos, opts)
        else id
        sysinfo.setTreewindow(newid)
      },
      sysinfo.setSysoptions(sysinfo.sysoptions.set_dontshowtreesp(true).set_updatetreewindowp(false).set_dontupdateoninteractionp(true))
    )
  }

  /**
   * Adjusts `sysinfo` and calls `pptree(this,...)` with a set of arguments depending on the current Systeminfo.
   *
   * For example recycles the current tree window unless `sysinfo.sysoptions.dontrecycletreewindowp` is set.
   * If displaying fails, showing and updating of trees is switched off in the options.
   *
   * @param ginfos list of Goalinfo
   * @param sysinfo Systeminfo of the current proof situation
   * @param openp boolean, if set to true then `pptree` is called, otherwise an existing tree window is updated
   * @param abbrev boolean, whether the options `tree_collapse_closed_branchesp` should be set
   * @param symbexc boolean, whether the options `tree_collapse_symbolic_executionp` should be set
   * @param currentp boolean, fed into `pptree` and `updatetree` in [[kiv.gui.DialogFct]]
   * @return an adjusted Systeminfo
   *
   * @see display_new_tree
   *
   */
  def display_tree(ginfos: List[Goalinfo], sysinfo: Systeminfo, openp: Boolean, abbrev: Boolean, symbexc: Boolean,
                   currentp: Boolean): Systeminfo = {
    Basicfuns.orl(
      {
        val title = "current proof"
        val recyclep = !sysinfo.sysoptions.dontrecycletreewindowp
        val id = if (recyclep) sysinfo.treewindow else 0
        val pginfos = GoalinfoFct.set_outgoalnos(ginfos, 1)
        val sopts = sysinfo.sysoptions.set_tree_collapse_closed_branchesp(abbrev).set_tree_collapse_symbolic_executionp(symbexc)
        val newid = if (openp) DialogFct.pptree(this, id, title, currentp, if (currentp) sysinfo.currentgoal else 0, pginfos, sopts)
        else if (id != 0) DialogFct.updatetree(this, id, title, currentp, if (currentp) sysinfo.currentgoal else 0, pginfos, sopts)
        else id
        sysinfo.setTreewindow(newid)
      },
      sysinfo.setSysoptions(sysinfo.sysoptions.set_dontshowtreesp(true).set_updatetreewindowp(false).set_dontupdateoninteractionp(true))
    )
  }

  /**
   * `display_tree` is called if the necessary conditions are met (e.g. the `dontshowtreesp` is
   * not set).
   * Additionally, if the id of the open tree is higher than 0 and sel_number is larger than zero `focus_proof_tree` is
   * called.
   *
   * @see display_tree @see focus_proof_tree in [[kiv.gui.DialogFct]]
   *
   * @param ginfos list of Goalinfo
   * @param sysinfo Systeminfo of the current proof situation
   * @param doitp boolean
   * @param interactionp boolean
   * @param sel_number number
   * @return an adjusted Systeminfo
   */
  def update_and_focus_tree_window(ginfos: List[Goalinfo], sysinfo: Systeminfo, doitp: Boolean, interactionp: Boolean,
                                   sel_number: Int): Systeminfo = {

    // When doitp is false or trees are hidden, the systeminfo is returned untouched.
    if (!doitp || sysinfo.sysoptions.dontshowtreesp) return sysinfo
    // Without updatetreewindowp, a refresh happens only during interaction, with
    // updateoninteractionp set, and with a window already open. For example, interactionp true but
    // treewindow 0 still returns sysinfo unchanged.
    if (!sysinfo.sysoptions.updatetreewindowp && (!interactionp || !sysinfo.sysoptions.updateoninteractionp || sysinfo.treewindow == 0)) return sysinfo
    // openp is false, so this only updates an existing window and never opens one. With
    // dontrecycletreewindowp set, the id is 0 and nothing is drawn.
    val sysinfo1 = display_tree(ginfos, sysinfo, false, sysinfo.sysoptions.tree_collapse_closed_branchesp, sysinfo.sysoptions.tree_collapse_symbolic_executionp, true)
    val id = sysinfo1.treewindow
    // The id may still be 0 if no window was updated or display failed, so focusing is skipped
    // then.
    if (id > 0 && sel_number > 0) DialogFct.focus_proof_tree(id, sel_number)
    return sysinfo1
  }

  /**
   * `display_tree` is called if the necessary conditions are met (e.g. the
   * `dontshowtreesp` is not set)
   *
   * @see display_tree
   *
   * @param ginfos list of Goalinfo
   * @param sysinfo Systeminfo of the current proof situation
   * @param doitp boolean
   * @param interactionp boolean
   * @return an adjusted Systeminfo
   */
  def update_tree_window(ginfos: List[Goalinfo], sysinfo: Systeminfo, doitp: Boolean, interactionp: Boolean): Systeminfo = {
    if (!doitp || sysinfo.sysoptions.dontshowtreesp) return sysinfo
    if (!sysinfo.sysoptions.updatetreewindowp && (!interactionp || !sysinfo.sysoptions.updateoninteractionp || sysinfo.treewindow == 0)) return sysinfo
    // Same checks as update_and_focus_tree_window, but without focusing a node.
    display_tree(ginfos, sysinfo, false, sysinfo.sysoptions.tree_collapse_closed_branchesp, sysinfo.sysoptions.tree_collapse_symbolic_executionp, true)
  }

  /**
   * Calls `pptree(this,...)` and reads tree commands until a `TreeQuitCommand`or a `TreeContinueCommand`occurs.
   * @see pptree @see read_tree_command_until
   *
   * @param id Id of the tree window
   * @param title String presented as title of the open tree window
   * @param currentp boolean fed into `pptree`
   * @return an id (number) of `pptree`
   */
  def pptree_wait(id: Int, title: String, currentp: Boolean): Int = {
    // Default options are used here, not the system's, and no goal is highlighted or numbered.
    val opts = Options.default_options
    val rid = DialogFct.pptree(this, id, title, currentp, 0, List(), opts)
    // Blocks until quit or continue; which of the two ended the loop is not reported.
    OutputFunctions.read_tree_command_until(rid, {
      case x: TreeQuitCommand => true
      case x: TreeContinueCommand => true
      case _ => false
    })
    rid
  }

  /**
   * Calls pptree(this,...) and reads tree commands until a
   * TreeQuitCommand or a PruneTreeCommand, SavePruneViewTreeCommand, MakeLemmaCommand or ReplayTreeCommand occurs.
   * A TreeQuitCommand fails.
   *
   * Otherwise one obtains the tree id stored in the command together with the last selection path of that tree.
   */
  def get_treepos(id0: Int, title: String, ginfos: List[Goalinfo], sysinfo: Systeminfo): (Int, List[Int]) = {
    // Collapsing is off so every node of the tree can be selected.
    val sopts = sysinfo.sysoptions.set_tree_collapse_closed_branchesp(false).set_tree_collapse_symbolic_executionp(false)
    // The tree is shown as current only when it reuses the main tree window.
    val rid = DialogFct.pptree(this, id0, title, id0 == sysinfo.treewindow, sysinfo.currentgoal,
      GoalinfoFct.set_outgoalnos(ginfos, 1), sopts)
    val res = OutputFunctions.read_tree_command_until(rid, {
      case x: TreeQuitCommand => true
      case x: PruneTreeCommand => true
      case x: SavePruneViewTreeCommand => true
      case x: MakeLemmaCommand => true
      case x: ReplayTreeCommand => true
      case _ => false
    })
    res match {
      // Quitting aborts the whole selection through fail.
      case x: TreeQuitCommand => Basicfuns.fail
      case _ =>
    }
    // This match covers every remaining case, because the predicate above accepts only these four
    // commands besides quit.
    val treeid = res match {
      case x: PruneTreeCommand => x.id
      case x: SavePruneViewTreeCommand => x.id
      case x: MakeLemmaCommand => x.id
      case x: ReplayTreeCommand => x.id
    }
    (treeid, PaintTree.last_selection_path(treeid))
  }
}
