/*
 * Tests the search for instances of quantified variables, first through kiv.Main scripts and then
 * by direct calls. run writes the shared specification elem with the given lemmas, runs the
 * commands, and requires exit code 0 with no exception in the output. The scripted tests check the
 * instances that all left and exists right offer, the instance Quantifier closing picks, and
 * instances found through procedure calls in an enrichment. The last test builds a signature over
 * nat-mult and calls find_instances and find_substs on hand-made sequents. It does so inside
 * GlobalSig.withCurrentSig, because parsing and printing there use that signature.
 */
package kiv

import java.nio.file.Path

import kiv.expr.Expr
import kiv.heuristic.{Closingheutype, Heutype, Inputheutype}
import kiv.kivstate.Options
import kiv.parser.Parse
import kiv.project.{Devgraph, Devspec, Unitcreated}
import kiv.signature.GlobalSig
import kiv.simplifier.Datasimpstuff
import kiv.spec.PredefSpecs
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The search for instances of quantified variables (kiv.instantiation) behind all left, exists right and Quantifier closing. */
class InstanceSearchTest {

  /**
   * A new project folder for each test.
   */
  @TempDir var dir: Path = _

  /**
   * The specification of every scripted test: one sort, two constants, unary p and q, and binary
   * r.
   */
  private val elem = "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem; q : elem; r : elem × elem;\n" +
    "  variables x, y : elem;\nend specification\n"

