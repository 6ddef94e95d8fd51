/*
 * Implements, on top of Devinfo, the commands that delete lemmas from the current unit's theorem
 * base, delete stored proofs, or invalidate proofs. Each interactive entry point builds a
 * selection dialog, turns the chosen entries into lemma names and hands them to its matching _arg
 * method. The _arg methods check the proof state, compute a new base and then rebuild the lemma
 * hierarchy and context-rewrite data from it. They store the updated unitinfo, send the theorem
 * base to the dialog and restore the status line. Deleting lemmas that touch an open proof instead
 * queues commands that close the proof, delete, and reopen it if it survives.
 */
package kiv.lemmabase

import kiv.command.Beginproofcmdparam
import kiv.communication.{CloseProofCommand, ContinueProofArgCommand, DeleteTheoremsCommand, UpdateProofCommand}
import kiv.gui.{DialogFct, IOFunctions, OutputFunctions}
import kiv.gui.IOFunctions.read_lemmanames_pre_again
import kiv.kivstate.Devinfo
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.printer.Prettyprint
import kiv.spec.TheoremList.toTheoremList
import kiv.util.Basicfuns
import kiv.util.Basicfuns.{print_confirm_fail, print_info_fail}
import kiv.util.Misc.get_tree_lemma_names
import kiv.util.Primitive._

trait DeleteLemmaDevinfo {
  self : Devinfo =>

  /**
   * del_names must be non-empty, since its head is used for the confirmation text; only that first
   * lemma is shown. devinput_delete_lemmas passes confirm as false because it has already
   * confirmed the whole selection.
   */
  def devinput_delete_lemmas_arg(del_names : List[String],confirm:Boolean) : Devinfo =
  {
    val unit_info = this.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    sysinfo.check_proofstate
    val str = "Delete theorem ~A?~2%~A~%"
    val bodystr = IOFunctions.print_one_linfo_string(del_names.head,sysinfo.sysdatas.provedstatelocks,sysinfo.is_specpt,base)
    if(confirm) print_confirm_fail(Prettyprint.xformat(str,del_names.head,bodystr))
    val data = sysinfo.sysdatas
    val seq_infos = unit_info.unitinfoseqinfo
    // cur_delp holds when the open proof is itself being deleted; cur_modifp holds when the open
    // proof's tree uses one of the deleted lemmas.
    val cur_delp = sysinfo.current_proofp && del_names.contains(sysinfo.proofname)
    val cur_modifp = sysinfo.current_proofp && !disjoint(del_names,get_tree_lemma_names(seq_infos))
    // In both cases the base is not changed here: the proof is updated and closed, and
    // DeleteTheoremsCommand does the deletion later. The returned Devinfo only has these commands
    // added.
    if (cur_delp || cur_modifp)
    { val dfp = if (cur_delp) Nil else
                List(ContinueProofArgCommand(Beginproofcmdparam(sysinfo.proofname,true,true,sysinfo.heuristicsoffp,None)))
      add_currentdevcommands(List(UpdateProofCommand(),
        CloseProofCommand(false),DeleteTheoremsCommand(Some(del_names))):::dfp) }
    else {
      val old_locks = data.provedstatelocks
      // Lock entries pair a lemma name with unit lists headed by the locked unit (as Html reads
      // them); the units locked by a deleted lemma are left before the base changes.
      val psl = old_locks.filter(x => del_names.contains(x._1))
      // Takes the union of the unit lists from every lock held by a deleted lemma; headOption then
      // skips empty lists.
      val leave_units = mk_union(snds(psl))
      var devinfo1 = this.leave_proved_state_save_dvg(leave_units.flatMap(_.headOption))
      DialogFct.write_status("Deleting theorems ...")
      val unit_info1 = devinfo1.get_unitinfo
      var sysinfo1 = unit_info1.unitinfosysinfo
      val oldbase = unit_info1.unitinfobase
      val csig = unit_info1.unitinfocursig
      // The order matters: the simplifier data, hierarchy and context rewrites are all derived
      // from newbase. The context-rewrite adjustment compares oldbase with newbase, so the old
      // base must still be at hand.
      val newbase = oldbase.delete_lemmas(del_names,sysinfo1,csig)
      sysinfo1 = sysinfo1.adjust_local_sysinfo_simpstuff(newbase,devinfo1.devinfodvg)
      sysinfo1 = sysinfo1.compute_lemma_hierarchy_sysinfo(newbase)
      sysinfo1 = sysinfo1.adjust_context_rewrite_sysinfo_base(oldbase, newbase)
      sysinfo1 = sysinfo1.setBasemodifiedp(true)
      // Builds on devinfo1, the state after leaving the proved state, not on this.
      devinfo1 = devinfo1.put_unitinfo(unit_info1.copy(unitinfosysinfo = sysinfo1,unitinfobase = newbase))
      devinfo1.dlg_send_current_theorembase
      sysinfo1.restore_line
      devinfo1
    }
  }

