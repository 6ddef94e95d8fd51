package kiv

import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The annotation and assert rules typed into kiv.Main on goals that hold an annotated statement. */
class AnnotationRulesTest {

  @TempDir var dir: Path = _

  /**
   * The ownership of a concurrent data ASM asserts before the read of Y that the thread may read
   * its owner; unfolding a call of the operation brings the annotated statement (printed as skip)
   * into the goal.
   */
  @Test def annotationAndAssertRulesUseTheOwnershipAssertion(): Unit = {
    KivProject.make_elem(dir, "data asm specification OW sorts elem, threadid, Owner; constants z : elem;\n" +
      "functions g : elem → Owner; predicates .r? : Owner × threadid; .w? : Owner × threadid;\n" +
      "owner-rely : threadid × Owner × Owner; flexible variables X, Y : elem; T : threadid; variables k : elem;\n" +
      "state variables X, Y; thread id T; concurrent ownership hierarchy Y owned by g(X);\n" +
      "declarations init#() initialization { X := z; Y := z }; rd#(; k) { k := Y }; end data asm specification\n",
      "lemmas\nar : ⊦ ⟨ OW_rd#(; k) ⟩ k = Y;\nsr : ⊦ ⟨ OW_rd#(; k) ⟩ Y = k;\ndr : ⊦ ⟨ OW_rd#(; k) ⟩ k = z;\n" +
        "al : [ OW_rd#(; k) ] k = Y ⊦ Y = z;\nsl : [ OW_rd#(; k) ] k = Y ⊦ X = z;\n")
    // each rule on the unfolded call; the tree's node n is the second premise (node 2 where the closing test leaves the
    // first premise as it is, node 3 where it simplifies it)
    def steps(lemma: String, call: String, rule: String, n: Int) = s"begin $lemma\nrule $call\nrule $rule\ntree\nshow $n\nquit\nsave-close\n"
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + steps("ar", "call right", "annotation right", 2) +
      steps("sr", "call right", "assert right", 2) + steps("al", "call left", "annotation left", 3) +
      steps("sl", "call left", "assert left", 3) + "begin dr\nrule call right\nrule annotation discard\nsave-close\n" +
      "continue ar\ntree\nshow 2\nquit\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    assertFalse(out.contains("not applied"), out)
    assertTrue(out.contains("== Goal ==\n|- \\< skip; k := Y \\> (k = Y)\ncommand> == Goal ==\n|- .r?(g(X), T)\n"), out)
    // the assertion is proved, and assumed in the rest (also in the proof as saved and loaded)
    assertEquals(2, out.split(java.util.regex.Pattern.quote("Open goal no. 2) ==\n.r?(g(X), T) |- \\< k := Y \\> (k = Y)\n"), -1).length - 1, out)
    assertTrue(out.contains("Open goal no. 2) ==\n.r?(g(X), T) |- \\< k := Y \\> (Y = k)\n"), out)
    assertTrue(out.contains("== Goal ==\n|- Y = z, .r?(g(X), T)\n"), out)
    assertTrue(out.contains("Open goal no. 2) ==\n.r?(g(X), T), [k := Y] (k = Y) |- Y = z\n"), out)
    // assert left does not assume it
    assertTrue(out.contains("== Goal ==\n|- X = z, .r?(g(X), T)\n"), out)
    assertTrue(out.contains("Open goal no. 2) ==\n[k := Y] (k = Y) |- X = z\n"), out)
    // discard drops the annotation
    assertTrue(out.contains("command> == Goal ==\n|- \\< k := Y \\> (k = z)\n"), out)
  }
}
