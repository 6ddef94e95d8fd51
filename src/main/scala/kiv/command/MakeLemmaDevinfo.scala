/*
 * Turns a subtree of the current proof into a new lemma, which then stands in the proof for the
 * part that was cut out. The entry points are devinput_make_current_lemma for the current goal,
 * devinput_make_lemma_menu for a tree position the user picks, and devinput_make_lemma_tree for an
 * explicit position. Each resolves a tree window and path and passes them on, ending in
 * devinput_make_lemma_tree. That method asks for a lemma name and hands the position and name to
 * devinput_make_lemma_arg. devinput_make_lemma_arg splits the tree, stores the cut-off part as the
 * lemma's proof, and rebuilds the goal list, backtrack point and command history of the unit.
 */
package kiv.command

import kiv.communication._
import kiv.instantiation.Instlist
import kiv.kivstate.{Devinfo, Systeminfo, Unitinfo}
import kiv.kivstate.Nogoalstate
import kiv.kivstate.Goalstate
import kiv.lemmabase._
import kiv.printer.Prettyprint._
import kiv.project.Devgraph
import kiv.proof._
import kiv.rule._
import kiv.spec.{Theorem, TheoremList}
import kiv.gui.DialogFct
import kiv.util.Basicfuns._
import kiv.util.Misc
import kiv.util.StringFct

