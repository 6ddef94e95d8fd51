package kiv.parser

import kiv.expr.Expr
import kiv.printer.Prettyprint
import kiv.signature.{Currentsig, GlobalSig}
import kiv.spec.PredefSpecs
import kiv.util.{Parsererror, Typeerror}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The parser and the printer together: what is printed parses back to the same object. */
class ParserTest {
  private lazy val natsig: Currentsig = PredefSpecs.nat_mult.specsignature.toCurrentsig
  private lazy val intsig: Currentsig = PredefSpecs.int_mult.specsignature.toCurrentsig

  private def parse(s: String, sig: Currentsig): Expr = Parse.parse_expr(s, Nil, sig)

  /** Parses s, prints it and parses the printed form again; returns the printed form. */
  private def roundtrip(s: String, sig: Currentsig): String = {
    val e = parse(s, sig)
    val printed = GlobalSig.withCurrentSig(sig, () => Prettyprint.xpp(e))
    assertEquals(e, parse(printed, sig), s"$s printed as $printed")
    printed
  }

  @Test def predefinedSpecificationsParse(): Unit = {
    assertEquals("nat-mult", PredefSpecs.nat_mult.specname)
    val ops = PredefSpecs.nat_mult.specops.map(_.opsym.name)
    assertTrue(Set("+1", "-1", "<", "+", "-", "≤", "*").subsetOf(ops.toSet), ops.toString)
    assertEquals("≤", PredefSpecs.int_leq_ls_pair._1.opsym.name)
    assertNotNull(PredefSpecs.string_append)
  }

  @Test def expressionsPrintAsTheyParse(): Unit = {
    for (s <- List("n + m * n", "(n + m) * n", "n - m - n", "n - (m - n)", "n +1 +1 < m", "(n + m) +1",
                   "n < m ∧ m < n ∨ n = m", "n < m ∧ (m < n ∨ n = m)", "(n < m → m < n) → n = m", "n < m → m < n → n = m",
                   "¬ n < m ↔ m ≤ n", "¬ (n = m ∧ m = n)", "∀ n. ∃ m. n < m", "(∀ n. n < m) ∧ m = 0",
                   "(n < m ⊃ n; m) = n", "(λ n. n + m)(m) = m", "(n, m).1 = n", "(n, (m, n)).2.2 +1 = m"))
      roundtrip(s, natsig)
    for (s <- List("~ i + j", "~ (i + j)", "i - ~ j", "abs(~ i) * j = i", "i * j -1 = i * j - i"))
      roundtrip(s, intsig)
    assertEquals("n - (m - n)", roundtrip("n - (m - n)", natsig))
    assertEquals("n < m -> m < n -> n = m", roundtrip("n < m → (m < n → n = m)", natsig))
  }

  @Test def programsAndTemporalFormulasPrintAsTheyParse(): Unit = {
    for (s <- List("[n := n + 1] n > m", "[n := m; m := n] n = m", "⟨ if n < m then n := m else skip ⟩ n = m",
                   "[while n < m do n := n +1] n = m", "[let m = 0 in n := m] n = 0",
                   "[{ n := n +1 } star] true", "\\G n = m", "\\F (n < m ∧ \\X m = n)", "n < m until m < n"))
      roundtrip(s, natsig)
  }

  @Test def calculusPatternsPrintAsTheyParse(): Unit = {
    for (s <- List("not ($Phi1 and $Phi2) <-> not $Phi1 or not $Phi2",
                   "$tau <-> tl-dnf($tau, true, \\W true)",
                   "(true :: $Psi1; $Psi2) <-> $Psi1",
                   """(all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
                        -> ([: $vl2 | $Rely, $Guar, $INV, $alpha1; $beta] ($Phi; $esl) -> [: $vl2 | $Rely, $Guar, $INV, $alpha2; $beta] ($Phi; $esl))""")) {
      val pat = Parse.parse_patexpr(s)
      assertEquals(pat, Parse.parse_patexpr(Prettyprint.xpp(pat)), s)
    }
    val prog = Parse.parse_patprog("if $phi then $alpha1 else $alpha2")
    assertEquals(prog, Parse.parse_patprog(Prettyprint.xpp(prog)))
  }

  @Test def sequentsParseWithEitherTurnstile(): Unit = {
    val seq = Parse.parse_seq("n < m, m = n ⊦ m = n", Nil, natsig)
    assertEquals(List(parse("n < m", natsig), parse("m = n", natsig)), seq.ant)
    assertEquals(List(parse("m = n", natsig)), seq.suc)
    assertEquals(Nil, Parse.parse_seq("⊦ n = n", Nil, natsig).ant)
    assertEquals(Nil, Parse.parse_seq("n = n |-", Nil, natsig).suc)
  }

  @Test def syntaxErrorsAreParsererrorsWithTheirLocation(): Unit = {
    val e1 = assertThrows(classOf[Parsererror], () => parse("n +\n (m * ) = n", natsig))
    assertEquals((1, 6), (e1.loc.get.line, e1.loc.get.column))
    val e2 = assertThrows(classOf[Parsererror], () => parse("foo(n) = n", natsig))
    assertTrue(e2.errorstringlist.head.contains("Unknown operation"), e2.toString)
    assertEquals(0, e2.loc.get.column)
    val e3 = assertThrows(classOf[Parsererror], () => parse("∀ x. n = m", natsig))
    assertEquals(2, e3.loc.get.column)
    assertThrows(classOf[Parsererror], () => parse("n = m ∧", natsig))
  }

  @Test def typeErrorsAreTypeerrors(): Unit = {
    for (s <- List("n + true = n", "n < m ∧ m", "[n := true] n = m"))
      assertThrows(classOf[Typeerror], () => { parse(s, natsig); () }, s)
    assertThrows(classOf[Typeerror],
      () => Parse.parse_spec("specification sorts S; functions f : S → T; end specification", "bad", Nil))
  }

  @Test def patternsFileGivesTheHeuristicsPatterns(): Unit = {
    val text = "patterns\n;; a comment\npattern: $phi, n < m |- ;\nforbidden: |- m < n;\n" +
      "rule: apply lemma lem from specification nat [i] with n -> m + m;\napply rule: 1;\n" +
      "pattern: m = n;\nrule: weakening;\n"
    val List(p1, p2) = Parse.parse_patterns(text, natsig).patternentries
    assertEquals((2, 0, 0, 1), (p1.neededantpatfmas.length, p1.neededsucpatfmas.length,
                                p1.forbiddenantpatfmas.length, p1.forbiddensucpatfmas.length))
    val arg = p1.patrulearg.asInstanceOf[kiv.rule.ApplyLemmaarg]
    assertEquals(("apply lemma", "lem", Some(("nat", "i")), (false, true)),
                 (p1.patrulename, arg.applylemmaname, arg.applylemmaoptspecinst, (p1.patunique, p1.patonce)))
    assertEquals(List(parse("m + m", natsig)), arg.applylemmainst.subst.values.toList)
    assertEquals(("weakening", kiv.rule.Emptyarg, (true, false)), (p2.patrulename, p2.patrulearg, (p2.patunique, p2.patonce)))
    val pre = Parse.parse_prepatterns(text, natsig)
    assertEquals(List("pattern", "forbidden", "rule", "from", "specification", "with", "apply", "rule"),
                 pre.prepatternlist.head.keywordTokens.map(_.str))
    for (bad <- List(text.replace("1;", "twice;"), text.replace("-> m + m", "-> m, n")))
      assertThrows(classOf[Parsererror], () => { Parse.parse_patterns(bad, natsig); () }, bad)
  }
}
