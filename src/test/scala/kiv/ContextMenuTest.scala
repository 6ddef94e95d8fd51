package kiv

import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The context menu of a formula of the current goal, typed into kiv.Main. */
class ContextMenuTest {

  @TempDir var dir: Path = _

  /** A specification elem with the axiom pq : p(x) ↔ q(x) and the lemma pqc : q(d) ⊦ q(c). */
  private def run(input: String): String = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c : elem; d : elem;\n  predicates p : elem; q : elem;\n" +
      "  variables x : elem;\n  axioms\n    pq : p(x) ↔ q(x);\nend specification\n", "lemmas\npqc : q(d) ⊦ q(c);\n")
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\nbegin pqc\n" + input + "close\nno\nexit\n")
    assertEquals(0, rc, out)
    out
  }

  @Test def contextMenuOfAFormulaAppliesTheChosenRewriteLemma(): Unit = {
    val out = run("context right 1\napply given\ncontext left 3\ncontext right 1 1 0\n")
    assertTrue(out.contains("== Context menu ==\nSelect the rule to apply:\n   1  weakening\n" +
      "   2  apply given rewrite lemma pq (right to left): |- p(x) <-> q(x)\n"), out)
    assertTrue(out.contains("== Goal ==\nq(d) |- p(c)\n"), out)
    // a place with no formula, and an expression (the constant c) that no rule fits
    assertTrue(out.contains("Warning: Typeerror: There is no formula of the goal at 0 0 2.\n"), out)
    assertTrue(out.contains("Warning: No rule applies here.\n"), out)
  }

  @Test def contextMenuOfSeveralFormulasOffersTheRulesTakingThem(): Unit = {
    val out = run("context left 1, right 1\nweakening\n")
    assertTrue(out.contains("== Context menu ==\nSelect the rule to apply:\n   1  weakening\n"), out)
    assertTrue(out.contains("number> == Goal ==\n|- \n"), out)
  }
}
