/*
 * Tests the parser together with the printer and its errors. `roundtrip` parses text over a
 * signature taken from a predefined specification, prints the result while that signature is
 * current, and requires the printed text to parse back to an equal object. The specification tests
 * pass `Parse.parse_spec` the text, a name and a list of named specifications the text may refer
 * to. They then check declarations, renamed symbols, generated axioms and the names of the proof
 * obligations. Syntax errors are expected as `Parsererror` and typing errors as `Typeerror`.
 */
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
  /**
   * The signature is lazy, so it is built when a test first parses over it. The variables `n` and
   * `m` in the tests come from it, and `i` and `j` from `intsig`.
   */
  private lazy val natsig: Currentsig = PredefSpecs.nat_mult.specsignature.toCurrentsig
  private lazy val intsig: Currentsig = PredefSpecs.int_mult.specsignature.toCurrentsig

  private def parse(s: String, sig: Currentsig): Expr = Parse.parse_expr(s, Nil, sig)

  /** Parses s, prints it and parses the printed form again; returns the printed form. */
  private def roundtrip(s: String, sig: Currentsig): String = {
    val e = parse(s, sig)
    // The printer runs while `sig` is the current signature, the same one the text was parsed
    // over.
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
    // Pairs that differ only in brackets, such as "n - m - n" and "n - (m - n)", check that the
    // printer keeps exactly the brackets the parser's precedence needs.
    for (s <- List("n + m * n", "(n + m) * n", "n - m - n", "n - (m - n)", "n +1 +1 < m", "(n + m) +1",
                   "n < m ∧ m < n ∨ n = m", "n < m ∧ (m < n ∨ n = m)", "(n < m → m < n) → n = m", "n < m → m < n → n = m",
                   "¬ n < m ↔ m ≤ n", "¬ (n = m ∧ m = n)", "∀ n. ∃ m. n < m", "(∀ n. n < m) ∧ m = 0",
                   "(n < m ⊃ n; m) = n", "(λ n. n + m)(m) = m", "(n, m).1 = n", "(n, (m, n)).2.2 +1 = m"))
      roundtrip(s, natsig)
    for (s <- List("~ i + j", "~ (i + j)", "i - ~ j", "abs(~ i) * j = i", "i * j -1 = i * j - i"))
      roundtrip(s, intsig)
    // Since "-" groups to the left, the brackets around "m - n" must be printed again.
    assertEquals("n - (m - n)", roundtrip("n - (m - n)", natsig))
    // The Unicode arrows print as "->". The right-nested implication prints without brackets, so
    // the parser groups "→" to the right.
    assertEquals("n < m -> m < n -> n = m", roundtrip("n < m → (m < n → n = m)", natsig))
  }

  @Test def programsAndTemporalFormulasPrintAsTheyParse(): Unit = {
    // Programs inside boxes and diamonds, and the temporal operators \G, \F, \X and until, go
    // through the same round trip.
    for (s <- List("[n := n + 1] n > m", "[n := m; m := n] n = m", "⟨ if n < m then n := m else skip ⟩ n = m",
                   "[while n < m do n := n +1] n = m", "[let m = 0 in n := m] n = 0",
                   "[{ n := n +1 } star] true", "⟨ skip ⟩ (⟨ n := 1; m := 2 ⟩ n = m)", "\\G n = m", "\\F (n < m ∧ \\X m = n)", "n < m until m < n"))
      roundtrip(s, natsig)
  }

  @Test def calculusPatternsPrintAsTheyParse(): Unit = {
    // Patterns with $-names are parsed by `parse_patexpr` without a signature. The last one spans
    // two lines of a triple-quoted string, so its newline and indentation are part of the input.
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
    // The turnstile splits the sequent: formulas before it form `ant`, and formulas after it form
    // `suc`.
    val seq = Parse.parse_seq("n < m, m = n ⊦ m = n", Nil, natsig)
    assertEquals(List(parse("n < m", natsig), parse("m = n", natsig)), seq.ant)
    assertEquals(List(parse("m = n", natsig)), seq.suc)
    // An empty side gives `Nil`, and the ASCII form "|-" is read like ⊦.
    assertEquals(Nil, Parse.parse_seq("⊦ n = n", Nil, natsig).ant)
    assertEquals(Nil, Parse.parse_seq("n = n |-", Nil, natsig).suc)
  }

  @Test def syntaxErrorsAreParsererrorsWithTheirLocation(): Unit = {
    // Lines and columns count from 0. The error is on the second line, " (m * )": space 0, "(" 1,
    // "m" 2, " " 3, "*" 4, " " 5, ")" 6, so it is reported at (1, 6), where an operand of "*" is
    // missing.
    val e1 = assertThrows(classOf[Parsererror], () => parse("n +\n (m * ) = n", natsig))
    assertEquals((1, 6), (e1.loc.get.line, e1.loc.get.column))
    val e2 = assertThrows(classOf[Parsererror], () => parse("foo(n) = n", natsig))
    assertTrue(e2.errorstringlist.head.contains("Unknown operation"), e2.toString)
    assertEquals(0, e2.loc.get.column)
    // "∀" is column 0 and the blank column 1, so the error is at column 2, the bound name `x`.
    val e3 = assertThrows(classOf[Parsererror], () => parse("∀ x. n = m", natsig))
    assertEquals(2, e3.loc.get.column)
    assertThrows(classOf[Parsererror], () => parse("n = m ∧", natsig))
    // The input is the literal "abc\ with a trailing backslash and no closing quote.
    assertThrows(classOf[Parsererror], () => parse("\"abc\\", natsig))
  }

  @Test def typeErrorsAreTypeerrors(): Unit = {
    // Each of these parses as syntax but mixes types: a boolean added to a number, a number used
    // as a formula, and `true` assigned to a number.
    for (s <- List("n + true = n", "n < m ∧ m", "[n := true] n = m"))
      assertThrows(classOf[Typeerror], () => { parse(s, natsig); () }, s)
    // The function's result sort `T` is never declared.
    assertThrows(classOf[Typeerror],
      () => Parse.parse_spec("specification sorts S; functions f : S → T; end specification", "bad", Nil))
  }

  @Test def patternsFileGivesTheHeuristicsPatterns(): Unit = {
    // The text holds two entries. The first needs two antecedent formulas and forbids one
    // succedent formula. The second has a single formula and the argument-free rule `weakening`.
    val text = "patterns\n;; a comment\npattern: $phi, n < m |- ;\nforbidden: |- m < n;\n" +
      "rule: apply lemma lem from specification nat [i] with n -> m + m;\napply rule: 1;\n" +
      "pattern: m = n;\nrule: weakening;\n"
    val List(p1, p2) = Parse.parse_patterns(text, natsig).patternentries
    assertEquals((2, 0, 0, 1), (p1.neededantpatfmas.length, p1.neededsucpatfmas.length,
                                p1.forbiddenantpatfmas.length, p1.forbiddensucpatfmas.length))
    val arg = p1.patrulearg.asInstanceOf[kiv.rule.ApplyLemmaarg]
    assertEquals(("apply lemma", "lem", Some(("nat", "i")), (false, true)),
                 (p1.patrulename, arg.applylemmaname, arg.applylemmaoptspecinst, (p1.patunique, p1.patonce)))
    // The instantiation "n -> m + m" becomes a substitution whose single value is the parsed term
    // `m + m`.
    assertEquals(List(parse("m + m", natsig)), arg.applylemmainst.subst.values.toList)
    assertEquals(("weakening", kiv.rule.Emptyarg, (true, false)), (p2.patrulename, p2.patrulearg, (p2.patunique, p2.patonce)))
    // The pre-parse keeps the first entry's keyword tokens in the order they appear in the text.
    val pre = Parse.parse_prepatterns(text, natsig)
    assertEquals(List("pattern", "forbidden", "rule", "from", "specification", "with", "apply", "rule"),
                 pre.prepatternlist.head.keywordTokens.map(_.str))
    // The variants replace the number after "apply rule:" with a word, and give the instantiation
    // two terms. Both must be rejected as syntax errors.
    for (bad <- List(text.replace("1;", "twice;"), text.replace("-> m + m", "-> m, n")))
      assertThrows(classOf[Parsererror], () => { Parse.parse_patterns(bad, natsig); () }, bad)
  }

  /**
   * Checks how parsed specifications can refer to each other. Enrichments, generic specifications,
   * instantiations, actualizations and renamings are each parsed against the specifications named
   * in the list passed to `parse_spec`.
   */
  @Test def specificationsDeclareProceduresAndAreInstantiatedActualizedAndRenamed(): Unit = {
    val nat = List("nat-mult" -> PredefSpecs.nat_mult)
    val enr = Parse.parse_spec("enrich nat-mult with procedures f# Nat : : Nat; variables x, z : Nat;\n" +
      "declarations fdecl : f#(x; ; z) { z := x + 1 }; theorems th : ⊦ ⟨ f#(x; ; z) ⟩ z = x + 1; end enrich", "E", nat)
    val List(decl) = enr.specdecls
    assertEquals(("fdecl", "f#"), (decl.declname, decl.declprocdecl.proc.procsym.name))
    val call = Parse.parse_expr("⟨ f#(x; ; z) ⟩ z = 0", Nil, enr.specsignature.toCurrentsig)
    // The call parsed over the enrichment's signature refers to the very `Proc` object of the
    // declaration, not merely an equal one.
    assertSame(decl.declprocdecl.proc, call.prog.asInstanceOf[kiv.prog.Call].proc)
    // `parse_prespec` keeps the unchecked form. The declaration was written without a name, and
    // its name comes out as "p".
    val (pre, _) = Parse.parse_prespec("specification sorts s; procedures p# s : s; variables a, b : s;\n" +
      "declarations p#(a; b) { b := a }; end specification", Nil)
    assertEquals(List("p"), pre.declarations.map(_.declname.str))
    assertTrue(pre.keywordTokens.map(_.str).contains("declarations"))
    val elem = "elem" -> Parse.parse_spec("specification sorts elem; predicates ≪ : elem × elem; end specification", "elem", Nil)
    val gen = Parse.parse_spec("generic specification parameter elem using nat-mult target sorts pair;\n" +
      "functions mkp : elem × elem → pair; fst : pair → elem; variables p : pair; end generic specification", "pair", elem :: nat)
    assertEquals("elem", gen.parameterspec.specname)
    val gendata = Parse.parse_spec("generic data specification parameter elem\n" +
      "list = nil | cons(hd : elem; tl : list); variables l : list; e : elem; end generic data specification", "list", elem :: nat)
    assertEquals(("elem", List("hd", "tl")), (gendata.parameterspec.specname, gendata.specops.map(_.opsym.name).filter(Set("hd", "tl"))))
    // parameter symbols mapped, target symbols renamed
    val inst = Parse.parse_spec("instantiate parameter elem < pair with nat-mult by mapping elem → Nat; ≪ → <; mkp → mknp; end instantiate",
      "natpair", elem :: ("pair" -> gen) :: nat)
    val natty = parse("0", natsig).typ
    assertEquals(List(List(natty, natty)), inst.specops.filter(_.opsym.name == "mknp").map(_.typ.typelist))
    // This form has no parameter clause and maps only `elem`, not `≪`, and it is rejected with a
    // `Typeerror`.
    assertThrows(classOf[Typeerror], () => Parse.parse_spec("instantiate pair with nat-mult by mapping elem → Nat; end instantiate",
      "bad", elem :: ("pair" -> gen) :: nat))
    // Actualizing keeps the name `mkp` but replaces the parameter sort in its argument types with
    // `Nat`.
    val act = Parse.parse_spec("actualize pair with nat-mult by morphism elem → Nat; ≪ → <; end actualize", "act", elem :: ("pair" -> gen) :: nat)
    assertEquals(List(List(natty, natty)), act.specops.filter(_.opsym.name == "mkp").map(_.typ.typelist))
    // Renaming reaches into procedure declarations: `f#` becomes `g#`, and its value parameter `x`
    // becomes `y`.
    val ren = Parse.parse_spec("rename E by morphism f → g; x → y; end rename", "R", ("E" -> enr) :: nat)
    assertEquals(List(("g#", List("y"))), ren.specdecls.map(d => (d.declprocdecl.proc.procsym.name, d.declprocdecl.fpl.fvalueparams.map(_.xovsym.name))))
    // This renaming maps `x` onto `z`, which E already declares as a variable, and is rejected.
    assertThrows(classOf[Typeerror], () => Parse.parse_spec("rename E by morphism x → z; end rename", "bad", ("E" -> enr) :: nat))
  }

  @Test def dataASMSpecificationsDeclareStateAndOperations(): Unit = {
    val nat = List("nat-mult" -> PredefSpecs.nat_mult)
    // The text is built around the init declaration, so the same ASM can be parsed with and
    // without it.
    def text(init: String) = "data asm specification Counter using nat-mult variables c, k : Nat; state variables c;\n" +
      s"sequential invariants pos: c ≥ 0; declarations $init inc: inc#(k) { c := c + k; step#() }; step#() { c := c +1 };\n" +
      "end data asm specification"
    val asm = Parse.parse_spec(text("init: init#() initialization { c := 0 };"), "counter", nat).asInstanceOf[kiv.spec.DataASMSpec7]
    assertEquals(("Counter", List("c")), (asm.name.name, asm.state.map(_.xovsym.name)))
    assertEquals(List("init", "inc", "step"), asm.opdecls.map(_.declname))
    // Procedures of the ASM are prefixed with its name, so `init#` becomes `Counter_init#`.
    assertEquals("Counter_init#", asm.initproc.proc.procsym.name)
    // the call of an operation declared further down is resolved
    assertEquals(List("Counter_step#"), asm.declarationOf(asm.interface(1)).declprocdecl.prog.get_procnames.map(_.procsym.name))
    // Without the initialization declaration, the ASM is rejected.
    assertThrows(classOf[Typeerror], () => Parse.parse_spec(text(""), "counter", nat))
  }

  @Test def automatonSpecificationsAndRefinementsGenerateTheirProofObligations(): Unit = {
    var specs = List("nat-mult" -> (PredefSpecs.nat_mult: kiv.spec.Spec))
    // Each added specification is parsed against all earlier ones and then put at the front of
    // `specs`, so later texts can name it.
    def add(name: String, text: String): kiv.spec.Spec = { val spec = Parse.parse_spec(text, name, specs); specs ::= name -> spec; spec }
    // One template with a single labelled procedure. `$ret` is the label that the return goes back
    // to, and it must be an external label.
    def aut(n: String, v: String, ret: String) = s"automaton specification $n using nat-mult variables $v : Nat; t : Nat;\n" +
      s"state variables $v; thread id t; external labels N; initial state $v = 0;\n" +
      s"declarations ${n}inc label N : ${n}inc() { ${n}1: $v := $v + 1; ${n}2: return :- $ret };\n" +
      s"invariant ¬ $v = 5; invariant at ${n}2 : 0 < $v; end automaton specification"
    val conc = add("conc", aut("C", "x", "N")).asInstanceOf[kiv.spec.AutomatonSpec9]
    assertEquals((List("x"), "t", List("N")), (conc.state.map(_.xovsym.name), conc.threadid.xovsym.name, conc.externalLabels))
    // the steps N → C1 → C2 → N keep the invariants; the assertion at C2 is stable under the other steps
    assertEquals(List("init-state-inv", "step-N-C1", "step-C1-C2", "step-C2-N", "stable-C2-N", "stable-C2-C1", "stable-C2-C2"),
      conc.obligations.map(_.theoremname))
    assertTrue(conc.automatonstepspec.axiomlist.map(_.theoremname).containsSlice(List("CInv", "CGInv", "CLInv", "cInit")))
    // a return to a label that is no external label
    assertThrows(classOf[Typeerror], () => Parse.parse_spec(aut("C", "x", "M"), "conc", specs))
    add("concp", "automaton proofs conc end automaton proofs")
    add("abs", aut("A", "u", "N"))
    add("absp", "automaton proofs abs end automaton proofs")
    // The refinement maps only the invoke action of the increment, so the remaining actions become
    // τ, as the generated axiom names show.
    val ref = add("ref", "automaton refinement export absp import concp abstraction relation gs .x = ags .u;\n" +
      "local abstraction relation at C1 : x = u; action mapping invCinc(t) -> invAinc(t); end automaton refinement")
      .asInstanceOf[kiv.spec.AutomatonRefinement2]
    // unmapped actions are renamed to τ
    assertEquals(List("ren-invCinc", "ren-retCinc", "ren-tau", "labs-def", "gabs-def", "abs-def"), ref.genaxiomlist.map(_.theoremname))
    assertEquals(("abs-init", List("abs-theorem")), (ref.obligations.head.theoremname, ref.theoremsfromobligations.map(_.theoremname)))
  }

  @Test def dataASMRefinementsMapOperationsOfTheSameName(): Unit = {
    // Two copies of one ASM that differ only in name and variables. The refinement pairs their
    // `inc` operations by name.
    def asm(n: String, v: String) = s"data asm specification $n using nat-mult flexible variables $v, T$n : Nat; variables k$n : Nat;\n" +
      s"state variables $v; thread id T$n; final concurrent declarations init#() initialization { $v := 0 };\n" +
      s"inc#(k$n) { atomic { $v := $v + k$n } }; end data asm specification"
    val nat = List("nat-mult" -> PredefSpecs.nat_mult)
    val specs = ("as" -> Parse.parse_spec(asm("AS", "A"), "as", nat)) :: ("cs" -> Parse.parse_spec(asm("CS", "C"), "cs", nat)) :: nat
    val ref = Parse.parse_spec("asm refinement export as import cs abstraction relation A = C; end asm refinement", "ref", specs)
    assertEquals(List("initialization", "refine-inc"), ref.obligations.map(_.theoremname))
    // the abstraction relation may use the state only
    assertThrows(classOf[Typeerror], () => Parse.parse_spec("asm refinement export as import cs abstraction relation A = kCS;\n" +
      "end asm refinement", "ref", specs))
    // a renamed ASM: its state and its operations renamed
    val ren = Parse.parse_spec("rename data asm specification as by morphism AS [A] → Big [Ren]; end rename data asm specification",
      "big", specs).asInstanceOf[kiv.spec.DataASMRenamingSpec]
    assertEquals(List("Big_init#", "Big_inc#"), ren.renamedASM.interface.map(_.procsym.name))
    // The renamed ASM's new state name `Ren` serves in the relation just as `A` did.
    val ref2 = Parse.parse_spec("asm refinement export big import cs abstraction relation Ren = C; end asm refinement", "ref2",
      ("big" -> ren) :: specs)
    assertEquals(List("initialization", "refine-inc"), ref2.obligations.map(_.theoremname))
  }

  @Test def reducedDataASMsCombineMoversIntoAtomicBlocks(): Unit = {
    val nat = List("nat-mult" -> PredefSpecs.nat_mult)
    var specs: List[(String, kiv.spec.Spec)] = ("as" -> Parse.parse_spec("data asm specification AS using nat-mult flexible variables A, T : Nat;\n" +
      "variables k : Nat; state variables A; thread id T; final concurrent declarations init#() initialization { A := 0 };\n" +
      "inc#(k) { atomic { A := A + k }; atomic { A := A + 1 } }; get#(; k) { atomic { k := A } }; end data asm specification",
      "as", nat)) :: nat
    // Each call adds a reduction of `as` under a fresh name, "red" followed by the current list
    // length. It then parses a reduced ASM over that reduction.
    def reduced(movers: String, options: String): kiv.spec.ReducedDataASMSpec = {
      val red = "red" + specs.length
      specs ::= red -> Parse.parse_spec(s"asm reduction as inline calls get#; $movers end asm reduction", red, specs)
      Parse.parse_spec(s"reduced data asm specification Red $red $options final concurrent restate inc pre k > 0;\n" +
        "end reduced data asm specification", "rd", specs).asInstanceOf[kiv.spec.ReducedDataASMSpec]
    }
    def body(rd: kiv.spec.ReducedDataASMSpec, op: String) = rd.reduceddataasm.opdecls.find(_.declname == op).get.declprocdecl
    val rd = reduced("right mover atomic { A := A + k }; left mover get#;", "")
    // Inlining `get#` and declaring it a left mover leaves one procedure reduction, for `AS_get#`.
    assertEquals(List(("AS_get#", kiv.prog.LeftMover)), rd.reductionspec.reductions.collect { case r: kiv.dataasm.ProcedureReduction =>
      (r.proc.procsym.name, r.movertype) })
    // a right mover before a non-mover: one atomic block of both steps, in the operation renamed after the reduced ASM
    assertEquals("Red_inc#", body(rd, "inc").proc.procsym.name)
    body(rd, "inc").prog match {
      // The matched shape is one non-mover atomic block whose body is the sequence of both steps.
      case kiv.prog.Atomic(kiv.prog.NoMover, _, kiv.prog.Comp(_, _)) =>
      case p => fail(p.toString)
    }
    assertEquals(List("inc"), rd.contractRestatements.map(_.declname))
    // two non-movers stay apart
    assertTrue(body(reduced("", ""), "inc").prog.isInstanceOf[kiv.prog.Comp])
    // Options that repeat "keep labels" are rejected.
    assertThrows(classOf[Typeerror], () => reduced("", "options keep labels (invariants), keep labels;"))
  }

  @Test def dataASMSpecificationsGenerateInvariantObligations(): Unit = {
    def asm(prds: String) = Parse.parse_spec(s"data asm specification Counter using nat-mult $prds variables c, k : Nat;\n" +
      "state variables c; sequential invariants pos: c ≥ 0; declarations init: init#() initialization { c := 0 };\n" +
      "inc: inc#(k) pre k > 0; post c > 0; { c := c + k }; end data asm specification", "counter",
      List("nat-mult" -> PredefSpecs.nat_mult))
    // The obligations are printed while the ASM's own signature is current, so they compare as
    // text.
    def obligations(spec: kiv.spec.Spec) = GlobalSig.withCurrentSig(spec.specsignature.toCurrentsig, () =>
      spec.obligations.map(t => (t.theoremname, Prettyprint.xpp(t.theoremseq))))
    // init establishes the invariant, inc keeps it under its precondition and ends in its postcondition
    assertEquals(List(("inv-init", "|- \\<| Counter_init#() \\|> (c ≥ 0)"),
      ("inv-inc", "k > 0, c ≥ 0 |- \\<| Counter_inc#(k) \\|> (c ≥ 0 and c > 0)")), obligations(asm("")))
    // with the invariant predicate declared: the obligations use it, its definition is an axiom
    val prd = asm("predicates Inv-Counter : Nat;")
    // With `Inv-Counter` declared, it stands for the invariant in both the precondition and the
    // postcondition of the obligation.
    assertEquals("k > 0, Inv-Counter(c) |- \\<| Counter_inc#(k) \\|> (Inv-Counter(c) and c > 0)", obligations(prd)(1)._2)
    assertEquals(List("SGuar-Counter-def", "Inv-Counter-def"), prd.genaxiomlist.map(_.theoremname))
  }
}
