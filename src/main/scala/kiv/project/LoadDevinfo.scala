package kiv.project

import java.io.File

import scala.collection.mutable.HashMap

import kiv.command.Replay
import kiv.fileio.{Directory, GlobalFileDirNames, LoadFct}
import kiv.gui.DialogFct
import kiv.heuristic.PatternEntries
import kiv.kivstate._
import kiv.lemmabase.{AddLemma, Axiomlemma, Instlemmabase, Lemmabase, Speclemmabase}
import kiv.printer.Prettyprint
import kiv.proof.{Seq, Treeinfo}
import kiv.rule.KivRules
import kiv.signature.GlobalSig
import kiv.module.GenerateConditions
import kiv.signature.Currentsig
import kiv.simplifier.Datasimpstuff
import kiv.spec.Spec
import kiv.util.Basicfuns

trait LoadDevinfo {
  self: Devinfo =>

  /**
   * The theorem base of the installed specification: loaded from its lemma directory, or a new
   * base of its axioms, proof obligations and theorems.
   */
  private def spec_lemmabase(spec_name: String, silentp: Boolean): Lemmabase = {
    val dir = Directory(unitdir(Specname(spec_name)).truename() + GlobalFileDirNames.lemma_subdirectory)
    if (new File(kiv.lemmabase.Basicfuns.base_filename(dir)).exists())
      kiv.lemmabase.Basicfuns.load_lemmabase_til_ok(None, dir, silentp)
    else {
      val spec = devinfodvg.get_spec_dvg(spec_name)
      // the order predicates and size functions of a data specification, as a reload sets them
      val datap = spec.basicdataspecp || spec.gendataspecp
      val (vcs, thms, axs_from_vcs) = GenerateConditions.generate_conditions_spec(spec_name, devinfodvg)
      // the generation principles of the specification's sorts, for structural induction
      val cgens = spec.top_cgens
      val gens = cgens.map(AddLemma.create_new_gen_linfo(_, cgens.length > 1, Axiomlemma))
      kiv.command.SimplifierCmd.add_initial_simplifierrules(spec, kiv.lemmabase.Basicfuns.init_lemma_directory(dir)
        .add_some_linfos_fast_nocheck(spec.get_all_axiom_linfos_spec(false) ::: gens ::: axs_from_vcs ::: vcs ::: thms))
        .set_specheuinfo_base(kiv.lemmabase.Specheuinfo(if (datap) spec.lessprdlist else Nil, if (datap) spec.sizefctlist else Nil, Nil, Nil))
    }
  }

  /** The theorem base of the installed module: loaded from its lemma directory, or made of its declarations and proof obligations. */
  private def module_lemmabase(mod_name: String, silentp: Boolean): Lemmabase = {
    val dir = Directory(unitdir(Modulename(mod_name)).truename() + GlobalFileDirNames.lemma_subdirectory)
    if (new File(kiv.lemmabase.Basicfuns.base_filename(dir)).exists())
      kiv.lemmabase.Basicfuns.load_lemmabase_til_ok(None, dir, silentp)
    else GenerateConditions.gen_and_save_enrich_or_normal_conditions(devinfodvg.get_module_dvg(mod_name), devinfodvg, dir,
      devinfodvg.currentsig_unit(Modulename(mod_name)))._1
  }

  /**
   * The devinfo with the unit loaded: its specification or module, theorem base and data
   * (silentp: without asking or reporting).
   */
  def load_unit(unit_name: Unitname, silentp: Boolean): Devinfo = unit_name match {
    case Specname(spec_name) =>
      if (!silentp) DialogFct.write_status(Prettyprint.lformat("Loading specification ~A ...", spec_name))
      val spec = devinfodvg.get_spec_dvg(spec_name)
      // the parser abbreviations of the unit's folder (none if it has no abbreviations file)
      kiv.parser.Parse.set_parser_abbreviations(LoadFct.load_and_set_parser_abbreviations_if_exist(unit_name.localunitdir,
        devinfodvg.getokdevspecs(spec_name), devinfodvg.get_devspec(spec_name).specusing)._2)
      put_loaded_unit(unit_name, spec, Dataspecdata, spec_lemmabase(spec_name, silentp), devinfodvg.devallusing(spec_name), devinfodvg.spec_whole_signature(spec_name).toCurrentsig)
    case Modulename(mod_name) =>
      // the unit's specification is the implementation; the lemmas of the import specification and
      // of the specifications it uses may be applied
      if (!silentp) DialogFct.write_status(Prettyprint.lformat("Loading module ~A ...", mod_name))
      val module = devinfodvg.get_module_dvg(mod_name)
      val imp = devinfodvg.impspecname(mod_name)
      put_loaded_unit(unit_name, module.implemspec, Datamodule(module, module.implemspec.decllist.map(_.declprocdecl)),
        module_lemmabase(mod_name, silentp), imp :: devinfodvg.devallusing(imp), devinfodvg.currentsig_unit(unit_name))
    case _ => Basicfuns.print_error_anyfail(Prettyprint.lformat("Loading the ~A is not possible yet.", unit_name.pp_unitname))
  }

