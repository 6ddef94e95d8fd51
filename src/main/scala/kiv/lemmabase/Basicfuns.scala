package kiv.lemmabase

import java.io.File
import kiv.fileio.Directory
import kiv.proof.{Proofinfo, Tree}
import kiv.util.Basicfuns.{fail, print_error_fail}

/** Locking and loading of the lemma directory of a unit. */
object Basicfuns {
  val lock_file_name = "lock"
  val lock_wait_millis = 500
  val lock_max_tries = 120

  private def lockfile(dir: Directory): File = new File(new File(dir.truename), lock_file_name)

  /**
   * Takes the lock of the lemma directory: a lock file that only one process can create. Waits
   * while another process holds it and fails when it is not released in time.
   */
  def lockdir_wait(dir: Directory): Unit = {
    val lf = lockfile(dir)
    var tries = 0
    while (!lf.createNewFile()) {
      tries += 1
      if (tries > lock_max_tries)
        print_error_fail("The theorem base in " + dir.truename + " stays locked. Remove the file " + lf.getPath + " if no other process uses it.")
      Thread.sleep(lock_wait_millis)
    }
  }

  def unlockdir(dir: Directory): Unit = lockfile(dir).delete()

  /** Releases the lock and fails, for the error path of a locked operation. */
  def unlockdir_fail(dir: Directory): Nothing = {
    unlockdir(dir)
    throw fail
  }

  /** Creates the lemma directory if needed and returns an empty base for it. */
  def init_lemma_directory(dir: Directory): Lemmabase = {
    new File(dir.truename).mkdirs()
    Lemmabase.default_lemmabase.copy(lemmadir = dir, savelemmasp = true, basemodifiedp = true)
  }

  /** The file of the base in the lemma directory. */
  def base_filename(dir: Directory): String = Directory.concdir(dir.truename, kiv.fileio.GlobalFileDirNames.global_lemma_filename)

  /**
   * Loads an object saved in the file; when that fails the user is asked whether to try again
   * (silentp: fail at once).
   */
  def load_til_ok[A](filename: String, what: String, silentp: Boolean): A =
    try kiv.fileio.file.load_obj(None, filename).asInstanceOf[A]
    catch {
      case e: kiv.util.KIVError =>
        if (!silentp && kiv.gui.DialogFct.confirm(kiv.printer.Prettyprint.lformat("I can't load the ~A from ~%~A~2%~A~2%Try again?", what, filename, e)))
          load_til_ok[A](filename, what, silentp)
        else throw fail
    }

  /** The given base, or the base saved in the directory (with the directory set). */
  def load_lemmabase_til_ok(optbase: Option[Lemmabase], dir: Directory, silentp: Boolean): Lemmabase =
    optbase.getOrElse(load_til_ok[Lemmabase](base_filename(dir), "theorem base", silentp).copy(lemmadir = dir))

  def load_dl_lemmabase_til_ok(dir: Directory, optbase: Option[Lemmabase], silentp: Boolean): Lemmabase =
    load_lemmabase_til_ok(optbase, dir, silentp)

  /** The base saved in the directory, loaded without asking and without taking the lock. */
  def load_lemmabase_no_fuss_locks(dir: Directory): Lemmabase = load_lemmabase_til_ok(None, dir, true)

  def load_proofinfo_til_ok(optinfo: Option[Proofinfo], filename: String): Proofinfo =
    optinfo.getOrElse(load_til_ok[Proofinfo](filename, "proof info", false))

  def load_proof_til_ok(opttree: Option[Tree], filename: String): Tree =
    opttree.getOrElse(load_til_ok[Tree](filename, "proof", false))
}
