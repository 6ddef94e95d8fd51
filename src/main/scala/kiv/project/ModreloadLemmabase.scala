package kiv.project

import kiv.fileio.{Directory, LoadFct}
import kiv.gui.DialogFct
import kiv.kivstate.{Datadata, Datamodule, Devinfo, Options}
import kiv.kivstate.ConfigFct.options_from_configs
import kiv.lemmabase._
import kiv.lemmabase.LemmainfoList._
import kiv.lemmabase.Basicfuns.{lockdir_wait, unlockdir, unlockdir_fail}
import kiv.module.Module
import kiv.printer.Prettyprint._
import kiv.prog.Anydeclaration
import kiv.signature.Currentsig
import kiv.spec.Theorem
import kiv.util.Basicfuns._
import Modreload._

trait ModreloadLemmabase {
   self: Lemmabase =>

/* The next functions deal with a basic change of the lemmabase base due to a reload.
   This can either be verification conditions that have to be added or deleted, or it can
   be theorems which have to be proven in the changed context. */

 /* change_base_after_reload_module, change_and_save_base

changes the base after reload of a module.  The module itself
has already been reloaded at this point, old/new_module
give the old/new module. The lemma base update requires the following steps:
- Install the new declarations and verification conditions of the module,
- Re-translate all user theorems into the new environment and replace
the current user theorems by these.
- Delete the proofs that are no longer valid and rename the remaining proof files. */
  def change_base_after_reload_module(mod_name: Modulename, silentp: Boolean, new_conds: List[Theorem],
                                      new_module: Module, old_module: Module, new_decls: List[Anydeclaration],
                                      options:Options, devinfo: Devinfo) : Unitchange = {
    val dvg = devinfo.devinfodvg
    /* Generate lemma infos from the new declarations and conditions. */
    val ax0_all  = new_decls.map(AddLemma.create_new_decl_linfo(_,Axiomlemma))
    val vc_all   = new_conds.map(AddLemma.create_new_theo_linfo(_,Obligationlemma))

    /* The signature invalidtag must be kept to avoid accidental deletion of the lemmas. */
    val sig        = new_module.module_and_restriction_signature
    val dir        = devinfo.unitdir(mod_name)
    val seqthms    = LoadFct.load_theorems_from_sequents_til_ok(
      Some(this),sig.toCurrentsigWithKeep,mod_name,dir,options,dvg,Nil,Nil)
    val thms_all   = seqthms.map(AddLemma.create_new_theo_linfo(_,Userlemma))

    /* Update base with these theorems, i.e. replace the old lemmabase with new lemmas .. */
    update_base_unit(mod_name,ax0_all,vc_all,thms_all,sig,new_module.implemspec.annotations,
      options:Options,dvg)
  }

  /* Workhorse of the modulereload. New conditions and new module are given, base
   changes are computed and executed. */
  def change_and_save_base(mod_name: Modulename, new_conds: List[Theorem],
                           new_module: Module, old_module: Module, new_decls: List[Anydeclaration],
                           mod_dir: Directory, options: Options, devinfo: Devinfo, csig:Currentsig) = {
    val dir      = lemmadir
    val dvg      = devinfo.devinfodvg
    lockdir_wait(dir)
    orl ({
      // Only the reloaded base is used; the first element of the pair is ignored.
      val base0    = reload_lemmabase_if_necessary(Some(csig))._2

      val lmnames = base0.thelemmas.filter(_.strongvalidp).lemmanames
      val unitchange = base0.change_base_after_reload_module(mod_name,false,new_conds,
        new_module,old_module,new_decls,options,devinfo)
      val Unitchange(_,_,base1,to_rename,proofs_to_del,siginvalidmsgs) = unitchange

      /* Find number of theorems, which are now invalid/siginvalid/strongvalid .. */
      val siginv_new = base1.thelemmas.count(_.is_siginvalid)
      val siginv_old = base0.thelemmas.count(_.is_siginvalid)
      // Siginvalid lemmas are excluded here, so each lemma is counted in at most one of the two
      // categories.
      val inv_new    = base1.thelemmas.count({x => !x.is_siginvalid && !x.strongvalidp})
      val inv_old    = base0.thelemmas.count({x => !x.is_siginvalid && !x.strongvalidp})

      /* Confirm whether we should still go on. */
      val str = lformat("Result of reloading Module ~A:~2%~\n                                siginvalid: ~3D, other invalid: ~3D, deleted proofs: ~3D.",
        mod_name.name,siginv_new - siginv_old,(inv_new - inv_old).max(0),proofs_to_del.length)
      change_and_save_base_confirm(str,siginvalidmsgs)

    DialogFct.write_status(lformat("Saving theorem base for Module ~A",mod_name.name))
    // Obsolete proof files are removed first, so the rename step only sees surviving proofs.
    val base2 = base1.delete_lemmas_proof_files_nolock(proofs_to_del)
    /* Now only rename should be left */
    val base = RenameLemmas.rename_lemmas_files_nolock(base2,to_rename)
    // The base is saved after renaming so the stored lemma base matches the renamed files; the saved base is returned.
    val saved = base.save_lemmabase(base.lemmadir)

    unlockdir(dir)
    saved
  },

    /* On failure the lock on the lemma directory is released. */
    unlockdir_fail(dir))}

/* Reload the module mod_name. The management of the lemmabase happens here
    together with checks.

    The lemma base is self, the module name mod_name, the directory dir
    and the devinfo are given as parameters.
    ok_lemdir is the current lemma directory tag. If it differs from the
    one in base, we offer to change the directory. */