trait MakeLemmaDevinfo {
  this: Devinfo =>
  /**
   * Fails early if no proof is open or the id is not the current tree window, before any state is
   * touched.
   */
  def devinput_make_lemma_arg(id : Int, treepath : Treepath, new_name : String) : Devinfo = {
    val unit_info : Unitinfo = get_unitinfo
    val sysinfo : Systeminfo = unit_info.unitinfosysinfo
    val tree_info : Treeinfo = unit_info.unitinfotreeinfo
    val c_tree : Tree = tree_info.treeinfotree
    val seq_info : List[Goalinfo] = tree_info.treeinfoinfos
    val base : Lemmabase = unit_info.unitinfobase
    val dvg : Devgraph = devinfodvg
    sysinfo.sysdatas
    if(!(sysinfo.current_proofp))
      print_error_fail("No proof selected.")
    val poslista : List[Int] = treepath.thetreepath
    if(!(id == sysinfo.treewindow))
      print_error_fail("You selected the wrong tree window.")
    // An empty path with a normalize step at the root is moved to the first child, so the
    // normalize step stays in the proof and is not folded into the lemma.
    val poslist =
      if(poslista.isEmpty && Misc.is_normalize_step(c_tree)) List(1)
      else poslista
    DialogFct.write_status("Making lemma ...")
    // new_tree is the proof left behind, rest_tree the cut-off subtree, and prems_left the number
    // of open premises of the tree that come before it. The lemma's goal becomes premise
    // prems_left + 1.
    val (new_tree,(rest_tree,prems_left)) = c_tree.divide_tree(poslist)
    val prem_no = 1 + prems_left
    val new_seq = rest_tree.concl_2
    val old_linfos = base.thelemmas
    // A lemma with the same goal makes the command stop with an info message naming it. More than
    // one such match is reported as an internal error.
    val old_linfos_equal = old_linfos.filter(new Seqgoal(new_seq) == _.lemmagoal)
    if(!(old_linfos_equal.isEmpty)) {
      if(!(1 == old_linfos_equal.length))
        print_error_anyfail("input-make-lemma-arg (1): error")
      show_info_fail(
        xformat("The sequent:~2%~A~2%exists already under the name ~A",xpp_truncated(new_seq,0,5,false),old_linfos_equal.head.lemmaname))
    }
    val new_lemmas = new Theorem(new_name,new_seq,Nil,"") :: Nil
    // Runs before the lemma is added, so a name or sequent that is not accepted stops the command
    // while the devinfo is still unchanged.
    TheoremList.toTheoremList(new_lemmas).check_and_adjust_names_seqs(sysinfo,base,dvg,Nil,Nil)
    val lemma_added = devinput_add_some_lemmas_arg(new_lemmas)
    val unit_info2 : Unitinfo = lemma_added.get_unitinfo
    val base2 : Lemmabase = unit_info2.unitinfobase
    val sysinfo2 : Systeminfo = unit_info2.unitinfosysinfo
    // A subtree that is only a sequent leaves the open goals unchanged. Otherwise its premno goals
    // collapse into one. Example: prems_left 2, premno 3 and six infos give infos 0–1, resgoal,
    // then infos 5 onward, so four in all.
    val new_infos =
      if(rest_tree.seqp) seq_info
      else {
        val resgoal = rest_tree.comment.cominfo.setGoaltreepath(new Treepath(poslist)).remove_statistic_lheuinfo
        seq_info.take(prems_left) ::: resgoal :: seq_info.drop(prems_left + rest_tree.premno)
      }
    val new_infos1 = GoalinfoFct.mark_goals(1,new_infos)
    // These are the subtree's own open goals, which become the open goals of the lemma's proof.
    val lemma_goalinfos = seq_info.drop(prems_left).take(rest_tree.premno)
    // The backtrack point stores the old tree, goal infos and lemma base, so the whole cut can be
    // undone.
    val sysinfo3 = sysinfo2.set_a_backtrackpoint(c_tree,seq_info,base).setProofunchangedp(false).setCurrentgoal(prem_no)
    val sysinfo5 = sysinfo3.sysstate match {
      case Nogoalstate(_) => sysinfo3.setSysstate(Goalstate(false))
      case _ => sysinfo3
    }
    // The proof step count is taken from the shrunken tree.
    val sysinfo6 = sysinfo5.adjust_sysinfo(0,new_infos1).setSysproofsteps(new_tree.nodecount)
    val (sysinfo7,base3) = base2.update_lemma(new_name,rest_tree,lemma_goalinfos,sysinfo6)
    val sysinfo8 = new_tree.update_tree_window(new_infos1,sysinfo7,true,true)
    val new_seq_free = new_seq.free
    // Records the step as "apply lemma" with an instantiation that maps each free variable of the
    // sequent to itself.
    val cmd_arg = new Applyrulecmdparam(false,"apply lemma",
                                        ApplyLemmaarg(None,new_name,new_seq,
                                                      new Instlist(new_seq_free.zip(new_seq_free).toMap,Map.empty),false),
                                        GoalinfoFct.interactive_heu,Oktestres)
    val cmd = new ApplyRuleArgCommand(cmd_arg)
    val ndevinfo=add_currentdevcommands_plus(List(cmd),false)
    val sysinfo9 = sysinfo8.select_next_goal(new_tree,new_infos1)
    val new_treeinfo = new Treeinfo(new_tree,new_infos1)
    ndevinfo.put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo9,unitinfotreeinfo= new_treeinfo,
                                         unitinfobase= base3))
  }

  /**
   * Suggests names built from the proof name, none of which collide with bad_names_strs. A chosen
   * name that is taken and already trimmed is replaced by a fresh variant, while any other taken
   * name fails.
   */
  def devinput_make_lemma_tree(id : Int, treepath : Treepath) : Devinfo = {
    val unit_info : Unitinfo = get_unitinfo
    val sysinfo : Systeminfo = unit_info.unitinfosysinfo
    if(!sysinfo.current_proofp) print_error_anyfail("No proof selected.")
    val tree_info : Treeinfo = unit_info.unitinfotreeinfo
    val c_tree : Tree = tree_info.treeinfotree
    tree_info.treeinfoinfos
    val base : Lemmabase = unit_info.unitinfobase
    val poslista : List[Int] = treepath.thetreepath
    if(!(id == sysinfo.treewindow)) print_error_fail("You selected the wrong tree window.")
    val poslist = if(poslista.isEmpty && Misc.is_normalize_step(c_tree)) List(1) else poslista
    // Only the selected sequent is read here, and the tree is left unchanged.
    // devinput_make_lemma_arg later splits the tree at the same adjusted path.
    val new_seq = (c_tree.tree_select((new Treepath(poslist)))).concl_2
    val old_linfos = base.thelemmas
    val ex_names_strs = old_linfos.map(_.lemmaname)

    val old_linfos_equal = old_linfos.filter( new Seqgoal(new_seq) == _.lemmagoal )
    if(!(old_linfos_equal.isEmpty)) {
      if(!(1 == old_linfos_equal.length))
        print_error_anyfail("input-make-lemma-tree (1): error")
      show_info_fail(
        xformat("The sequent:~2%~A~2%exists already under the name ~A",
                xpp_truncated(new_seq,0,5,false),old_linfos_equal.head.lemmaname))
    }
    val proof_name_str = sysinfo.proofname
    val proof_name_str_nn = StringFct.trim_lemmaname(proof_name_str)
    // Holds the existing lemma names, the trimmed proof name, "ml" and the proof name with "-ml"
    // appended. These are names the user should not reuse as they stand.
    val bad_names_strs = (ex_names_strs ::: proof_name_str_nn :: "ml" :: lformat("~A~A",proof_name_str,"-ml")  :: Nil).distinct
    val selection_quads = Lemmainfo.new_names_for_quad("th-",(proof_name_str_nn,Seq.null_seq,Nil,"") :: ("ml",Seq.null_seq,Nil,"") :: (lformat("~A~A",proof_name_str,"-ml"),Seq.null_seq,Nil,"") :: Nil,
                                                       bad_names_strs)
    val selection_strs = selection_quads.map(_._1)
    val selection_list = selection_strs.map(x => (x,x))

    val selected_str = MakeLemma.input_make_lemma_tree_select_new_name_str(xformat("Enter a new name for: ~2%~A",xpp_truncated(new_seq,0,5,false)),selection_list,ex_names_strs)

    val new_name = selected_str
		// a taken name that is already trimmed is replaced by a fresh variant of it
    if (bad_names_strs.contains(selected_str)&& (selected_str == StringFct.trim_lemmaname(selected_str)))
		 return devinput_make_lemma_arg(id,treepath, Lemmainfo.new_names_for_quad("th-",(selected_str, Seq.null_seq,Nil,"") :: Nil,bad_names_strs).head._1)

		if (bad_names_strs.contains(selected_str))
		 print_error_anyfail("Lemmaname exists.")
		devinput_make_lemma_arg(id,treepath,new_name)
	}

  def devinput_make_lemma_menu : Devinfo = {
    val unit_info : Unitinfo = get_unitinfo
    val sysinfo : Systeminfo = unit_info.unitinfosysinfo
    if(!(sysinfo.current_proofp)) print_error_anyfail("No proof selected.")
    val tree_info = unit_info.unitinfotreeinfo
    val c_tree = tree_info.treeinfotree
    val seq_info = tree_info.treeinfoinfos
    // With the option that prevents recycling tree windows set, id 0 is passed to get_treepos
    // instead of the current window.
    val id = if(sysinfo.sysoptions.dontrecycletreewindowp) 0 else sysinfo.treewindow
    val rid_pos_li = c_tree.get_treepos(id,"current proof",seq_info,sysinfo)
    val rid = rid_pos_li._1
    val sysinfo2 = sysinfo.setTreewindow(rid)
    val ndevinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo2))
    // The window id returned by get_treepos is stored first, because devinput_make_lemma_tree
    // checks its id against sysinfo.treewindow.
    ndevinfo.devinput_make_lemma_tree(rid,new Treepath(rid_pos_li._2))
  }

  /**
   * Makes a lemma from the subtree at the current goal's premise. It fails when there is no goal.
   */
  def devinput_make_current_lemma : Devinfo = {
    val unit_info : Unitinfo = get_unitinfo
    val sysinfo : Systeminfo = unit_info.unitinfosysinfo
    val tree_info : Treeinfo = unit_info.unitinfotreeinfo
    val c_tree : Tree = tree_info.treeinfotree
    sysinfo.sysstate match{
      case Nogoalstate(_) => print_error_fail("You need a current goal.")
      case _ =>}
    val id = sysinfo.treewindow
    val c_prem = sysinfo.currentgoal
    val t_path = c_tree.treepath_to_prem(c_prem)
    devinput_make_lemma_tree(id,t_path)
  }
}
