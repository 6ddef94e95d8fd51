package kiv.fileio

/**
 * A directory, named relative to the current directory (file.pwd) or absolutely; a leading "?"
 * stands for the projects directory (file.expand_filename).
 */
case class Directory(dirname: String) {
  /** The absolute name of the directory, ending with "/". */
  def truename(): String = {
    val name = file.true_filename(dirname)
    if (name.endsWith("/")) name else name + "/"
  }

  /** The directory of the unit's proofs (the lemma base) within this unit directory. */
  def lemmadir_dir: Directory = Directory(Directory.concdir(truename(), GlobalFileDirNames.lemma_subdirectory))

  override def toString: String = dirname
}

object Directory {
  /** The name sub within the directory dir. */
  def concdir(dir: String, sub: String): String =
    if (dir == "" || dir.endsWith("/")) dir + sub else dir + "/" + sub
}
