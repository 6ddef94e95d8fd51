/*
 * Implements the user commands that list, add and remove forward rules for the current unit, both
 * the local kind and the plain kind. Each command in ForwardDevinfo reads the unit info with
 * get_unitinfo, derives a new lemma base through the ForwardLemmabase methods, and stores the
 * result with put_unitinfo. The interactive commands only pick names from a sorted list and pass
 * them to their _arg counterparts. Local changes also rebuild the simplifier data in the system
 * info and clear heuristic info on the proof tree, while plain changes only set the base-modified
 * flag.
 */
package kiv.command

import kiv.gui.{DialogFct, IOFunctions, OutputFunctions}
import kiv.lemmabase._
import kiv.lemmabase.LemmainfoList._
import kiv.lemmabase.SpeclemmabaseList._
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.util._
import kiv.util.Basicfuns
import kiv.kivstate._



/**
 * Every command reaches the unit state by ascribing this to DevinfoFctDevinfo, which the Devinfo
 * self-type allows.
 */
trait ForwardDevinfo { this: Devinfo ⇒
  /**
   * Lists the local forward rules sorted by name. Rules whose lemma is not in
   * datacurrentlocforwards get the prefix " * " and the rest get three spaces, so the names stay
   * aligned.
   */
  def devinput_show_local_forward_rules =
    {val unit_info = (this: DevinfoFctDevinfo).get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val forw_linfos = base.localforwardrules_from_base.sortBy(_.lemmaname)
    val names = IOFunctions.format_lemmanames(forw_linfos,true)
    val cur_seqs = sysinfo.sysdatas.datacurrentlocforwards
    // Map2 pairs each lemma info with its formatted name, which relies on forw_linfos and names
    // being in the same sorted order.
    val pp_str = Primitive.Map2((linfo: Lemmainfo0, nstr: String) => StringFct.concat(List(if (cur_seqs.contains(linfo.thelemma)) "   " else " * ", nstr)), forw_linfos, names)
    val str = Prettyprint.xformat("~%~{~A~^~%~}", pp_str)
    // print_info_anyfail ends a method typed Nothing elsewhere in this trait, so it never returns
    // normally.
    if (forw_linfos.isEmpty) Basicfuns.print_warning_anyfail("You don't have any local forward rules.")
    else Basicfuns.print_info_anyfail("Local forward rules (hiddens are marked with *)", str)}

