package kiv.tl

import java.nio.file.Path

import kiv.KivProject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The TL step of a fair interleaving \||: either side steps first, by the interleaving lemmas of Parprogs. */
class FairInterleavingStepTest {
  @TempDir var dir: Path = _

  @Test def fairInterleavingStepsInKivMain(): Unit = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d : elem;\n  flexible variables N, M : elem;\nend specification\n",
      "lemmas\nfa : [: N, M | N := c \\|| M := d] ⊦ \\X N = c;\n" +
        "fg : [: N, M | N := c \\|| M := d], \\G (N'' = N' ∧ M'' = M') ⊦ \\X (N = c ∨ M = d);\n" +
        "fb : [: N, M | N := c \\|| M := d], \\G (N'' = N' ∧ M'' = M') ⊦ \\X N = c;\n")
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\nbegin fa\nrule step\ntree\nshow 2\nshow 5\nquit\nclose\nno\n" +
      "begin fg\nrule step\nclose\nno\nbegin fb\nrule step\nclose\nno\nexit\n")
    assertEquals(0, rc, out)
    // the two first steps: the left side's assignment or the right one's, the rest again fair
    assertTrue(out.contains("Open goal no. 1) ==\nnot blk, [: N, M | false ::- [PL true and (last and not lastexc())] \\|| false ::- M := d] |- N = c\n"), out)
    assertTrue(out.contains("Open goal no. 2) ==\nnot blk, [: N, M | false ::- N := c \\|| false ::- [PL true and (last and not lastexc())]] |- N = c\n"), out)
    // with the environment keeping the values, one of the two steps holds at once
    assertTrue(out.contains("The proof of fg has no open goals."), out)
    // N = c only where the left side stepped first: the right one's first step stays open
    assertTrue(out.contains("[: N, M | false ::- N := c \\|| false ::- [PL true and (last and not lastexc())]],\n" +
      "\\G (N'' = N' and M'' = M')\n|- n0 = c\n"), out)
  }
}
