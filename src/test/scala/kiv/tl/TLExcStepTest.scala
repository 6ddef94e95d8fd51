package kiv.tl

import java.nio.file.Path

import kiv.KivProject
import kiv.expr.{Ap, Expr, InstOp, Lambda, Op, Varprogexpr, Xov}
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.proof.{Fmainfo, Goalinfo, Seq}
import kiv.prog.{Asg, If0, Parasg1}
import kiv.rule.Emptyarg
import kiv.signature.{Currentsig, GlobalSig}
import kiv.spec.PredefSpecs
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The TL step of the leading statements of programs with definedness (the default): ExcSeqprogs. */
class TLExcStepTest {
  @TempDir var dir: Path = _

  @Test def programsStepWithDefinednessInKivMain(): Unit = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d, E : elem;\n  flexible variables N, M : elem;\nend specification\n",
      "lemmas\nt1 : [: N | N := c] ⊦ \\X N = c;\nt2 : [: N | N := c; M := d] ⊦ \\X \\X last;\n" +
        "t3 : [: N | N := c] ⊦ \\X lastexc();\nt4 : [: N | throw E; N := c] ⊦ \\X lastexc(E);\npl : c = d ⊦ d = c;\n")
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\nbegin t1\nrule step\nclose\nno\n" +
      "begin t2\nrule step\nrule step\nclose\nno\nbegin t3\nrule step\nrule step\nclose\nno\n" +
      "begin t4\nrule step\nclose\nno\nbegin pl\nrule step\nclose\nno\nexit\n")
    assertEquals(0, rc, out)
    // the assignment took the step and the run ends after it, without an exception; the next N is the environment's
    assertTrue(out.contains("[: N | N := c] |- \\X (N = c)\ncommand> == Goal ==\nnot blk, last |- N = c, lastexc()\n"), out)
    // the composition goes on with its rest, which ends the run after its step
    assertTrue(out.contains("== Goal ==\nnot blk, [: N | M := d] |- \\X last\ncommand> Status: The proof of t2 has no open goals."), out)
    // an assignment raises no exception: the goal stays open, after the end too
    assertTrue(out.contains("== Goal ==\nnot blk |- lastexc()\ncommand> The proof is modified."), out)
    // a throw ends the run with its exception, the rest of the composition does not run
    assertTrue(out.contains("The proof of t4 has no open goals."), out)
    // no temporal formula to step: reported, the prover goes on
    assertTrue(out.contains("c = d |- d = c\ncommand> Warning: The rule step was not applied."), out)
  }

  /** Naturals with a partial operation pr (defined where its argument is not 0) and the flexible variables N, M. */
  private lazy val sig: Currentsig =
    Parse.parse_spec("enrich nat-mult with functions pr : Nat → Nat; variables n : Nat; flexible variables N, M : Nat; end enrich",
                     "flex", List(("nat-mult", PredefSpecs.nat_mult))).specsignature.toCurrentsig

  private def inSig[A](body: => A): A = GlobalSig.withCurrentSig(sig, () => body)

  private lazy val pr: InstOp = {
    val total = Parse.parse_expr("pr", Nil, sig).asInstanceOf[InstOp]
    val n = Parse.parse_expr("n", Nil, sig).asInstanceOf[Xov]
    InstOp(Op(Symbol("pr"), total.typ, 0, Some(Lambda(List(n), Parse.parse_expr("¬ n = 0", Nil, sig)))), total.typ)
  }

  /** The goal with the pr of its program (in an assignment's term or a condition) made partial. */
  private def goal(s: String): Seq = {
    def partial(e: Expr): Expr = e match {
      case Varprogexpr(vl, Parasg1(List(Asg(x, Ap(_, args))))) => Varprogexpr(vl, Parasg1(List(Asg(x, Ap(pr, args)))))
      case Varprogexpr(vl, If0(Ap(eq, List(Ap(_, args), t)), p1, p2)) => Varprogexpr(vl, If0(Ap(eq, List(Ap(pr, args), t)), p1, p2))
      case _ => e
    }
    val q = Parse.parse_seq(s, Nil, sig)
    Seq(q.ant.map(partial), q.suc.map(partial))
  }

  private def step(s: Seq): List[String] = {
    val info = Goalinfo.default_goalinfo.setAntfmainfos(s.ant.map(_ => Fmainfo.default_fmainfo(true)))
      .setSucfmainfos(s.suc.map(_ => Fmainfo.default_fmainfo(false)))
    Genrule.r_apply(TLToplevel.tl_calculate_step, Tlstate(List(s), 0, false, Nil, Emptyarg, Nil, List(info), s.vars, s.allvars, null))
      .st_obj.map(Prettyprint.xpp_one_line(_, 300))
  }

  @Test def aTermOrConditionThatMayThrowEndsTheRunWithItsException(): Unit = inSig {
    // defined: the assignment's step; else the step keeps N and ends the run with the exception pr
    assertEquals(List("n0 = pr(n) and not n = 0 and not blk and (last and not lastexc()) |- lastexc(pr)",
                      "n = 0 and n = n0 and (not blk and (last and lastexc(pr))) |- lastexc(pr)"),
                 step(goal("[: N | N := pr(N)] ⊦ \\X lastexc(pr)")))
    // the condition of an if: its branches where it is defined, the exception where not
    assertEquals(List("not n = 0 and (pr(n) = 1 and n = n0 and not blk and [: N | N := 1] or n = n0 and not pr(n) = 1 and not blk and [: N | N := 2]) |- n = 1",
                      "n = 0 and n = n0 and (not blk and (last and lastexc(pr))) |- n = 1"),
                 step(goal("[: N | if pr(N) = 1 then N := 1 else N := 2] ⊦ N = 1")))
  }
}
