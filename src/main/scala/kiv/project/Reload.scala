/*
 * Reloads specifications and modules of a development graph from their files and rebuilds the
 * theorem bases of the units they affect. The devinput_* entry points in ReloadDevinfo first
 * require an unmodified graph and discard open units. They then call reload_specification,
 * reload_specifications or reload_module to obtain a new Devgraph. reload_specification_cont loads
 * the old base of each changed non-library unit, lets ReloadLemmabase turn it into a Unitchange,
 * and summarises the differences as Unitchangestatistic rows for a confirmation dialog. Files are
 * deleted, renamed and saved only after that dialog; aborting is signalled through Basicfuns.fail.
 */
package kiv.project

import kiv.command.SimplifierCmd
import kiv.fileio.LoadFct
import kiv.gui.{DialogFct, IOFunctions, OutputFunctions}
import kiv.kivstate.{ConfigFct, Devinfo, Options}
import kiv.lemmabase.{AddLemma, Lemmabase, Lemmainfo0, RenameLemmas, Specheuinfo, Userlemma}
import kiv.printer.Prettyprint.{lformat, xformat}
import kiv.spec.Spec
import kiv.util.{Basicfuns, ListFct, Primitive, Structuredmessage}

import scala.collection.immutable.List
import scala.collection.mutable.HashMap

object Reload {

    /**
     * Without siginvalid infos this is a plain yes/no question. Otherwise three buttons are
     * offered, and print_buttonlist's first component is the 1-based button number. Button 2 shows
     * the infos and asks again with Nil, so the second round is the plain question. Any answer
     * other than 1 or 2 aborts.
     */
    def reload_specification_confirm[A](str: String, strs: List[A]): Unit = 
      strs match {
       case Nil =>
         if (!Basicfuns.print_confirm(
             lformat("~A~%Continue and save bases (or abort and leave everything unchanged)?",str)))
           Basicfuns.fail
       case _ => 
         val res=
           OutputFunctions.print_buttonlist("Reload Specification", str, List("Continue and save bases.", 
               "View more info about siginvalid theorems.", 
               "Abort and leave everything unchanged."))._1  
         res match {
           case 1 => ()
           case 2 => Basicfuns.print_info("Info about siginvalid theorems:", lformat("~{~A~%~}", strs));
                     reload_specification_confirm(str, Nil) 
           case _ => Basicfuns.fail 
       } 
    }

    /**
     * Produces one message per unit, in the order of nams, by asking devinfo.check_unit for the
     * head and recursing on the tail; an empty list yields no messages.
     */
    def check_units(nams: List[Unitname], devinfo: Devinfo): List[Structuredmessage] = 
      if (nams.isEmpty) List() 
      else 
        devinfo.check_unit(nams.head) :: check_units(nams.tail, devinfo)
}

/**
 * Mixed into Lemmabase; the methods below are called on the old base of a unit and return the
 * Unitchange that describes its replacement.
 */
trait ReloadLemmabase {
  this: Lemmabase =>

  /**
   * The old module comes from old_dvg and the new one from the graph in new_devinfo; both
   * modmodule values must be present or .get throws. The module signature is added to the new
   * graph before the proof obligations are generated from it, and the merge itself is left to
   * change_base_after_reload_module.
   */
  def change_modbase_after_reload_spec(mod_name: Modulename, options: Options,
                                       old_dvg: Devgraph, new_devinfo: Devinfo): Unitchange = {
    val old_dev_mod = old_dvg.devget_mod(mod_name.name)
    val dvg = new_devinfo.devinfodvg
    val new_dev_mod = dvg.devget_mod(mod_name.name)
    val old_status = old_dev_mod.modstatus
    val new_status = new_dev_mod.modstatus
    val old_module = old_dev_mod.modmodule.get
    val new_module = new_dev_mod.modmodule.get
    dvg.add_modulesig_dvg(mod_name.name)
    val new_conds = new_module.generate_conditions_module(dvg)
    val new_decls = new_module.implemspec.decllist
    change_base_after_reload_module (mod_name, true, new_conds, new_module, old_module, new_decls, options, new_devinfo)
  }

