package kiv.rule

import java.io.{ByteArrayInputStream, OutputStream, PrintStream}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.Comparator

import kiv.expr.{Ap, Expr, InstOp, Type, Xov}
import kiv.expr.ExprConstrs.mkap
import kiv.expr.Exprfuns.mkeq
import kiv.gui.{ConsoleDialog, DialogFactory}
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.lemmabase.Specheuinfo
import kiv.parser.Parse
import kiv.project.{Devgraph, Devmod, Devspec, Modulename, Unitcreated}
import kiv.proof.{Fmainfo, Goalinfo, Seq}
import kiv.signature.{Currentsig, GlobalSig}
import kiv.spec.PredefSpecs
import kiv.tl.Decompose.restrict_phi_postfix_gen
import kiv.tlrule.{CompoundSplit, RGInvariant, RGLemma}
import kiv.util.Typeerror
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Proof rules of the registry, applied to small goals as the prover applies them with an argument. */
class RuleTest {
  import RuleTest._

  private def fma(s: String): Expr = Parse.parse_expr(s, Nil, sig)
  private def seq(s: String): Seq = Parse.parse_seq(s, Nil, sig)
  private def inSig[A](body: => A): A = GlobalSig.withCurrentSig(sig, () => body)

  private def goalinfo(goal: Seq): Goalinfo =
    Goalinfo.default_goalinfo.setAntfmainfos(goal.ant.map(_ => Fmainfo.default_fmainfo(true)))
      .setSucfmainfos(goal.suc.map(_ => Fmainfo.default_fmainfo(false)))

  /** Whether the rule's argument test lets the rule apply to the goal. */
  private def applies(name: String, goal: Seq, arg: Rulearg, info: Goalinfo = null): Boolean =
    KivRules.get_rule(name, KivRules.rules).checkArguments(goal, Option(info).getOrElse(goalinfo(goal)), devinfo, arg).oktestresp

  /** The premises of the rule applied with the argument (whose test must pass) and their goal infos. */
  private def step(name: String, goal: Seq, arg: Rulearg, info: Goalinfo = null): (List[Seq], List[Goalinfo]) = {
    val rule = KivRules.get_rule(name, KivRules.rules)
    val gi = Option(info).getOrElse(goalinfo(goal))
    val testres = rule.checkArguments(goal, gi, devinfo, arg)
    assertTrue(testres.oktestresp, name + " does not apply")
    val res = rule.noninteractiveApply(goal, gi, testres, devinfo, arg)
    (res.redtree.prems, rule.update(res.redtree, gi, res.redrestarg))
  }
  private def prems(name: String, goal: Seq, arg: Rulearg): List[Seq] = step(name, goal, arg)._1

  @Test def substEquationReplacesAtTheGivenPathsOrEverywhere(): Unit = inSig {
    val goal = seq("n = m, n < m0 ⊦ n < m0 + n")
    def at(paths: List[Int]*) = Inserteqarg(Fmapos(Leftloc, 1), false, false, paths.toList)
    // a path: side (1: succedent), 0, formula index, then argument positions in the formula
    assertEquals(List(seq("n = m, n < m0 ⊦ m < m0 + n")), prems("subst equation", goal, at(List(1, 0, 0, 1, 0))))
    assertEquals(List(seq("n = m, n < m0 ⊦ n < m0 + m")), prems("subst equation", goal, at(List(1, 0, 0, 1, 1, 1, 1))))
    assertEquals(List(seq("n = m, m < m0 ⊦ m < m0 + m")), prems("subst equation", goal, at()))
    // without argument the equation of a variable goes when the variable is gone
    assertEquals(List(seq("m < m0 ⊦ m < m0 + m")), prems("subst equation", goal, Emptyarg))
    assertThrows(classOf[Typeerror], () => prems("subst equation", goal, at(List(1, 0, 0, 2))))
    assertThrows(classOf[Typeerror], () => prems("subst equation", goal, at(List(0, 0, 0))))
    assertFalse(applies("subst equation", seq("n < m0 ⊦ n = m"), Emptyarg))
  }