  /**
   * Offers only deletable lemmas, sorted by name. Each preset triple pairs a label with its lemma
   * names and a flag that the "All" entries set to false and the "Some" entries to true.
   */
  def devinput_delete_lemmas : Devinfo =
  {
    val unit_info = this.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val dvg = devinfodvg
    sysinfo.check_proofstate
    val data = sysinfo.sysdatas
    val pused_lems = fsts(data.provedstatelocks)
    val goo_linfos0 = base.thelemmas.filter(lem => lem.deletable_linfop)
    val goo_linfos = goo_linfos0.sortBy( _.lemmaname)
    val all_lems = goo_linfos.lemmanames
    val siginv_lems = goo_linfos.filter(_.is_siginvalid).lemmanames
    val inv_lems = goo_linfos.filterNot(_.strongvalidp).lemmanames
    // Unused means no lemma in the base uses it and no proved-state lock is held under its name.
    val unused_lems = goo_linfos.filter(x => base.users_of(x.lemmaname).isEmpty && !pused_lems.contains(x.lemmaname)).lemmanames
    val unpro_lems = goo_linfos.filterNot(_.provedp).lemmanames
    // Only lemmas whose goal is a sequent goal are checked against the subspecification signature.
    val checked_lemmas = goo_linfos.filter(_.lemmagoal.seqgoalp).map(_.linfo_To_theorem)
    val subsig_lems = checked_lemmas.check_lemmas_subspec_signature(sysinfo.sysunitname,sysinfo.sysoptions,dvg).
                      map(x => x._1.theoremname)
    val prefs = List(("### All  theorems ###",all_lems,false),
                     ("### All  siginvalid theorems ###",siginv_lems,false),
                     ("### All  invalid theorems ###",inv_lems,false),
                     ("### All  unused theorems ###",unused_lems,false),
                     ("### Some unused theorems ###",unused_lems,true),
                     ("### All  unproved theorems ###",unpro_lems,false),
                     ("### Some unproved theorems ###",unpro_lems,true),
                     ("### All  subsignature theorems ###",subsig_lems,false))
    val tris = goo_linfos.map(x => (x.lemmaname,x.lemmagoal,x.lemmacomment))
    val sel_names = read_lemmanames_pre_again("Delete which theorems?",prefs,false,tris,sysinfo.is_specpt)
    // An empty selection fails here, which also keeps del_names.head in the _arg call from
    // failing.
    if(sel_names.isEmpty) print_info_fail("Your selection contains no theorems.", "")
    val str = "Delete the following theorems?~2%~A"
    print_confirm_fail(Prettyprint.xformat(str,IOFunctions.format_names(3,sel_names)))
    devinput_delete_lemmas_arg(sel_names,false)
  }