    // Builds the new heuristic info, axioms, verification conditions and theorems for the reloaded
    // specification from devinfo's graph, then either rebuilds the base from scratch or merges it
    // into this base.
    def change_specbase_after_reload_spec(specname: Specname, options: Options, devinfo: Devinfo): Unitchange = {
    val dvg = devinfo.devinfodvg
    val new_spec = dvg.get_spec_dvg(specname.name)
    // less predicates and size functions only exist for data specifications
    val has_extralbp = new_spec.basicdataspecp || new_spec.gendataspecp
    val new_less_preds = if (has_extralbp) new_spec.lessprdlist else Nil
    val new_size_fcts = if (has_extralbp) new_spec.sizefctlist else Nil
    val new_spec_sig = new_spec.specsignature
    val oldextralemb = get_specheuinfo_base
    // Old size functions survive only while still in the new signature, then the new ones are
    // added. Example: old slot {f,g}, signature functions {g,h}, new size functions {h}; the
    // intersection is {g} and the union is {g,h}.
    val newsizeslot = Primitive.detunion_eq(Primitive.detintersection_eq(oldextralemb.sizeslot, new_spec_sig.fctlist), new_size_fcts)
    val newdontuseslot = oldextralemb.donotuse
    // The do-not-use list is carried over unchanged, while the third slot starts empty again.
    val base = set_specheuinfo_base(Specheuinfo(new_less_preds, newsizeslot, List(), newdontuseslot))
    val ax0_all = new_spec.get_all_axiom_linfos_spec(false)
    // Returns conditions, generated theorems and extra axioms; the extra axioms are appended to
    // the specification's own axioms.
    val (vcs, thms, axs_from_vcs) = kiv.module.GenerateConditions.generate_conditions_spec(specname.name, dvg)
    val all_axs = ax0_all ::: axs_from_vcs
    val usedaxnames = all_axs map (_.lemmaname)
    val usedvcnames = (vcs ::: thms) map (_.lemmaname)

    val sig = dvg.spec_whole_signature(specname.name)
    // User theorems are read back under the whole signature of the spec, given the axiom and
    // condition names collected above.
    val seqthms = LoadFct.load_theorems_from_sequents_til_ok(None, sig.toCurrentsigWithKeep,
      specname, devinfo.unitdir(specname), options, dvg, usedaxnames, usedvcnames)

    // Each loaded sequent theorem becomes a Userlemma entry after the generated theorems; all_lems
    // keeps axioms, then conditions, then theorems.
    val all_thms = thms ::: (seqthms map (AddLemma.create_new_theo_linfo(_,Userlemma)))
    val all_lems = all_axs ::: vcs ::: all_thms

    // large data specifications without proofs may be reinstalled instead of reloaded
    val re_installp = if ((new_spec.gendataspecp || new_spec.basicdataspecp) &&
                    (base.thelemmas.length > 1000  && 
                     ax0_all.length > 1000 && 
                     !base.thelemmas.exists(_.proofexistsp))) {
                  // Counted only to split the old base into axioms and other theorems for the
                  // message.
                  val axs = (base.thelemmas.count (_.is_axiom))
                  Basicfuns.print_confirm(
                    lformat("Specification ~A contains ~A axioms,~%~\n                                       the theorem base ~A axioms and ~A other theorems.~2%~\n                                       Reinstall the theorem base instead of reloading it?~%~\n                                       (Reinstalling is much faster, but all modifications ~%~\n                                       to the theorem base are lost and the names of the ~%~\n                                       axioms may change.", 
                            specname.name, ax0_all.length,axs,base.thelemmas.length - axs))
                }
                else false
    if (re_installp) {
      // Reinstalling empties the lemma list, adds every new lemma without checks and then the
      // initial simplifier rules. The Unitchange therefore has an empty rename map, no proofs to
      // delete and no siginvalid infos.
      val base2 = base.copy(thelemmas = Nil).add_some_linfos_fast_nocheck(all_lems)
      val base1 = SimplifierCmd.add_initial_simplifierrules(new_spec, base2)
      Unitchange(specname, this, base1, new HashMap[String,String], Nil, Nil)
    }
    else
      // Otherwise update_base_unit merges the new axioms, conditions and theorems into the
      // existing base and produces the Unitchange.
      base.update_base_unit (specname, all_axs, vcs, all_thms, new_spec_sig, new_spec.annotations, options, dvg)
  }
  }

/**
 * Result of recomputing one unit's base: both bases, a map of old to new lemma names for file
 * renaming, the proofs whose files must be deleted and texts describing siginvalid theorems.
 */
