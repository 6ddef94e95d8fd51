/*
 * Checks that rules typed into kiv.Main apply to goals in which the formula they work on is not
 * the first one. It also checks how the proof tree prints rule arguments: the regions of rg
 * weakening, the sequent of generalise, the axiom number of apply spec-axiom, and the variable
 * instance of rewrite. Each project is built with KivProject, and its script goes through run,
 * which fails on a nonzero exit code or any "Exception" in the output.
 */
package kiv

import java.nio.file.Path

import kiv.project.{Devgraph, Devspec, Unitcreated}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Rules typed into kiv.Main on goals they fit though the formula they work on is not the first, and their arguments in the tree. */
class RuleApplicabilityTest {

  @TempDir var dir: Path = _

  /**
   * exit is appended so each script ends the session. Because "Exception" is searched for in the
   * whole output, any printed exception fails the test even when the expected goals appear.
   */
  private def run(in: Path, input: String): String = {
    val (rc, out) = KivProject.run_main(in, input + "exit\n")
    assertEquals(0, rc, out)
    assertFalse(out.contains("Exception"), out)
    out
  }

  @Test def whileUnwindAndExitLeftFindTheLoopBehindOtherFormulas(): Unit = {
    // In wu and we the while box is the second antecedent formula, behind q(x) or ¬ q(x), so the
    // rules must look past the first formula.
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  functions f : elem → elem;\n  predicates p : elem; q : elem;\n" +
      "  variables x : elem;\nend specification\n",
      "lemmas\nwu : q(x), [while q(x) do x := f(x)] p(x) ⊦ p(x);\nwe : ¬ q(x), [while q(x) do x := f(x)] p(x) ⊦ p(f(x));\n")
    val out = run(dir, "work elem\nadd-lemmas elem\nbegin wu\nrule while unwind left\nsave-close\n" +
      "begin we\nrule while exit left\nsave-close\n")
    // Unwinding puts one loop body, x := f(x), in front of the same loop.
    assertTrue(out.contains("== Goal ==\nq(x), [x := f(x); while q(x) do x := f(x)] p(x) |- p(x)"), out)
    assertTrue(out.contains("== Goal ==\np(x) |- q(x), p(f(x))"), out)
  }

  @Test def unfoldUnfoldsARecursivelyDefinedFunction(): Unit = {
    KivProject.make_natp(dir, "lemmas\n", "lemmas\nun : ⊦ k + succ(zero) = succ(k);\n")
    val out = run(dir, "work nat\nwork natp\nadd-lemmas natp\nbegin un\nrule unfold\ntree\nquit\nsave-close\n")
    // the axioms of + are the premises; the case of pls is left, that of plz is closed
    assertTrue(out.contains("== Goal ==\n|- k + zero = k"), out)
    // The unfold step has two premises, the axioms plz and pls of +, numbered before the step's
    // own node 6.
    assertTrue(out.contains("[6] unfold for k + succ(zero)\n  [1] lemma plz\n  [2] lemma pls\n"), out)
  }

  @Test def treeShowsRuleArgumentsAsText(): Unit = {
    val spec = "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n  flexible variables N : elem;\n" +
      "  axioms\n    ax : p(c);\nend specification\n"
    val rg = dir.resolve("rg")
    // N is a flexible variable, so rg's box with the primed N' and N'' and tn's temporal operators
    // can be written.
    KivProject.make_elem(rg, spec, "lemmas\nrg : ⊦ [: N | N'' = N', N' = c, true, N := c] (N = c);\n" +
      "tn : N = c, \\G N = c ⊦ \\X N = c ∨ last;\n")
    val out = run(rg, "work elem\nadd-lemmas elem\nbegin rg\nrule rg weakening\nN'' = N' or N' = d\nN' = c and N = N\n" +
      "tree\nquit\nsave-close\nbegin tn\nrule generalise\n\\G N = c ⊦ \\X N = c ∨ last\ntree\nquit\nsave-close\n")
    // The two typed regions are printed after the formula number 1, joined by a comma.
    assertTrue(out.contains("[4] rg weakening 1 N'' = N' or N' = d, N' = c and N = N\n"), out)
    assertTrue(out.contains("[4] generalise \\G (N = c) |- \\X (N = c) or last\n"), out)
    val sa = dir.resolve("sa")
    KivProject.make_elem(sa, spec, "lemmas\nsa : p(d) ⊦ p(c);\n")
    // The config switches to the basic rule set, so apply spec-axiom can be chosen; its argument
    // prints as the number 1.
    KivProject.write(sa, "config", "options:\nRuleset: Use basic rules\n")
    val out2 = run(sa, "work elem\nadd-lemmas elem\nbegin sa\nrule apply spec-axiom\ntree\nquit\nsave-close\n")
    assertTrue(out2.contains("[1] apply spec-axiom 1\n"), out2)
    // the temporal rewrite step's instance, asked for N, prints as its pairs; its empty sequent adds nothing
    val rw = dir.resolve("rw")
    // u uses elem, so the rewrite lemma ffr proved in elem applies to rw in u.
    KivProject.make(rw, Devgraph("kivproj", List(Devspec("elem", Unitcreated, Nil, None, false, ""),
        Devspec("u", Unitcreated, List("elem"), None, false, "")), Nil, false),
      "specs/elem/specification.utf8" -> spec, "specs/elem/sequents.utf8" -> "lemmas\nffr : ⊦ \\F \\F N = c ↔ \\F N = c;\n",
      "specs/u/specification.utf8" -> "enrich elem with\n  constants e : elem;\nend enrich\n",
      "specs/u/sequents.utf8" -> "lemmas\nrw : \\F \\F N = c ⊦ \\F N = c;\n")
    // elem's lemmas are added in a run of their own, before u is loaded in the next one.
    run(rw, "work elem\nadd-lemmas elem\n")
    val out3 = run(rw, "work u\nadd-lemmas u\nbegin rw\nrule rewrite\nN\ntree\nquit\nsave-close\n")
    assertTrue(out3.contains("[2] rewrite ffr N := N\n"), out3)
  }
}