  private def run(lemmas: String, input: String): String = {
    KivProject.make_elem(dir, elem, lemmas)
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + input + "exit\n")
    assertEquals(0, rc, out)
    // An exception printed inside the prover counts as a failure, even when Main still exits with
    // 0.
    assertFalse(out.contains("Exception"), out)
    out
  }

  /** The rules offer the instance that the search finds; without one they ask, and a cancelled input leaves the goal. */
  @Test def allLeftAndExistsRightOfferTheFoundInstances(): Unit = {
    // In a1, p(c) makes c the instance, and in e1, p(d) makes d the instance; the answer 2 chooses
    // it in the offered list. n1 has no such formula, so the rule asks for an instance, and
    // :cancel leaves the goal open to be saved.
    val out = run("lemmas\na1 : ∀ x. p(x) → q(x), p(c) ⊦ q(c);\ne1 : p(d) ⊦ ∃ x. p(x) ∧ x = d;\nn1 : ∀ x. p(x) ⊦ r(c, d);\n",
      "begin a1\nrule all left\n2\nsave-close\nbegin e1\nrule exists right\n2\nsave-close\nbegin n1\nrule all left\n:cancel\nsave-close\n")
    assertTrue(out.contains("   2  x := c\n"), out)
    assertTrue(out.contains("The proof of a1 has no open goals."), out)
    assertTrue(out.contains("   2  x := d\n"), out)
    assertTrue(out.contains("The proof of e1 has no open goals."), out)
    assertTrue(out.contains("Instance for x (elem):"), out)
    assertTrue(out.contains("The rule all left was not applied."), out)
    assertTrue(out.contains("The proof of n1 is saved."), out)
  }

  /** The heuristic takes the instance that closes the goal among several, and leaves a goal no instance closes. */
  @Test def quantifierClosingTakesTheClosingInstance(): Unit = {
    // In h1 both c and d match p(x), but only d closes the goal with q(d). In h3 no p formula is
    // there to match, so the goal stays as it is.
    val out = run("lemmas\nh1 : ∀ x. p(x) → q(x), p(c), p(d) ⊦ q(d);\nh2 : p(c), p(d) ⊦ ∃ x. p(x) ∧ ¬ q(x), q(c);\n" +
      "h3 : ∀ x. p(x) → q(x), r(c, d) ⊦ q(c);\n",
      "heuristics Quantifier closing\nbegin h1\nsave-close\nbegin h2\nsave-close\nbegin h3\nsave-close\n")
    assertTrue(out.contains("The proof of h1 has no open goals."), out)
    assertTrue(out.contains("The proof of h2 has no open goals."), out)
    assertTrue(out.contains("== Goal ==\nall x. p(x) -> q(x), r(c, d) |- q(c)\ncommand> Status: The proof of h3 is saved."), out)
  }

  /** Two calls of a procedure match by their arguments, their output variables renamed alike. */
  @Test def callsMatchWithTheirOutputsRenamed(): Unit = {
    def spec(name: String, used: String*) = Devspec(name, Unitcreated, used.toList, None, false, "")
    KivProject.make(dir, Devgraph("kivproj", List(spec("elem"), spec("enr", "elem")), Nil, false),
      "specs/elem/specification.utf8" -> elem, "specs/elem/sequents.utf8" -> "lemmas\n",
      "specs/enr/specification.utf8" -> ("enrich elem with\n  procedures q# elem : : elem;\n  variables u, v, w : elem;\n" +
        "  declarations\n    qd : q#(u; ; v) { v := c };\nend enrich\n"),
      "specs/enr/sequents.utf8" -> "lemmas\nqa : ∀ u. ⟨ q#(u; ; v) ⟩ p(v) → q(c), ⟨ q#(d; ; w) ⟩ p(w) ⊦ q(c);\n")
    // The instance d comes from the call q#(d; ; w). The call q#(u; ; v) matches it only with its
    // output v renamed like w.
    val (rc, out) = KivProject.run_main(dir, "work elem\nwork enr\nadd-lemmas enr\nbegin qa\nrule all left\n2\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("   2  u := d\n"), out)
    assertTrue(out.contains("The proof of qa is saved."), out)
  }

  /**
   * A clause's formulas are made false through negations and boxes of the formulas compared with and
   * through easy rules; the border of Closingheutype takes only instances matching a whole clause; substitutions likewise.
   */
  @Test def clausesMatchThroughNegationsBoxesAndEasyRules(): Unit = {
    // nat-mult with two unary predicates and three variables, turned into the current signature
    // for parsing.
    val sig = Parse.parse_spec("enrich nat-mult with predicates pr : Nat; ps : Nat; variables x, y, z : Nat; end enrich", "vars",
                               List(("nat-mult", PredefSpecs.nat_mult))).specsignature.toCurrentsig
    def fma(s: String): Expr = Parse.parse_expr(s, Nil, sig)
    GlobalSig.withCurrentSig(sig, () => {
      val x = fma("x").asInstanceOf[kiv.expr.Xov]
      def insts(clause: List[String], ant: List[String], suc: List[String], easyeqs: List[String], heutype: Heutype): List[String] = {
        val goal = kiv.proof.Seq(ant.map(fma), suc.map(fma))
        // Each formula of the goal carries true in the antecedent and false in the succedent. The
        // clause is given with the count 1. The result is the instance of x printed as text.
        goal.find_instances(List(x), (List(clause.map(fma)), 1), goal.ant.map((_, true)) ::: goal.suc.map((_, false)),
          Datasimpstuff.datanosimp, Options.default_options, (easyeqs.map(fma), Nil), heutype, false)
          .map(res => kiv.printer.Prettyprint.xformat("~A", res.instreslist.subst(x)))
      }
      // pr(3) is negated in the antecedent, so x := 3 makes the clause false, and ps(4) gives
      // nothing.
      assertEquals(List("3"), insts(List("pr(x)"), List("¬ pr(3)", "ps(4)"), Nil, Nil, Closingheutype))
      // The negated box matches the box in the goal, and x := 3 again makes it false.
      assertEquals(List("3"), insts(List("¬ [z := x] pr(z)"), List("[z := 3] pr(z)", "ps(4)"), Nil, Nil, Closingheutype))
      val boxgoal = kiv.proof.Seq(List(fma("[z := 3] pr(z)"), fma("ps(4)")), Nil)
      // find_substs gives the same instance as a substitution list.
      assertEquals(List(kiv.instantiation.Substlist(List(x), List(fma("3")))),
        boxgoal.find_substs(List(x), (List(List(fma("¬ [z := x] pr(z)"))), 1), boxgoal.ant.map((_, true)), Datasimpstuff.datanosimp,
          Options.default_options, (Nil, Nil), Closingheutype, false).map(_.substreslist))
      // Under Closingheutype the clause must match whole. Without an easy equation, ¬ 3 * 1 = 3 is
      // not made false, so no instance is found.
      assertEquals(Nil, insts(List("pr(x)", "¬ x * 1 = x"), Nil, List("pr(3)", "ps(4)"), Nil, Closingheutype))
      // The easy equation y * 1 = y makes ¬ 3 * 1 = 3 false, so the whole clause matches with 3.
      assertEquals(List("3"), insts(List("pr(x)", "¬ x * 1 = x"), Nil, List("pr(3)", "ps(4)"), List("y * 1 = y"), Closingheutype))
      // Inputheutype finds 3 without the easy equation, since it does not need the whole clause to
      // match.
      assertEquals(List("3"), insts(List("pr(x)", "¬ x * 1 = x"), Nil, List("pr(3)", "ps(4)"), Nil, Inputheutype))
    })
  }
}