case class Unitchange(val unitname : Unitname, val oldbase : Lemmabase, val newbase : Lemmabase,
                 val to_rename : HashMap[String,String],
                 val proofs_to_del : List[String],
                 val infos_for_siginvalid : List[String])

/**
 * One row of the confirmation table; the diff fields compare new and old base, newinvorsiginv is
 * the total of siginvalid and invalid lemmas in the new base.
 */
case class Unitchangestatistic(val unitname : Unitname,val diffsiginvalid : Int, val diffinvalid : Int,
                          val no_of_proofs_to_del : Int, val infos_for_siginvalid : List[String], val newinvorsiginv : Int)

/**
 * Mixed into Devinfo; holds the user commands for reloading and checking units plus the shared
 * continuation that rewrites theorem bases.
 */
trait ReloadDevinfo {
this: Devinfo  =>

  // Common tail of all reloads. old_dvg supplies library names and the old modules; new_dvg0 is
  // the graph after reloading. x_changed names units changed directly, and the reload_* lists name
  // units the graph reload touched.
  def reload_specification_cont(lock_units : List[Unitname], reloaded_specs : List[String], reloaded_mods : List[String],
                                new_dvg0: Devgraph, x_changed : List[String], only_comment_changedp : Boolean, options : Options,
                                old_dvg: Devgraph, doNotAskIfNoInvalids :Boolean): Devgraph = {
    val lib_specs = old_dvg.devlibspecs   
    val lib_mods =  old_dvg.devlibmods
    // Changed units are the directly changed and reloaded specs without duplicates, minus library
    // specs; library units never get their bases recomputed here.
    val ch_specs = Primitive.detdifference((x_changed ::: reloaded_specs).distinct,lib_specs)
    val ch_mods = Primitive.detdifference(reloaded_mods,lib_mods)
    val new_dvg = new_dvg0.setDevmodified(true)
    val ch_units = ch_specs.map(Specname(_)) ::: ch_mods.map(x => Modulename(x))
    // Warns only when the change was comment-only and units beyond the directly changed ones still
    // need their bases checked; declining aborts before any base is loaded.
    if (only_comment_changedp && x_changed.nonEmpty &&
        Primitive.detdifference(ch_units,x_changed.map(Specname(_))).nonEmpty && 
        !Basicfuns.print_confirm(lformat("Warning: Only comments of the specification have changed.~%~\n                                      However, the following theorem bases have to be checked.~\n                                      ~2%~{~A~^~%~}~2%Continue?",ch_units.map(_.pp_unitname))))
      Basicfuns.fail
    val ch_bases = ch_units.map(
      (x:Unitname)=>{
        DialogFct.write_status(lformat("Loading theorem base for ~A",x.pp_unitname))
        // If a base cannot be loaded, the user may continue with the default empty base pointed at
        // that unit's lemma directory; otherwise the reload aborts.
        Basicfuns.orl((x,kiv.lemmabase.Basicfuns.load_lemmabase_no_fuss_locks(unitlemmadir(x))),
          {
            if(Basicfuns.print_confirm(lformat("Loading of the theorem base for ~A was not successful.~2%~\n                                               Continue with an empty base?",x.pp_unitname)))
              (x,Lemmabase.default_lemmabase.copy(lemmadir = unitlemmadir(x)))
            else Basicfuns.fail
          })
      })

    DialogFct.write_status("Computing new theorem bases ...")
    // The new devinfo carries the new graph, so the change_* methods see reloaded units, while
    // old_dvg is still passed for the module's previous version.
    val new_devinfo = copy(devinfodvg=new_dvg)
    val new_bases = 
      ch_bases.map { case (u, oldbase) =>
        if (u.modulenamep) oldbase.change_modbase_after_reload_spec(u.asInstanceOf[Modulename],options, old_dvg,new_devinfo)
        else oldbase.change_specbase_after_reload_spec(u.asInstanceOf[Specname],options, new_devinfo)
      }
    // Siginvalid differences may be negative, but other invalids are clamped at zero. Example:
    // siginvalid 2 to 4 gives 2; invalid 5 to 3 gives 0.
    val new_invalids_ext = new_bases.map(x => {
      val siginv_new = x.newbase.thelemmas.count(_.is_siginvalid)
      val siginv_old = x.oldbase.thelemmas.count(_.is_siginvalid)
      val inv_new = x.newbase.thelemmas.count(y => !y.is_siginvalid && !y.strongvalidp)
      val inv_old = x.oldbase.thelemmas.count(y => !y.is_siginvalid && !y.strongvalidp)
      new Unitchangestatistic (x.unitname,
                               siginv_new - siginv_old,
                               0 max (inv_new - inv_old),
                               x.proofs_to_del.length,x.infos_for_siginvalid,
                               siginv_new + inv_new)
    })
    // Skipping the dialog needs the flag and, for every unit, zero siginvalid and invalid
    // differences and no deleted proofs; a negative siginvalid difference still triggers the
    // dialog.
    val donotask = doNotAskIfNoInvalids && new_invalids_ext.forall(x => x.diffsiginvalid == 0 && x.diffinvalid == 0 && x.no_of_proofs_to_del == 0)

    if(!donotask) {
      val str = lformat("Result of checking: ~2%~A",IOFunctions.format_table(new_invalids_ext.map(x =>
                                       List(lformat("~A: ",x.unitname.pp_unitname),
                                            lformat("siginvalid: ~3A, ~\n                                                        other invalid: ~3A, ~\n                                                        deleted proofs: ~3A",x.diffsiginvalid,x.diffinvalid,x.no_of_proofs_to_del)))))
      // All siginvalid texts of all units are offered together; aborting here happens before any
      // file is touched.
      Reload.reload_specification_confirm(str,
                                          new_invalids_ext.flatMap(x=>x.infos_for_siginvalid)
      )
    }
    // For each unit, proof files are deleted first, then lemma files renamed, and the renamed base
    // is saved against the unit's current signature in the new graph.
    new_bases.foreach(a => {
      DialogFct.write_status(lformat("Saving theorem base for ~A", a.unitname.pp_unitname));
      a.newbase.delete_lemmas_proof_files_nolock(a.proofs_to_del);
      val ba = RenameLemmas.rename_lemmas_files_nolock(a.newbase,a.to_rename);
      val csig = new_dvg.currentsig_unit(a.unitname);
      val todo = ba.save_lemmas(Nil,csig)
      todo} )

    // This copy serves only to delete the proved-state locks of the locked units; the caller
    // receives the new graph.
    val devinfo = copy(devinfodvg=new_dvg)
    devinfo.delete_provedstatelocks_units(lock_units)
    new_dvg
  }

  
  // Reloads one specification: part1 loads and classifies it, the graph performs the reload, and
  // the continuation always shows the result dialog because doNotAskIfNoInvalids is false.
  def reload_specification(spec_name : String, only_thisp : Boolean): Devgraph = {
    val dvg = devinfodvg
    val (new_spec, checkp, xtra_reloads,only_comment_changedp) = reload_specification_part1(spec_name, only_thisp) 
    val (locked_units, reloaded_specs, reloaded_mods, new_dvg)  =
      dvg.devreloadspec(spec_name,new_spec,only_thisp,checkp,only_comment_changedp, xtra_reloads,this)
    val options = ConfigFct.options_from_configs(devinfoconfigs)
    reload_specification_cont(locked_units, reloaded_specs, reloaded_mods,
      new_dvg, List(spec_name), only_comment_changedp, options, dvg, false)
  }

