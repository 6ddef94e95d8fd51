package kiv.fileio

import java.io.{File, FileNotFoundException}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths, StandardOpenOption}

import kiv.util.{Fileerror, GlobalOptions, MoreStringFct, Usererror}

import scala.jdk.CollectionConverters._

/**
 * Files and directories. File names may be relative to the current directory, which the prover
 * keeps itself (cd, pwd), and may start with "?", which stands for the projects directory.
 * Texts are read and written in UTF-8.
 */
object file {

  private var currentdir: String = new File(System.getProperty("user.dir")).getAbsolutePath

  /** The current directory, ending with "/". */
  def pwd(): String = if (currentdir.endsWith("/")) currentdir else currentdir + "/"

  /** Changes the current directory. */
  def cd(dir: String): Unit = {
    val name = true_filename(dir)
    if (!directory_p(name)) throw Fileerror(List(dir, "is not a directory"))
    currentdir = name
  }

  /** Replaces a leading "?" by the projects directory. */
  def expand_filename(name: String): String =
    if (name.startsWith("?")) GlobalOptions.get_kiv_projects_directory() + name.substring(1)
    else name

  /** The absolute, normalized name of the file. */
  def true_filename(name: String): String = resolveKIVPath(name).getPath

  /** The file for the name, "?" expanded and relative to the current directory. */
  def resolveKIVPath(name: String): File = {
    val expanded = new File(expand_filename(name))
    val absolute = if (expanded.isAbsolute) expanded else new File(currentdir, expanded.getPath)
    absolute.toPath.normalize.toFile
  }

  def resolveKIVPath(dir: Directory): File = resolveKIVPath(dir.dirname)

  def file_existsp(name: String): Boolean = resolveKIVPath(name).exists

  def directory_p(name: String): Boolean = resolveKIVPath(name).isDirectory

  /** The names of the entries of the directory, sorted. */
  def list_directory(dir: String): List[String] = {
    val entries = resolveKIVPath(dir).list()
    if (entries == null) throw Fileerror(List(dir, "is not a directory"))
    entries.toList.sorted
  }

  def mkdir(name: String): Unit =
    if (!resolveKIVPath(name).mkdirs() && !directory_p(name))
      throw Fileerror(List("could not create directory " + name))

  def delete_file(name: String): Unit = {
    val f = resolveKIVPath(name)
    if (f.exists && !f.delete()) throw Fileerror(List("could not delete " + name))
  }

  def read_file_into_string(name: String): String = {
    val f = resolveKIVPath(name)
    if (!f.exists) throw new FileNotFoundException(f.getPath)
    try new String(Files.readAllBytes(f.toPath), StandardCharsets.UTF_8)
    catch { case e: java.io.IOException => throw Fileerror(List("could not read " + name, e.toString), e) }
  }

  /** Writes the text into the file, replacing its content. */
  def overwrite(content: String, name: String): Unit = {
    val f = resolveKIVPath(name)
    try {
      if (f.getParentFile != null) f.getParentFile.mkdirs()
      Files.write(f.toPath, content.getBytes(StandardCharsets.UTF_8))
    } catch { case e: java.io.IOException => throw Fileerror(List("could not write " + name, e.toString), e) }
  }

  def read_lines_from_file(name: String): List[String] =
    MoreStringFct.divide_string_into_lines(read_file_into_string(name))

  /** Writes the lines into the file, after its content if appendp. */
  def write_lines_into_file(name: String, lines: List[String], appendp: Boolean): Boolean = {
    val f = resolveKIVPath(name)
    try {
      val options =
        if (appendp) List(StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        else List(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
      Files.write(f.toPath, lines.asJava, StandardCharsets.UTF_8, options: _*)
      true
    } catch { case e: java.io.IOException => throw Fileerror(List("could not write " + name, e.toString), e) }
  }

  /** The lines of the file, each split into its words (separated by white space). */
  def read_stringlists_from_file(name: String): List[List[String]] =
    read_lines_from_file(name).map(line => line.trim.split("\\s+").toList.filter(_ != ""))

  /** Loads the object saved in the file (see Load). */
  def load_obj(opt: Option[Any], name: String): AnyRef = Load(true_filename(name), opt)

  /**
   * Opens the file in the IDE, when the environment variable KIV_EDITOR_PORT gives its port on this
   * machine, else in the editor that the environment variable EDITOR names.
   */
  def openEditor(name: String): Unit = {
    if (System.getenv("KIV_EDITOR_PORT") != null)
      return new kiv.editor.EditorHttpProxy[Any](kiv.gui.DialogFct.display).openEditor(true_filename(name))
    val editor = System.getenv("EDITOR")
    if (editor == null || editor == "") throw Usererror("No editor: the environment variable EDITOR is not set.")
    new ProcessBuilder(editor, true_filename(name)).inheritIO().start()
  }

  /**
   * A file, with / for a file within it and + to append to its name; both give FileOperations
   * again, so that they can be chained.
   */
  class FileOperations(f: File) extends File(f.getPath) {
    def /(name: String): FileOperations = new FileOperations(if (new File(name).isAbsolute) new File(name) else new File(this, name))
    def +(suffix: String): FileOperations = new FileOperations(new File(getPath + suffix))
  }

  object FileOperations {
    def apply(f: File): FileOperations = new FileOperations(f)
    def apply(name: String): FileOperations = new FileOperations(resolveKIVPath(name))
  }
}