  @Test def inductionAddsTheHypothesisAndApplyInductionInstantiatesIt(): Unit = inSig {
    val goal = seq("n < m ⊦ n + m0 < m + m0")
    val ih = "∀ n0, m1, m2. n0 < n → n0 < m1 → n0 + m2 < m1 + m2"
    val (List(indgoal), List(indinfo)) = step("induction", goal, Termarg(fma("n")))
    assertEquals(seq("n < m, " + ih + " ⊦ n + m0 < m + m0"), indgoal)
    val inst = Indhyparg("induction", null, null, null,
      Substlist(List("n0", "m1", "m2").map(fma(_).asInstanceOf[Xov]), List(fma("n -1"), fma("m"), fma("m0"))), Nil)
    assertEquals(List(seq("n < m, " + ih + " ⊦ n -1 < n, n + m0 < m + m0"),
                      seq("n < m, " + ih + " ⊦ n -1 < m, n + m0 < m + m0"),
                      seq("n -1 + m0 < m + m0, n < m, " + ih + " ⊦ n + m0 < m + m0")),
                 step("apply induction", indgoal, inst, indinfo)._1)
    // with no antecedent the hypothesis has no precondition to show
    val (List(g2), List(i2)) = step("induction", seq("⊦ n < n +1"), Termarg(fma("n")))
    val inst2 = Indhyparg("induction", null, null, null, Substlist(List(fma("n0").asInstanceOf[Xov]), List(fma("n -1"))), Nil)
    val ih2 = "∀ n0. n0 < n → true → n0 < n0 +1"
    assertEquals(List(seq(ih2 + " ⊦ n -1 < n, n < n +1"), seq("n -1 < n -1 +1, " + ih2 + " ⊦ n < n +1")),
                 step("apply induction", g2, inst2, i2)._1)
    // no second hypothesis, no hypothesis without a goal variable in its term
    assertFalse(applies("induction", indgoal, Termarg(fma("n")), indinfo))
    assertThrows(classOf[Typeerror], () => step("induction", goal, Termarg(fma("x"))))
  }

  @Test def elimLemmaReplacesTermsByNewVariables(): Unit = inSig {
    val lemma = seq("¬ n = 0 ⊦ n0 = n -1 ↔ n = n0 +1")
    val inst = Instlist(Map(fma("n").asInstanceOf[Xov] -> fma("m"), fma("n0").asInstanceOf[Xov] -> fma("m0")), Map())
    // the lemma (closed by itself), its precondition, the goal with m -1 eliminated
    assertEquals(List(lemma, seq("¬ m = 0 ⊦ ¬ m = 0, m -1 < m"), seq("m = m0 +1, ¬ m = 0 ⊦ m0 < m")),
                 prems("apply elim lemma", seq("¬ m = 0 ⊦ m -1 < m"), ApplyLemmaarg(None, "elim", lemma, inst, false)))
    // a tuple selection p.1 eliminates the tuple p (selection and tuples built: the parser has no syntax for them)
    def sel1(t: Expr): Expr = mkap(InstOp(GlobalSig.mktupsel(1, 2), Type.mkfuntype(List(t.typ), t.typ.typeargs.head)), List(t))
    def goal(t: Expr): Seq = Seq(List(mkeq(sel1(t), fma("n"))), List(mkeq(fma("n"), sel1(t))))
    val p = fma("p")
    val tuple = mkap(InstOp(GlobalSig.mktupconstr(2), Type.mkfuntype(p.typ.typeargs, p.typ)), List(fma("n0"), fma("n1")))
    assertEquals(List(goal(tuple)), prems("apply elim lemma", goal(p), Termarg(sel1(p))))
  }

  @Test def whileFixBoundsTheLoop(): Unit = inSig {
    assertEquals(List(seq("⊦ [loop if x < 5 then x := x + 1 times n] (¬ x < 5 → [y := x] y = 5)")),
                 prems("while fix right", seq("⊦ [while x < 5 do x := x + 1; y := x] y = 5"), Emptyarg))
    assertEquals(List(seq("∀ n. [loop if x < 5 then x := x + 1 times n] (¬ x < 5 → x = 5) ⊦")),
                 prems("while fix left", seq("[while x < 5 do x := x + 1] x = 5 ⊦"), Emptyarg))
    assertFalse(applies("while fix right", seq("⊦ ⟨ while x < 5 do x := x + 1 ⟩ x = 5"), Emptyarg))
  }

  @Test def procOmegaAndFixBoundTheDeclaredCall(): Unit = GlobalSig.withCurrentSig(modsig, () => {
    def mseq(s: String): Seq = Parse.parse_seq(s, Nil, modsig)
    assertEquals(List(mseq("⊦ ∃ n. ⟨ G#(y; ; y0) times n ⟩ q(y0)")), prems("proc omega right", mseq("⊦ ⟨ G#(y; ; y0) ⟩ q(y0)"), Emptyarg))
    assertEquals(List(mseq("⟨ G#(y; ; y0) times n ⟩ q(y0) ⊦")), prems("proc omega left", mseq("⟨ G#(y; ; y0) ⟩ q(y0) ⊦"), Emptyarg))
    assertEquals(List(mseq("⊦ [ G#(y; ; y0) times n ] q(y0)")), prems("proc fix right", mseq("⊦ [ G#(y; ; y0) ] q(y0)"), Emptyarg))
    assertEquals(List(mseq("∀ n. [ G#(y; ; y0) times n ] q(y0) ⊦")), prems("proc fix left", mseq("[ G#(y; ; y0) ] q(y0) ⊦"), Emptyarg))
    // H# has no declaration; a call with a bound is bounded already
    assertFalse(applies("proc omega right", mseq("⊦ ⟨ H#(y; ; y0) ⟩ q(y0)"), Emptyarg))
    assertFalse(applies("proc omega right", mseq("⊦ ⟨ G#(y; ; y0) times n ⟩ q(y0)"), Emptyarg))
  })

