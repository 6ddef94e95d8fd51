package kiv

import java.nio.file.Path

import kiv.expr.{Expr, Xov}
import kiv.mvmatch.Mv
import kiv.parser.Parse
import kiv.signature.GlobalSig
import kiv.spec.PredefSpecs
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Predicate logic rules typed into kiv.Main: induction, basic rules, reduce equation, choice, expand, generalise. */
class PredicateRulesTest {

  @TempDir var dir: Path = _

  private def run(input: String): String = {
    val (rc, out) = KivProject.run_main(dir, input)
    assertEquals(0, rc, out)
    assertFalse(out.contains("Exception"), out)
    out
  }

  /** The data specification nat (with its order <) and its enrichment natp by + with its axioms. */
  private def make_nat(natlemmas: String): Unit =
    KivProject.make_natp(dir, natlemmas, "lemmas\nzpl : zero + k = k;\n")

  private val elem = "specification\n  sorts elem;\n  constants c : elem;\n  predicates p : elem; q : elem × elem;\n" +
    "  variables x, y : elem; f, g : elem → elem;\nend specification\n"

  @Test def structuralInductionAndConstructorCutOnNat(): Unit = {
    make_nat("lemmas\ncz : ⊦ n = zero ∨ n = succ(pred(n));\n")
    val out = run("work nat\nadd-lemmas nat\nbegin cz\nrule constructor cut\nsave-close\n" +
      "work natp\nadd-lemmas natp\nbegin zpl\nrule structural induction\n1\n" +
      "heuristics PL Heuristics\nsave-close\nexit\n")
    assertTrue(out.contains("The proof of cz has no open goals."), out)
    assertTrue(out.contains("I suggest k as induction variable."), out)
    assertTrue(out.contains("== Goal ==\n|- zero + zero = zero"), out)
    assertTrue(out.contains("The proof of zpl has no open goals."), out)
  }

  /** The axioms of the order predicate and of freeness and selectors are simplifier rules of the new base. */
  @Test def generatedAxiomsOfADataSpecificationCloseGoals(): Unit = {
    make_nat("lemmas\nirr : n < n ⊦ ;\nlz : m < zero ⊦ ;\nps : ⊦ pred(succ(m)) = m;\n")
    val out = run("work nat\nadd-lemmas nat\nheuristics PL Heuristics\nbegin irr\nsave-close\nbegin lz\nsave-close\n" +
      "begin ps\nsave-close\nexit\n")
    for (l <- List("irr", "lz", "ps")) assertTrue(out.contains(s"The proof of $l has no open goals."), out)
  }

  @Test def reduceEquationOfConstructorTerms(): Unit = {
    make_nat("lemmas\nre : succ(n) = succ(m) ⊦ n = m;\nfr : ⊦ zero = succ(m);\n")
    val out = run("work nat\nadd-lemmas nat\nbegin re\nrule reduce equation\nsave-close\nbegin fr\nrule reduce equation\n" +
      "save-close\nexit\n")
    assertTrue(out.contains("The proof of re has no open goals."), out)
    assertTrue(out.contains("|- zero = succ(m)\ncommand> == Goal ==\n|- \n"), out)
  }

  @Test def choiceAndExpandRules(): Unit = {
    KivProject.make_elem(dir, elem, "lemmas\ne1 : f = g ⊦ f(c) = g(c);\ne2 : ∀ x. f(x) = g(x) ⊦ f = g;\n" +
      "c1 : ∀ x. ∃ y. q(x, y) ⊦ ;\nc2 : ⊦ ∀ x. ∃ y. q(x, y);\n")
    val out = run("work elem\nadd-lemmas elem\nbegin e1\nrule expand left\n1\nc\nsave-close\nbegin e2\nrule expand right\nsave-close\n" +
      "begin c1\nrule choice left\nsave-close\nbegin c2\nrule choice right\nsave-close\nexit\n")
    assertTrue(out.contains("The proof of e1 has no open goals."), out)
    // the new variables' names depend on the order of the signature's variables
    assertTrue("== Goal ==\nall x. f\\(x\\) = g\\(x\\) \\|- f\\((\\w+)\\) = g\\(\\1\\)".r.findFirstIn(out).isDefined, out)
    assertTrue("== Goal ==\nall x. q\\(x, (\\w+)\\(x\\)\\) \\|- ".r.findFirstIn(out).isDefined, out)
    assertTrue("== Goal ==\n\\|- ex (\\w+). all x. q\\(x, \\1\\(x\\)\\)".r.findFirstIn(out).isDefined, out)
  }

