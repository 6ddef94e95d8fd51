package kiv.util

import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmabase
import kiv.printer.Prettyprint
import kiv.project.{Devunit, Modulename, Specname, Unitname}

trait StatisticDevinfo {
  self: Devinfo =>

  /** The number of lines of the file; 0 if it cannot be read. */
  private def file_lines(filename: String): Int =
    try MoreStringFct.number_of_lines(kiv.fileio.file.read_file_into_string(filename))
    catch { case Failure | _: java.io.IOException | _: Fileerror => 0 }

  private def specunitname(u: Devunit): Unitname = Specname(u.specname)
  private def modunitname(u: Devunit): Unitname = Modulename(u.modname)

  /** Whether the unit is a data type specification (its axioms are generated). */
  private def datap(u: Devunit): Boolean =
    Basicfuns.orl(u.specspec.exists(spec => spec.basicdataspecp || spec.gendataspecp), false)

  /**
   * A specification's row: name, data type specification, library, lines of its file, axioms,
   * operations (with procedures) and sorts of its own signature (not in a used specification's).
   */
  private def spec_statistic(u: Devunit): (String, Boolean, Boolean, Int, Int, Int, Int) = {
    val spec = u.specspec
    val axioms = Basicfuns.orl(spec.map(_.axiomlist.length).getOrElse(0), 0)
    val used = devinfodvg.devspeclist.filter(s => u.specusing.contains(s.specname)).flatMap(_.specspec).map(_.specsignature)
    def own[A](entries: kiv.signature.Signature => List[A], sig: kiv.signature.Signature) = entries(sig).count(x => !used.exists(entries(_).contains(x)))
    val (ops, sorts) = Basicfuns.orl(spec.map(sp => (own(s => s.opsofsig ::: s.proclist, sp.specsignature), own(_.sortlist, sp.specsignature))).getOrElse((0, 0)), (0, 0))
    (u.specname, datap(u), u.libp, file_lines(unitfile(specunitname(u))), axioms, ops, sorts)
  }

  /** A module's row: name, lines of its file, lines of its procedure declarations, procedures. */
  private def mod_statistic(u: Devunit): (String, Int, Int, Int) = {
    val decls = Basicfuns.orl(u.specdecls, Nil)
    val decllines = if (decls.isEmpty) 0 else MoreStringFct.number_of_lines(Prettyprint.xpp(decls))
    (u.modname, file_lines(unitfile(modunitname(u))), decllines, decls.length)
  }

  private def sum_specs(name: String, rows: List[(String, Boolean, Boolean, Int, Int, Int, Int)]) =
    (name, false, false, rows.map(_._4).sum, rows.map(_._5).sum, rows.map(_._6).sum, rows.map(_._7).sum)

  private def sum_mods(name: String, rows: List[(String, Int, Int, Int)]) =
    (name, rows.map(_._2).sum, rows.map(_._3).sum, rows.map(_._4).sum)

  /** The lemma base of the unit, if the unit is installed and its base can be loaded. */
  private def unit_base(unit_name: Unitname, installedp: Boolean): Option[Lemmabase] =
    if (!installedp) None
    else Basicfuns.orl(Some(kiv.lemmabase.Basicfuns.load_lemmabase_til_ok(None, unitlemmadir(unit_name), true)), None)

  /**
   * The statistics of the project: the specifications and modules (summary rows and one row per
   * unit, see Statistic.pp_project_statistic), the proofs of their theorem bases (see
   * Statistic.count_all_proofsteps), and per unit with declarations or programs in its theorems:
   * name, declarations, lines of declarations, programs and lines of programs.
   */
  def compute_project_statistic: ((List[(String, Boolean, Boolean, Int, Int, Int, Int)], List[(String, Boolean, Boolean, Int, Int, Int, Int)],
                                   List[(String, Int, Int, Int)], List[(String, Int, Int, Int)]),
                                  (List[(String, Boolean, Boolean, Int, Int, Int, Int)], List[(String, Boolean, Boolean, Int, Int, Int, Int)],
                                   List[(String, Boolean, Boolean, Int, Int, Int, Int)]),
                                  List[(String, Int, Int, Int, Int)]) = {
    val dvg = devinfodvg
    val specs = dvg.devspeclist.sortBy(_.specname)
    val mods = dvg.devmodlist.sortBy(_.modname)
    val specrows = specs.map(spec_statistic)
    val modrows = mods.map(mod_statistic)
    val (libspecs, nonlibspecs) = specrows.partition(_._3)
    val specsums = List(sum_specs("nonlib specs", nonlibspecs), sum_specs("lib specs", libspecs), sum_specs("all specs", specrows))
    val modsums = if (modrows.isEmpty) Nil else List(sum_mods("all modules", modrows))

    val specbases = specs.flatMap(u => unit_base(specunitname(u), u.specstatus.unitinstalledp).map(base => (specunitname(u), datap(u), u.libp, base)))
    val modbases = mods.flatMap(u => unit_base(modunitname(u), u.modstatus.unitinstalledp).map(base => (modunitname(u), false, u.libp, base)))
    val proofs = Statistic.count_all_proofsteps(specbases, modbases)

    val units: List[(Devunit, Unitname)] = specs.map(u => (u, specunitname(u))) ::: mods.map(u => (u, modunitname(u)))
    val bases = (specbases ::: modbases).map(x => (x._1, x._4)).toMap
    val progs = units.flatMap { case (u, un) =>
      val decls = Basicfuns.orl(u.specdecls, Nil)
      val decllines = if (decls.isEmpty) 0 else MoreStringFct.number_of_lines(Prettyprint.xpp(decls))
      val (_, nprogs, proglines) = bases.get(un).map(base => Basicfuns.orl(base.count_base_progs(un), (un, 0, 0))).getOrElse((un, 0, 0))
      if (decls.isEmpty && nprogs == 0) Nil else List((un.name, decls.length, decllines, nprogs, proglines))
    }
    ((specsums, nonlibspecs ::: libspecs, modsums, modrows), proofs, progs)
  }

  /** Shows the statistics of the project: its specifications and modules, and the proofs of their theorem bases. */
  def devinput_project_statistic: Devinfo = {
    val (units, proofs, _) = compute_project_statistic
    DialogFct.display("Project statistic", Statistic.pp_project_statistic(units) + Statistic.pp_proofsteps(proofs))
    self
  }
}
