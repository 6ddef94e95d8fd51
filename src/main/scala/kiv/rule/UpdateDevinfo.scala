package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Treeinfo, Treepath}

/** Updates of the current proof after a rule step. */
trait UpdateDevinfo {
  self: Devinfo =>

  /**
   * Puts a rule step into the current proof: the step's tree (whose conclusion is the goal at the
   * path, else the current goal) replaces that premise, and the goalinfos of its premises replace
   * the goal's goalinfo. The first new premise becomes the current goal.
   */
  def update_treeinfo(steptreeinfo: Treeinfo, goalpath: Treepath): Devinfo = {
    val unit_info = get_unitinfo
    val Treeinfo(ctree, infos) = unit_info.unitinfotreeinfo
    val sysinfo = unit_info.unitinfosysinfo
    val steptree = steptreeinfo.treeinfotree
    val bypath = kiv.util.Basicfuns.orl({
      val path = goalpath.thetreepath
      // a goal path from before an earlier step may no longer lead to a node of the tree
      val sub = try ctree.tree_select(goalpath) catch { case _: kiv.util.Typeerror => kiv.util.Basicfuns.fail }
      if (sub.seqp && sub.concl == steptree.concl) Some(path) else None
    }, None)
    val path = bypath.getOrElse(ctree.treepath_to_prem(sysinfo.currentgoal).thetreepath)
    val (_, (_, left)) = ctree.divide_tree(path)
    val newtree = ctree.replace_subtree(path, steptree)
    val newinfos = infos.take(left) ::: steptreeinfo.treeinfoinfos ::: infos.drop(left + 1)
    val total = newinfos.length
    val newsysinfo0 = sysinfo.adjust_sysinfo(1, newinfos).setCurrentgoal(if (total == 0) 0 else (left + 1).min(total))
    val newsysinfo = newsysinfo0.select_next_goal(newtree, newinfos)
    put_unitinfo(unit_info.copy(unitinfotreeinfo = Treeinfo(newtree, newinfos), unitinfosysinfo = newsysinfo))
  }

  /** Replaces the goalinfo of the current goal (a step that kept the goal as it is). */
  def adjust_goalinfo(goalinfo: Goalinfo): Devinfo = set_devinfogoalinfo(goalinfo)

  /** After the stop button was pressed: the heuristics are switched off. */
  def update_devinfo_on_stop: Devinfo = {
    val sysinfo = devinfosysinfo
    set_devinfosysinfo(sysinfo.heuristics_set(true, sysinfo.currentheuristics))
  }
}