  // Returns the newly loaded spec, whether a signature check is needed, library users to reload
  // too, and whether only comments changed; it aborts on an uninstalled spec or a declined
  // question.
  def reload_specification_part1(spec_name : String, only_thisp : Boolean): (Spec, Boolean, List[String], Boolean)  = {
    val dvg = devinfodvg
    val options = ConfigFct.options_from_configs(devinfoconfigs)
    val dev_spec = dvg.devget_spec(spec_name)
    if (dev_spec.specstatus.unitcreatedp)
      Basicfuns.print_error_fail("I can't reload an uninstalled specification.")
    val old_spec = dev_spec.specspec.get
    val isvalid = !dev_spec.devspec_invalidp
    val dir = unitdir(Specname(spec_name))
    val sub_invalidp = dev_spec.specusing.exists(x => dvg.unit_invalidp(Specname(x)))
    DialogFct.write_status("Reloading the specification ...")
    val new_spec = load_specification_til_ok(spec_name, dir,false) : Spec
    DialogFct.write_status(("Preparing new axioms ..."))

    // Reloading a valid, unchanged specification is allowed but only after confirmation.
    val unchangedp = (new_spec == old_spec)
    if (unchangedp && isvalid && 
      !Basicfuns.print_confirm(lformat("The specification is valid~%~\n                         and has not changed.~%~\n                         Still continue? ")
        )) Basicfuns.fail
    
    val old_sig = old_spec.specsignature
    val new_sig = new_spec.specsignature
    val old_linfos = old_spec.get_all_axiom_linfos_spec(true) 
    val new_linfos = new_spec.get_all_axiom_linfos_spec(false)
    DialogFct.write_status("Checking axioms ...")
    // Data specifications skip the typo check; for others, mapremove keeps the check result of
    // each axiom for which the check does not fail.
    val ax_checks = if(new_spec.basicdataspecp || new_spec.gendataspecp)
                     Nil
                    else 
                     Primitive.mapremove((x: Lemmainfo0)=>x.check_linfo_for_possible_typos,new_linfos)
    
    if(ax_checks.nonEmpty && 
       !Basicfuns.print_confirm(xformat("The specification contains some axioms that may be not correct:~%~{~A~%~}~%Still continue? ",
                                  ax_checks)))
      Basicfuns.fail

    // only_comment_changedp is false for reduceddata, dataasm reduction and dataasm renaming specifications
    DialogFct.write_status("Reloading the specification ...")
    // Comment-only needs a valid spec that changed, a kind other than the three data-ASM kinds,
    // and pairwise-equal axiom goals, names and types. The signature, sub-specs and spec type must
    // also be equal, and no used spec may be invalid.
    val only_comment_changedp = isvalid && 
                                    !unchangedp && 
                                    (!new_spec.reduceddataasmspecp && 
                                    !new_spec.dataasmreductionspecp &&
                                    !new_spec.dataasmrenamingspecp) && 
                                     Primitive.Forall2((l1: Lemmainfo0,l2: Lemmainfo0) => l1.lemmagoal == l2.lemmagoal &&
                                       l1.lemmaname == l2.lemmaname && 
                                       l1.lemmatype == l2.lemmatype,
                                       old_linfos,new_linfos) && 
                                     old_sig == new_sig && !sub_invalidp && 
                                     old_spec.sub_specs ==  new_spec.sub_specs && 
                                     old_spec.spectype == new_spec.spectype

    // No need for check in case theory has not been changed
    val checkp = !only_comment_changedp && !old_sig.signature_subsetp(new_sig)
    // A changed library spec drags along all of its users that are library specs; the fail in the
    // lambda drops non-library users from the list.
    val xtra_reloads = if (dev_spec.libp && !only_comment_changedp) {
      val allusers = dvg.devallusersof(spec_name)
      val all_devs = allusers.map(dvg.devget_spec(_))
      Primitive.mapremove ((dev_spec: Devunit)=> if(dev_spec.libp) dev_spec.specname else Basicfuns.fail,all_devs)
    }
    else Nil
    (new_spec, checkp, xtra_reloads,only_comment_changedp)
  }


// Reloads multiple specifications.
def reload_specifications(spec_names : List[String], doNotAskIfNoInvalids: Boolean): Devgraph = {
  // Same continuation as for one spec, but with no directly changed names and comment-only false,
  // so the comment-only warning never appears.
  val dvg = devinfodvg
  val options = ConfigFct.options_from_configs(devinfoconfigs)
  val (locked_units, reloaded_specs, reloaded_mods, new_dvg)  = dvg.devreloadspecs(spec_names, this)
  val res = reload_specification_cont(locked_units, reloaded_specs, reloaded_mods, new_dvg, Nil, false, options, dvg, doNotAskIfNoInvalids)
  res
}

