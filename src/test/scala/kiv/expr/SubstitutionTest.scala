package kiv.expr

import kiv.instantiation.{Instlist, SubstitutionFct, Unify}
import kiv.parser.Parse
import kiv.signature.{Currentsig, GlobalSig}
import kiv.rewrite.{ACIList, InstallCode, Simpllist}
import kiv.simplifier.Csimpseq
import kiv.spec.{PredefSpecs, Spec}
import kiv.util.Failure
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Substitution of variables and of terms in temporal formulas and programs, and the checks on axioms built on them. */
class SubstitutionTest {
  /** Naturals with the static variables x, y, z and the flexible variables N, M, K. */
  private lazy val sig: Currentsig =
    Parse.parse_spec("enrich nat-mult with variables x, y, z : Nat; flexible variables N, M, K : Nat; end enrich", "flex",
                     List(("nat-mult", PredefSpecs.nat_mult))).specsignature.toCurrentsig

  private def fma(s: String): Expr = Parse.parse_expr(s, Nil, sig)
  private def v(s: String): Xov = fma(s).asInstanceOf[Xov]
  private def inSig[A](body: => A): A = GlobalSig.withCurrentSig(sig, () => body)

  @Test def instantiationOfFlexibleVariablesGoesThroughAssignments(): Unit = inSig {
    val alw = fma("□ (x < y ∧ N = M)")
    // the diamonds made carry the default exception false
    // a rigid x replaced by a flexible N needs a diamond; x keeps its old value for y's term x + 1 under a new name
    assertEquals(fma("⟨ x0 := N ⟩ (□ (x0 < x + 1 ∧ N = M); false)"),
                 alw.inst_expr(Map(v("x") -> fma("N"), v("y") -> fma("x + 1")), Map(), false, false))
    // flexible variables outside a trace are assigned their terms in parallel
    assertEquals(fma("⟨ M := N, N := M + 1 ⟩ (□ (x < y ∧ N = M); false)"),
                 alw.inst_expr(Map(v("N") -> fma("M + 1"), v("M") -> fma("N")), Map(), false, false))
    // in a program with frame variables: x is not assigned and is replaced, the frame variable N
    // is renamed to the new flexible K, M (replaced by a rigid term) goes to a new variable bound to it
    assertEquals(fma("∃ M0. [: K, M0 | K := M0 + (y + 1)] ∧ □ (M0 = x ∧ M0' = x)"),
                 fma("[: N, M | N := M + x]").inst_expr(Map(v("N") -> fma("K"), v("x") -> fma("y + 1"), v("M") -> fma("x")),
                                                 Map(), true, true))
  }

  @Test def unificationFollowsEarlierBindingsAndRejectsCycles(): Unit = inSig {
    val xyz = List(v("x"), v("y"), v("z"))
    assertEquals(fma("0"), Unify.bindingof(v("x"), fma("x + (y + z)").unify(fma("y + (z + 0)"), xyz)))
    assertSame(Failure, assertThrows(classOf[Throwable], () => fma("x + y").unify(fma("(y + 1) + (x + 1)"), xyz)))
  }

  @Test def equationReplacesTermsInProgramsThatKeepTheirValue(): Unit = inSig {
    def replace(s: String) = SubstitutionFct.subst_term_even_in_prog(List(fma(s)), fma("y + 1"), fma("z"), Simpllist.null_acilist)
    assertEquals((List(fma("[x := z] x = z")), true), { val r = replace("[x := y + 1] x = y + 1"); (r._1, r._3) })
    // a program assigning y changes the value of y + 1
    assertEquals((List(fma("[y := y + 1] x = y + 1")), false), { val r = replace("[y := y + 1] x = y + 1"); (r._1, r._3) })
    // a program below the top of the formula
    assertEquals((List(fma("x = 1 ∧ [x := z] x = z")), true), { val r = replace("x = 1 ∧ [x := y + 1] x = y + 1"); (r._1, r._3) })
    // below a let that binds y the term is another one
    assertEquals(List(fma("[let y = 0 in x := y + 1] x = z")), replace("[let y = 0 in x := y + 1] x = y + 1")._1)
    // the Equation rule's entry
    assertEquals(List(fma("[x := z] x = z")),
                 SubstitutionFct.subst_term_checked(List(fma("[x := y + 1] x = y + 1")), fma("y + 1"), fma("z"), Simpllist.null_acilist)._1)
  }

