package kiv

import java.nio.file.Path

import kiv.expr.Boxe
import kiv.parser.Parse
import kiv.prog.{Annotated, CutAssertion, UniversalScope}
import kiv.proof.{Fmainfo, Goalinfo, Seq}
import kiv.rule.{Fmapos, Fmaposarg, KivRules, Leftloc, Rightloc, RuleTest}
import kiv.signature.GlobalSig
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Program rules of the second pass typed into kiv.Main on goals they fit (and on ones they don't). */
class ProgramRules2Test {

  @TempDir var dir: Path = _

  private def run(spec: String, lemmas: String, input: String): String = {
    KivProject.make_elem(dir, spec, "lemmas\n" + lemmas)
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + input + "save-close\nexit\n")
    assertEquals(0, rc, out)
    out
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
   * No typed text makes an assertion (the parser leaves the assertions of annotations empty), so
   * the annotation rules are typed on a goal without one and applied by the code kiv.Main runs.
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