  // Reloading the current module returns reload_current_module at once. Another module keeps the
  // current state, and a spec first discards all units.
  def devinput_reload_unit_arg(unit_name : Unitname, only_thisp : Boolean = false): Devinfo = {
    val dvg = devinfodvg
    if (!dvg.devgraph_unmodifiedp) 
      Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
    val devinfo1_1 = if(unit_name.modulenamep &&
                        devinfocurrentunitp &&
                        devinfocurrentunit == unit_name) return reload_current_module
                     else if(unit_name.modulenamep) this
                     else devinput_discard_all_units
    // If anything inside fails, the project directory and graph display are refreshed and
    // devinfo1_1 is returned, so earlier discards remain while the reload is dropped.
    Basicfuns.orl(
      {
        if(!unit_name.modulenamep)
          devinfo1_1.ok_to_discard_units()
        // A module reload removes only that unit's info; a spec reload drops all units and all
        // loaded bases.
        val devinfo2 = if(unit_name.modulenamep) devinfo1_1.remove_unitinfo(unit_name)
                       else {
                         val devinfo1_2 = if(devinfo1_1.devinfocurrentunitp) devinfo1_1.devinput_discard_all_units
                                          else devinfo1_1.copy(devinfounits=Nil)
                         devinfo1_2.copy(devinfobases=Nil)
                       }
        val dvg = devinfo2.devinfodvg
        val new_dvg = if(unit_name.modulenamep) devinfo2.reload_module(unit_name.asInstanceOf[Modulename])
                      else devinfo2.reload_specification(unit_name.name,only_thisp)
        OutputFunctions.write_projectdir
        new_dvg.update_jgraph
        // The stored graph is marked modified, so later reloads refuse until a restart.
        val devinfo3 = devinfo2.copy(devinfodvg=new_dvg.setDevmodified(true))
        return devinfo3
      },
      {
        OutputFunctions.write_projectdir
        devinfo1_1.devinfodvg.update_jgraph
        devinfo1_1
      }
    )
  }

