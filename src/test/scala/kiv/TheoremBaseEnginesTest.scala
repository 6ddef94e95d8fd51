/*
 * Each test builds a fresh project under the JUnit temporary directory with KivProject, pipes a
 * script of commands into kiv.Main through run_main, and checks the exit code and pieces of the
 * printed output. The last test is the exception: it calls RemoveProgops directly on parsed
 * formulas, with no project. The tests share only the directory field, and each writes every file
 * it needs before running.
 */
package kiv

import java.nio.file.Path

import kiv.expr.Op
import kiv.parser.Parse
import kiv.project.{Devgraph, Devspec, Unitcreated}
import kiv.signature.GlobalSig
import kiv.spec.RemoveProgops
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The SMT solver, theorem bases and specification engines, run through kiv.Main in a small project. */
class TheoremBaseEnginesTest {

  /**
   * JUnit injects a new temporary directory before each test, so no project files or theorem bases
   * carry over between tests.
   */
  @TempDir var dir: Path = _

  @Test def z3ProvesAValidGoalAndShowsTheCounterexampleOfAnother(): Unit = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\nend specification\n",
      "lemmas\npd : p(c), c = d |- p(d);\npe : p(c) |- p(d);\n")
    // The config file is written before run_main, so that run starts with the SMT solver option
    // set.
    KivProject.write(dir, "config", "options:\nConfig: Use SMT solvers\n")
    // pd is provable and is saved with save-close; pe is not valid, so rule z3 there is expected
    // to fail and its proof is only closed.
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\nbegin pd\nrule z3\nsave-close\nbegin pe\nrule z3\nclose\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Generating Z3 Solver data"), out)
    assertTrue(out.contains("The proof of pd has no open goals."), out)
    // the model gives c and d different values, and p holds for c alone
    assertTrue(out.matches("(?s).*Counterexample found:\n\n(c = elem!val!0\nd = elem!val!1\np\\(x0\\) = x0 = elem!val!0|" +
      "c = elem!val!1\nd = elem!val!0\np\\(x0\\) = x0 = elem!val!1)\nWarning: The rule z3 was not applied.*"), out)
  }

  @Test def renamedDataASMsObligationsCarryTheNewNames(): Unit = {
    // ren is built on ctr in the development graph, and both units start as created with empty
    // lemma files.
    KivProject.make(dir, Devgraph("kivproj", List(Devspec("ctr", Unitcreated, Nil, None, false, ""),
        Devspec("ren", Unitcreated, List("ctr"), None, false, "")), Nil, false),
      "specs/ctr/specification.utf8" -> ("data asm specification Counter sorts elem; constants z : elem; functions s : elem → elem;\n" +
        "predicates ok : elem; variables c, k : elem; state variables c; sequential invariants pos: ok(c);\n" +
        "declarations init: init#() initialization { c := z }; inc: inc#(k) pre ok(k) post ok(c) { c := s(c) };\n" +
        "end data asm specification\n"),
      "specs/ren/specification.utf8" -> "rename data asm specification ctr by morphism Counter [c] → Cnt [cc]; end rename data asm specification\n",
      "specs/ctr/sequents.utf8" -> "lemmas\n", "specs/ren/sequents.utf8" -> "lemmas\n")
    // ctr is worked on first, then ren; begin inv-inc opens the obligation that goes with the
    // declaration inc.
    val (rc, out) = KivProject.run_main(dir, "work ctr\nwork ren\nbegin inv-inc\nexit\n")
    assertEquals(0, rc, out)
    // The expected goal shows the morphism at work: the state variable c appears as cc and inc as
    // Cnt_inc, with ok(k) and ok(cc) as the antecedent.
    assertTrue(out.contains("ok(k), ok(cc) |- \\<| Cnt_inc#(k) \\|> (ok(cc) and ok(cc))"), out)
  }

  @Test def reloadedSpecificationsAxiomBecomesASimplifierRule(): Unit = {
    val spec = "specification\n  sorts elem;\n  constants c : elem;\n  predicates p : elem;\n  axioms\n    pc : p(c);\nend specification\n"
    // pd is p(c) ∧ p(c), which the axiom pc makes true.
    KivProject.make_elem(dir, spec, "lemmas\npd : p(c) ∧ p(c);\n")
    // elem is only created: there is nothing to reload yet
    val (rc0, out0) = KivProject.run_main(dir, "reload\nwork elem\nexit\n")
    assertEquals(0, rc0, out0)
    assertTrue(out0.contains("You can't reload any units."), out0)
    // pc is made a simplifier rule in the text; the reload puts that into the theorem base
    KivProject.write(dir, "specs/elem/specification.utf8", spec.replace("pc : p(c);", "pc : p(c); used for : s, ls;"))
    // reload is answered yes to take in the changed text, and elem is worked on again before pd is
    // begun and simplified.
    val (rc, out) = KivProject.run_main(dir, "work elem\nreload\nyes\nwork elem\nbegin pd\nrule simplifier\nexit\n")
    assertEquals(0, rc, out)
    // The status line follows the command prompt directly after the goal, so the single simplifier
    // step closes pd.
    assertTrue(out.contains("Proof of pd begun.\n== Goal ==\n|- p(c) and p(c)\ncommand> Status: The proof of pd has no open goals."), out)
  }

  @Test def abbreviationsOfAUnitsFolderAreUsedWhenItsTextsAreRead(): Unit = {
    // top enriches elem, and only top's folder has an abbreviations file, in which pcd stands for
    // p(c) ∧ p(d).
    KivProject.make(dir, Devgraph("kivproj", List(Devspec("elem", Unitcreated, Nil, None, false, ""),
        Devspec("top", Unitcreated, List("elem"), None, false, "")), Nil, false),
      "specs/elem/specification.utf8" -> ("specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n" +
        "  axioms\n    pc : p(c);\nend specification\n"),
      "specs/top/specification.utf8" -> "enrich elem with\n  predicates q : elem;\n  axioms\n    qd : q(d) ↔ pcd;\nend enrich\n",
      "specs/top/abbreviations" -> "abbreviations\npcd = p(c) ∧ p(d);\n",
      "specs/elem/sequents.utf8" -> "lemmas\n", "specs/top/sequents.utf8" -> "lemmas\nt1 : pcd → q(d);\n")
    // t1 is written with pcd, so its goal being printed with p(c) and p(d) shows that the
    // abbreviation was expanded.
    val (rc, out) = KivProject.run_main(dir, "work elem\nwork top\nadd-lemmas top\nbegin t1\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Proof of t1 begun.\n== Goal ==\n|- p(c) and p(d) -> q(d)"), out)
    // an abbreviation that does not parse is reported, and the unit is loaded without it
    KivProject.write(dir, "specs/top/abbreviations", "abbreviations\npcd = p(e);\n")
    val (rc1, out1) = KivProject.run_main(dir, "work top\nno\nbegin qd\nexit\n")
    assertEquals(0, rc1, out1)
    // e is declared in neither elem nor top, so parsing the new abbreviation fails at e.
    assertTrue(out1.contains("Unknown operation at \"e\"."), out1)
    assertTrue(out1.contains("Proof of qd begun.\n== Goal ==\n|- q(d) <-> p(c) and p(d)"), out1)
  }

  @Test def applicationsOfOperationsMappedToProceduresBecomeDefinedVariables(): Unit = {
    // The signature comes from a minimal specification and is made current for the parse and
    // removal calls.
    val sig = Parse.parse_spec("specification sorts elem; functions f : elem → elem; predicates p : elem; variables x, y : elem;\n" +
      "end specification", "fs", Nil).specsignature.toCurrentsig
    GlobalSig.withCurrentSig(sig, () => {
      // f is taken out of its parsed expression as an Op so that it can be passed as the one
      // operation to remove.
      val f = Parse.parse_expr("f", Nil, sig).rawop.asInstanceOf[Op]
      // the inner application is defined first; one under the quantifier of y stays
      val res = RemoveProgops.removeProgopsFma(Parse.parse_expr("p(f(f(x))) ∧ (∀ y. p(f(y)))", Nil, sig), Nil, List(f))
      // In p(f(f(x))) the inner f(x) becomes x0 and f(x0) becomes x1, and both equations become
      // premises under a universal over x0 and x1. f(y) stays as it is because y is bound inside
      // the formula.
      assertEquals(Parse.parse_expr("∀ x0, x1. x0 = f(x) ∧ x1 = f(x0) → p(x1) ∧ (∀ y. p(f(y)))", Nil, sig), res)
      // Three nested applications give x0, x1 and x2, and their equations are conjoined to the
      // right.
      assertEquals(Parse.parse_expr("∀ x0, x1, x2. x0 = f(x) ∧ (x1 = f(x0) ∧ x2 = f(x1)) → p(x2)", Nil, sig),
                   RemoveProgops.removeProgopsFma(Parse.parse_expr("p(f(f(f(x))))", Nil, sig), Nil, List(f)))
    })
  }
}
