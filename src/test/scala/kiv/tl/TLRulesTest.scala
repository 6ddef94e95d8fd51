/*
 * Each test writes a small project into a JUnit temporary directory, types commands into the
 * prover's main program and searches its printed output for the expected goals or status lines.
 * run builds the elem project from a specification and a lemma text, puts the commands that select
 * the unit and add its lemmas before the input and exit after it, asserts exit code 0 and returns
 * the output. The last test builds its own project instead, because it needs a data ASM
 * specification and a lemma file that declares nothing.
 */
package kiv.tl

import java.nio.file.Path

import kiv.KivProject
import kiv.project.{Devgraph, Devspec, Unitcreated}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The TL rules forall unwind, atomic call, apply ilv rg lemma and tl call on data ASM operations, typed into kiv.Main. */
class TLRulesTest {
  @TempDir var dir: Path = _

  private def run(spec: String, sequents: String, input: String): String = {
    KivProject.make_elem(dir, spec, sequents)
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + input + "exit\n")
    // The whole session output is the assertion message, so a failing run shows every prompt and
    // goal.
    assertEquals(0, rc, out)
    out
  }

  /**
   * For fl the typed 1 picks the first offered instance, and for fr the typed x := d gives the
   * substitution directly.
   */
  @Test def forallUnwindTakesATypedInstance(): Unit = {
    val out = run("specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n  variables x : elem;\n" +
      "  flexible variables N : elem;\nend specification\n",
      "lemmas\nfl : p(c), [: N | forall\\|| x with p(x) do N := x] ⊦ N = d;\nfr : p(c) ⊦ [: N | forall\\|| x with p(x) do N := x];\n",
      "begin fl\nrule tl forall unwind left\n1\nclose\nno\nbegin fr\nrule tl forall unwind right\nx := d\nclose\nno\n")
    // the instance found in the antecedent is offered; a typed substitution is taken; the
    // condition of the instance is a premise of its own (on the left its negation closes)
    assertTrue(out.contains("   1  x := c\nType a number"), out)
    // After instance 1 is chosen, the goal starts with the fresh equation x0 = c.
    assertTrue(out.contains("choice> == Goal ==\nx0 = c,\np(x1),\np(c),\n"), out)
    // With x := d the instance's condition turns into the succedent's existential over x0.
    assertTrue(out.contains("choice> == Goal ==\np(c) |- ex x0. x0 = d and p(x0)\n"), out)
  }

  @Test def atomicCallPutsTheArgumentsIn(): Unit = {
    val out = run("specification\n  sorts elem;\n  constants c, d : elem;\n  procedures set# : elem;\n             sw# : elem;\n" +
      "  variables y : elem;\n  flexible variables N : elem;\n  declarations\n    set#(; y) { atomic { y := d } };\n" +
      "    sw#(; y) { atomic { if y = c then y := d else skip } };\nend specification\n",
      "lemmas\nal : [: N | set#(; N)] ⊦ N = d;\naw : [: N | sw#(; N)], N = c ⊦ \\X N = d;\n" +
        "aq : ⊦ [: N | N' = N'', N' = N'', true, sw#(; N)] N = d;\n",
      "begin al\nrule tl atomic call\nclose\nno\nbegin aw\nrule tl atomic call\nclose\nno\nbegin aq\nrule tl atomic call\nclose\nno\n")
    // The atomic body of set# is inlined with N in place of the parameter y.
    assertTrue(out.contains("== Goal ==\n[: N | N := d] |- N = d\n"), out)
    // For sw#, N's value becomes the static n, the body runs on n to a result n0, and N := n0
    // follows.
    assertTrue(out.contains("== Goal ==\nn = c, N = c, \\< if n = c then n := d else skip \\> (n = n0), [: N | N := n0] |- \\X (N = d)\n"), out)
    // The rely and guarantee parts stay, and the body's program formula comes before the rest,
    // which ends in N := n.
    assertTrue(out.contains("== Goal ==\nN = n |- \\<| if n = c then n := d else skip \\|> ([: N | N' = N'', N' = N'', true, N := n] (N = d))\n"), out)
  }

  @Test def ilvRgLemmaMakesItsStep(): Unit = {
    val out = run("specification\n  sorts elem;\n  constants c, d : elem;\n  procedures setc# : elem;\n             setd# : elem;\n" +
      "  variables y : elem;\n  flexible variables N, M : elem;\n  declarations\n    setc#(; y) { y := c };\n    setd#(; y) { y := d };\nend specification\n",
      "lemmas\nlc : ⊦ [: N | N' = N'', true, true, setc#(; N)] N = c;\nlg : ⊦ [: N | N' = N'', N' = c, true, setc#(; N)] N = c;\n" +
        "ld : ⊦ [: M | M' = M'', true, true, setd#(; M)] M = d;\n" +
        "gi : ⊦ [: N, M | N' = N'' ∧ M' = M'', true, true, setc#(; N) \\|| setd#(; M)] (N = c ∧ M = d);\n",
      "begin gi\nrule apply ilv rg lemma\n1\nclose\nno\nbegin gi\nrule apply ilv rg lemma\n2\nclose\nno\n")
    // One of the two numbered choices closes gi.
    assertTrue(out.contains("number> Status: The proof of gi has no open goals."), out)
    // the guarantee of lemma lg is not reflexive
    assertTrue(out.contains("number> == Goal ==\n|- n = c\n"), out)
  }

  @Test def tlCallRightUnfoldsADataASMOperation(): Unit = {
    KivProject.make(dir, Devgraph("kivproj", List(Devspec("as", Unitcreated, Nil, None, false, "")), Nil, false),
      "specs/as/specification.utf8" -> ("data asm specification AS sorts elem, threadid; constants z : elem; functions s : elem → elem;\n" +
        "flexible variables A : elem; T : threadid; variables k : elem; state variables A; thread id T;\n" +
        "final concurrent declarations init#() initialization { A := z }; inc#(k) { atomic { A := s(k) } };\nend data asm specification\n"),
      "specs/as/sequents.utf8" -> "lemmas\n")
    // The lemma file declares nothing, so the rg-inc goal that is begun here comes from the data
    // ASM declarations.
    val (rc, out) = KivProject.run_main(dir, "work as\nbegin rg-inc\nrule tl call right\nclose\nno\nexit\n")
    assertEquals(0, rc, out)
    // The call of inc# is unfolded: the parameter k is bound by a let to a fresh k0 inside the
    // atomic block, and T and k join A in the variable list.
    assertTrue(out.contains("== Goal ==\n|- [: T, A, k | T'' = T', T' = T, true, let k0 = k in atomic (true) { A := s(k0) }] (true; false)\n"), out)
  }
}