  @Test def splitspecFindsTheRecursionPositions(): Unit = {
    assertEquals(List(("+", 2)), PredefSpecs.nat_basic2.splitspec0.map { case (op, i) => (op.opsym.name, i) })
    assertEquals(List(("-", 2)), PredefSpecs.nat_minus.splitspec0.map { case (op, i) => (op.opsym.name, i) })
  }

  @Test def axiomsWithAVariableOnlyOnTheRightSideAreReported(): Unit = {
    val spec: Spec = Parse.parse_spec(
      """enrich nat-mult with functions f : Nat → Nat; variables m, n : Nat;
        |axioms f-def: f(m) = n; f-pre: m < n → f(m) = n; end enrich""".stripMargin, "typos",
      List(("nat-mult", PredefSpecs.nat_mult)))
    val linfos = spec.get_all_axiom_linfos_spec(false)
    def check(name: String) = linfos.find(_.lemmaname == name).get.check_linfo_for_possible_typos
    assertEquals("f-def: n of the right side occurs nowhere else", check("f-def"))
    assertSame(Failure, assertThrows(classOf[Throwable], () => check("f-pre")))
  }

  @Test def metaVariablesOfAQuantifiedFormulaMatchOnlyTheSelectedVariables(): Unit = inSig {
    // y gets a meta variable, the bound x does not
    val pat = fma("∀ x. x < y").mvtize_selected(List(v("y")))
    assertTrue(pat.patmatchp(fma("∀ x. x < z + 1"), kiv.mvmatch.Mv.newMVMatch()))
    assertFalse(pat.patmatchp(fma("∀ z. z < y"), kiv.mvmatch.Mv.newMVMatch()))
  }

  @Test def replacementByATermReachesTheProgram(): Unit = inSig {
    assertEquals(fma("[x := z + 1] x = z + 1"), fma("[x := y] x = y").repl(List(v("y")), List(fma("z + 1")), true))
  }

  @Test def aciMatchingKeepsTheGivenTypeSubstitution(): Unit = inSig {
    // a pattern variable of type 'a with 'a fixed to bool does not match the natural x
    val pat = Xov(Symbol("u"), TyOv(Symbol("a")), false)
    val tysubst: Map[TyOv, Type] = Map(TyOv(Symbol("a")) -> GlobalSig.bool_type)
    assertEquals(Nil, pat.acimatch_expr(fma("x"), Simpllist.null_acilist, tysubst))
    assertEquals(Nil, pat.acimatch_expr_rw(fma("x"), Simpllist.null_acilist, tysubst))
    assertEquals(Nil, pat.acimatch_pexpr(fma("x"), tysubst))
  }

  @Test def matchingModuloACFlattensAndPermutesTheArguments(): Unit = inSig {
    val plus = fma("x + y").fct.rawop.asInstanceOf[Op]
    val (assoc, comm) = (Csimpseq(Parse.parse_seq("⊦ (x + y) + z = x + (y + z)", Nil, sig)),
                         Csimpseq(Parse.parse_seq("⊦ x + y = y + x", Nil, sig)))
    try {
      // y + (z + 0) matches (x + 0) + y only modulo associativity and commutativity
      val (inst, rules) = fma("(x + 0) + y").acmatch_pexpr(fma("y + (z + 0)"),
                                                         ACIList(List((plus, assoc)), List((plus, comm)), Nil, Nil, Nil, Nil))
      assertEquals((Instlist(Map(v("y") -> fma("x"), v("z") -> fma("y")), Map()), Set(assoc, comm)), (inst, rules.toSet))
      // without AC rules the arguments are compared position by position
      assertSame(Failure, assertThrows(classOf[Throwable],
                                       () => fma("(x + 0) + y").acmatch_pexpr(fma("y + (z + 0)"), Simpllist.null_acilist)))
    } finally InstallCode.maybe_install_ac(Simpllist.null_acilist)
  }

  @Test def splitspecGivesTheOwnPartWithItsRecursiveDefinitions(): Unit = {
    val List(part) = PredefSpecs.nat_basic2.splitspec("nat-basic2", kiv.lemmabase.Lemmabase.default_lemmabase, Nil, false)
    assertEquals(List(("+", Some(2))), part.swai_recdefs.map(rd => (rd.defop.asInstanceOf[kiv.spec.DefOp].op.opsym.name, rd.optrecpos)))
    assertTrue(part.swai_topsig.oplist.exists(_.opsym.name == "+"))
    assertTrue(part.swai_axsig.oplist.exists(_.opsym.name == "+"))
  }
}
