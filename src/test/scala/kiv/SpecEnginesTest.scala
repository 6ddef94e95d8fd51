/*
 * Checks that an instantiation can map an operation of one specification to a procedure of
 * another. A project is built with elem, num and inst, where inst maps elem to num and f to G#,
 * and the axiom pf is then begun in inst. A second project, whose G# is declared nondeterministic,
 * checks that the mapping is refused and the prover keeps running.
 */
package kiv

import java.nio.file.Path

import kiv.project.{Devgraph, Devspec, Unitcreated}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Specification engines (mappings to procedures), run through kiv.Main in a small project. */
class SpecEnginesTest {

  @TempDir var dir: Path = _

  @Test def instantiationMapsAnOperationToAProcedure(): Unit = {
    // det is added after the signature of G#: "" gives a deterministic procedure, and "
    // nondeterministic" gives the refused case.
    def num(det: String) = "specification\n  sorts num;\n  functions g : num → num;\n  predicates q : num;\n" +
      s"  procedures G# num : : num$det;\n  variables n, m : num;\n  declarations\n    G#(n; ; m) { m := g(n) };\nend specification\n"
    def make(d: Path, det: String): Unit = KivProject.make(d, Devgraph("kivproj", List(Devspec("elem", Unitcreated, Nil, None, false, ""),
      Devspec("num", Unitcreated, Nil, None, false, ""), Devspec("inst", Unitcreated, List("elem", "num"), None, false, "")), Nil, false),
      "specs/elem/specification.utf8" -> ("specification\n  sorts elem;\n  functions f : elem → elem;\n  predicates p : elem;\n" +
        "  variables x : elem;\n  axioms\n    pf : p(x) → p(f(f(x)));\nend specification\n"),
      "specs/num/specification.utf8" -> num(det),
      "specs/inst/specification.utf8" -> "instantiate elem with num by mapping\n  elem → num;\n  f → G#;\n  p → q;\nend instantiate\n",
      "specs/elem/sequents.utf8" -> "lemmas\n", "specs/num/sequents.utf8" -> "lemmas\n", "specs/inst/sequents.utf8" -> "lemmas\n")
    make(dir, "")
    // the axiom's applications of f become calls of G#, the results in new variables
    val (rc, out) = KivProject.run_main(dir, "work elem\nwork num\nwork inst\nbegin pf\nexit\n")
    assertEquals(0, rc, out)
    // Each of the two applications of f in p(f(f(x))) becomes a diamond call of G#. Their results
    // go into the new variables x0 and x1.
    assertTrue(out.contains("Proof of pf begun.\n== Goal ==\n|- q(x) -> \\< G#(x; ; x0) \\> (\\< G#(x0; ; x1) \\> q(x1))"), out)
    // an operation mapped to a nondeterministic procedure is refused, and the prover goes on
    val d1 = dir.resolve("nondet")
    make(d1, " nondeterministic")
    // The no answers the question asked after work inst is refused, and the later work num shows
    // that the session went on.
    val (rc1, out1) = KivProject.run_main(d1, "work elem\nwork num\nwork inst\nno\nwork num\nexit\n")
    assertEquals(0, rc1, out1)
    assertTrue(out1.contains("Operation f canot be mapped to nondeterministic procedures \nG#"), out1)
    assertTrue(out1.contains("Working on specification num."), out1)
  }
}
