package kiv.lemmabase

/** Renaming lemmas together with the files of their proofs. */
object RenameLemmas {
  /**
   * Renames the lemmas (old name, new name) in the base and moves their proof files; the caller
   * holds the lock of the lemma directory.
   */
  def rename_lemmas_files_nolock(base: Lemmabase, to_rename: scala.collection.Map[String, String]): Lemmabase = {
    val dir = base.lemmadir
    for ((oldna, newna) <- to_rename; suffix <- List(kiv.fileio.GlobalFileDirNames.proof_string, kiv.fileio.GlobalFileDirNames.proof_info_string)) {
      val oldf = new java.io.File(kiv.fileio.Directory.concdir(dir.truename, oldna + suffix))
      if (oldf.exists && !oldf.renameTo(new java.io.File(kiv.fileio.Directory.concdir(dir.truename, newna + suffix))))
        kiv.util.Basicfuns.print_error_fail("Could not rename " + oldf.getPath + " to " + newna + suffix)
    }
    def ren(na: String) = to_rename.getOrElse(na, na)
    base.copy(thelemmas = base.thelemmas.map(li => li.copy(lemmaname = ren(li.lemmaname), usedlemmas = li.usedlemmas.map(ren))),
              addedlemmas = base.addedlemmas.map(ren), modifiedlemmas = base.modifiedlemmas.map(ren), savelemmasp = true)
  }
}
