/*
 * Adds to Devinfo the loaders for a unit's module and specification files, plus the menu for
 * choosing an external proof. Both loaders read a fixed file name under dir and parse it against
 * the specs that the development graph reports as usable. On error, each loader fails without a
 * dialog when silentp is set and otherwise asks the user to retry. The specification loader also
 * installs parser abbreviations first and checks the spec's named axioms before accepting it.
 */
package kiv.fileio

import java.io.File

import kiv.gui._
import kiv.kivstate._
import kiv.module.Module
import kiv.parser._
import kiv.printer.Prettyprint
import kiv.project.{Modulename, Specname}
import kiv.spec.{Spec, TheoremList}
import kiv.util._

trait LoadFctDevinfo {
  this: Devinfo =>

  /**
   * mod_name only appears in the error dialog; the file read is always the module file under dir.
   * With silentp set, any error throws Basicfuns.fail without asking.
   */
  def load_module_til_ok(mod_name : String, dir : Directory, silentp : Boolean) : Module = {val file_name = Directory.concdir(dir.truename,GlobalFileDirNames.module_file_name)
    val dvg = devinfodvg
    val goo_specs = dvg.getokdevspecs
    try {val str = file.read_file_into_string(file_name)
         Parse.parse_module(str, goo_specs)}
    catch {case e => 
      if (silentp || !DialogFct.confirm(Prettyprint.lformat("I can't load the module ~A from ~%~A~2%~A~2%Try again?",mod_name,file_name, e))) 
        throw Basicfuns.fail
         else load_module_til_ok(mod_name, dir,silentp)}
  }

  def load_specification_til_ok_rec(rec_count : Int,spec_name : String, dir : Directory,silentp : Boolean) : Spec = {
    val file_name = Directory.concdir(dir.truename,GlobalFileDirNames.specification_file_name)
    val dvg = devinfodvg
    val good_specs = dvg.getokdevspecs(spec_name)
    val opts = ConfigFct.options_from_configs(devinfoconfigs)
    val usedspecnames = dvg.get_devspec(spec_name).specusing
    // Parser abbreviations from dir are installed first, over the signatures of the specs this
    // spec uses, so the parse below can use them.
    kiv.fileio.LoadFct.load_and_set_parser_abbreviations_if_exist(dir, good_specs, usedspecnames)

    def error_or_spec = try {
      var str = file.read_file_into_string(file_name)
      Parse.set_parserinfo(str, file_name)
      // Carriage returns (char 13) become spaces, so files with CRLF line ends parse like files
      // with LF line ends.
      str = str.replace(MoreStringFct.int_To_char(13)," ")
      val the_spec = Parse.parse_spec(str, spec_name, good_specs)
      val axs0 = the_spec.top_namedaxioms
      // The named axioms are adjusted under this spec's name and checked with axiomsp true, no
      // lemma base and no names to avoid. A check message becomes a Left, just like a thrown
      // error.
      val axs = TheoremList.toTheoremList(axs0).adjust_loaded_theorems(new Specname(spec_name), false)
      val opterrmsg = TheoremList.toTheoremList(axs).check_and_adjust_theorems(new Specname(spec_name), opts,
        None,
        dvg, true, Nil, Nil)
      if (opterrmsg.isEmpty) Right(the_spec) else Left(opterrmsg.get)
      }
    catch {case e => 
      System.err.println("Could not load "+spec_name)
      e.printStackTrace()
      // With silentp set, the original throwable is rethrown unchanged. Otherwise its text goes to
      // the retry dialog.
      if (silentp) throw e else Left(e.toString)}

    // A Left leads to a retry when the user confirms and to Basicfuns.fail otherwise. rec_count
    // grows by one per retry.
    error_or_spec match {
      case Left(errormsg) if DialogFct.confirm(Prettyprint.lformat("I can't load the specification ~A from ~%~A~2%~A~2%Try again?",spec_name,file_name,errormsg))
      => load_specification_til_ok_rec(1+rec_count, spec_name,dir,silentp)
      case Left(errorward) => throw Basicfuns.fail
      case Right(sp) => sp}}

  def load_specification_til_ok(spec_name: String,dir : Directory,silentp : Boolean) = load_specification_til_ok_rec(0,spec_name,dir,silentp)

/**
 * Shows a menu whose first entry picks a proof file directly through LoadFct.read_proofname; the
 * other entries are the installed specs, then the modules, each sorted. For a chosen unit, its
 * lemma base is loaded and the lemmas with a stored or existing proof are offered. The result is
 * the proof file under that unit's lemma directory. Button numbers start at 1 with the extern
 * entry, so unit k of all_units is button k+2, hence resno-1-1.
 */
def read_extern_proofname: File = {
  val dvg = devinfodvg
  val sysinfo = devinfosysinfo
  val all_specs = ListFct.sort_strings(dvg.devinstalledspecs)
  val all_mods = ListFct.sort_strings(dvg.devinstalledmods)

  val all_units = all_specs.map(new Specname(_)) ::: all_mods.map(new Modulename(_))
  val unit_nams = all_units.map(_.pp_unitname)
  val header = Prettyprint.lformat("Select the unit from which to load the proof.")
  val resno=OutputFunctions.print_buttonlist("Read Proof",header,"### Extern proof from file ###" :: unit_nams)._1
  if (1==resno) LoadFct.read_proofname() else {
       val sel_unit = all_units(resno-1-1)
       val dir = unitdir(sel_unit)
       val lem_dir = dir.lemmadir_dir
       val extern_base = kiv.lemmabase.Basicfuns.load_dl_lemmabase_til_ok(lem_dir,None,false)
       val extern_treelems = extern_base.thelemmas.filter(lem => lem.proofstoredp || lem.proofexistsp)
       val extern_rest_names = extern_treelems.map(_.lemmaname)
       // When the unit has no such lemmas, print_info_fail reports this.
       if (extern_rest_names.isEmpty) 
	 Basicfuns.print_info_fail("View Extern Proof",Prettyprint.lformat("~A contains no proofs.",sel_unit.pp_unitname))
       val same_lemma_existsp = extern_rest_names.contains(sysinfo.proofname)
       val pre_menu = if (same_lemma_existsp) List("### Proof for lemma with same name ###") else Nil
       
       val res=OutputFunctions.read_name2("Extern Proof",Prettyprint.lformat("Select a lemma from ~A.",unit_nams(resno-1-1)),pre_menu,extern_rest_names)
       val pos = res._1
       // If a lemma named like sysinfo.proofname exists, an extra first menu entry is shown, and
       // position 1 then selects that name instead of res._2.
       file.FileOperations(file.resolveKIVPath(lem_dir)) / ((if(same_lemma_existsp && 1 ==  pos) sysinfo.proofname else res._2) + GlobalFileDirNames.proof_string)
  }}

}
