package kiv

import java.nio.file.Path

import kiv.parser.Parse
import kiv.rule.HeapFct
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The assignment rules under the option "Ruleset: Use heap assignments". */
class HeapAssignTest {

  @TempDir var dir: Path = _

  private val heapspec = "specification\n  sorts heap; ref; elem;\n  constants c : elem;\n" +
    "  functions upd : heap × ref × elem → heap;\n  predicates eqh : heap × heap; sep : ref × heap; p : heap; q : elem;\n" +
    "  variables h, h0, h1 : heap; r, r0 : ref; x : elem;\n  axioms\n    refl : eqh(h, h);\nend specification\n"

  @Test def heapAssignmentsPutTheCongruenceInPlaceOfTheEquation(): Unit = {
    KivProject.make_elem(dir, heapspec, "lemmas\npl : q(c) ⊦ [ x := c ] q(x);\nhr : sep(r, h) ⊦ [ h := upd(h, r, c) ] p(h);\n" +
      "hn : ⊦ [ h := upd(h, r, c) ] p(h);\nhl : [ h := upd(upd(h, r, c), r0, c) ] p(h), h = h1, sep(r, h1), sep(r0, h) ⊦ p(h);\n")
    KivProject.write(dir, "config", "options:\nRuleset: Use heap assignments\n")
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\nbegin pl\nrule assign right\nsave-close\n" +
      "begin hr\nrule assign right\nsave-close\nbegin hn\nrule assign right\nsave-close\nbegin hl\nrule assign left\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    // no heap variable: the plain assignment
    assertTrue(out.contains("The proof of pl has no open goals."), out)
    assertTrue(out.contains("== Goal ==\neqh(h, upd(h0, r, c)), sep(r, h0) |- p(h)"), out)
    // a write without a separation formula of its reference is refused
    assertTrue(out.contains("The rule assign right was not applied."), out)
    // nested writes into h, whose separation formulas name h1 = h
    assertTrue(out.contains("== Goal ==\np(h), eqh(h, upd(upd(h1, r, c), r0, c)), sep(r, h1), sep(r0, h1) |- p(h1)"), out)
  }

  /** Only a predicate that an axiom makes reflexive keeps the assignment sound in place of the equation. */
  @Test def congruenceOperationsAreTheReflexivePredicatesOfASort(): Unit = {
    val spec = Parse.parse_spec("specification\n  sorts heap; ref;\n" +
      "  predicates eqh : heap × heap; eqa : heap × heap; neq : heap × heap; req : ref × heap; rr : ref × ref;\n  variables h, h0 : heap; r : ref;\n" +
      "  axioms\n    a1 : eqh(h, h);\n    a2 : ∀ h. eqa(h, h);\n    a3 : neq(h, h0);\n    a4 : rr(r, r) ⊦ req(r, h);\nend specification\n", "heap", Nil)
    assertEquals(List("eqh", "eqa"), HeapFct.congops_of_spec(spec).map(_.opsym.name))
  }
}