  @Test def temporalRuleHelpersFindUnchangedVariablesAndRestrictSequents(): Unit = inSig {
    assertEquals(List(fma("N"), fma("M")),
                 RGInvariant.unchangedEnv(List(fma("\\G (N'' = N' ∧ (¬ last → M' = M''))"), fma("\\G K'' = K' + 1"), fma("N = 0"))))
    assertEquals(fma("N' = N"), RGLemma.strongest_reflexive_transitive_union(fma("N'' = N' ∧ M' = M'' ∧ K' < K''"), fma("N' = N ∧ K = K' ∧ M' = M + 1")))
    assertEquals(GlobalSig.true_op, RGLemma.strongest_reflexive_transitive_union(fma("N'' = N' ∧ M' = M''"), fma("K = K'")))
    assertEquals(seq("N = 0, \\G N = M ⊦ false, N = 5, false"),
                 CompoundSplit.restrict_sucpos_seq(2, fma("N = 5"), seq("N = 0, \\G N = M ⊦ N = M, \\F N = 1, M = 0"), 1, restrict_phi_postfix_gen(None)))
    assertEquals(List(fma("x"), fma("y"), fma("n")),
                 HeapFct.eqclos(fma("x"), List("x = y", "n = y", "m = m0").map(fma(_).asInstanceOf[Ap])))
  }
}

object RuleTest {
  /** Naturals with the variables of the goals (those of nat-mult again: an enrichment does not show them), a pair and flexible variables. */
  lazy val sig: Currentsig =
    Parse.parse_spec("enrich nat-mult with variables x, y, n, m : Nat; p : Nat × Nat; flexible variables N, M, K : Nat; end enrich",
                     "goals", List(("nat-mult", PredefSpecs.nat_mult))).specsignature.toCurrentsig

  /**
   * The prover's state working on module M of a small project made in a temporary directory (the
   * procedure G# is declared there, H# is not), its theorem base with the order < of the
   * naturals as a reload of a data specification records it.
   */
  lazy val devinfo: Devinfo = {
    val dir = Files.createTempDirectory("ruletest")
    def write(name: String, text: String): Unit = {
      Files.createDirectories(dir.resolve(name).getParent)
      Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8))
    }
    write("specs/exp/specification.utf8", "specification\n  sorts s;\n  functions f : s → s;\n  variables x : s;\nend specification\n")
    write("specs/imp/specification.utf8", "specification\n  sorts Nat, t;\n  functions g : t → t;\n  predicates q : t;\nend specification\n")
    write("modules/M/module.utf8", "module\n  export exp\n  import imp\n  procedures G# t : : t;\n  H# t : : t;\n" +
      "  variables y, y0 : t;\n  n : Nat;\n  declarations\n    G#(y; ; y0) { y0 := g(y) };\n" +
      "  by mapping\n    s → t;\n    f → G#;\n    x → y;\nend module\n")
    val dvg = Devgraph("ruletest", List(Devspec("exp", Unitcreated, Nil, None, false, ""), Devspec("imp", Unitcreated, Nil, None, false, "")),
                       List(Devmod("M", Unitcreated, "exp", "imp", None, "", false, "")), false)
    val olddir = kiv.fileio.file.pwd()
    val oldui = scala.util.Try(DialogFactory.getInstance()).getOrElse(null)
    DialogFactory.setInstance(new ConsoleDialog(new ByteArrayInputStream(Array[Byte]()), new PrintStream(OutputStream.nullOutputStream()), None))
    val di = try {
      kiv.fileio.file.cd(dir.toString)
      GlobalSig.withCurrentSig(sig, () => Devinfo.create_devinfo(dvg, Nil, Nil).copy(devinfononinteractivep = true).work_on_unit(Modulename("M")))
    } finally {
      kiv.fileio.file.cd(olddir)
      DialogFactory.setInstance(oldui)
      Files.walk(dir).sorted(Comparator.reverseOrder[Path]()).forEach(f => Files.delete(f))
    }
    val less = PredefSpecs.nat_mult.specops.find(_.opsym == Symbol("<")).get
    di.set_devinfobase(di.devinfobase.set_specheuinfo_base(Specheuinfo(List(less), Nil, Nil, Nil)))
  }

  /** The signature of module M. */
  lazy val modsig: Currentsig = devinfo.get_unitinfo.unitinfocursig
}
