package kiv

import java.nio.file.Path

import kiv.expr.{Boxe, ExceptionSpecification, ExprConstrs, Xov}
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.prog.{Annotated, Asg, CutAssertion, Parasg1, Por, UniversalScope}
import kiv.proof.{Fmainfo, Goalinfo, Seq}
import kiv.project.{Devgraph, Devspec, Unitcreated}
import kiv.rule.{Fmapos, Fmaposarg, KivRules, Leftloc, Rightloc, RuleTest}
import kiv.signature.{Currentsig, GlobalSig}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Program rules typed into kiv.Main on goals of the shape they are made for (and on one they don't fit). */
class ProgramRulesTest {

  @TempDir var dir: Path = _

  private def run(spec: String, lemmas: String, input: String): String = {
    KivProject.make_elem(dir, spec, "lemmas\n" + lemmas)
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + input + "save-close\nexit\n")
    assertEquals(0, rc, out)
    out
  }

  @Test def loopRulesTakeTheCountersOwnSort(): Unit = {
    val out = run("data specification\n  nat = 0 | . +1 (. -1 : nat);\n  variables n, m, k : nat;\nend data specification\n",
      "ll : ⟨ loop m := m +1 times n ⟩ m = k ⊦ m = k;\nlx : ⊦ ⟨ loop n := n -1 times n ⟩ m = k;\n" +
        "ly : m = k ⊦ ⟨ loop n := n -1 times n ⟩ m = k;\n",
      "begin ll\nrule loop right\nrule loop left\nsave-close\nbegin lx\nrule execute loop\nsave-close\n" +
        "begin ly\nheuristics simplifier\nrule loop right\n")
    assertFalse(out.contains("Typeerror"), out)
    // loop right is refused on a loop on the left; the 0 and -1 are those of the project's nat
    assertTrue(out.contains("The rule loop right was not applied."), out)
    assertTrue(out.contains("== Goal ==\n\\< m := m +1; loop m := m +1 times n -1 \\> (m = k) |- n = 0, m = k"), out)
    // execute loop saves the counter that the body assigns
    assertTrue(out.contains("|- \\< if not n = 0 then { n0 := n; n := n -1; loop n := n -1 times n0 -1 } \\> (m = k)"), out)
    // the simplifier closes the exit premise of loop right
    assertTrue(out.contains("|- n = 0, \\< n0 := n; n := n -1; loop n := n -1 times n0 -1 \\> (k = k)"), out)
  }

  @Test def whenRulesRunTheProgramUnderItsGuard(): Unit = {
    val out = run("specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n  variables x : elem;\nend specification\n",
      "wr : ⊦ ⟨ when atomic x = d { x := c } ⟩ p(x);\nwl : [ when atomic x = d { x := c } ] p(x) ⊦ p(c);\n",
      "begin wr\nrule when left\nrule when split right\nsave-close\nbegin wl\nrule when left\n")
    assertTrue(out.contains("The rule when left was not applied."), out)
    // the split puts the guard into the antecedent; the other premise asks for the guard
    assertTrue(out.contains("== Goal ==\nx = d |- \\< x := c \\> p(x)"), out)
    assertTrue(out.contains("== Goal ==\nx = d -> [x := c] p(x) |- p(c)"), out)
  }

  @Test def givenProgramLemmaIsAppliedToTheFormulaOfItsProgram(): Unit = {
    def spec(name: String, used: String*) = Devspec(name, Unitcreated, used.toList, None, false, "")
    KivProject.make(dir, Devgraph("kivproj", List(spec("elem"), spec("enr", "elem")), Nil, false),
      "specs/elem/specification.utf8" -> "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\nend specification\n",
      "specs/elem/sequents.utf8" -> "lemmas\n",
      "specs/enr/specification.utf8" -> ("enrich elem with\n  procedures q# elem : elem;\n  variables u, v : elem;\n" +
        "  declarations\n    qd : q#(u; v) { v := c };\nend enrich\n"),
      "specs/enr/sequents.utf8" -> ("lemmas\nqc : ⊦ ⟨ q#(u; v) ⟩ v = c;\nqg : p(c) ⊦ ⟨ q#(u; v) ⟩ p(v);\n" +
        "qn : p(c) ⊦ p(d);\n"))
    // the lemma qc is chosen and instantiated (u, v); on a goal without a program it is refused
    val (rc, out) = KivProject.run_main(dir, "work elem\nwork enr\nadd-lemmas enr\nbegin qg\nrule apply given program lemma\n1\nu\nv\n" +
      "save-close\nbegin qn\nrule apply given program lemma\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Which program lemma?\n   1  qc: |- \\< q#(u; v) \\> (v = c)\n"), out)
    assertTrue(out.contains("== Goal ==\np(c), \\< q#(u; v) \\> (v = c) |- \\< q#(u; v) \\> p(v)"), out)
    assertTrue(out.contains("The rule apply given program lemma was not applied."), out)
  }

  @Test def printedChoiceParsesBack(): Unit = {
    val ty = ExprConstrs.mknumint(1, GlobalSig.nat_type).typ
    val x = Xov(Symbol("x"), ty, false)
    def asg(n: Int) = Parasg1(List(Asg(x, ExprConstrs.mknumint(n, ty).toInstOp)))
    val e = Boxe(Por(asg(1), asg(2)), GlobalSig.true_op, ExceptionSpecification.default_box)
    val sig = Currentsig.cursig(e)
    val printed = GlobalSig.withCurrentSig(sig, () => Prettyprint.xpp(e))
    assertEquals("[{ x := 1 } or { x := 2 }] true", printed)
    assertEquals(e, Parse.parse_expr(printed, Nil, sig), printed)
  }

  @Test def rgWeakeningAsksForAWeakerRelyAndAStrongerGuarantee(): Unit = {
    val out = run("specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n  flexible variables N : elem;\nend specification\n",
      "rg : ⊦ [: N | N'' = N', N' = c, true, N := c] (N = c);\nrb : ⊦ [: N | N'' = N', N' = c, true, N := c] true;\nno : p(c) ⊦ p(d);\n",
      "begin rg\nrule rg weakening\nN'' = N' or N' = d\nN' = c and N = N\nsave-close\n" +
        "begin rb\nrule rg weakening\nN'' = d\nN' = c\nsave-close\nbegin no\nrule rg weakening\n")
    // the side conditions of a real weakening are closed; the goal goes on with the new rely and guarantee
    assertTrue(out.contains("== Goal ==\n|- [: N | N'' = N' or N' = d, N' = c and N = N, true, N := c] (N = c)"), out)
    // a rely that the old one does not imply stays to be proved
    assertTrue(out.contains("== Goal ==\nN'' = N' |- N'' = d"), out)
    assertTrue(out.contains("The rule rg weakening was not applied."), out)
  }

  /**
   * The annotation rules are refused on a goal without an annotation; on an annotated statement
   * made here (AnnotationRulesTest reaches one through kiv.Main) they are applied by the code
   * kiv.Main runs.
   */
  @Test def annotationRulesProveAndUseTheCutAssertionOfTheLeadingStatement(): Unit = {
    val out = run("specification\n  sorts elem;\n  constants c : elem;\n  predicates p : elem;\n  variables x : elem;\nend specification\n",
      "an : ⊦ [x := c] p(x);\n", "begin an\nrule annotation right\nrule annotation left\n")
    assertTrue(out.contains("The rule annotation right was not applied."), out)
    assertTrue(out.contains("The rule annotation left was not applied."), out)
    val sig = RuleTest.sig
    GlobalSig.withCurrentSig(sig, () => {
      def seq(text: String): Seq = Parse.parse_seq(text, Nil, sig)
      val Boxe(prog, post, excs) = seq("⊦ [x := x + 1] x = 2").suc.head
      val annotated = Boxe(Annotated(None, None, List(CutAssertion(UniversalScope, Parse.parse_expr("x = 1", Nil, sig))), Some(prog)), post, excs)
      def prems(name: String, goal: Seq, fpos: Fmapos): List[Seq] = {
        val gi = Goalinfo.default_goalinfo.setAntfmainfos(goal.ant.map(_ => Fmainfo.default_fmainfo(true)))
          .setSucfmainfos(goal.suc.map(_ => Fmainfo.default_fmainfo(false)))
        val rule = KivRules.get_rule(name, KivRules.rules)
        val testres = rule.checkArguments(goal, gi, RuleTest.devinfo, Fmaposarg(fpos))
        assertTrue(testres.oktestresp, name)
        rule.noninteractiveApply(goal, gi, testres, RuleTest.devinfo, Fmaposarg(fpos)).redtree.prems
      }
      assertEquals(List(seq("x = 0 ⊦ x = 1"), seq("x = 0 ⊦ x = 1 → [x := x + 1] x = 2")),
                   prems("annotation right", Seq(List(Parse.parse_expr("x = 0", Nil, sig)), List(annotated)), Fmapos(Rightloc, 1)))
      assertEquals(List(seq("¬ x = 1 ⊦ x = 0"), seq("x = 1 ∧ [x := x + 1] x = 2 ⊦ x = 0")),
                   prems("annotation left", Seq(List(annotated), List(Parse.parse_expr("x = 0", Nil, sig))), Fmapos(Leftloc, 1)))
    })
  }

  @Test def flattenCallBindsTheValueArgumentsThatAreNoVariables(): Unit = {
    val out = run("specification\n  sorts elem;\n  constants c : elem;\n  functions f : elem → elem;\n  procedures p# elem, elem : elem;\n" +
        "  variables u, w, v, u0 : elem;\n  declarations\n    p#(u, w; v) { v := u };\nend specification\n",
      "fr : ⊦ ⟨ p#(f(c), u; v) ⟩ v = f(c);\nfl : [ p#(f(u0), w; v) ] v = c ⊦ u0 = c;\nfn : ⊦ ⟨ p#(u, w; v) ⟩ v = u;\n",
      "begin fr\nrule flatten call right\nsave-close\nbegin fl\nrule flatten call left\nsave-close\nbegin fn\nrule flatten call right\n")
    assertTrue(out.contains("== Goal ==\n|- \\< let u0 = f(c) in p#(u0, u; v) \\> (v = f(c))"), out)
    // the new variables are named after the formal parameter, new in the goal
    assertTrue(out.contains("== Goal ==\n[let u = f(u0) in p#(u, w; v)] (v = c) |- u0 = c"), out)
    assertTrue(out.contains("The rule flatten call right was not applied."), out)
  }
}