  /** The recursive definitions of the specification (see Spec.splitspec; none where it has no parts, e.g. a refinement). */
  private def recdefs_of(spec: Spec, name: String, base: Lemmabase, subbases: List[Speclemmabase]) =
    Instlemmabase.recdefs_of(try spec.splitspec(name, base, subbases, false) catch { case _: kiv.util.Typeerror => Nil }, base)

  /** The lemma bases of the used specifications: a loaded one's as it is now, with the changes not yet saved, else as saved. */
  private def used_specbases(used: List[String]): List[Speclemmabase] = {
    // a used instantiated or actualized specification sees the base of its generic specification
    // through its mapping: one more instance of that base, named after it
    val instances = used.map(devinfodvg.get_spec_dvg).filter(s => s.instantiatedspecp || s.actualizedspecp)
    used.map { u =>
      val base = devinfounits.find(_.unitinfoname == Specname(u)).fold(spec_lemmabase(u, true))(_.unitinfobase)
      Speclemmabase(u, Instlemmabase.default_instlemmabase(base).copy(instlbrecdefs = recdefs_of(devinfodvg.get_spec_dvg(u), u, base, Nil)) ::
        instances.filter(_.parameterizedspec.specname == u).map(Instlemmabase.instance_lemmabase(_, base)))
    }
  }

  /** The devinfo with the bases of the specifications that the loaded unit uses as they are now, in its devinfobases entry. */
  def with_current_specbases(unit_name: Unitname): Devinfo =
    copy(devinfobases = devinfobases.map { case (name, used, bases) =>
      if (name != bases_name(unit_name)) (name, used, bases)
      else (name, used, bases.filterNot(b => used.exists(_._1 == b.speclbname)) ::: used_specbases(used.map(_._1))) })

  /** The name of the unit's entry in devinfobases: its specification's, a module's import specification's. */
  private def bases_name(unit_name: Unitname): String =
    if (unit_name.specnamep) unit_name.name else devinfodvg.impspecname(unit_name.name)

