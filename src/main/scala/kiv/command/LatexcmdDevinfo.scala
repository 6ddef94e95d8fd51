package kiv.command

import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.gui.{DialogFct, IOFunctions}
import kiv.kivstate.Devinfo
import kiv.latex.{LatexPrint, LatexSym}
import kiv.lemmabase.LemmainfoList
import kiv.printer.Prettyprint.{lformat, xpp}
import kiv.util.Basicfuns
import kiv.util.Statistic

/**
 * The LaTeX output of the current unit: its specification, its theorem base and a proof, each
 * a document NAME.tex in the unit's export directory.
 */
trait LatexcmdDevinfo {
  self: Devinfo =>

  /** The file NAME.tex in the export directory of the current unit, started with the LaTeX header. */
  private def latex_start_file(name: String): String = {
    val dir = Directory.concdir(unitdir(devinfounitname).truename, GlobalFileDirNames.export_subdirectory)
    kiv.gui.file.create_dir_til_ok(Directory(dir))
    val filename = Directory.concdir(dir, name + ".tex")
    kiv.gui.file.overwrite_til_ok(LatexPrint.latex_default_header(), filename)
    filename
  }

  /** Ends the LaTeX document in the file and says where it is. */
  private def latex_end_file(filename: String): Devinfo = {
    kiv.gui.file.write_til_ok(LatexPrint.latex_default_trailor(), filename)
    DialogFct.write_status(lformat("LaTeX written to ~A.", filename))
    self
  }

  /**
   * The specification of the current unit in LaTeX: its sorts, operations with their types,
   * procedures with their types, and axioms.
   */
  def devinput_latex_spec: Devinfo = {
    val spec = devinfosysinfo.sysdatas.dataspec
    val sig = spec.specsignature
    val filename = latex_start_file("specification")
    val ops = sig.opsofsig.map(op => lformat("~A : ~A\\\\~%", LatexSym.latex(xpp(op)), op.typ.latex_basictype))
    val procs = sig.proclist.map(p => lformat("~A : ~A\\\\~%", LatexSym.latex(xpp(p)), p.proctype.latex_procdef_proctype))
    val axioms = spec.axiomlist.map(ax => lformat("{\\bf ~A}:\\\\~%~A~2%", LatexSym.latex(ax.theoremname), ax.theoremseq.latex_seq(false)))
    kiv.gui.file.write_til_ok(lformat("\\section*{~A}~2%{\\bf Sorts:} ~{~A~^, ~}~2%{\\bf Operations:}\\\\~%~{~A~}~%~A~%{\\bf Axioms:}~2%~{~A~}",
      devinfounitname.latex_unitname, sig.sortlist.map(s => LatexSym.latex(xpp(s))), ops,
      if (procs.isEmpty) "" else lformat("{\\bf Procedures:}\\\\~%~{~A~}", procs), axioms), filename)
    latex_end_file(filename)
  }

  /**
   * The theorem base of the current unit in LaTeX: its summary (Lemmabase.short_lemma_statistics),
   * the applications of heuristics, rules and lemmas in its proofs, each lemma (with the
   * applications in its proof) and an index of the lemmas.
   */
  def devinput_latex_base: Devinfo = {
    val base = devinfobase
    val linfos = LemmainfoList.toLemmainfoList(base.thelemmas).sort_lemmas_by_name
    // the proofs go into the bags, where their counts are taken
    val loaded = linfos.map(li => if (!(li.proofexistsp || li.proofstoredp)) li else Basicfuns.orl({
      val (tree, info) = base.load_lemma_proof_til_ok(None, li.lemmaname)
      li.copy(lemmaproofbag = Some(tree), lemmaproofinfobag = Some(info))
    }, li))
    val ((heus, rules, lemmas, patterns), singles) = base.copy(thelemmas = loaded).count_all_base
    val locks = Basicfuns.orl(kiv.gui.file.load_provedstatelocks_til_ok(Directory(unitdir(devinfounitname).truename)), Nil)
    val filename = latex_start_file("theorems")
    kiv.gui.file.write_til_ok(lformat("\\section*{Theorems of ~A}~2%~A~A~2%", devinfounitname.latex_unitname,
      base.short_lemma_statistics, Statistic.print_statistic_one((heus, rules, lemmas, patterns))), filename)
    loaded.zip(singles).foreach { case (li, (_, h, r, l, p)) =>
      Statistic.print_statistic_one_lemma((li, h, r, l, p), locks, devinfounitname.specnamep, base, filename) }
    kiv.gui.file.write_til_ok(LatexPrint.latex_lemmaindex(linfos.map(_.lemmaname)), filename)
    latex_end_file(filename)
  }

  /** A proof of the current unit, chosen by the user, in LaTeX: its goal and each of its steps. */
  def devinput_latex_proof: Devinfo = {
    val base = devinfobase
    val tris = base.thelemmas.filter(li => li.proofexistsp || li.proofstoredp).sortBy(_.lemmaname)
      .map(li => (li.lemmaname, li.lemmagoal, li.lemmacomment))
    if (tris.isEmpty) Basicfuns.print_error_anyfail(lformat("The ~A has no proofs.", devinfounitname.pp_unitname))
    val name = IOFunctions.read_lemmaname("LaTeX of which proof?", tris, devinfounitname.specnamep)._2
    val (tree, _) = base.load_lemma_proof_til_ok(None, name)
    val filename = latex_start_file(name + "-proof")
    kiv.gui.file.write_til_ok(lformat("\\section*{Proof of ~A}~2%~A~2%", LatexSym.latex(name), tree.concl.latex_seq(false)), filename)
    tree.rule_steps.foreach { step =>
      val hist = step.comment.comhist
      kiv.gui.file.write_til_ok(LatexPrint.long_short_print_rule(hist.histgoalno, step.concl, hist.histrulename,
        hist.histheuname, step.subtr.map(_.concl), hist.histrulearg, 0), filename)
    }
    latex_end_file(filename)
  }
}