  def reload_the_module(mod_name:Modulename,dir:Directory,devinfo:Devinfo): (Datadata, Lemmabase, Devgraph) = {
    val dvg = devinfo.devinfodvg
    val options = options_from_configs(devinfo.devinfoconfigs)
    // the lemma dir from dir needs to correspond to the lemmadir in base, if not, offer to change the lemmadir
    val ok_lemdir = dir.lemmadir_dir
    // Declining aborts the reload. Accepting works on a copy with the corrected directory, and
    // self is left unchanged.
    val base = if (lemmadir!=ok_lemdir) {
      if (!print_confirm(lformat("The directory of the lemmabase is ~A~%~\n                                                 but should be ~A. ~2% Change the directory?",
        lemmadir,ok_lemdir)))
        fail
      else copy(lemmadir = ok_lemdir)
    } else this

    val dev_mod   = dvg.devget_mod(mod_name.name)
    /* Only an installed module can be reloaded. */
    if(dev_mod.modstatus.unitcreatedp) print_error_fail("I can't reload a module that is not installed.")
    val old_module     = dev_mod.modmodule.get
    val new_module     = devinfo.load_module_and_restriction(mod_name.name,dir)
    val unchangedp     = new_module == old_module

    // An invalid module is always reloaded. An unchanged, valid one needs confirmation.
    if(unchangedp && !dev_mod.devmod_invalidp && !print_confirm("The module hasn't changed. Still continue?"))
      fail

    /* Generate the verification conditions for the new module and install them. */
    val new_conds      = new_module.generate_conditions_module(dvg)
    val new_decls      = new_module.implemspec.decllist
    val new_unipdl     = new_decls.map(_.declprocdecl)
    val seqs           = new_conds.map(_.theoremseq)

    // The old entry is uninstalled before the new module is installed under the same name.
    val dvg2  = dvg.devmod_uninstall (mod_name.name)
    val new_dvg = dvg2.devmod_install (mod_name.name,new_module,new_unipdl,seqs,false)

    val new_devmod = new_dvg.devget_mod(mod_name.name)

    /* Both the export and the import specification must be valid. */
    if (new_dvg.unit_invalidp(Specname(new_devmod.modexport)) ||
      new_dvg.unit_invalidp(Specname(new_devmod.modimport)))
      print_error_fail(lformat("The export and import specification are not both valid!~%~\n"+
                               "                                     You must reload them before you can reload the module."))

    /* Compute now new base, new_base. */
    val csig = new_dvg.currentsig_unit(mod_name)
    val new_base = base.change_and_save_base(mod_name,new_conds,
                              new_module, old_module, new_decls,
                              dir,options,devinfo,csig)
    new_dvg.add_modulesig_dvg(mod_name.name)
    (Datamodule(new_module,new_unipdl),new_base,new_dvg)
  }
}
