package kiv

import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The counterexample search and the context menu of a formula, typed into kiv.Main. */
class CounterexampleTest {

  @TempDir var dir: Path = _

  /** A specification elem with p, c and d (nothing links c and d) and the lemmas bad and good. */
  private def run(input: String): String = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n" +
      "  variables x : elem;\n  axioms\n    pc : p(c);\nend specification\n",
      "lemmas\nbad : p(c) ⊦ p(d);\ngood : p(c) ⊦ p(c);\n")
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + input + "exit\n")
    assertEquals(0, rc, out)
    out
  }

  /** Tree dialogs (the height of the tree to paint) are answered with the complete tree. */
  @Test def counterexampleOfInvalidGoalIsFoundAndVerifiedValidGoalHasNone(): Unit = {
    val out = run("counterexample\nbegin bad\ncounterexample\nyes\n3\nyes\n3\nyes\nclose\n" +
      "begin good\ncounterexample\n3\n")
    // without a proof the search is refused and the prover goes on
    assertTrue(out.contains("Warning: You need a current goal."), out)
    assertTrue(out.contains("Is the negation of the sequent\n\np(c) |- p(d)\n\nsatisfiable ?"), out)
    assertTrue(out.contains("Condition:\n\np(c) and not p(d)\n\nis a counter example for the sequent"), out)
    assertTrue(out.contains("Should the sequent\n\np(c) and not p(d) |- not (p(c) -> p(d))\n\nbe verified?"), out)
    assertTrue(out.contains("I'm sorry, but the theorem is not correct!\n\nThe counterexample is:\n\np(c) and not p(d)."), out)
    // the valid goal: the search closes it
    assertTrue(out.contains("Counter Example\n\nCannot pass that goal!"), out)
  }

  /** A formula that the axiom cut heuristic has cut is not cut again in the goals of the cut. */
  @Test def axiomCutCutsAFormulaOnce(): Unit = {
    val out = run("begin bad\nheuristics axiom cut, simplifier\nclose\nno\n")
    assertFalse(out.contains("StackOverflowError"), out)
    assertTrue(out.contains("== Goal ==\np(c) |- p(d)\ncommand>"), out)
  }
}
