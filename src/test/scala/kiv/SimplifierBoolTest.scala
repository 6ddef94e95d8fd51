package kiv

import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The simplifier on boolean variables as literals, typed into kiv.Main. */
class SimplifierBoolTest {

  @TempDir var dir: Path = _

  private def spec(vars: String): String =
    "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n" + vars + "end specification\n"

  private def run(lemmas: String, input: String, vars: String = ""): String = {
    KivProject.make_elem(dir, spec(vars), "lemmas\n" + lemmas)
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + input + "exit-all\n")
    assertEquals(0, rc, out)
    out
  }

  @Test def stepOfAnAssignmentLeavesNoContradictionOfItsBooleanOpen(): Unit = {
    // the TL step makes the static boolean blk; the case with blk and not blk in the antecedent is closed
    val out = run("bl : [: N | N := c] ⊦ [: N | N := c];\n", "begin bl\nrule step\nrule simplifier\n",
                  "  flexible variables N, M : elem;\n")
    assertTrue(out.contains("Proof of bl begun."), out)
    assertFalse(out.contains("not blk, blk"), out)
  }

  @Test def contradictionsAndTautologiesOfBooleanVariablesCloseOthersStayOpen(): Unit = {
    // b and B are the predefined boolean variables, y and z declared ones
    val out = run("bb : b, ¬ b ⊦ p(c);\nbt : ⊦ B, ¬ B;\nyy : y ⊦ y;\nyz : y ⊦ z;\nyn : y ⊦ ¬ y;\n",
                  List("bb", "bt", "yy", "yz", "yn").map("begin " + _ + "\nrule simplifier\nclose\nno\n").mkString + "begin nosuch\n",
                  "  variables b : bool; y, z : bool;\n")
    assertFalse(out.contains("Unknown operation"), out)
    for (l <- List("bb", "bt", "yy")) assertTrue(out.contains("The proof of " + l + " has no open goals."), out)
    // y ⊦ z and y ⊦ ¬ y are no tautologies: the simplifier only moves the succedent's literal
    assertTrue(out.contains("== Goal ==\ny, not z |- \n"), out)
    assertTrue(out.contains("== Goal ==\ny |- \n"), out)
    assertFalse(out.contains("The proof of yz has no open goals."), out)
    assertFalse(out.contains("The proof of yn has no open goals."), out)
    // an unknown lemma is reported and the prover goes on
    assertTrue(out.contains("There is no theorem nosuch in the theorem base."), out)
  }
}
