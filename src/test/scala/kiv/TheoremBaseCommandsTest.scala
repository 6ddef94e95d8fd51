package kiv

import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The typed commands of the proofs, the theorem base and its rules, run through kiv.Main. */
class TheoremBaseCommandsTest {

  @TempDir var dir: Path = _

  /** The specification elem (p(c), c = d) with lemmas to prove, rewrite, forward, cut and split. */
  private def make_project(): Unit =
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d : elem;\n  functions f : elem → elem;\n" +
      "  predicates p : elem; q : elem;\n  variables x, y : elem;\n  axioms\n    pc : p(c);\n    cd : c = d;\n" +
      "end specification\n",
      "lemmas\npd : p(d);\nqx : p(x) → q(x);\nqd : q(d);\nfx : f(x) = x; used for : cp;\nffx : f(f(y)) = c;\n" +
      "cn : p(x) ↔ q(x);\nfw : p(x) ⊦ q(x);\npq : p(d) ⊦ q(d);\ncr : f(y) = y ∨ q(y);\n")

  /** Runs kiv.Main in the project after loading the lemmas; the output, the run having ended well. */
  private def run(input: String): String = {
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + input + "exit\n")
    assertEquals(0, rc, out)
    out
  }

  /** The typed proof of pd: apply lemma cd, apply lemma pc, substitute the equation. */
  private val prove_pd = "begin pd\nrule apply lemma\ncd\nrule apply lemma\npc\nrule subst equation\nsave-close\n"

  @Test def checkProofsChecksTheSavedProofs(): Unit = {
    make_project()
    val out = run("check-proofs\n" + prove_pd + "check-proofs\n")
    assertTrue(out.contains("We have 7 properties to check against 0 theorems.\n== Display ==\n\nAll proofs are still ok."), out)
    // outside of a unit the command is refused
    val (_, out1) = KivProject.run_main(dir, "check-proofs\nexit\n")
    assertTrue(out1.contains("You work on no unit"), out1)
  }

  @Test def invalidatedProofIsReplayedAndDeletedProofIsGone(): Unit = {
    make_project()
    val out = run(prove_pd + "invalidate-proofs\npd\nreplay-all invalid\ndelete-proofs\npd\ndelete-proofs\n")
    assertTrue(out.contains("Replayed 1 proof(s) of specification elem: pd\n"), out)
    assertTrue(out.contains("Status: Deleting proofs ..."), out)
    assertTrue(out.contains("== Display ==\nYou don't have valid proofs anyway."), out)
  }

  @Test def deleteLemmasRemovesTheChosenTheorems(): Unit = {
    make_project()
    val out = run("delete-lemmas\nqx\nyes\nbegin qx\ndelete-lemmas\n:cancel\n")
    assertTrue(out.contains("Warning: There is no theorem qx in the theorem base."), out)
    assertTrue(out.contains("Your selection contains no theorems."), out)
  }

  @Test def lemmaDependencyShowsTheLemmasOfEachProof(): Unit = {
    make_project()
    val out = run("lemma-dependency\n" + prove_pd + "lemma-dependency\n")
    assertTrue(out.contains("No proof of this unit uses lemmas."), out)
    assertTrue(out.contains("== Lemma dependency ==\npd uses cd, pc\n"), out)
  }

  @Test def makeLemmaOfTheCurrentGoalClosesIt(): Unit = {
    make_project()
    // the goal of qd after applying qx is q(d), p(d); the new lemma closes it
    val out = run("begin qd\nmake-lemma\nrule apply lemma\nqx\n2\nmake-lemma\nqdp\nsave-close\nlemma-dependency\n")
    assertTrue(out.contains("|- q(d)\n\nexists already under the name qd"), out)
    assertTrue(out.contains("The proof of qd has no open goals."), out)
    assertTrue(out.contains("qd uses qx, qdp"), out)
  }

  @Test def applyHeuristicsSaysWhenNoneApplies(): Unit = {
    make_project()
    val out = run("begin fx\napply-heuristics\nclose\nno\n")
    assertTrue(out.contains("Warning: No heuristic applies to the current goal."), out)
  }

  @Test def featureIsAddedToTheChosenTheoremsAndDeleted(): Unit = {
    make_project()
    // only the theorem that has the feature is offered for deleting it
    val out = run("add-feature\nmyfeat\nqx\ndelete-feature\nmyfeat\nqx\nadd-feature\ncopied\n")
    assertTrue(out.contains("Delete the feature for which theorems?\n   1  qx: |- p(x) -> q(x)\nnumbers>"), out)
    assertTrue(out.contains("The feature `copied' is special and cannot be added."), out)
  }

  @Test def localForwardRuleIsUsedByTheSimplifierUntilDeleted(): Unit = {
    make_project()
    val out = run("add-local-forward\nfw\nshow-local-forward\nbegin pq\nrule simplifier\nclose\nno\n" +
      "delete-local-forward\nfw\nshow-local-forward\n")
    assertTrue(out.contains("Local forward rules (hiddens are marked with *)\n\n\n   fw: p(x) |- q(x)"), out)
    assertTrue(out.contains("The proof of pq has no open goals."), out)
    assertTrue(out.contains("You don't have any local forward rules."), out)
  }

  @Test def forwardRuleOfTheUnitIsAddedShownAndDeleted(): Unit = {
    make_project()
    val out = run("add-forward\nfw\nshow-forward\ndelete-forward\nfw\nshow-forward\n")
    assertTrue(out.contains("the forward rules \n\n\n   fw: p(x) |- q(x)"), out)
    assertTrue(out.contains("You don't have any forward rules."), out)
  }

  @Test def localCutRuleIsCutByTheHeuristicsOnce(): Unit = {
    make_project()
    // cut f(x) = x ∨ q(x): its first premise to show is the goal with q(x); the cut is not repeated
    val out = run("show-local-cut\nadd-local-cut\ncr\nshow-local-cut\nbegin fx\nheuristics weak cut\nclose\nno\n" +
      "delete-local-cut\ncr\nadd-cut\ncr\nshow-cut\ndelete-cut\ncr\nshow-cut\n")
    assertTrue(out.contains("Warning: You don't have any local cut rules."), out)
    assertTrue(out.contains("the local cut rules \n\n\n   cr: |- f(y) = y or q(y)"), out)
    assertTrue(out.contains("== Goal ==\n|- f(x) = x, q(x)\n"), out)
    assertTrue(out.contains("the cut rules "), out)
    assertTrue(out.contains("Warning: You don't have any cut rules."), out)
  }

  @Test def lemmaVariantsAreAddedToTheBase(): Unit = {
    make_project()
    val out = run("lemma-variants cn CNF\nall\n\n\nlemma-variants ffx CritPair\n1\n\nlemma-variants pd CNF\n" +
      "lemma-variants nosuch Reduce\nlemma-variants qx Reduce\n1\n\nbegin cn-cnf-2\nclose\nno\n")
    assertTrue(out.contains("   1  p(x) |- q(x)\n   2  q(x) |- p(x)\n"), out)
    assertTrue(out.contains("   1  |- f(y) = c\n   2  |- c = f(y0)\n"), out)
    assertTrue(out.contains("No lemma variants could be generated."), out)
    assertTrue(out.contains("Warning: There is no theorem nosuch in the theorem base."), out)
    assertTrue(out.contains("Proof of cn-cnf-2 begun.\n== Goal ==\nq(x) |- p(x)"), out)
    assertTrue(out.contains("ffx-cp-1\n"), out)
    // the reduced qx is fw, which the base has already
    assertTrue(out.contains("   1  p(x) |- q(x)\nnumbers> == Name generated lemma variants ==\nEnter an unique name for the " +
      "generated lemma variant or use the default name:\np(x) |- q(x)\ninput [qx-red]> == Display ==\n" +
      "The following theorems exist already:\n\nfw\n"), out)
  }
}
