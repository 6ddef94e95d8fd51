package kiv

import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** VD induction and apply VD induction typed into kiv.Main. */
class VDInductionTest {

  @TempDir var dir: Path = _

  private def run_natp(natplemmas: String, commands: String): String = KivProject.run_natp(dir, natplemmas, commands)

  /**
   * The hypothesis of a VD induction below a case split, applied below a second case split, closes
   * the proof; the subproof between the two steps, made a lemma of its own, is no proof of it.
   */
  @Test def applyVDInductionUsesTheHypothesisOfTheStepAbove(): Unit = {
    val out = run_natp("lemmas\nzp : j = zero + j;\n",
      "begin zp\nrule constructor cut\nheuristics PL Heuristics\nrule VD induction\n1\nrule constructor cut\n" +
      "rule apply VD induction\n2\ntree\nlemma 17\nzpc\ncontinue\nsave-close\n")
    assertTrue(out.contains("== Goal ==\nindhyp(j0) |- j0 = zero + j0"), out)
    assertTrue(out.contains("Instances for j in\nall j. j < succ(j1) -> true -> j = zero + j"), out)
    assertTrue(out.contains("[13] apply VD induction j0 := j1 (VD induction at [2,1,2,1])"), out)
    assertTrue(out.contains("The proof of zp has no open goals."), out)
    assertTrue(out.contains("Enter a new name for: \n\nindhyp(j0) |- j0 = zero + j0"), out)
    KivProject.write(dir, "specs/natp/sequents.utf8", "lemmas\nzp : j = zero + j;\nz : zero = zero;\n")
    val (_, out2) = KivProject.run_main(dir, "work natp\nadd-lemmas natp\nexit\n")
    assertTrue(out2.contains("zpc (partial)"), out2)
  }

  /** The premises of apply VD induction: the instance is smaller, the goal's antecedent holds for it, its succedent is used. */
  @Test def applyVDInductionShowsTheInstanceSmallerAndItsPrecondition(): Unit = {
    val out = run_natp("lemmas\nb : zero < k ⊦ k = succ(zero);\n",
      "begin b\nrule VD induction\n1\nrule apply VD induction\n1\npred(k)\ntree\nshow 1\nshow 3\nshow 5\nquit\ndrop-proof\n")
    assertTrue(out.contains("Instances for k0 in\nall k0. k0 < k -> zero < k0 -> k0 = succ(zero)"), out)
    assertTrue(out.contains("apply VD induction k := pred(k) (VD induction at [])"), out)
    for (g <- List("zero < k, indhyp(k) |- k = succ(zero), pred(k) < k", "zero < k, indhyp(k) |- k = succ(zero), zero < pred(k)",
                   "pred(k) = succ(zero), zero < k, indhyp(k) |- k = succ(zero)"))
      assertTrue(out.contains(g), out)
  }

  /**
   * Without a hypothesis apply VD induction is refused; with one, VD induction, induction and proof
   * lemmas of goals with it are refused; an instance that is not smaller leaves the false goal open.
   */
  @Test def misusesAreRefusedAndAFalseGoalStaysOpen(): Unit = {
    val out = run_natp("lemmas\nbad : k = zero;\n",
      "begin bad\nrule apply VD induction\nrule VD induction\n1\nrule VD induction\nrule induction\n" +
      "rule structural induction\nrule apply VD induction\n2\nrule apply proof lemma\nheuristics PL Heuristics\nsave-close\n")
    for (r <- List("apply VD induction", "VD induction", "induction", "structural induction"))
      assertTrue(out.contains(s"The rule $r was not applied."), out)
    assertTrue(out.contains("Instances for k0 in\nall k0. k0 < k -> true -> k0 = zero"), out)
    assertTrue(out.contains("No subproof to use as a lemma"), out)
    assertTrue(out.contains("== Goal ==\nindhyp(k) |- k = zero\ncommand> Warning: Typeerror: No subproof"), out)
    assertFalse(out.contains("The proof of bad has no open goals."), out)
    assertTrue(out.contains("The proof of bad is saved."), out)
  }
}
