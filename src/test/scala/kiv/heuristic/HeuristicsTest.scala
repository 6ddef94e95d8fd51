package kiv.heuristic

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit

import kiv.fileio.Save
import kiv.project.{Devgraph, Devspec, Unitcreated}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The heuristics, selected by a typed command of kiv.Main, work on the goals of a proof. */
class HeuristicsTest {

  @TempDir var dir: Path = _

  private def write(name: String, text: String): Unit = {
    val f = dir.resolve(name)
    Files.createDirectories(f.getParent)
    Files.write(f, text.getBytes(StandardCharsets.UTF_8))
  }

  /** Runs kiv.Main in a project of one specification with the lemma, the input typed on stdin; its exit code and output. */
  private def run_main(lemma: String, input: String): (Int, String) = {
    Save(Devgraph("kivproj", List(Devspec("elem", Unitcreated, Nil, None, false, "")), Nil, false),
         dir.resolve("devgraph").toString)
    write("projectsfilename", "projects\n")
    write("projects", "kivproj " + dir + "\n")
    write("specs/elem/specification.utf8",
      "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n  variables x : elem;\n" +
      "  axioms\n    pc : p(c);\nend specification\n")
    write("specs/elem/sequents.utf8", "lemmas\n" + lemma + "\n")
    run_again(input)
  }

  /** Runs kiv.Main again in the same project. */
  private def run_again(input: String): (Int, String) = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val out = dir.resolve("out.txt").toFile
    val proc = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "kiv.Main")
      .directory(dir.toFile).redirectErrorStream(true).redirectOutput(out).start()
    proc.getOutputStream.write(input.getBytes(StandardCharsets.UTF_8))
    proc.getOutputStream.close()
    assertTrue(proc.waitFor(120, TimeUnit.SECONDS), "kiv.Main did not end")
    (proc.exitValue(), new String(Files.readAllBytes(out.toPath), StandardCharsets.UTF_8))
  }

  @Test def selectedHeuristicsCloseTheOpenGoal(): Unit = {
    val (rc, out) = run_main("pq : p(c) ∧ p(d) → p(d) ∧ p(c);",
      "work elem\nadd-lemmas elem\nbegin pq\nheuristics Basic rules, prop split, axiom\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    val begun = out.indexOf("Proof of pq begun.")
    val closed = out.indexOf("The proof of pq has no open goals.")
    assertTrue(begun >= 0 && closed > begun, out)
    assertTrue(Files.exists(dir.resolve("specs/elem/proofs/pq-proof")), out)
  }

  @Test def symbolicExecutionRunsProgramsButNoLoops(): Unit = {
    val (rc, out) = run_main("se : p(c) ⊦ [if p(x) then skip else x := c] p(x);\nsw : p(c) ⊦ [while p(x) do x := d] p(x);",
      "work elem\nadd-lemmas elem\nbegin se\nheuristics symbolic execution, axiom\nsave-close\n" +
      "begin sw\nheuristics symbolic execution, axiom\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("The proof of se has no open goals."), out)
    assertFalse(out.contains("The proof of sw has no open goals."), out)
    assertTrue(out.contains("The proof of sw is saved."), out)
  }

  @Test def simplifierRulesOfTheBaseAreUsedWhenTheUnitIsLoaded(): Unit = {
    run_main("pd : p(d); used for : ls;\ne1 : p(d) ∧ p(d);", "work elem\nadd-lemmas elem\nexit\n")
    val (rc, out) = run_again("work elem\nbegin e1\nheuristics simplifier\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("The proof of e1 has no open goals."), out)
  }

  @Test def symbolicExecutionStepsTemporalGoalsButStopsWithoutProgress(): Unit = {
    run_main("tn : N = c, \\G N = c ⊦ \\X N = c ∨ last;\ntg : \\G p(N) ⊦ \\G (p(N) ∨ N = d);", "exit\n")
    write("specs/elem/specification.utf8",
      "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n  flexible variables N : elem;\n" +
      "  axioms\n    pc : p(c);\nend specification\n")
    val (rc, out) = run_again("work elem\nadd-lemmas elem\nbegin tn\nheuristics TL Heuristics\nsave-close\n" +
      "begin tg\nheuristics TL Heuristics\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("The proof of tn has no open goals."), out)
    assertFalse(out.contains("The proof of tg has no open goals."), out)
    assertTrue(out.contains("The proof of tg is saved."), out)
  }
}
