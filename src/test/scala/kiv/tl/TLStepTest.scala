package kiv.tl

import java.nio.file.Path

import kiv.KivProject
import kiv.expr.Expr
import kiv.parser.Parse
import kiv.prog.{IntPar, PrecLeft, PrecLeftBlocked, PrecRight, PrecRightBlocked, PrecSame}
import kiv.signature.Currentsig
import kiv.spec.PredefSpecs
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The TL step of an interleaving of programs: its sides step by the interleaving lemmas of Nfpar. */
class TLStepTest {
  @TempDir var dir: Path = _

  @Test def interleavingStepsInKivMain(): Unit = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c : elem;\n  flexible variables N, M : elem;\nend specification\n",
      "lemmas\nti : [: N, M | [PL N' = c ∧ \\X N = c] \\||nf [PL M' = c ∧ \\X M = c]] ⊦ \\X N = c;\n" +
        "tb : [: N, M | [PL N' = c ∧ \\X N = c] \\<||nfb [PL M' = c ∧ M'' = M' ∧ \\X M = c]] ⊦ \\X M = c;\n" +
        "ta : [: N, M | N := c \\||nf M := c] ⊦ \\X N = c;\n")
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\nbegin ti\nrule step\nclose\nno\n" +
      "begin tb\nrule step\nclose\nno\nbegin ta\nrule step\nclose\nno\nexit\n")
    assertEquals(0, rc, out)
    // a side steps: its next state is the interleaving's, the rest of both sides stays
    assertTrue(out.contains("== Goal ==\nnot blk, [: N, M | false ::- [PL true and N = c] \\||nf false ::- [PL M' = c and \\X (M = c)]]\n|- N = c\n"), out)
    // the left side blocked, the right one steps: its next state is kept in the new static m
    assertTrue(out.contains("== Goal ==\nm = c, [: N, M | false ::- [PL N' = c and \\X (N = c)] \\||nf false ::- [PL M = m and M = c]] |- M = c\n"), out)
    // with definedness the assignments of the sides step too (ExcSeqprogs); without labels (false) either side
    // may step, so the step leaves the environment's choice of N open
    assertTrue(out.contains("== Goal ==\nnot blk, [: N, M | false ::- [PL true and (last and not lastexc())] \\||nf false ::- M := c] |- N = c\n"), out)
  }

  private lazy val sig: Currentsig =
    Parse.parse_spec("enrich nat-mult with flexible variables N, M : Nat; end enrich", "flex",
                     List(("nat-mult", PredefSpecs.nat_mult))).specsignature.toCurrentsig

  private def precedence(op: String): kiv.prog.IntParPrecedence =
    Parse.parse_expr("[: N, M | N := 1 " + op + " M := 0]", Nil, sig) match {
      case e: Expr => e.prog match { case ip: IntPar => ip.precedence; case p => fail("no interleaving: " + p) }
    }

  @Test def interleavingOperatorsGiveTheSideThatSteps(): Unit = {
    assertEquals(PrecSame, precedence("\\||nf"))
    assertEquals(PrecLeft, precedence("\\<||nf"))
    assertEquals(PrecRight, precedence("\\||nf>"))
    // the blocked forms, in which the other side steps (the lemmas of Nfpar match on them)
    assertEquals(PrecLeftBlocked, precedence("\\<||nfb"))
    assertEquals(PrecRightBlocked, precedence("\\||nfb>"))
  }
}