  /** With the option "Ruleset: Use basic rules" of the project's config the goals are basic ones. */
  @Test def basicRulesCloseAndSplitBasicGoals(): Unit = {
    KivProject.make_elem(dir, elem, "lemmas\na : p(c) ⊦ p(c);\nb : ⊦ p(c) ∧ q(c, c);\n")
    KivProject.write(dir, "config", "options:\nRuleset: Use basic rules\n")
    val out = run("work elem\nadd-lemmas elem\nbegin a\nrule axiom\nsave-close\nheuristics axiom, prop split\nbegin b\nexit\n")
    assertTrue(out.contains("The proof of a has no open goals."), out)
    assertTrue(out.contains("|- p(c) and q(c, c)\n== Goal ==\n|- p(c)\n"), out)
    // every boolean option that the options read can be switched on in the config
    assertTrue(kiv.kivstate.ConfigFct.options_from_configs(List("options" -> List(List("Dumb", "structural", "induction")))).dumbstructuralinductionp)
  }

  @Test def generaliseAGoalWithoutInductionHypothesis(): Unit = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c : elem;\n  flexible variables N : elem;\nend specification\n",
      "lemmas\ntn : N = c, \\G N = c ⊦ \\X N = c ∨ last;\n")
    val out = run("work elem\nadd-lemmas elem\nbegin tn\nrule generalise\n\\G N = c ⊦ \\X N = c ∨ last\nsave-close\nexit\n")
    assertTrue(out.contains("== Goal ==\n\\G (N = c) |- last, \\X (N = c)"), out)
  }

  @Test def shostakDecidesEqualitiesByCongruenceClosure(): Unit = {
    KivProject.make_elem(dir, elem, "lemmas\ns1 : x = y, y = c ⊦ f(x) = f(c);\ns2 : x = y ⊦ f(x) = c;\n")
    val out = run("work elem\nadd-lemmas elem\nbegin s1\nrule shostak\nsave-close\nbegin s2\nrule shostak\nsave-close\nexit\n")
    assertTrue(out.contains("The proof of s1 has no open goals."), out)
    assertTrue(out.contains("The rule shostak was not applied."), out)
  }

  /** The pattern of a program formula (as context rewriting with a lemma makes it) has meta variables in the program. */
  @Test def metaVariablesOfAProgramFormulaMatchOnlyTheSelectedVariables(): Unit = {
    val sig = Parse.parse_spec("enrich nat-mult with variables x, y, z : Nat; end enrich", "vars",
                               List(("nat-mult", PredefSpecs.nat_mult))).specsignature.toCurrentsig
    def fma(s: String): Expr = Parse.parse_expr(s, Nil, sig)
    GlobalSig.withCurrentSig(sig, () => {
      val pat = fma("[x := y; if x = y then skip] x = y").mvtize_selected(List(fma("y").asInstanceOf[Xov]))
      assertTrue(pat.patmatchp(fma("[x := z + 1; if x = z + 1 then skip] x = z + 1"), Mv.newMVMatch()))
      assertFalse(pat.patmatchp(fma("[z := y; if z = y then skip] z = y"), Mv.newMVMatch()))
    })
  }

  /** Each rule typed on a goal it does not fit is refused and the prover goes on. */
  @Test def rulesOnGoalsTheyDoNotFitAreRefused(): Unit = {
    KivProject.make_elem(dir, elem, "lemmas\na : p(c) ⊦ p(c);\n")
    val rules = List("axiom", "structural induction", "reduce equation", "choice left", "choice right", "expand left",
                     "expand right", "generalise")
    val out = run("work elem\nadd-lemmas elem\nbegin a\n" + rules.map("rule " + _ + "\n").mkString + "save-close\nexit\n")
    for (r <- rules) assertTrue(out.contains(s"The rule $r was not applied."), out)
    assertTrue(out.contains("You can't use structural induction for this goal!"), out)
    assertTrue(out.contains("The proof of a is saved."), out)
  }
}
