package kiv.lemmabase

import java.io.File
import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.kivstate.Systeminfo
import kiv.proof.{Goalinfo, Proofinfo, Tree}
import kiv.signature.Currentsig
import LemmainfoList.toLemmainfoList

/** Saving the base and the proofs of its lemmas. */
trait SaveLemmabase { self: Lemmabase =>

  private def prooffile(name: String): File = new File(Directory.concdir(lemmadir.truename, name + GlobalFileDirNames.proof_string))
  private def infofile(name: String): File = new File(Directory.concdir(lemmadir.truename, name + GlobalFileDirNames.proof_info_string))

  /** Deletes the saved proofs (and proof infos) of the named lemmas; the caller holds the lock. */
  def delete_lemmas_proof_files_nolock(names: List[String]): Lemmabase = {
    for (na <- names) { prooffile(na).delete(); infofile(na).delete() }
    copy(thelemmas = thelemmas.map(li =>
           if (names.contains(li.lemmaname))
             li.copy(proofexistsp = false, proofstoredp = false, provedp = false, lemmaproofbag = None,
                     savetreep = false, lemmaproofinfobag = None, saveinfosp = false, usedlemmas = Nil)
           else li),
         savelemmasp = true)
  }

  /** The proof of the named lemma and its proof info: those held in memory, else the saved ones. */
  def load_lemma_proof_til_ok(optproof: Option[(Tree, Proofinfo)], name: String): (Tree, Proofinfo) =
    optproof.getOrElse {
      val li = thelemmas.get_lemma(name)
      (Basicfuns.load_proof_til_ok(li.lemmaproofbag, prooffile(name).getPath),
       Basicfuns.load_proofinfo_til_ok(li.lemmaproofinfobag, infofile(name).getPath))
    }

  /**
   * Writes the unsaved proofs and proof infos into the directory, then the base itself (without
   * proofs). The returned base has nothing left to save.
   */
  def save_lemmabase(dir: Directory): Lemmabase = {
    val saved = thelemmas.map { li =>
      if (li.savetreep && li.lemmaproofbag.nonEmpty)
        kiv.fileio.Save(li.lemmaproofbag.get, Directory.concdir(dir.truename, li.lemmaname + GlobalFileDirNames.proof_string), true)
      if (li.saveinfosp && li.lemmaproofinfobag.nonEmpty)
        kiv.fileio.Save(li.lemmaproofinfobag.get, Directory.concdir(dir.truename, li.lemmaname + GlobalFileDirNames.proof_info_string), true)
      li.copy(savetreep = false, saveinfosp = false,
              proofstoredp = li.proofstoredp || (li.savetreep && li.lemmaproofbag.nonEmpty))
    }
    val newbase = copy(thelemmas = saved, lemmadir = dir, addedlemmas = Nil, modifiedlemmas = Nil,
                       savelemmasp = false, basemodifiedp = false)
    kiv.fileio.Save(newbase.copy(thelemmas = saved.remove_trees_h(true)), Basicfuns.base_filename(dir), true)
    newbase
  }

  /** Saves the base (with the proofs of the named lemmas) under the lock of its directory. */
  def save_lemmas(names: List[String], csig: Currentsig): Lemmabase = {
    Basicfuns.lockdir_wait(lemmadir)
    try save_lemmabase(lemmadir)
    finally Basicfuns.unlockdir(lemmadir)
  }

  /** The base with the new proof of the named lemma; the system info is adjusted to it. */
  def update_lemma(name: String, tree: Tree, goalinfos: List[Goalinfo], sysinfo: Systeminfo): (Systeminfo, Lemmabase) = {
    // The premises left are closed by lemmas (of the base: the lemmas the proof uses, or of a used
    // specification). A proof that applies the hypothesis of a VD induction step outside it proves nothing.
    val used = goalinfos.flatMap(gi => try List(gi.goaltypeinfo.thelemmagtinfo) catch { case _: Throwable => Nil }).distinct
    val closed = goalinfos.forall(gi => !gi.goaltypeinfo.nogoaltypeinfop() && !gi.goaltypeinfo.prooflemmagoaltypeinfop()) && kiv.rule.VDInduction.vd_steps_inside(tree)
    val newbase = copy(thelemmas = thelemmas.map(li =>
                         if (li.lemmaname != name) li
                         else li.copy(lemmaproofbag = Some(tree), savetreep = true,
                                      lemmaproofinfobag = Some(Proofinfo(goalinfos, tree.rule_steps.flatMap(_.comment.comhist.histextras).distinct)), saveinfosp = true,
                                      proofexistsp = true, provedp = closed, usedlemmas = used,
                                      proofsteps = tree.nodecount, validity = Nil,
                                      useractions = tree.rule_steps.count(_.comment.comhist.histheuname == kiv.proof.GoalinfoFct.interactive_heu))),
                       modifiedlemmas = kiv.util.Primitive.detunion(modifiedlemmas, List(name)), basemodifiedp = true)
    (sysinfo.compute_lemma_hierarchy_sysinfo(newbase), newbase)
  }
}
