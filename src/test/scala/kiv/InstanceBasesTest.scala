package kiv

import java.nio.file.Path

import kiv.lemmabase.{Instlemmabase, Lemmabase}
import kiv.parser.Parse
import kiv.project.{Devgraph, Devspec, Unitcreated}
import kiv.spec.DefOp
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The theorem base of a generic specification seen through an instantiation or actualization, run through kiv.Main. */
class InstanceBasesTest {

  @TempDir var dir: Path = _

  /** The project of the units (name, used units, specification, sequents, patterns or ""). */
  private def make(units: (String, List[String], String, String, String)*): Unit =
    KivProject.make(dir, Devgraph("kivproj", units.map(u => Devspec(u._1, Unitcreated, u._2, None, false, "")).toList, Nil, false),
      units.flatMap(u => List(s"specs/${u._1}/specification.utf8" -> u._3, s"specs/${u._1}/sequents.utf8" -> u._4) ++
        (if (u._5 == "") Nil else List(s"specs/${u._1}/patterns.utf8" -> u._5))): _*)

  private def pattern(lemma: String, subst: String): String =
    s"patterns\npattern: |- $$phi;\nrule: apply lemma $lemma from specification elem [inst]$subst;\n"

  @Test def instantiationsUserAppliesTheGenericLemmaWithTheProcedureCalls(): Unit = {
    def units(subst: String) = List(
      ("elem", Nil, "specification\n  sorts elem;\n  functions f : elem → elem;\n  predicates p : elem;\n  variables x : elem;\n" +
        "  axioms\n    pf : p(x) → p(f(x));\nend specification\n", "lemmas\nlf : p(x) ⊦ p(f(f(x)));\n", ""),
      ("num", Nil, "specification\n  sorts num;\n  functions g : num → num;\n  predicates q : num;\n  procedures G# num : : num;\n" +
        "  variables n, m : num;\n  declarations\n    G#(n; ; m) { m := g(n) };\nend specification\n", "lemmas\n", ""),
      // the instantiation's own obligation pf cannot be shown with the generic's axiom pf seen through it
      ("inst", List("elem", "num"), "instantiate elem with num by mapping\n  elem → num;\n  f → G#;\n  p → q;\nend instantiate\n",
        "lemmas\n", pattern("pf", "")),
      ("top", List("inst"), "enrich inst with\n  constants c : num;\n  variables x, y, z : num;\nend enrich\n",
        "lemmas\ntq : q(c) ⊦ ⟨ G#(c; ; y) ⟩ ⟨ G#(y; ; z) ⟩ q(z);\n", pattern("lf", subst)))
    make(units(" with x -> c"): _*)
    // a used specification's base is seen as it was saved
    val (rc0, out0) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\nexit\n")
    assertEquals(0, rc0, out0)
    val (rc, out) = KivProject.run_main(dir, "work num\nwork inst\nbegin pf\nheuristics use patterns\n" +
      "tree\nquit\nsave-close\nwork top\nadd-lemmas top\nbegin tq\nheuristics use patterns\ntree\nquit\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Proof of pf begun.\n== Goal ==\n|- q(x) -> \\< G#(x; ; x0) \\> q(x0)\n"), out)
    assertTrue(out.contains("== Proof tree 1: current proof ==\n[1]  Open goal no. 1 (open)\n"), out)
    // f(x) and f(f(x)) become the variables x0 and x2, defined by calls of G#; the premise q(c) is closed
    assertTrue(out.contains("q(c), all x0, x2. \\< G#(c; ; x1) \\> (x0 = x1) and \\< G#(x0; ; x3) \\> (x2 = x3) -> q(x2)\n" +
      "|- \\< G#(c; ; y) \\> (\\< G#(y; ; z) \\> q(z))"), out)
    assertTrue(out.contains("[5] apply lemma  lf from elem(inst) with (x, c)\n  [1] spec lemma lf from elem (inst)\n"), out)
    // a pattern that substitutes a variable the instance's lemma lacks is reported, and the prover goes on
    KivProject.write(dir, "specs/top/patterns.utf8", pattern("lf", " with y -> c"))
    val (rc1, out1) = KivProject.run_main(dir, "work top\nbegin tq\nheuristics use patterns\nsave-close\nexit\n")
    assertEquals(0, rc1, out1)
    assertTrue(out1.contains("Illegal pattern: Substituted variable List(Xov(Symbol(y),Type(num),false)) are not in lemma lf " +
      "from specification elem[inst]"), out1)
  }

  @Test def actualizationsUserSimplifiesWithTheGenericSimplifierRuleRenamed(): Unit = {
    make(("elem", Nil, "specification\n  sorts elem;\n  predicates le : elem × elem;\n  variables x : elem;\nend specification\n",
        "lemmas\n", ""),
      ("pair", List("elem"), "generic specification\n  parameter elem\n  target\n  sorts pair;\n" +
        "  functions mkp : elem × elem → pair;\n    swap : pair → pair;\n  variables a, b : elem;\nend generic specification\n",
        "lemmas\nsw : ⊦ swap(mkp(a, b)) = mkp(b, a); used for : s;\n", ""),
      ("num", Nil, "specification\n  sorts num;\n  constants zero : num;\n  predicates leq : num × num;\nend specification\n",
        "lemmas\n", ""),
      ("act", List("pair", "num"), "actualize pair with num by morphism\n  elem → num;\n  le → leq;\nend actualize\n", "lemmas\n", ""),
      ("top", List("act"), "enrich act with\n  constants c : num;\nend enrich\n",
        "lemmas\ntt : ⊦ swap(mkp(zero, c)) = mkp(c, zero);\n", ""))
    val (rc0, out0) = KivProject.run_main(dir, "work elem\nwork pair\nadd-lemmas pair\nexit\n")
    assertEquals(0, rc0, out0)
    // the simplifier rule sw of pair, over num, rewrites the goal
    val (rc, out) = KivProject.run_main(dir, "work num\nwork act\nwork top\nadd-lemmas top\nbegin tt\nrule simplifier\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Proof of tt begun.\n== Goal ==\n|- swap(mkp(zero, c)) = mkp(c, zero)\n" +
      "command> Status: The proof of tt has no open goals."), out)
  }

  @Test def instancesRecursiveDefinitionsAndSignaturesAreMapped(): Unit = {
    val elem = Parse.parse_spec("specification sorts elem; constants z : elem; functions s : elem → elem; h : elem → elem; f : elem → elem; variables x : elem;\n" +
      "axioms hz : h(z) = z; hs : h(s(x)) = h(x); end specification", "elem", Nil)
    val num = Parse.parse_spec("specification sorts num; constants zero : num; functions t : num → num; k : num → num; g : num → num; procedures G# num : : num;\n" +
      "variables n, m : num; declarations G#(n; ; m) { m := g(n) }; end specification", "num", Nil)
    val inst = Parse.parse_spec("instantiate elem with num by mapping elem → num; z → zero; s → t; h → k; f → G#; end instantiate",
      "inst", List("elem" -> elem, "num" -> num))
    val ib = Instlemmabase.instance_lemmabase(inst, Lemmabase.default_lemmabase)
    // h, defined by recursion over its first argument, becomes k; its axioms' left sides h(z), h(s(x)) become k(zero), k(t(x))
    val List(rd) = ib.instlbrecdefs
    assertEquals((List("k"), Some(1), List("k(zero)", "k(t(x))")), (List(rd.defop).collect { case DefOp(op) => op.opsym.name }, rd.optrecpos,
      rd.calls.map(kiv.printer.Prettyprint.xpp)))
    // the operations introduced by elem, as num's operations; f, mapped to a procedure, is none of them
    assertEquals(List("k", "t", "zero"), ib.instlbtopsigs.flatMap(_.oplist).map(_.opsym.name).sorted)
    assertEquals(List("k"), ib.instlbaxsigs.flatMap(_.oplist).map(_.opsym.name).filter(Set("k", "h", "f")))
  }
}
