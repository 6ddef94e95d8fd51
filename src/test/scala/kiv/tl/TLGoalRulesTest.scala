package kiv.tl

import java.nio.file.Path

import kiv.KivProject
import kiv.expr.Expr
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Emptyarg, Fmafmaposarg, Fmaposarg, Fmapos, Intsarg, Leftloc, Notestres, Oktestres, Rightloc, Rulearg, Ruleresult, Testresult}
import kiv.signature.{Currentsig, GlobalSig}
import kiv.spec.PredefSpecs
import kiv.util.Failure
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The TL rules on goals: establish invariant and precondition, execute always and eventually,
 * decompose, tlwhile abstract, and the interleaving step's parameter.
 */
class TLGoalRulesTest {
  @TempDir var dir: Path = _

  private lazy val sig: Currentsig =
    Parse.parse_spec("enrich nat-mult with flexible variables N, M : Nat; end enrich", "flex",
                     List(("nat-mult", PredefSpecs.nat_mult))).specsignature.toCurrentsig

  private def fma(s: String): Expr = Parse.parse_expr(s, Nil, sig)
  private def seq(s: String): Seq = Parse.parse_seq(s, Nil, sig)

  private def inSig[A](body: => A): A = GlobalSig.withCurrentSig(sig, () => body)

  private type RuleArgFun = (Seq, Goalinfo, Testresult, kiv.kivstate.Devinfo, Rulearg) => Ruleresult
  private type TestArgFun = (Seq, Goalinfo, kiv.kivstate.Devinfo, Rulearg) => Testresult

  /** The premises of the rule on the goal (the argument given, so no dialog is asked). */
  private def premises(rule: RuleArgFun, goal: String, arg: Rulearg): List[Seq] =
    rule(seq(goal), Goalinfo.default_goalinfo, Oktestres, null, arg).redtree.prems

  private def refused(test: TestArgFun, rule: RuleArgFun, goal: String, arg: Rulearg): Unit = {
    assertEquals(Notestres, test(seq(goal), Goalinfo.default_goalinfo, null, arg))
    assertSame(Failure, assertThrows(classOf[Throwable], () => premises(rule, goal, arg)))
  }

