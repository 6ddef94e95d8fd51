package kiv.lemmabase

import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.kivstate.Systeminfo
import kiv.printer.Prettyprint.lformat
import kiv.signature.Currentsig
import kiv.util.Primitive.{detintersection, detunion}
import LemmainfoList.toLemmainfoList

/** Deleting lemmas and proofs, invalidating proofs, reloading, and the checks over the proofs of a base. */
trait ChangeLemmabase { self: Lemmabase =>

  /** The base with its own changes on top of the base saved meanwhile; the flag tells whether the saved one changed. */
  def reload_lemmabase_if_necessary(optcsig: Option[Currentsig]): (Boolean, Lemmabase) = {
    val f = new java.io.File(Basicfuns.base_filename(lemmadir))
    if (!f.exists) (false, this)
    else {
      val saved = Basicfuns.load_lemmabase_no_fuss_locks(lemmadir)
      if (saved.thelemmas == thelemmas.remove_trees_h(true)) (false, this)
      else (true, merge_lemmabase(saved))
    }
  }

  /** The lemmas using one of the names get Usedchanged for them. */
  private def mark_users(names: List[String], lemmas: List[Lemmainfo0]): List[Lemmainfo0] =
    lemmas.map { li =>
      val hit = detintersection(li.usedlemmas, names)
      val old = li.validity.collect { case Usedchanged(ns) => ns }.flatten
      if (hit.isEmpty) li else li.copy(validity = Usedchanged(detunion(old, hit)) :: li.validity.filterNot(_.usedchangedp))
    }

  /** Deletes the named lemmas with their proofs and saves the base; their users become invalid. */
  def delete_lemmas(names: List[String], sysinfo: Systeminfo, csig: Currentsig): Lemmabase = {
    Basicfuns.lockdir_wait(lemmadir)
    try {
      val base1 = delete_lemmas_proof_files_nolock(names)
      base1.copy(thelemmas = mark_users(names, base1.thelemmas.filterNot(li => names.contains(li.lemmaname))),
                 addedlemmas = base1.addedlemmas.filterNot(names.contains(_)),
                 modifiedlemmas = base1.modifiedlemmas.filterNot(names.contains(_)))
        .save_lemmabase(lemmadir)
    } finally Basicfuns.unlockdir(lemmadir)
  }

  /** Deletes the proofs of the named lemmas and saves the base; their users become invalid. */
  def delete_some_lemma_proofs(names: List[String], csig: Currentsig): Lemmabase = {
    Basicfuns.lockdir_wait(lemmadir)
    try {
      val base1 = delete_lemmas_proof_files_nolock(names)
      base1.copy(thelemmas = mark_users(names, base1.thelemmas)).save_lemmabase(lemmadir)
    } finally Basicfuns.unlockdir(lemmadir)
  }

  /** Marks the proofs of the named lemmas as to be checked again (their sequent counts as changed) and saves the base. */
  def invalidate_some_lemma_proofs(names: List[String], csig: Currentsig, interactive: Boolean): Lemmabase = {
    Basicfuns.lockdir_wait(lemmadir)
    try copy(thelemmas = mark_users(names, thelemmas.map(li =>
                           if (names.contains(li.lemmaname) && li.proofexistsp && !li.validity.contains(Seqchanged))
                             li.copy(validity = Seqchanged :: li.validity)
                           else li)),
             modifiedlemmas = detunion(modifiedlemmas, names)).save_lemmabase(lemmadir)
    finally Basicfuns.unlockdir(lemmadir)
  }

  /** For each used lemma that is not in the base: the lemma and a message. */
  def get_bad_used_lemmas(linfo: Lemmainfo0): List[(String, String)] =
    linfo.usedlemmas.filterNot(thelemmas.lemma_name_exists(_)).map(na =>
      (linfo.lemmaname, lformat("The proof of ~A uses the theorem ~A, which does not exist.~%", linfo.lemmaname, na)))

  /**
   * For each lemma with a proof: the lemma, "fail" if its proof info cannot be read and "ok"
   * otherwise, and the goals of the simplifier, elimination and forward rules, declarations,
   * induction principles and well-founded predicates the proof used, and the sequents of the
   * specifications' theorems it applied (as CheckProofs.check_proofs_rest reads them, at 6).
   */
  def get_used_properties_base_complex(csig: Currentsig): List[(Lemmainfo0, String, List[List[Lemmagoal]])] =
    thelemmas.filter(li => li.proofexistsp || li.proofstoredp).map { li =>
      try {
        val pinfo = Basicfuns.load_proofinfo_til_ok(li.lemmaproofinfobag,
                      Directory.concdir(lemmadir.truename, li.lemmaname + GlobalFileDirNames.proof_info_string))
        val rules = pinfo.proofextras.flatMap(pe => if (pe.concretesimprulesp()) pe.theconcretesimprules else Nil).distinct
        def goals(p: kiv.simplifier.Csimprule => Boolean, g: kiv.simplifier.Csimprule => Lemmagoal) = rules.filter(p).map(g).distinct
        (li, "ok", List(
          goals(_.isrewritep, r => Seqgoal(r.thecsimpseq)),
          goals(_.csimpelimp, r => Seqgoal(r.thecsimpseq)),
          goals(r => r.csimpforwardp || r.csimpnamedforwardp, r => Seqgoal(r.thecsimpseq)),
          goals(_.csimpdeclarationp, r => Declarationgoal(r.thecsimppre, r.thecsimpdecl)),
          goals(_.csimpgenp, r => Gengoal(r.thecsimpgen)),
          goals(_.csimplesspredp, r => Noethgoal(r.thecsimplesspred)),
          pinfo.proofgoalinfos.collect { case g if g.goaltypeinfo.pllemmagoaltypeinfop() =>
            Seqgoal(g.goaltypeinfo.asInstanceOf[kiv.proof.Pllemmagoaltypeinfo].pllemmagtiseq): Lemmagoal }.distinct))
      } catch { case _: Throwable => (li, "fail", Nil) }
    }

  /**
   * One entry per lemma: its name, its state, whether everything it uses (transitively) is
   * proved, and the lemmas it uses; second, the names of the lemmas on a cycle.
   */
  def compute_lemma_dependency_list[A](lem_hier: (scala.collection.mutable.HashMap[String, List[String]], A))
  : (List[(String, String, Boolean, List[String])], List[String]) = {
    val proved = all_trans_proved_hierarchy(lem_hier)
    val deps = thelemmas.map { li =>
      val state = if (li.is_axiom) "axiom" else if (!li.strongvalidp) "invalid" else if (li.provedp) "proved"
                  else if (li.partiallyprovedp) "partial" else "open"
      (li.lemmaname, state, proved.contains(li.lemmaname), li.usedlemmas)
    }
    (deps, has_cycle_base)
  }
}
