/*
 * Checks how the simplifier treats last, lastexc() and blocked as propositional literals. Each
 * test writes lemmas into a fresh elem project, attempts their proofs with attempt, and looks at
 * which proofs close and which goals stay open. run adds the lemmas and ends with exit-all.
 */
package kiv

import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The simplifier on the temporal state atoms last, lastexc() and blocked as literals, typed into kiv.Main. */
class SimplifierTLAtomsTest {

  @TempDir var dir: Path = _

  private val spec = "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n" +
    "  flexible variables N, M : elem;\nend specification\n"

  private def run(lemmas: String, input: String): String = {
    KivProject.make_elem(dir, spec, "lemmas\n" + lemmas)
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + input + "exit-all\n")
    assertEquals(0, rc, out)
    out
  }

  /**
   * Begins the lemma, applies each rule in order, and closes the proof, answering no to the
   * question that follows.
   */
  private def attempt(lemma: String, rules: String*): String =
    "begin " + lemma + "\n" + rules.map("rule " + _ + "\n").mkString + "close\nno\n"

  /**
   * bl is closed by the simplifier, while nx stays open. A begin of the unknown nosuch must be
   * reported without stopping the run.
   */
  @Test def stepOfAnAssignmentClosesItsProof(): Unit = {
    // the step leaves not blk, last |- lastexc(), last and not lastexc(): a propositional tautology
    val out = run("bl : [: N | N := c] ⊦ [: N | N := c];\nnx : [: N | N := c] ⊦ \\X N = c;\n",
                  attempt("bl", "step", "simplifier") + attempt("nx", "step", "simplifier") + "begin nosuch\n")
    assertTrue(out.contains("The proof of bl has no open goals."), out)
    // After step, nx's goal keeps N = c and lastexc() in the succedent with no matching literal on
    // the left, so it is not closed.
    assertTrue(out.contains("== Goal ==\nnot blk, last |- N = c, lastexc()\n"), out)
    assertFalse(out.contains("The proof of nx has no open goals."), out)
    assertTrue(out.contains("There is no theorem nosuch in the theorem base."), out)
  }

  /**
   * ex and bb hold for any truth values of the atoms, while la and nb do not and must stay as they
   * are.
   */
  @Test def tautologiesOverStateAtomsCloseOthersStayOpen(): Unit = {
    val out = run("ex : lastexc() ⊦ last ∧ lastexc(), ¬ last;\nbb : blocked ∨ last, ¬ last ⊦ blocked;\n" +
                  "la : last ⊦ lastexc();\nnb : blocked ⊦ last;\n",
                  List("ex", "bb", "la", "nb").map(attempt(_, "simplifier")).mkString)
    for (l <- List("ex", "bb")) assertTrue(out.contains("The proof of " + l + " has no open goals."), out)
    for (l <- List("la", "nb")) assertFalse(out.contains("The proof of " + l + " has no open goals."), out)
    assertTrue(out.contains("== Goal ==\nlast |- lastexc()\n"), out)
    assertTrue(out.contains("== Goal ==\nblocked |- last\n"), out)
  }
}
