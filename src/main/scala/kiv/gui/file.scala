package kiv.gui

import java.io.File

import kiv.fileio.{Directory, Load, Project}
import kiv.printer.Prettyprint
import kiv.project.Unitname
import kiv.util.{Basicfuns, Failure, MoreStringFct}

/**
 * File operations that ask the user whether to try again when they fail (the _til_ok functions),
 * and the file operations of kiv.fileio.file that code using the user interface reaches here.
 */
object file {

  def FileOperations(f: File): kiv.fileio.file.FileOperations = kiv.fileio.file.FileOperations(f)

  def resolveKIVPath(name: String): File = kiv.fileio.file.resolveKIVPath(name)

  def resolveKIVPath(dir: Directory): File = kiv.fileio.file.resolveKIVPath(dir)

  def read_file_into_string(name: String): String = kiv.fileio.file.read_file_into_string(name)

  /** Runs action; if it throws, asks whether to try again, and fails if not. */
  private def til_ok[A](what: String, action: => A): A = {
    while (true) {
      try return action
      catch {
        case Failure => throw Failure
        case e: Exception =>
          if (!Basicfuns.print_confirm(Prettyprint.lformat("~A failed:~2%~A~2%Try again?", what, e.toString)))
            throw Failure
      }
    }
    throw Failure
  }

  /** Appends the text to the file. */
  def write_til_ok(str: String, filename: String): Unit =
    til_ok("Writing " + filename, kiv.fileio.file.write_lines_into_file(filename, List(str), true))

  /** Replaces the content of the file by the text. */
  def overwrite_til_ok(str: String, filename: String): Unit =
    til_ok("Writing " + filename, kiv.fileio.file.overwrite(str, filename))

  def create_dir_til_ok(dir: Directory): Unit =
    til_ok("Creating the directory " + dir.dirname, kiv.fileio.file.mkdir(dir.dirname))

  /**
   * Saves the XML text in the file (with the extension ".xml") of level 0 (in the project's
   * folder), 1 (in a unit's export folder) or 2 (in a folder of that); its style sheet is in the
   * folder xsl of the project's folder, which Html.copy_xsl_files fills.
   */
  def save_xml_file(level: Int, str: String, f: File): Unit = {
    val name = if (f.getPath.endsWith(".xml")) f.getPath else f.getPath + ".xml"
    val header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
      "<?xml-stylesheet type=\"text/xsl\" href=\"" + ("../" * List(0, 3, 4)(level)) + "xsl/kiv.xsl\"?>\n"
    overwrite_til_ok(header + str, name)
  }

  /**
   * The projects of the projects file: each line names a project and its directory, separated by
   * white space; empty lines and lines starting with ";" are left out.
   */
  def load_cosi_projects_file_til_ok(filename: String): List[Project] =
    til_ok("Loading the projects file " + filename, {
      val lines = kiv.fileio.file.read_stringlists_from_file(filename)
      lines.filterNot(line => line.isEmpty || MoreStringFct.string_begins_with(line.head, ";")).map {
        case List(name, path) => Project(name, path)
        case line => throw kiv.util.Fileerror(List(filename, "illegal line: " + line.mkString(" ")))
      }
    })

  /**
   * The proved state locks of the unit in the directory: for each theorem the units whose proofs
   * use it (saved by the object store in the file "provedstate" of the unit's proof directory);
   * none if the file does not exist.
   */
  def load_provedstatelocks_til_ok(dir: Directory): List[(String, List[List[Unitname]])] = {
    val filename = Directory.concdir(Directory.concdir(dir.truename(), kiv.fileio.GlobalFileDirNames.lemma_subdirectory), "provedstate")
    if (!kiv.fileio.file.file_existsp(filename)) Nil
    else til_ok("Loading " + filename,
      Load(filename, None).asInstanceOf[List[(String, List[List[Unitname]])]])
  }
}
