/*
 * Drives the heuristic commands of kiv.Main on one small specification whose three lemmas need
 * different heuristics. make_project writes the project, and run_main runs a script and requires
 * exit code 0. The tests cover choosing a heuristic set by its whole name, the choice persisting
 * into the next session, the case distinction and weakening sets, and switching heuristics off and
 * on.
 */
package kiv

import java.nio.file.{Files, Path}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The heuristics typed into kiv.Main: the heuristic sets, case distinction and weakening, kept for the unit, switched off. */
class HeuristicCommandsTest {

  /**
   * A new temporary project folder for each test.
   */
  @TempDir var dir: Path = _

  /**
   * cd1 closes with propositional heuristics, cd2 is a disjunction for case distinction to split,
   * and w3 has r(y) and p(d), which weakening can drop.
   */
  private def make_project(): Unit =
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem; q : elem; r : elem;\n" +
      "  variables x, y : elem;\n  axioms\n    pc : p(c);\nend specification\n",
      "lemmas\ncd1 : p(c) or q(c) |- q(c) or p(c);\ncd2 : p(c) or q(c) |- q(d);\nw3 : r(y), p(d) |- p(c);\n")

  private def run_main(input: String): String = {
    val (rc, out) = KivProject.run_main(dir, input)
    assertEquals(0, rc, out)
    out
  }

  @Test def aHeuristicSetIsChosenByItsTextWholeAndKeptForTheUnit(): Unit = {
    make_project()
    // The misspelled name is refused and the prompt repeats, so the next line is read as the
    // answer.
    val out = run_main("work elem\nadd-lemmas elem\nheuristics\nPL Heuristix\nPL Heuristics\nbegin cd1\nsave-close\nexit\n")
    assertTrue(out.contains("Type numbers between 1 and"), out)
    assertTrue(out.contains("Status: Heuristics: PL Heuristics"), out)
    assertTrue(out.contains("The proof of cd1 has no open goals."), out)
    assertTrue(Files.exists(dir.resolve("specs/elem/heuristics")), out)
    // A second run of Main on the same folder finds the set saved for elem.
    val out1 = run_main("work elem\nexit\n")
    assertTrue(out1.contains("Working on specification elem.\nStatus: Heuristics: PL Heuristics"), out1)
  }

  @Test def caseDistinctionAndWeakeningHeuristicsApplyTheirRules(): Unit = {
    make_project()
    // Each begin is followed by drop-proof, so the same lemma can be begun again under the next
    // heuristic.
    val out = run_main("work elem\nadd-lemmas elem\nheuristics pl case distinction\nbegin cd2\ndrop-proof\n" +
      "heuristics dl case distinction\nbegin cd2\ndrop-proof\nheuristics weakening\nbegin w3\ndrop-proof\n" +
      "heuristics strong weakening\nbegin w3\ndrop-proof\nexit\n")
    // both split the disjunction; the first case is the current goal
    assertEquals(2, "== Goal ==\np\\(c\\) or q\\(c\\) \\|- q\\(d\\)\n== Goal ==\np\\(c\\) \\|- q\\(d\\)\n".r.findAllIn(out).length, out)
    // strong weakening drops r(y), which shares no symbol with the rest; weakening also p(d), which shares only p
    assertTrue(out.contains("== Goal ==\nr(y), p(d) |- p(c)\n== Goal ==\np(d) |- p(c)\n"), out)
    // Strong weakening leaves an empty antecedent, so both of its formulas were dropped.
    assertTrue(out.contains("== Goal ==\nr(y), p(d) |- p(c)\n== Goal ==\n|- p(c)\n"), out)
  }

  @Test def heuristicsSwitchedOffStayOffForTheNextProof(): Unit = {
    make_project()
    // The second disable-heuristics only reports. enable-heuristics inside the begun proof runs
    // the set, which closes cd1.
    val out = run_main("work elem\nadd-lemmas elem\nheuristics PL Heuristics\ndisable-heuristics\ndisable-heuristics\n" +
      "begin cd1\nenable-heuristics\nsave-close\nexit\n")
    assertTrue(out.contains("Status: Heuristics (off): PL Heuristics"), out)
    assertTrue(out.contains("The heuristics are off already."), out)
    assertTrue(out.contains("Proof of cd1 begun.\n== Goal ==\np(c) or q(c) |- q(c) or p(c)\ncommand> Status: Heuristics: PL Heuristics\n" +
      "Status: The proof of cd1 has no open goals."), out)
  }
}