  def devinput_reload_this_unit_arg(unit_name: Unitname): Devinfo = devinput_reload_unit_arg(unit_name,  true)
  
  // Besides the graph check, the proof state must pass its check; discarding is confirmed only for
  // a spec, and only_thisp is always true.
  def devinput_reload_current_unit : Devinfo = {
    if (devinfocurrentunitp) {
      val cur_unit = devinfocurrentunit
      val dvg = devinfodvg
      if (!dvg.devgraph_unmodifiedp) Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
      val sysinfo=devinfosysinfo
      sysinfo.check_proofstate;
      if (cur_unit.specnamep) ok_to_discard_units();
      devinput_reload_unit_arg(cur_unit, true)
   }
    else Basicfuns.print_warning_anyfail("You don't have a current unit to reload.")
  }

  // Aborts if nothing can be reloaded or the graph is modified. A single candidate is taken
  // without asking; otherwise the 1-based button number selects from pos_units.
  def reload_unit_ask(only_thisp : Boolean,pos_units : List[Unitname]): Devinfo = {
    
    if (pos_units.isEmpty) Basicfuns.print_warning_fail("You can't reload any units.")
    if (!devinfodvg.devgraph_unmodifiedp) Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")

    ok_to_discard_units()
    val pos_names = pos_units.map(_.pp_unitname)
    val sel_unit = if (1==pos_units.length) pos_units.head
                   else {
                     val n=OutputFunctions.print_buttonlist("Reload Unit","Reload which unit?", pos_names)._1
                     pos_units(n-1) }
    devinput_reload_unit_arg(sel_unit, only_thisp)
  }
  
  // The four commands differ only in the only_thisp flag and the candidate list passed on.
  def devinput_reload_this_unit = reload_unit_ask(true, devinfodvg.possible_reload_units)

  def devinput_reload_unit = reload_unit_ask(false, devinfodvg.possible_reload_units)

  def devinput_reload_module = reload_unit_ask(false, devinfodvg.possible_reload_mods)

  def devinput_reload_specification = reload_unit_ask(false, devinfodvg.possible_reload_specs)
  
  // Unlike the single-unit variant, the fallback refreshes the display and then fails again, so
  // the caller keeps its old state.
  def devinput_reload_units_arg(specnames : List[String]): Devinfo = {
    Basicfuns.orl(
      { 
        if (!devinfodvg.devgraph_unmodifiedp) Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
        val devinfo1 = devinput_discard_all_units
        devinfo1.ok_to_discard_units()
        val devinfo1_2 = if(!devinfo1.devinfocurrentunitp) devinfo1.copy(devinfounits=Nil) 
                         else devinfo1.devinput_discard_all_units
        val devinfo2 = devinfo1_2.copy(devinfobases=Nil)
        val dvg = devinfo2.devinfodvg
        val new_dvg = devinfo2.reload_specifications(specnames, false)
        OutputFunctions.write_projectdir
        new_dvg.update_jgraph
        val devinfo3 = devinfo2.copy(devinfodvg = new_dvg.setDevmodified(true))
        devinfo3},
      {
        OutputFunctions.write_projectdir
        this.devinfodvg.update_jgraph
        Basicfuns.fail
        }
    )
  }

