package kiv

import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Replay (replay-all, and kiv.Main spec) of proofs by induction, VD induction and constructor cut. */
class ReplayInductionTest {

  @TempDir var dir: Path = _

  private def run_natp(natplemmas: String, commands: String): String = KivProject.run_natp(dir, natplemmas, commands)

  /**
   * Proofs by induction with a constructor cut and all left, and by VD induction with constructor
   * cuts and apply VD induction, are replayed by replay-all and by the batch replay.
   */
  @Test def replayRedoesProofsByInductionAndConstructorCut(): Unit = {
    val out = run_natp("lemmas\nzpl : zero + k = k;\nzp : j = zero + j;\n",
      "begin zpl\nrule induction\n1\nrule constructor cut\nheuristics PL Heuristics\nrule all left\n2\nsave-close\n" +
      "begin zp\nrule constructor cut\nrule VD induction\n1\nrule constructor cut\nrule apply VD induction\n2\nsave-close\nreplay-all\n")
    assertTrue(out.contains("The proof of zpl has no open goals."), out)
    assertTrue(out.contains("The proof of zp has no open goals."), out)
    assertTrue(out.contains("Replayed 2 proof(s) of specification natp: zp, zpl\nIncomplete: \n"), out)
    val (rc, out2) = KivProject.run_main(dir, "", "spec", "natp")
    assertEquals(0, rc, out2)
    assertTrue(out2.contains("Replayed 2 proof(s) of specification natp: zp, zpl\nIncomplete: \n"), out2)
  }

  /**
   * A case of a constructor cut that the simplification after the step closed is passed over: the
   * step on the other case is replayed; a case left open stays open.
   */
  @Test def replayPassesOverCasesClosedAfterTheStep(): Unit = {
    val out = run_natp("lemmas\nkz : k = zero or pred(k) + zero = pred(k);\nbad : k = zero;\n",
      "begin kz\nrule constructor cut\nheuristics PL Heuristics\nsave-close\nbegin bad\nrule constructor cut\nsave-close\nreplay-all\n" +
      "continue bad\n")
    assertTrue(out.contains("The proof of kz has no open goals."), out)
    assertTrue(out.contains("Replayed 1 proof(s) of specification natp: kz\nIncomplete: bad\n"), out)
    assertFalse(out.contains("error occurred in heuristic Replay"), out)
    assertTrue(out.contains("Proof of bad begun.\n== Goal ==\n|- \n"), out)
  }
}
