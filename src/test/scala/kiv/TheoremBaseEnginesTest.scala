package kiv

import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The SMT solver, theorem bases and specification engines, run through kiv.Main in a small project. */
class TheoremBaseEnginesTest {

  @TempDir var dir: Path = _

  @Test def z3ProvesAValidGoalAndShowsTheCounterexampleOfAnother(): Unit = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\nend specification\n",
      "lemmas\npd : p(c), c = d |- p(d);\npe : p(c) |- p(d);\n")
    KivProject.write(dir, "config", "options:\nConfig: Use SMT solvers\n")
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\nbegin pd\nrule z3\nsave-close\nbegin pe\nrule z3\nclose\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Generating Z3 Solver data"), out)
    assertTrue(out.contains("The proof of pd has no open goals."), out)
    assertTrue(out.contains("Counterexample found:\n\nc = elem!val!0\nd = elem!val!1\nWarning: The rule z3 was not applied."), out)
  }
}