  // The user picks any subset by name, and those names are passed on as specification names.
  def reload_units_ask(pos_units : List[Unitname]): Devinfo = {
    if (pos_units.isEmpty) Basicfuns.print_warning_fail("You can't reload any units.")
    if (!devinfodvg.devgraph_unmodifiedp) 
      Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
    ok_to_discard_units()
    val pos_names = pos_units.map(_.name)
    val sel_specs = OutputFunctions.get_selections("select specifications to reload", pos_names)
    devinput_reload_units_arg(sel_specs)
  }

  def devinput_reload_specifications = reload_units_ask(devinfodvg.possible_reload_specs)
 
  // Loads the specification again from its directory and compares it with the installed one. Any
  // exception, including the fail for an uninstalled spec, becomes an "error" message instead of
  // propagating.
  def check_spec(nam: Unitname): Structuredmessage = {
    try {
        val dvg = devinfodvg
        val unit = dvg.devget_spec(nam.name) 
        if(unit.specspec.isEmpty) Basicfuns.fail
        DialogFct.write_status(lformat("Loading ~A",nam.pp_unitname))
        val a_spec = load_specification_til_ok(nam.name,unitdir(nam),true)
        if(a_spec == unit.specspec.get)
          Structuredmessage("ok",lformat("~A is unchanged",nam.pp_unitname),Nil)
        else
          Structuredmessage("warning",lformat("~A has changed!",nam.pp_unitname),Nil)
        
    }
    catch { case _ : Throwable => Structuredmessage("error",lformat("failed to load ~A",nam.pp_unitname),Nil)
    }
  }
      
  // Module counterpart of check_spec with the same three outcomes.
  def check_mod(nam: Unitname) : Structuredmessage = {
    try {
        val dvg = devinfodvg
        val unit = dvg.devget_mod(nam.name) 
        if(unit.modmodule.isEmpty) Basicfuns.fail
        DialogFct.write_status(lformat("Loading ~A",nam.pp_unitname))
        val a_mod = load_module_til_ok(nam.name,unitdir(nam),true)
        if(a_mod == unit.modmodule.get)
          Structuredmessage("ok",lformat("~A is unchanged",nam.pp_unitname),Nil)
        else
          Structuredmessage("warning",lformat("~A has changed!",nam.pp_unitname),Nil)
    }
    catch { case _ : Throwable => Structuredmessage("error",lformat("failed to load ~A",nam.pp_unitname),Nil)
    }
  }

  // Units that are neither spec nor module names make this fail.
  def check_unit(nam: Unitname) = 
    if(nam.specnamep) check_spec(nam)
    else if(nam.modulenamep) check_mod(nam)
    else Basicfuns.fail

  // Checks every non-library unit in sort_units order and displays the messages, then ends with
  // Basicfuns.fail, so no Devinfo is returned.
  def devinput_check_units = {
    val dvg = devinfodvg
    val nams = dvg.devnonlibunits
    val sonams = Select.sort_units(nams)
    val res = Reload.check_units(sonams, this)
    OutputFunctions.display_smessages("Check Units", res)
    OutputFunctions.write_projectdir
    Basicfuns.fail} 
  

}


/**
 * Mixed into Devgraph; lists the units offered for reloading.
 */
trait ReloadDevgraph {
  this : Devgraph =>
  
  /**
   * Offers specs that are installed or invalid, sorted by name; others are dropped by the fail
   * inside mapremove.
   */
  def possible_reload_specs : List[Unitname] = {
    if (!devgraph_unmodifiedp) Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
    val ex_specs = Primitive.mapremove((dev_spec: Devunit)=>if(dev_spec.specstatus.unitinstalledp ||
                                                       dev_spec.specstatus.unitinvalidp) dev_spec.specname 
                                                else Basicfuns.fail,devspeclist)
    ListFct.sort_strings(ex_specs).map(Specname(_))
  }

  def possible_reload_mods : List[Unitname]= {
    if (!devgraph_unmodifiedp) Basicfuns.print_error_fail("The development graph is modified! Exit and restart.")
    val ex_mods = Primitive.mapremove((dev_mod: Devunit)=>if(dev_mod.modstatus.unitinstalledp ||
                                                      dev_mod.modstatus.unitinvalidp) dev_mod.modname 
                                               else Basicfuns.fail,devmodlist)
    ListFct.sort_strings(ex_mods).map(Modulename(_))
  }
                            
  /**
   * Modules come first, then specifications, each group sorted by name.
   */
  def possible_reload_units : List[Unitname] = possible_reload_mods:::possible_reload_specs
  
}