  /**
   * Unlike deleting, this also requires check_currentproof to pass. The interactive flag is passed
   * on to the base's invalidation.
   */
  def devinput_invalidate_some_proofs_arg(lems:List[String],interactive:Boolean) : Devinfo =
  {
    val unit_info = this.get_unitinfo
    val csig = unit_info.unitinfocursig
    var sysinfo = unit_info.unitinfosysinfo
    sysinfo.check_proofstate
    sysinfo.check_currentproof
    val base = unit_info.unitinfobase
    val recdefs = unit_info.unitinforecdefs
    DialogFct.write_status("Invalidating proofs ...")
    val newbase = base.invalidate_some_lemma_proofs(lems,csig,interactive)
    // Clears the proof-unchanged flag; deleting proofs does not do this.
    sysinfo = sysinfo.setProofunchangedp(false)
    sysinfo = sysinfo.compute_lemma_hierarchy_sysinfo(newbase)
    // Recomputes the context rewrites from the whole new base and the recursive definitions, where
    // lemma deletion only adjusts them from old to new.
    sysinfo = sysinfo.compute_context_rewrite_sysinfo(newbase,recdefs)
    val ndevinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo,unitinfobase = newbase))
    ndevinfo.dlg_send_current_theorembase
    sysinfo.restore_line
    ndevinfo
  }

  /**
   * With confirm true, every name is listed in one confirmation before anything changes.
   */
  def devinput_delete_some_proofs_arg(lems:List[String],confirm:Boolean) : Devinfo =
  {
    val unit_info = this.get_unitinfo
    val csig = unit_info.unitinfocursig
    var sysinfo = unit_info.unitinfosysinfo
    sysinfo.check_proofstate
    sysinfo.check_currentproof
    val base = unit_info.unitinfobase
    val recdefs = unit_info.unitinforecdefs
    if(confirm)
    { val str = "Delete the proofs of the following theorems?~2%~A"
      print_confirm_fail(Prettyprint.xformat(str,IOFunctions.format_names(3,lems))) }
    DialogFct.write_status("Deleting proofs ...")
    val newbase = base.delete_some_lemma_proofs(lems,csig)
    sysinfo = sysinfo.compute_lemma_hierarchy_sysinfo(newbase)
    sysinfo = sysinfo.compute_context_rewrite_sysinfo(newbase,recdefs)
    val ndevinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo, unitinfobase = newbase))
    ndevinfo.dlg_send_current_theorembase
    sysinfo.restore_line
    ndevinfo
  }

  def devinput_delete_some_proofs : Devinfo =
  { val unit_info = this.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    sysinfo.check_proofstate
    val base = unit_info.unitinfobase
    // Offers lemmas that have a stored proof or an existing proof.
    val linfos0 = base.thelemmas.filter(lem => lem.proofstoredp || lem.proofexistsp)
    val linfos = linfos0.sortBy(_.lemmaname)
    // Stops before opening the dialog when there is nothing to offer.
    if(linfos.isEmpty) Basicfuns.show_info_fail("You don't have valid proofs anyway.")
    // Each label reads like "name (useractions/proofsteps)".
    val tris = linfos.map(x =>
      (Prettyprint.lformat("~A (~A/~A)",x.lemmaname,x.useractions,x.proofsteps),x.lemmagoal,x.lemmacomment))
    val lem_nas = linfos.map(_.lemmaname)
    val lem_form = IOFunctions.format_lemmatriples(tris,sysinfo.is_specpt)
    val extr1 = "### All proofs ###"
    val extr2 = "### All partial proofs ###"
    val extr3 = "### All invalid proofs ###"
    val res = OutputFunctions.print_multichoice_list(
      "Delete the proofs for which theorems?",List(extr1,extr2,extr3):::lem_form)._1
    // choices 1-3 are the extra entries, the theorems follow them
    val the_names = if(res contains 1) lem_nas
                    else { val delppp = res contains 2
                           val delipp = res contains 3
                           val res1 = res.filterNot(x => x==2 || x==3)
                           val list1 = if(delppp) linfos.partially_proved_lemmas else Nil
                           val list2 = if(delipp) linfos.invalid_lemmas else Nil
                           // Preset lists and single picks are joined without removing duplicates,
                           // so a lemma can appear twice.
                           list1:::list2:::res1.map(x => lem_nas(x-3-1))
                         }
    devinput_delete_some_proofs_arg(the_names,false)
  }

  def devinput_invalidate_some_proofs : Devinfo =
  {
    val unit_info = this.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    sysinfo.check_proofstate
    val base = unit_info.unitinfobase
    // Only lemmas with an existing proof are offered; stored-only proofs, which deletion accepts,
    // are left out.
    val linfos0 = base.thelemmas.filter(lem => lem.proofexistsp)
    val linfos = linfos0.sortBy(_.lemmaname)
    if(linfos.isEmpty) Basicfuns.show_info_fail("You don't have proofs anyway.")
    val tris = linfos.map(x =>
      (Prettyprint.lformat("~A (~A/~A)",x.lemmaname,x.useractions,x.proofsteps),x.lemmagoal,x.lemmacomment))
    val lem_nas = linfos.map(_.lemmaname)
    val lem_form = IOFunctions.format_lemmatriples(tris,sysinfo.is_specpt)
    val extr1 = "### All proofs ###"
    val extr2 = "### All partial proofs ###"
    val extr3 = "### All invalid proofs ###"
    val res = OutputFunctions.print_multichoice_list(
      "Invalidate which theorems?",List(extr1,extr2,extr3):::lem_form)._1
    // choices 1-3 are the extra entries, the theorems follow them
    val the_names = if(res contains 1) lem_nas
                    else { val delppp = res contains 2
                           val delipp = res contains 3
                           val res1 = res.filterNot(x => x==2 || x==3)
                           val list1 = if(delppp) linfos.partially_proved_lemmas else Nil
                           val list2 = if(delipp) linfos.invalid_lemmas else Nil
                           // Uses the same index mapping as deletion: choice n above 3 selects
                           // lem_nas(n-4).
                           list1:::list2:::res1.map(x => lem_nas(x-3-1))
                         }
    // Invalidation always runs with interactive set to true, and no extra confirmation is asked
    // first.
    devinput_invalidate_some_proofs_arg(the_names,true)
  }
}