  /**
   * Adds the named lemmas as local forward rules and rebuilds the simplifier data in the system
   * info to match the new base.
   */
  def devinput_add_local_forward_rule_arg(forw_names : List[String]) =
    {val unit_info = (this: DevinfoFctDevinfo).get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val dvg = this.devinfodvg
    val treeinfo = unit_info.unitinfotreeinfo
    val seq_info = treeinfo.treeinfoinfos
    val c_tree = treeinfo.treeinfotree
    val linfos = forw_names.map(x => base.thelemmas.get_lemma(x))
    val bad_linfos = linfos.filter(_.is_copied_lemma)
    // Copied theorems are reported before the base is touched: one name gets the singular message,
    // several names a comma-separated list.
    if(!bad_linfos.isEmpty) {
      if(1 == bad_linfos.length)
	   Basicfuns.print_warning_fail(Prettyprint.lformat("~A cannot be added as a forward rule because it is a copied theorem.", bad_linfos.head.lemmaname))
	 else
	   Basicfuns.print_warning_fail(Prettyprint.lformat("Theorems ~{~A~^, ~} cannot be added as forward rules because they are copied theorems.", bad_linfos.map(_.lemmaname)))
    }
    // del_simps holds the lemmas the user agreed to strip as local simplifier rules while adding
    // them as forward rules.
    val (new_base,del_simps) = base.add_local_forward_rules_to_base(forw_names)
    // The lemmas are read back from new_base so that their records carry the new forward-rule
    // marks.
    val new_forws = new_base.thelemmas.get_some_lemmas(forw_names)
    DialogFct.write_status("Regenerating intern forward rules ...")
    // Heuristic simplifier info on every tree entry is dropped, because it was built from the old
    // rule set.
    val new_infos = seq_info.map(_.remove_pl_simplify_lheuinfo)
    // The new forward rules are added first, then the dropped simplifier rules are removed, both
    // against the same new_base.
    val sysinfo1 = sysinfo.add_sysinfo_simpstuff(Nil, new_forws, new_base, dvg)
	val sysinfo2 = sysinfo1.delete_sysinfo_simpstuff(del_simps, Nil, new_base, dvg)
    val new_treeinfo = new Treeinfo(c_tree, new_infos)
    (this: DevinfoFctDevinfo).put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo2, unitinfobase = new_base,unitinfotreeinfo = new_treeinfo))}

  // Offers only specification lemmas that can serve as forward rules, and lets the user pick any
  // number of them.
  def devinput_add_local_forward_rule =
  {val unit_info = (this: DevinfoFctDevinfo).get_unitinfo
   val sysinfo = unit_info.unitinfosysinfo
   val base = unit_info.unitinfobase
   val prooftype = sysinfo.prooftype
   if(prooftype != Predlogiclemmapt)
     Basicfuns.print_warning_fail("This command is only in specifications applicable.")
   // Keeps a lemma only if it is good as a forward rule, is not already a local forward rule and
   // is not copied.
   val linfos0 = base.theseqlemmas.filterNot(x => (!x.thelemma.good_as_forward_rule || x.is_localforwardrule) || x.is_copied_lemma)
   val linfos1 = linfos0.sortBy(_.lemmaname)
   if (linfos1.isEmpty)
     Basicfuns.print_warning_fail("No (more) lemmas to add as local forward rules.")
   val nams = IOFunctions.format_lemmanames(linfos1,sysinfo.is_specpt)
   val res = OutputFunctions.print_multichoice_list("Select the lemmas you want to add to the forward rules.", nams)
   // The choice list is 1-based, so choosing item 1 maps to linfos1(0).
   val na_to_add = res._1.map(x => linfos1(x - 1).lemmaname)
   devinput_add_local_forward_rule_arg(na_to_add)
  }

  // Unmarks the named lemmas as local forward rules and removes them from the simplifier data.
  def devinput_delete_from_local_forward_rules_arg(forw_names : List[String]) =
    {val unit_info = (this: DevinfoFctDevinfo).get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val dvg = this.devinfodvg
    val treeinfo = unit_info.unitinfotreeinfo
    val seq_info = treeinfo.treeinfoinfos
    val c_tree = treeinfo.treeinfotree
    val new_base = base.del_local_forward_rules_to_base(forw_names)
    val new_forws = new_base.thelemmas.get_some_lemmas(forw_names)
    DialogFct.write_status("Regenerating intern forward rules ...")
    // The unmarked lemmas take the second argument, the same slot that add_sysinfo_simpstuff fills
    // with new forward rules when adding.
    val sysinfo1 = sysinfo.delete_sysinfo_simpstuff(Nil, new_forws, new_base, dvg)
    val new_infos = seq_info.map(_.remove_pl_simplify_lheuinfo)
    // The value restore_line returns is discarded; sysinfo1 itself is what gets stored.
    sysinfo1.restore_line
    val new_treeinfo = new Treeinfo(c_tree, new_infos)
    (this: DevinfoFctDevinfo).put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo1, unitinfobase = new_base,unitinfotreeinfo = new_treeinfo))}

  // Lists only lemmas currently marked as local forward rules, so no name the user picks can be
  // unknown.
  def devinput_delete_from_local_forward_rules =
    {val unit_info = (this: DevinfoFctDevinfo).get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val prooftype = sysinfo.prooftype
    if(prooftype != Predlogiclemmapt)
      Basicfuns.print_warning_fail("This command is only in specifications applicable.")
    val forward_lems = base.thelemmas.filter(_.is_localforwardrule).sortBy(_.lemmaname)
    if (forward_lems.isEmpty) Basicfuns.print_warning_fail("You don't have any forward rules anyway.")
    val nams = IOFunctions.format_lemmanames(forward_lems,sysinfo.is_specpt)
    val res = OutputFunctions.print_multichoice_list("Select the lemmas you want to delete from the forward rules.", nams)
    val del_nams = res._1.map(x => forward_lems(x - 1).lemmaname)
    devinput_delete_from_local_forward_rules_arg(del_nams)}

  // Shows the forward rules of one instantiation of a named specification lemma base.
  def devinput_show_forward_rules_arg(spec_name: String, inst_name: String): Nothing =
  {val unit_info = (this: DevinfoFctDevinfo).get_unitinfo
   val sysinfo = unit_info.unitinfosysinfo
   val base = unit_info.unitinfobase
   val datas = sysinfo.sysdatas
   // In a specification proof, a name equal to the current module selects the live base and
   // ignores inst_name. Any other name is looked up first among speclemmabases and then among that
   // entry's instantiations.
   val forward_linfos = (if(sysinfo.is_specpt && spec_name == datas.modulename) base
                         else Primitive.find((instlb: Instlemmabase) => inst_name == instlb.instlbname,
                                             Primitive.find((x: Speclemmabase) => x.speclbname == spec_name, datas.speclemmabases).speclbbases).instlbbase).forwardrules_from_base.sortBy(_.lemmaname)
   val names = IOFunctions.format_lemmanames(forward_linfos,true)
   Basicfuns.print_info_anyfail("the forward rules ", Prettyprint.xformat("~%~{~3T~A~^~%~}", names))}

  // Lets the user choose a specification lemma base and an instantiation, then shows its forward
  // rules.
  def devinput_show_forward_rules =
    {val unit_info = (this: DevinfoFctDevinfo).get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val datas = sysinfo.sysdatas
    val all_spe_bases = datas.speclemmabases
    // In a specification proof, the current base is wrapped as the default instantiation of an
    // entry named after the module. Its name then matches the first branch in
    // devinput_show_forward_rules_arg.
    val all_bases = if (sysinfo.is_specpt) Speclemmabase(datas.modulename,
                                                         List(Instlemmabase.default_instlemmabase(base))) :: all_spe_bases
    else all_spe_bases
    // Bases without forward rules are dropped first, so every offered choice has something to
    // show.
    val all_ne_bases = all_bases.remove_if_empty_forwardrules
    if (all_ne_bases.isEmpty) Basicfuns.print_warning_fail("You don't have any forward rules.")
    val spec_pos = IOFunctions.select_speclemmabase_name(all_ne_bases, "", _.instlbbase.forwardrules_from_base,true)._1
    val spec_lems = all_ne_bases(spec_pos - 1)
    val spec_bases = spec_lems.speclbbases
    val spec_name = spec_lems.speclbname
    // With a single instantiation no dialog is shown and position 1 is used.
    val inst_pos = if (1 == spec_bases.length) 1
    else OutputFunctions.print_buttonlist("Instlemmabase", "Select the instantiation.", spec_bases.map(_.instlbname))._1
    devinput_show_forward_rules_arg(spec_name, spec_bases(inst_pos - 1).instlbname)}

  // Adds the named lemmas as plain forward rules. Unlike the local variant, it leaves the
  // simplifier data in the system info as it was and only sets the base-modified flag.
  def devinput_add_forward_rule_arg(forward_names : List[String]) =
  {val unit_info = (this: DevinfoFctDevinfo).get_unitinfo
   val sysinfo = unit_info.unitinfosysinfo
   val base = unit_info.unitinfobase
   val linfos = forward_names.map(x => base.thelemmas.get_lemma(x))
   val bad_linfos = linfos.filter(_.is_copied_lemma)
   if(!bad_linfos.isEmpty)
   {
     if(1 == bad_linfos.length)
	   Basicfuns.print_warning_fail(Prettyprint.lformat("~A cannot be added as a forward rule because it is a copied theorem.", bad_linfos.head.lemmaname))
	 else
	   Basicfuns.print_warning_fail(Prettyprint.lformat("Theorems ~{~A~^, ~} cannot be added as forward rules because they are copied theorems.", bad_linfos.map(_.lemmaname)))
   }
   val new_base = base.add_forward_rules_to_base(forward_names)
   val sysinfo1 = sysinfo.setBasemodifiedp(true)
   sysinfo1.restore_line
   (this: DevinfoFctDevinfo).put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo1, unitinfobase = new_base))}

  // Same selection as the local add, except that lemmas already marked as plain forward rules are
  // excluded.
  def devinput_add_forward_rule =
  {val unit_info = (this: DevinfoFctDevinfo).get_unitinfo
   val sysinfo = unit_info.unitinfosysinfo
   val base = unit_info.unitinfobase
   val prooftype = sysinfo.prooftype
   if(prooftype != Predlogiclemmapt)
     Basicfuns.print_warning_fail("This command is only in specifications applicable.")
   val linfos0 = base.theseqlemmas.filterNot(x => (!x.thelemma.good_as_forward_rule || x.is_forwardrule) || x.is_copied_lemma)
   val linfos1 = linfos0.sortBy(_.lemmaname)
   if (linfos1.isEmpty)
     Basicfuns.print_warning_fail("No (more) lemmas to add as forward rules.")
   val nams = IOFunctions.format_lemmanames(linfos1,sysinfo.is_specpt)
   val res = OutputFunctions.print_multichoice_list("Select the lemmas you want to add to the forward rules.", nams)
   val na_to_add = res._1.map(x => linfos1(x - 1).lemmaname)
   devinput_add_forward_rule_arg(na_to_add)}

  // Offers the lemmas marked as plain forward rules for removal, using 1-based choices as in the
  // other dialogs.
  def devinput_delete_from_forward_rules =
  {val unit_info = (this: DevinfoFctDevinfo).get_unitinfo
   val sysinfo = unit_info.unitinfosysinfo
   val base = unit_info.unitinfobase
   val prooftype = sysinfo.prooftype
   if(prooftype != Predlogiclemmapt)
     Basicfuns.print_warning_fail("This command is only in specifications applicable.")
   val forward_lems = base.thelemmas.filter(_.is_forwardrule).sortBy(_.lemmaname)
   if (forward_lems.isEmpty)
     Basicfuns.print_warning_fail("You don't have any forward rules anyway.")
   val nams = IOFunctions.format_lemmanames(forward_lems,sysinfo.is_specpt)
   val res = OutputFunctions.print_multichoice_list("Select the lemmas you want to delete from the forward rules.", nams)
   val del_nams = res._1.map(x => forward_lems(x - 1).lemmaname)
   devinput_delete_from_forward_rules_arg(del_nams)}

   // Unmarks the named plain forward rules and flags the base as modified; an empty list leaves
   // the base unchanged.
   def devinput_delete_from_forward_rules_arg(del_forwardna : List[String]) =
   {val unit_info = (this: DevinfoFctDevinfo).get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val new_base = base.del_forward_rules_to_base(del_forwardna)
    val sysinfo1 = sysinfo.setBasemodifiedp(true)
    sysinfo1.restore_line
    (this: DevinfoFctDevinfo).put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo1, unitinfobase = new_base))}

  }

  // Every method here returns a copy of the base with basemodifiedp set and the names joined into
  // modifiedlemmas, except for an empty name list, which returns this.
  trait ForwardLemmabase { this: Lemmabase ⇒
    def add_local_forward_rules_to_base(new_forward_names : List[String]) : (Lemmabase,List[Lemmainfo0]) =
      // An empty list returns this base unchanged, leaving basemodifiedp and modifiedlemmas as they
      // were.
      if (new_forward_names.isEmpty) (this, Nil) else      
      {DialogFct.write_status("Adding forward rule ...")

    val old_lemmas = thelemmas
    val change_lems = old_lemmas.get_some_lemmas(new_forward_names)
    /**
     * Only lemmas that are already local simplifier rules cause the confirmation dialog; declining
     * leaves del_simps empty, so their simplifier marks stay.
     */
    val also_simps = change_lems.filter(_.is_localsimprule)
    val del_simps = if(also_simps.isEmpty) Nil
    else if(Basicfuns.print_confirm(Prettyprint.lformat("Add local forward rules: ~\n                                             The following lemmas are also ~\n                                             local simplifier rules:~2%~A~2%~\n                                             Delete them as local simplifier rules?", IOFunctions.format_names(0, also_simps.lemmanames)))) also_simps
    else Nil
    /**
     * Across these methods, the first flag of the mark calls is true in the local variants and
     * false in the plain ones, and the second is true when adding and false when deleting.
     */
    val change_lems1 = change_lems.mark_simprules(true, false, del_simps)
    /**
     * change_lems1, the copies with the chosen simplifier marks removed, is passed instead of
     * change_lems.
     */
    val new_lemmas = old_lemmas.mark_forwardrules(true, true, change_lems1)
    val new_modified = Primitive.detunion(modifiedlemmas, new_forward_names)
    val new_base = this.copy(basemodifiedp = true, modifiedlemmas = new_modified, thelemmas = new_lemmas)
    (new_base,del_simps)}

    /**
     * Unmarks the named lemmas as local forward rules; no simplifier marks are touched.
     */
    def del_local_forward_rules_to_base(new_forward_names : List[String]) : Lemmabase =
      if (new_forward_names.isEmpty) this else
      {DialogFct.write_status("Deleting forward rule ...")

    val old_lemmas = thelemmas
    val change_lems = old_lemmas.get_some_lemmas(new_forward_names)
    val new_lemmas = old_lemmas.mark_forwardrules(true, false, change_lems)
    val new_modified = Primitive.detunion(modifiedlemmas, new_forward_names)
    this.copy(basemodifiedp = true, modifiedlemmas = new_modified, thelemmas = new_lemmas)}

    /**
     * Plain counterpart of add_local_forward_rules_to_base. It checks is_simprule instead of
     * is_localsimprule, writes no status line and returns only the base.
     */
    def add_forward_rules_to_base(new_forward_names : List[String]) : Lemmabase =
      if (new_forward_names.isEmpty) this else
      {
    val old_lemmas = thelemmas
    val change_lems = old_lemmas.get_some_lemmas(new_forward_names)
    val also_simps = change_lems.filter(_.is_simprule)
    val del_simps = if(also_simps.isEmpty) Nil
    else if(Basicfuns.print_confirm(Prettyprint.lformat("Add forward rules: The following lemmas are also ~\n                                       simplifier rules:~2%~A~2%Delete them as simplifier rules?", IOFunctions.format_names(0, also_simps.lemmanames)))) also_simps
    else Nil
    val change_lems1 = change_lems.mark_simprules(false, false, del_simps)
    val new_lemmas = old_lemmas.mark_forwardrules(false, true, change_lems1)
    val new_modified = Primitive.detunion(modifiedlemmas, new_forward_names)
    (this.copy(basemodifiedp = true, modifiedlemmas = new_modified, thelemmas = new_lemmas))}

    /**
     * Plain counterpart of del_local_forward_rules_to_base, differing only in the first mark flag.
     */
    def del_forward_rules_to_base(new_forward_names : List[String]) : Lemmabase =
      if (new_forward_names.isEmpty) this else
      {DialogFct.write_status("Deleting forward rule ...")

    val old_lemmas = thelemmas
    val change_lems = old_lemmas.get_some_lemmas(new_forward_names)
    val new_lemmas = old_lemmas.mark_forwardrules(false, false, change_lems)
    val new_modified = Primitive.detunion(modifiedlemmas, new_forward_names)
    this.copy(basemodifiedp = true, modifiedlemmas = new_modified, thelemmas = new_lemmas)}
  }
