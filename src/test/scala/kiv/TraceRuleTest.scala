package kiv

import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** trace left and trace right typed into kiv.Main on iterations { alpha } star (and on goals they don't fit). */
class TraceRuleTest {

  @TempDir var dir: Path = _

  private def run(lemmas: String, input: String): String = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c : elem;\n  functions f : elem → elem;\n" +
      "  predicates p : elem;\n  variables x : elem;\nend specification\n", "lemmas\n" + lemmas)
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + input + "save-close\nexit\n")
    assertEquals(0, rc, out)
    out
  }

  /** The diamond in the antecedent holds a composition: its sequent must be read as one. */
  @Test def traceLeftRunsTheIterationSomeOrEveryNumberOfTimes(): Unit = {
    val out = run("sl : ⟨ { x := f(x) } star; x := f(x) ⟩ p(x) ⊦ p(c);\nbl : [ { x := f(x) } star; x := f(x) ] p(x) ⊦ p(f(x));\n" +
        "sr : ⊦ ⟨ { x := f(x) } star ⟩ p(x);\n",
      "begin sl\nrule trace left\nsave-close\nbegin bl\nrule trace left\nrule all left\n0\nrule loop exit left\nrule assign left\nsave-close\n" +
        "begin sr\nrule trace left\n")
    assertTrue(out.contains("== Goal ==\n\\< loop x := f(x) times n \\> (\\< x := f(x) \\> p(x)) |- p(c)"), out)
    // a box holds for every number of runs; with none, the rest of the program proves the goal
    assertTrue(out.contains("== Goal ==\nall n. [loop x := f(x) times n] ([x := f(x)] p(x)) |- p(f(x))"), out)
    assertTrue(out.contains("The proof of bl has no open goals."), out)
    assertTrue(out.contains("The rule trace left was not applied."), out)
  }

  @Test def traceRightRunsTheIterationSomeOrEveryNumberOfTimes(): Unit = {
    val out = run("sr : ⊦ ⟨ { x := f(x) } star ⟩ p(x);\nbr : ⊦ [ { x := f(x) } star ] p(x);\ndr : ⊦ ⟨| { x := f(x) } star |⟩ p(x);\n",
      "begin sr\nrule trace right\nsave-close\nbegin br\nrule trace right\nsave-close\nbegin dr\nrule trace right\n")
    assertTrue(out.contains("== Goal ==\n|- ex n. \\< loop x := f(x) times n \\> p(x)"), out)
    assertTrue(out.contains("== Goal ==\n|- [loop x := f(x) times n] p(x)"), out)
    // that every loop terminates does not show that the iteration does: a strong diamond is refused
    assertTrue(out.contains("The rule trace right was not applied."), out)
  }

  /** What the trace rules leave is taken on by the loop rules: a loop before more program keeps that program. */
  @Test def loopRulesKeepTheProgramAfterTheLoop(): Unit = {
    val out = run("lr : p(x) ⊦ [ loop x := f(x) times 0; x := f(x) ] p(x);\nxr : ⊦ [ loop x := f(x) times 0; x := f(x) ] p(x);\n" +
        "xl : [ loop x := f(x) times 0; x := f(x) ] p(x) ⊦ p(x);\nur : ⊦ ⟨ loop x := f(x) times 1; x := f(x) ⟩ p(x);\n" +
        "ul : ⟨ loop x := f(x) times 1 ⟩ p(x) ⊦ p(f(x));\n",
      "begin lr\nrule loop right\nsave-close\nbegin xr\nrule loop exit right\nsave-close\nbegin xl\nrule loop exit left\nsave-close\n" +
        "begin ur\nrule loop unwind right\nsave-close\nbegin ul\nrule loop unwind left\n")
    assertTrue(out.contains("== Goal ==\np(x) |- [x := f(x)] p(x)"), out)
    assertTrue(out.contains("== Goal ==\n|- [x := f(x)] p(x)"), out)
    assertTrue(out.contains("== Goal ==\n[x := f(x)] p(x) |- p(x)"), out)
    assertTrue(out.contains("== Goal ==\n|- \\< x := f(x); loop x := f(x) times 1 -1 \\> (\\< x := f(x) \\> p(x))"), out)
    assertTrue(out.contains("== Goal ==\n\\< x := f(x); loop x := f(x) times 1 -1 \\> p(x) |- p(f(x))"), out)
  }
}
