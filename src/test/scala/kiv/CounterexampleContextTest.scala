/*
 * Runs kiv.Main on a small project to check the counterexample search, a lemma made from a
 * simplifier node of a proof tree, and the context menu at subterms. Each test goes through run,
 * which writes the specification elem with its lemmas, optionally writes a config with options,
 * feeds the typed commands and returns the printed output.
 */
package kiv

import java.nio.file.{Files, Path}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The counterexample search through the closing test's simplifier node, and the context menu at subterms, typed into kiv.Main. */
class CounterexampleContextTest {

  @TempDir var dir: Path = _

  /** A specification elem with p, q, f, the axiom pc : p(c) and the rewrite lemma ff : f(f(x)) = x; the config's options. */
  private def run(options: List[String], input: String): String = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem; q : elem;\n" +
      "  functions f : elem → elem;\n  variables x : elem;\n  axioms\n    pc : p(c);\n    ff : f(f(x)) = x;\nend specification\n",
      "lemmas\nbad : p(c) ∧ q(d) ⊦ p(d);\npff : ⊦ p(f(f(c)));\npq : ⊦ p(c) ∧ q(c);\n")
    // The config starts with an "options:" line and has one option per line; with no options no
    // config is written.
    if (options.nonEmpty) KivProject.write(dir, "config", ("options:" :: options).mkString("", "\n", "\n"))
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + input + "exit\n")
    assertEquals(0, rc, out)
    out
  }

  @Test def counterexampleGoesThroughTheClosingTestsNodeAndKeepsNoHeuristics(): Unit = {
    val out = run(Nil, "begin bad\ncounterexample\nyes\nyes\nyes\nclose\n")
    assertFalse(out.contains("no dropeq's"), out)
    assertTrue(out.contains("I'm sorry, but the theorem is not correct!\n\nThe counterexample is:\n\np(c) and (q(d) and not p(d))."), out)
    // the search's heuristics are not the unit's
    assertFalse(Files.exists(dir.resolve("specs/elem/heuristics")), out)
  }

  @Test def treeLemmaOfTheClosingTestsNode(): Unit = {
    // Cuts p(c), then makes the simplifier node 3 of the tree into the lemma mybad, which then
    // appears in the theorem list.
    val out = run(Nil, "begin bad\nrule cut formula\np(c)\ntree-lemma\nlemma 3\nmybad\nclose\nno\n")
    assertTrue(out.contains("[4] cut formula p(c)\n  [1] simplifier \n  [3] simplifier \n    [2]  Open goal no. 1 (open)\n"), out)
    assertFalse(out.contains("Typeerror"), out)
    assertTrue(out.contains("== Theorems of specification elem ==\npc\nff\nbad\nmybad\npff\npq\n"), out)
  }

  @Test def contextMenuRewritesASubterm(): Unit = {
    // Rewriting the subterm at 1 1 0 with ff turns p(f(f(c))) into p(c), as the second assertion
    // checks.
    val out = run(Nil, "begin pff\ncontext right 1 1 0\napply given rewrite lemma ff: |- f(f(x)) = x\nclose\nno\n")
    assertTrue(out.contains("   2  apply given rewrite lemma ff: |- f(f(x)) = x\n"), out)
    assertTrue(out.contains("number> == Goal ==\n|- p(c)\n"), out)
  }

  @Test def contextMenuOffersTheBasicRules(): Unit = {
    // With the basic ruleset, conjunction right is entry 3 of the menu for p(c) ∧ q(c), and
    // choosing it leaves |- p(c) as the next goal.
    val out = run(List("Ruleset: Use basic rules"), "begin pq\ncontext right 1\nconjunction right\nclose\nno\n")
    assertTrue(out.contains("   3  conjunction right\n"), out)
    assertTrue(out.contains("number> == Goal ==\n|- p(c)\n"), out)
  }
}
