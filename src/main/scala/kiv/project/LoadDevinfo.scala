package kiv.project

import java.io.File

import scala.collection.mutable.HashMap

import kiv.command.Replay
import kiv.fileio.{Directory, GlobalFileDirNames, LoadFct}
import kiv.gui.DialogFct
import kiv.heuristic.PatternEntries
import kiv.kivstate._
import kiv.lemmabase.{Instlemmabase, Lemmabase, Speclemmabase}
import kiv.printer.Prettyprint
import kiv.proof.{Seq, Treeinfo}
import kiv.rule.KivRules
import kiv.signature.GlobalSig
import kiv.simplifier.Datasimpstuff
import kiv.util.Basicfuns

trait LoadDevinfo {
  self: Devinfo =>

  /** The theorem base of the installed specification: loaded from its lemma directory, or a new base of its axioms. */
  private def spec_lemmabase(spec_name: String, silentp: Boolean): Lemmabase = {
    val dir = Directory(Specname(spec_name).localunitdir.truename() + GlobalFileDirNames.lemma_subdirectory)
    if (new File(kiv.lemmabase.Basicfuns.base_filename(dir)).exists())
      kiv.lemmabase.Basicfuns.load_lemmabase_til_ok(None, dir, silentp)
    else {
      val spec = devinfodvg.get_spec_dvg(spec_name)
      kiv.lemmabase.Basicfuns.init_lemma_directory(dir).add_some_linfos_fast_nocheck(spec.get_all_axiom_linfos_spec(false))
    }
  }

  /**
   * The devinfo with the unit loaded: its specification or module, theorem base and data
   * (silentp: without asking or reporting).
   */
  def load_unit(unit_name: Unitname, silentp: Boolean): Devinfo = unit_name match {
    case Specname(spec_name) =>
      if (!silentp) DialogFct.write_status(Prettyprint.lformat("Loading specification ~A ...", spec_name))
      val spec = devinfodvg.get_spec_dvg(spec_name)
      val base = spec_lemmabase(spec_name, silentp)
      val specbases = devinfodvg.devallusing(spec_name).map(used =>
        Speclemmabase(used, List(Instlemmabase.default_instlemmabase(spec_lemmabase(used, true)))))
      val datas = Datas(spec, Dataspecdata, spec_name, unit_name.localunitdir, specbases, HashMap(), Nil,
        Datasimpstuff.datanosimp, Nil, Nil, Nil, Nil, spec.specnoethpreds, Nil, Nil, HashMap(), HashMap(),
        (HashMap(), HashMap()), Basicfuns.orl(LoadFct.load_patterns_if_exists(unit_name.localunitdir, spec.currentsig),
          PatternEntries(Nil)), devinfoconfigs, Nil, Nil, Nil, Nil)
      val sysinfo = Systeminfo(unit_name, Noproofstate(false), Predlogiclemmapt, GlobalFileDirNames.empty_name, datas,
        ConfigFct.options_from_configs(devinfoconfigs), 0, 0, 0, 0, Nil, Nil, 0, 0, true, false, Nil, 0,
        Nil, Replay.replay_heuristic, true, Nil, KivRules.rules, Map())
      val csig = spec.currentsig
      GlobalSig.setcurrentsig_unchecked(csig)
      val unit_info = Unitinfo(unit_name, sysinfo, Treeinfo(Seq.null_seq, Nil), base, csig, Nil, Nil, Nil)
      put_unitinfo(unit_info)
    case _ => Basicfuns.print_error_anyfail(Prettyprint.lformat("Loading the ~A is not possible yet.", unit_name.pp_unitname))
  }

  /** Works on the unit: installs it if it is only created, loads it unless it is loaded, and makes it the current unit. */
  def work_on_unit(unit_name: Unitname): Devinfo = {
    val devinfo = unit_name match {
      case Specname(spec_name) => install_spec(spec_name)
      case _ => self
    }
    val devinfo1 = if (devinfo.unit_loadedp(unit_name)) devinfo else devinfo.load_unit(unit_name, devinfononinteractivep)
    val devinfo2 = devinfo1.copy(currentUnit = Some(unit_name))
    DialogFct.write_status(Prettyprint.lformat("Working on ~A.", unit_name.pp_unitname))
    devinfo2
  }
}
