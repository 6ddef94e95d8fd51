package kiv

import java.nio.file.{Files, Path}

import kiv.project.{Devgraph, Devmod, Devspec, Unitcreated}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The prover's start (kiv.Main), run as a program in a small project directory. */
class MainTest {

  @TempDir var dir: Path = _

  /** A project with one created specification elem (p(c), c = d) and its lemma pd : p(d). */
  private def make_project(): Unit =
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n" +
      "  variables x : elem;\n  axioms\n    pc : p(c);\n    cd : c = d;\nend specification\n", "lemmas\npd : p(d);\n")

  private def run_main(input: String, args: String*): (Int, String) = KivProject.run_main(dir, input, args: _*)

  @Test def interactiveStartShowsProjectTakesCommandAndExits(): Unit = {
    make_project()
    val (rc, out) = run_main("work elem\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("== Project kivproj ==\n  specification elem: created"), out)
    // the typed command installed the specification: its status changed and its theorem base exists
    assertTrue(out.contains("specification elem: installed"), out)
    assertTrue(out.contains("Working on specification elem."), out)
    assertTrue(Files.exists(dir.resolve("specs/elem/proofs/Base")), out)
  }

  @Test def batchReplayOfSpecReportsItsProofs(): Unit = {
    make_project()
    // the proof of pd, typed: apply lemma cd, apply lemma pc, substitute the equation; saved and closed
    val (rc0, out0) = run_main("work elem\nadd-lemmas elem\nbegin pd\nrule apply lemma\n2\nrule apply lemma\n1\n" +
      "rule subst equation\nsave-close\nexit\n")
    assertEquals(0, rc0, out0)
    assertTrue(out0.contains("The proof of pd has no open goals."), out0)
    assertTrue(Files.exists(dir.resolve("specs/elem/proofs/pd-proof")), out0)
    val (rc, out) = run_main("", "spec", "elem")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Replayed 1 proof(s) of specification elem: pd\nIncomplete: \n"), out)
    assertFalse(out.contains("== Project"), out) // the batch replay shows no windows
  }

  @Test def workOnModuleInstallsItWithItsProofObligations(): Unit = {
    // exp (z, f, p with p(z) and p(x) → p(f(x))) is refined by imp (c, g, q with q(c)); f is implemented by the procedure G#
    KivProject.make(dir, Devgraph("kivproj", List(Devspec("exp", Unitcreated, Nil, None, false, ""), Devspec("imp", Unitcreated, Nil, None, false, "")),
                  List(Devmod("M", Unitcreated, "exp", "imp", None, "", false, "")), false))
    def write(name: String, text: String): Unit = KivProject.write(dir, name, text)
    write("specs/exp/specification.utf8", "specification\n  sorts s;\n  constants z : s;\n  functions f : s → s;\n" +
      "  predicates p : s;\n  variables x : s;\n  axioms\n    pz : p(z);\n    pf : p(x) → p(f(x));\nend specification\n")
    write("specs/imp/specification.utf8", "specification\n  sorts t;\n  constants c : t;\n  functions g : t → t;\n" +
      "  predicates q : t;\n  variables y : t;\n  axioms\n    qc : q(c);\nend specification\n")
    write("modules/M/module.utf8", "module\n  export exp\n  import imp\n  procedures G# t : : t;\n" +
      "  declarations\n    G#(y; ; y0) { y0 := g(y) };\n  by mapping\n    s → t;\n    z → c;\n    f → G#;\n" +
      "    p → q;\n    x → y;\nend module\n")
    val (rc, out) = run_main("work module M\nexit\n")
    assertEquals(0, rc, out)
    // the mapped axiom pf and the termination of G# are to be proved; p(z) is the axiom qc of imp
    assertTrue(out.contains("Module M installed; proof obligations: Term-g, pf."), out)
    assertTrue(out.contains("module M: installed"), out)
    assertTrue(out.contains("Working on module M."), out)
    assertTrue(Files.exists(dir.resolve("modules/M/proofs/Base")), out)
  }

  @Test def workOnADataASMPutsItsObligationsIntoItsTheoremBase(): Unit = {
    KivProject.make(dir, Devgraph("kivproj", List(Devspec("ctr", Unitcreated, Nil, None, false, "")), Nil, false),
      "specs/ctr/specification.utf8" -> ("data asm specification Counter sorts elem; constants z : elem; functions s : elem → elem;\n" +
        "predicates ok : elem; variables c, k : elem; state variables c; sequential invariants pos: ok(c);\n" +
        "declarations init: init#() initialization { c := z }; inc: inc#(k) pre ok(k) post ok(c) { c := s(c) };\n" +
        "end data asm specification\n"),
      "specs/ctr/sequents.utf8" -> "lemmas\n")
    val (rc, out) = run_main("work ctr\nbegin inv-inc\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Proof of inv-inc begun.\n== Goal ==\nok(k), ok(c) |- \\<| Counter_inc#(k) \\|> (ok(c) and ok(c))"), out)
  }
}
