/*
 * Checks that the proof heuristics named in a typed `heuristics` command close goals or leave them
 * open. Each test builds a one-specification project `elem` through `run_main`, which types input
 * into `kiv.Main`. It then reads the exit code and the printed messages. Some tests first write
 * extra files with `write`, or call `run_again`, so that a second run of Main sees what a first
 * run stored in the same folder. Closing is judged only from the messages "has no open goals" and
 * "is saved".
 */
package kiv.heuristic

import java.nio.file.{Files, Path}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The heuristics, selected by a typed command of kiv.Main, work on the goals of a proof. */
class HeuristicsTest {

  /**
   * JUnit sets this to a new temporary folder for each test, and every project file is written
   * below it.
   */
  @TempDir var dir: Path = _

  private def write(name: String, text: String): Unit = kiv.KivProject.write(dir, name, text)

  /** Runs kiv.Main in a project of one specification with the lemma, the input typed on stdin; its exit code and output. */
  private def run_main(lemma: String, input: String): (Int, String) = {
    // The specification has only the axiom `pc : p(c)`, on which the goals below depend. The lemma
    // text follows "lemmas\n", so one call can pass several lemmas separated by newlines.
    kiv.KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n" +
      "  variables x : elem;\n  axioms\n    pc : p(c);\nend specification\n", "lemmas\n" + lemma + "\n")
    run_again(input)
  }

  /** Runs kiv.Main again in the same project. */
  private def run_again(input: String): (Int, String) = kiv.KivProject.run_main(dir, input)

  @Test def selectedHeuristicsCloseTheOpenGoal(): Unit = {
    // The goal needs only a propositional split and closing each branch by an axiom, so these
    // three heuristics suffice to close it.
    val (rc, out) = run_main("pq : p(c) ∧ p(d) → p(d) ∧ p(c);",
      "work elem\nadd-lemmas elem\nbegin pq\nheuristics Basic rules, prop split, axiom\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    // The close message must appear after the begin message, not just somewhere in the output.
    val begun = out.indexOf("Proof of pq begun.")
    val closed = out.indexOf("The proof of pq has no open goals.")
    assertTrue(begun >= 0 && closed > begun, out)
    assertTrue(Files.exists(dir.resolve("specs/elem/proofs/pq-proof")), out)
  }

  @Test def symbolicExecutionRunsProgramsButNoLoops(): Unit = {
    // In `se`, both branches of the if end in `p(x)`: the then branch by the test and the else
    // branch by `x := c` with `p(c)`, so symbolic execution closes it. In `sw`, the goal needs
    // reasoning about the while loop, so the proof stays open but is still saved.
    val (rc, out) = run_main("se : p(c) ⊦ [if p(x) then skip else x := c] p(x);\nsw : p(c) ⊦ [while p(x) do x := d] p(x);",
      "work elem\nadd-lemmas elem\nbegin se\nheuristics symbolic execution, axiom\nsave-close\n" +
      "begin sw\nheuristics symbolic execution, axiom\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("The proof of se has no open goals."), out)
    assertFalse(out.contains("The proof of sw has no open goals."), out)
    assertTrue(out.contains("The proof of sw is saved."), out)
  }

  @Test def simplifierRulesOfTheBaseAreUsedWhenTheUnitIsLoaded(): Unit = {
    // The first run only adds the lemmas, with `pd` marked as used for `ls`. The second run loads
    // the unit again, and the simplifier rewrites with `pd` to close `e1`.
    run_main("pd : p(d); used for : ls;\ne1 : p(d) ∧ p(d);", "work elem\nadd-lemmas elem\nexit\n")
    val (rc, out) = run_again("work elem\nbegin e1\nheuristics simplifier\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("The proof of e1 has no open goals."), out)
  }

  @Test def symbolicExecutionStepsTemporalGoalsButStopsWithoutProgress(): Unit = {
    // This run only creates the project. The specification is then rewritten so that `N` is a
    // flexible variable, which the temporal formulas of `tn` and `tg` use.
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

  @Test def usePatternsAppliesTheRuleOfAPatternThatMatches(): Unit = {
    // The pattern matches any succedent formula `p(...)` and applies `pc`, unless `p(d)` is in the
    // succedent. So `e1` closes, while `e2` is blocked and stays open.
    write("specs/elem/patterns.utf8", "patterns\n;; p of any term: apply pc, unless p(d) is to be shown\n" +
      "pattern: |- p($t);\nforbidden: |- p(d);\nrule: apply lemma pc;\n")
    val (rc, out) = run_main("e1 : ⊦ p(x), p(c);\ne2 : ⊦ p(d), p(c);",
      "work elem\nadd-lemmas elem\nbegin e1\nheuristics use patterns\nsave-close\nbegin e2\nheuristics use patterns\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("The proof of e1 has no open goals."), out)
    assertFalse(out.contains("The proof of e2 has no open goals."), out)
  }
}