  /** The devinfo with the unit's data, theorem base and signature, the lemma bases of the used specifications with it. */
  private def put_loaded_unit(unit_name: Unitname, spec: Spec, datadata: Datadata, base: Lemmabase, used: List[String],
                              csig: Currentsig): Devinfo = {
    val specbases = used_specbases(used)
    val datas = Datas(spec, datadata, unit_name.name, unitdir(unit_name), specbases, HashMap(), Nil,
      Datasimpstuff.datanosimp, Nil, Nil, Nil, Nil, spec.specnoethpreds, Nil, Nil, HashMap(), HashMap(),
      (HashMap(), HashMap()), Basicfuns.orl(LoadFct.load_patterns_if_exists(unitdir(unit_name), csig),
        PatternEntries(Nil)), devinfoconfigs, Nil, Nil, Nil, Nil)
    val options = ConfigFct.options_from_configs(devinfoconfigs)
    // under the option "Ruleset: Use heap assignments" assign right and left are the heap rules
    val rules = if (!options.useheapasgp) KivRules.rules
                else KivRules.rules.map(r => if (r eq KivRules.assign_r_rule) KivRules.heap_assign_r_rule
                                             else if (r eq KivRules.assign_l_rule) KivRules.heap_assign_l_rule else r)
    val sysinfo0 = Systeminfo(unit_name, Noproofstate(false), Predlogiclemmapt, GlobalFileDirNames.empty_name, datas,
      options, 0, 0, 0, 0, Nil, Nil, 0, 0, true, false, Nil, 0,
      Nil, kiv.command.Heuristics.all_heuristics, true, Nil, rules, Map())
    GlobalSig.setcurrentsig_unchecked(csig)
    // the simplifier, forward, cut and elimination rules of the unit's base and of the used specifications,
    // and their rewrite lemmas
    // and the unfold lemmas of the unit's own recursive definitions
    val recdefs = recdefs_of(spec, unit_name.name, base, specbases)
    val sysinfo = sysinfo0.adjust_sysinfo_simpstuff(base, devinfodvg).compute_context_rewrite_sysinfo(base, recdefs)
    val unit_info = Unitinfo(unit_name, sysinfo, Treeinfo(Seq.null_seq, Nil), base, csig, recdefs, Nil, Nil)
    // the bases seen by the unit's specification (a specification's own base with them), kept in
    // devinfobases for update_simprules_switch_unit
    val own = if (unit_name.specnamep) List(Speclemmabase(bases_name(unit_name), List(Instlemmabase.default_instlemmabase(base)))) else Nil
    put_unitinfo(unit_info).copy(devinfobases = (bases_name(unit_name), used.map(u => (u, Nil)), own ::: specbases) ::
                                                devinfobases.filterNot(_._1 == bases_name(unit_name)))
  }

  /**
   * Installs the created module (and its export and import specification if they are only
   * created): its module file is parsed, its proof obligations are generated and kept with its
   * declarations in its new theorem base, and the module is kept in the development graph.
   */
  private def install_module(mod_name: String): Devinfo = {
    val dev_mod = devinfodvg.devget_mod(mod_name)
    if (!dev_mod.modstatus.unitcreatedp) self
    else {
      val devinfo0 = install_spec(dev_mod.modexport).install_spec(dev_mod.modimport)
      DialogFct.write_status(Prettyprint.lformat("Installing module ~A ...", mod_name))
      val unit_name = Modulename(mod_name)
      val module = devinfo0.load_module_til_ok(mod_name, unitdir(unit_name), devinfononinteractivep)
      module.check_okmodule.foreach(msg => Basicfuns.print_error_anyfail(msg))
      val dvg = devinfo0.devinfodvg
      val conds = module.generate_conditions_module(dvg)
      val decls = module.implemspec.decllist
      val dvg1 = dvg.devmod_install(mod_name, module, decls.map(_.declprocdecl), conds.map(_.theoremseq), false).setDevmodified(true)
      GenerateConditions.save_as_lemma(conds, decls, Directory(unitdir(unit_name).truename() + GlobalFileDirNames.lemma_subdirectory),
        dvg1.currentsig_unit(unit_name))
      val devinfo = devinfo0.copy(devinfodvg = dvg1).save_devgraph_if_necessary
      if (!devinfononinteractivep) devinfo.show_davinci_graph_with_status()
      DialogFct.write_status(Prettyprint.lformat("Module ~A installed; proof obligations: ~A.", mod_name,
        if (conds.isEmpty) "none" else conds.map(_.theoremname).mkString(", ")))
      devinfo
    }
  }

  /** Works on the unit: installs it if it is only created, loads it unless it is loaded, and makes it the current unit. */
  def work_on_unit(unit_name: Unitname): Devinfo = {
    val devinfo = unit_name match {
      case Specname(spec_name) => install_spec(spec_name)
      case Modulename(mod_name) => install_module(mod_name)
      case _ => self
    }
    // a newly loaded unit gets its spec lemma bases, simplifier rules and SMT data; a loaded one those of the
    // used specifications' bases as they are now
    val devinfo1 = if (devinfo.unit_loadedp(unit_name)) devinfo.with_current_specbases(unit_name)
                   else devinfo.load_unit(unit_name, devinfononinteractivep)
    val devinfo2 = devinfo1.copy(currentUnit = Some(unit_name)).update_simprules_switch_unit
    DialogFct.write_status(Prettyprint.lformat("Working on ~A.", unit_name.pp_unitname))
    devinfo2
  }
}
