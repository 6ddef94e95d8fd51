package kiv.tl

import kiv.expr.{Expr, Xov}
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.proof.{Fmainfo, Goalinfo, Seq}
import kiv.rule.Emptyarg
import kiv.signature.{Currentsig, GlobalSig}
import kiv.spec.PredefSpecs
import kiv.util.{Failure, GlobalOptions}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The temporal logic calculus: its rule objects build and their rules rewrite as their lemmas say. */
class TlTest {
  /** Naturals with the flexible variables N and M. */
  private lazy val sig: Currentsig =
    Parse.parse_spec("enrich nat-mult with flexible variables N, M : Nat; end enrich", "flex",
                     List(("nat-mult", PredefSpecs.nat_mult))).specsignature.toCurrentsig

  private def fma(s: String): Expr = Parse.parse_expr(s, Nil, sig)
  private def seq(s: String): Seq = Parse.parse_seq(s, Nil, sig)

  private def inSig[A](body: => A): A = GlobalSig.withCurrentSig(sig, () => body)

  private def applyToFma(rule: Tlrule[Tlseq, Tlseq], phi: Expr, dnfp: Boolean): Expr =
    Genrule.r_apply(rule, Tlstate(Tlseq(GlobalSig.true_op, phi), 0, dnfp, Nil, Emptyarg, Nil, Nil, phi.vars, phi.vars, null))
      .st_obj.tlseq_expr

  private def premises(rule: Tlrule[List[Seq], List[Seq]], s: Seq): List[Seq] = {
    val info = Goalinfo.default_goalinfo.setAntfmainfos(s.ant.map(_ => Fmainfo.default_fmainfo(true)))
      .setSucfmainfos(s.suc.map(_ => Fmainfo.default_fmainfo(false)))
    Genrule.r_apply(rule, Tlstate(List(s), 0, false, Nil, Emptyarg, Nil, List(info), s.vars, s.allvars, null)).st_obj
  }

  private def fails(body: => Any): Unit = assertSame(Failure, assertThrows(classOf[Throwable], () => body))

  @Test def everyCalculusObjectBuildsItsRules(): Unit = {
    // Tlall gathers the rules of all calculus objects; each parses its lemma patterns when first touched
    assertNotNull(Tlall.tl_exc_ctxtlem)
    assertFalse(TLToplevel.tl_rulelist().isEmpty)
    assertEquals("not split dis", Prop.prop_not_split_dis.r_name)
  }

  @Test def deMorganRulesRewriteNegationsInTheirNormalForm(): Unit = inSig {
    assertEquals(fma("¬ \\G N = M ∧ ¬ \\F M < N"), applyToFma(Prop.prop_not_split_dis, fma("¬ (\\G N = M ∨ \\F M < N)"), false))
    assertEquals(fma("¬ \\G N = M ∨ ¬ \\F M < N"), applyToFma(Prop.prop_not_split_con, fma("¬ (\\G N = M ∧ \\F M < N)"), true))
    // a disjunction is not made while a conjunctive form is sought, nor a split of a static formula
    fails(applyToFma(Prop.prop_not_split_con, fma("¬ (\\G N = M ∧ \\F M < N)"), false))
    fails(applyToFma(Prop.prop_not_split_dis, fma("¬ (N = M ∨ M < N)"), false))
  }

  @Test def sequentRulesSplitTemporalFormulas(): Unit = inSig {
    assertEquals(List(seq("\\G N = M, N = 0 ⊦ M = 0"), seq("\\F M < N, N = 0 ⊦ M = 0")),
                 premises(Sequential.seq_ant_dis_i(1), seq("\\G N = M ∨ \\F M < N, N = 0 ⊦ M = 0")))
    // the static conjuncts stay together and come first, the others follow in reverse order
    assertEquals(List(seq("N = 0 ⊦ M = 0, N < M ∧ M = 0"), seq("N = 0 ⊦ M = 0, \\F M < N"), seq("N = 0 ⊦ M = 0, \\G N = M")),
                 premises(Sequential.seq_suc_con_i(2), seq("N = 0 ⊦ M = 0, \\G N = M ∧ N < M ∧ \\F M < N ∧ M = 0")))
    assertEquals(List(seq("\\G N = M ⊦")), premises(Sequential.seq_ant_ex, seq("∃ N. \\G N = M ⊦")))
    assertEquals(Nil, premises(Sequential.seq_true, seq("N = 0 ⊦ true")))
    fails(premises(Sequential.seq_ant_dis_i(1), seq("N = M ∨ M < N ⊦ M = 0")))
  }

  @Test def existentialEquationsDefineOnlyVariablesTheirOtherSideLacks(): Unit = inSig {
    val n = fma("N").asInstanceOf[Xov]
    assertEquals((Nil, List(fma("N = N + 1"))), FolSimp.fol_ex_inst_split(List(fma("N = N + 1")), List(n)))
    assertEquals((List(fma("N = M")), Nil), FolSimp.fol_ex_inst_split(List(fma("M = N")), List(n)))
  }

  @Test def blockedKeepsTheFutureVariablesOfTheOtherArguments(): Unit = inSig {
    assertEquals(List(fma("N")), fma("N' = M ∧ blocked").fut_expr(Nil))
  }

  @Test def stepSplitsIntoCasesAndTakesTheLastAndTheNextState(): Unit = inSig {
    def step(s: String): List[String] = premises(TLToplevel.tl_calculate_step, seq(s)).map(Prettyprint.xpp_one_line(_, 200))
    // after the step N's old value is the static n; the last premise (false in the antecedent) goes
    assertEquals(List("n = 0, N = 1 |- n = 0"), step("N = 0, \\X N = 1 ⊦ N = 0"))
    // \G unfolds, the succedent conjunction gives two cases, each with its last and its step premise
    assertEquals(List("N = 0 |- N = 0", "n = 0 and \\G (N = 0) |- n = 0", "N = 0 |- false", "n = 0 and \\G (N = 0) |- \\G (N = 0)"),
                 step("\\G N = 0 ⊦ N = 0 ∧ \\X \\G N = 0"))
    // a program steps by its first assignment: n0 is N after it, blk the blocked flag of the step
    // (without definedness: with it the step ends in last and not lastexc(), see TLExcStepTest)
    val withdef = GlobalOptions.tlwithdefinedness
    try {
      GlobalOptions.tlwithdefinedness = false
      assertEquals(List("n = 0, n0 = n + 1 and (not blk and [: N | N := N + 2]) |- N = 1"),
                   step("N = 0, [: N | N := N + 1; N := N + 2] ⊦ \\X N = 1"))
    } finally GlobalOptions.tlwithdefinedness = withdef
    assertEquals(Nil, step("blocked ⊦ ¬ last"))
    fails(step("∃ N. \\G N = M ⊦"))
  }
}
