package kiv

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit

import kiv.fileio.Save
import kiv.project.{Devgraph, Devspec, Unitcreated}
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}

/** A project in a test's folder, and kiv.Main run in it as a program. */
object KivProject {

  def write(dir: Path, name: String, text: String): Unit = {
    val f = dir.resolve(name)
    Files.createDirectories(f.getParent)
    Files.write(f, text.getBytes(StandardCharsets.UTF_8))
  }

  /** The project kivproj with the development graph and the files (name, text). */
  def make(dir: Path, dvg: Devgraph, files: (String, String)*): Unit = {
    Files.deleteIfExists(dir.resolve("devgraph"))
    Save(dvg, dir.resolve("devgraph").toString)
    write(dir, "projectsfilename", "projects\n")
    write(dir, "projects", "kivproj " + dir + "\n")
    for ((name, text) <- files) write(dir, name, text)
  }

  /** A project of the one created specification elem with the specification and sequents texts. */
  def make_elem(dir: Path, spec: String, sequents: String): Unit =
    make(dir, Devgraph("kivproj", List(Devspec("elem", Unitcreated, Nil, None, false, "")), Nil, false),
         "specs/elem/specification.utf8" -> spec, "specs/elem/sequents.utf8" -> sequents)

  /** A project of the data specification nat (with its order <) and its enrichment natp by + with its axioms, with their sequents texts. */
  def make_natp(dir: Path, natsequents: String, natpsequents: String): Unit =
    make(dir, Devgraph("kivproj", List(Devspec("nat", Unitcreated, Nil, None, false, ""),
                                       Devspec("natp", Unitcreated, List("nat"), None, false, "")), Nil, false),
      "specs/nat/specification.utf8" -> ("data specification\n  nat = zero | succ(pred : nat);\n  variables n, m : nat;\n" +
        "  order predicates . < . : nat × nat;\nend data specification\n"),
      "specs/nat/sequents.utf8" -> natsequents,
      "specs/natp/specification.utf8" -> ("enrich nat with\n  functions . + . : nat × nat → nat prio 9;\n  variables k, j : nat;\n" +
        "  axioms\n    plz : k + zero = k;\n    pls : k + succ(j) = succ(k + j);\nend enrich\n"),
      "specs/natp/sequents.utf8" -> natpsequents)

  /** kiv.Main in the project of nat and natp (make_natp) with natp's lemmas, the commands typed after natp's lemmas are added; its output, without exception. */
  def run_natp(dir: Path, natplemmas: String, commands: String): String = {
    make_natp(dir, "lemmas\n", natplemmas)
    val (rc, out) = run_main(dir, "work nat\nadd-lemmas nat\nwork natp\nadd-lemmas natp\n" + commands + "exit\n")
    assertEquals(0, rc, out)
    assertFalse(out.contains("Exception"), out)
    out
  }

  /** Runs kiv.Main with the arguments in the project, the input typed on stdin; its exit code and output. */
  def run_main(dir: Path, input: String, args: String*): (Int, String) = run_program(dir, Map(), "kiv.Main", input, args: _*)

  /** Runs the program (a main class) with the environment variables in the folder, the input typed on stdin; its exit code and output. */
  def run_program(dir: Path, env: Map[String, String], mainclass: String, input: String, args: String*): (Int, String) = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val cmd = List(java, "-cp", System.getProperty("java.class.path"), mainclass) ++ args
    val out = dir.resolve("out.txt").toFile
    val pb = new ProcessBuilder(cmd: _*).directory(dir.toFile).redirectErrorStream(true).redirectOutput(out)
    env.foreach(kv => pb.environment().put(kv._1, kv._2))
    val proc = pb.start()
    proc.getOutputStream.write(input.getBytes(StandardCharsets.UTF_8))
    proc.getOutputStream.close()
    assertTrue(proc.waitFor(120, TimeUnit.SECONDS), mainclass + " did not end")
    (proc.exitValue(), new String(Files.readAllBytes(out.toPath), StandardCharsets.UTF_8))
  }
}