  @Test def temporalGoalRulesMakeTheirStepsInKivMain(): Unit = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c : elem;\n  flexible variables N, M : elem;\nend specification\n",
      "lemmas\nta : N = c, \\G N = c ⊦ \\G N = c;\ntb : \\F N = c ⊦ \\F N = M;\n" +
        "tw : [: N | while N = c do N := M], N = M ⊦ \\G (last → N = M);\n")
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\nbegin ta\nrule execute always\nrule establish invariant\n" +
      "close\nno\nbegin tb\nrule decompose\nclose\nno\nbegin tb\nrule execute eventually\nclose\nno\n" +
      "begin tw\nrule tlwhile abstract\nN = M\nclose\nno\nbegin ta\nrule establish precondition\nN = c\nclose\nno\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("N = c, \\G (N = c) |- \\W (\\G (N = c))\ncommand> Warning: The rule establish invariant was not applied."), out)
    assertTrue(out.contains("== Goal ==\n\\F (N = c) |- N = M, \\X (\\F (N = M))"), out)
    assertTrue(out.contains("M = c, N = c, [: N | skip; N := M] |- \\G (last -> N = M)"), out)
    assertTrue(out.contains("The proof of ta has no open goals."), out)
  }

  @Test def alwaysAndEventuallyUnfoldOnEachSide(): Unit = inSig {
    assertEquals(List(seq("N = 0, \\W \\G N = 0 ⊦ M = 0")), premises(Invprecond.execute_always_rule_arg, "\\G N = 0 ⊦ M = 0", Emptyarg))
    assertEquals(List(seq("⊦ N = 0"), seq("⊦ \\W \\G N = 0")), premises(Invprecond.execute_always_rule_arg, "⊦ \\G N = 0", Emptyarg))
    assertEquals(List(seq("N = 0 ⊦"), seq("\\X \\F N = 0 ⊦")),
                 premises(Invprecond.execute_eventually_rule_arg, "\\F N = 0 ⊦", Fmaposarg(Fmapos(Leftloc, 1))))
    assertEquals(List(seq("⊦ N = 0, \\X \\F N = 0")), premises(Invprecond.execute_eventually_rule_arg, "⊦ \\F N = 0", Emptyarg))
    // a position whose formula is not of the operator
    refused(Invprecond.execute_always_test_arg, Invprecond.execute_always_rule_arg, "\\F N = 0 ⊦ \\G N = 0", Fmaposarg(Fmapos(Leftloc, 1)))
  }

  @Test def invariantAndPreconditionSplitTheGoalSoundly(): Unit = inSig {
    assertEquals(List(seq("N = 0 ⊦ N < 1"), seq("N < 1 ⊦ N < 2"), seq("N = 0 ⊦ \\G (N < 1 → \\W N < 1)")),
                 premises(Invprecond.establish_inv_rule_arg, "N = 0 ⊦ \\G N < 2", Fmafmaposarg(fma("N < 1"), Fmapos(Rightloc, 1))))
    // an always formula of the antecedent has no invariant to establish
    refused(Invprecond.establish_inv_test_arg, Invprecond.establish_inv_rule_arg, "\\G N = 0 ⊦ M = 0",
            Fmafmaposarg(fma("N = 0"), Fmapos(Leftloc, 1)))
    // the old precondition (the state formulas over flexible variables) gives way to the new one
    assertEquals(List(seq("N = 0, M = 1 ⊦ N < 1, \\F M = 0"), seq("N < 1 ⊦ \\F M = 0")),
                 premises(Invprecond.establish_precond_rule_arg, "N = 0, M = 1 ⊦ \\F M = 0", kiv.rule.Fmaarg(fma("N < 1"))))
    // a goal without a temporal formula has no precondition of a run
    refused(Invprecond.establish_precond_test_arg, Invprecond.establish_precond_rule_arg, "N = 0 ⊦ M = 0", kiv.rule.Fmaarg(fma("N < 1")))
  }

  @Test def decomposeKeepsOnlyWhatHoldsInLaterStates(): Unit = inSig {
    assertEquals(List(seq("N = 0, \\G M = 1 ⊦ M = 0, \\F N = 2")),
                 premises(Decompose.decompose_rule_arg, "N = 1, \\G N = 0, \\G M = 1 ⊦ \\G M = 0, M = 3, \\F N = 2", Emptyarg))
    // an eventually formula of the antecedent does not give an always formula of the succedent
    refused(Decompose.decompose_test_arg, Decompose.decompose_rule_arg, "\\F N = 0 ⊦ \\G N = 0", Intsarg(List(1, 1)))
  }

  @Test def whileLoopIsAbstractedByItsInvariant(): Unit = inSig {
    val prems = premises(Whileloop.tlwhile_l_rule_arg, "[: N | while N < 3 do N := N + 1], N = 0 ⊦ \\G (last → N = 3)",
                         Fmafmaposarg(fma("N ≤ 3"), Fmapos(Leftloc, 1)))
    assertEquals(List(seq("[: N | while N < 3 do N := N + 1], N = 0 ⊦ N ≤ 3, \\G (last → N = 3)"),
                      seq("N ≤ 3, N < 3, [: N | skip; N := N + 1] ⊦ \\G (last → N ≤ 3)"),
                      seq("N ≤ 3, ¬ N < 3, [: N | skip] ⊦ \\G (last → N ≤ 3)"),
                      seq("\\G (last → N ≤ 3), [: N | while N < 3 do N := N + 1], N = 0 ⊦ \\G (last → N = 3)")), prems)
    // a loop is only abstracted with an invariant
    refused(Whileloop.tlwhile_l_test_arg, Whileloop.tlwhile_l_rule_arg, "[: N | while N < 3 do N := N + 1] ⊦", Emptyarg)
  }

  private def applyToFma(rule: Tlrule[Tlseq, Tlseq], phi: Expr): Expr =
    Genrule.r_apply(rule, Tlstate(Tlseq(GlobalSig.true_op, phi), 0, true, Nil, Emptyarg, Nil, Nil, phi.vars, phi.vars, null))
      .st_obj.tlseq_expr

  @Test def interleavingStepKeepsTheSidesNextState(): Unit = inSig {
    val res = applyToFma(Nfpar.nfpar_nfilvl_stp_h,
      fma("[: N, M | true ::- [PL tl-dnf(N' = N + 1 ∧ N'' = N', ¬ blocked, \\X N = 3)] \\<||nf true ::- M := 0]"))
    // the side's environment step ends in its own next state: its values are the new static n
    val n = res match { case kiv.expr.Ex(vl, _) => vl; case _ => Nil }
    assertEquals(Parse.parse_expr("∃ n. tl-dnf(¬ true ∧ (N' = N + 1 ∧ n = N'), ¬ blocked, " +
                     "\\X [: N, M | true ::- [PL N = n ∧ N = 3] \\||nf true ::- M := 0])", n, sig), res, Prettyprint.xpp(res))
    // a step whose blocked flag is no flag is not taken
    assertSame(Failure, assertThrows(classOf[Throwable], () => applyToFma(Nfpar.nfpar_nfilvlb_stp_h,
      fma("[: N, M | true ::- M := 0 \\<||nfb true ::- [PL tl-dnf(N' = N + 1, N = 0, \\X N = 3)]]"))))
  }
}
