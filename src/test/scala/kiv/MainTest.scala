/*
 * Runs kiv.Main as a separate Java process in a JUnit temporary folder and checks what it prints
 * and the files it leaves. Each test first writes a project through KivProject (development graph,
 * specification and sequents texts), then types commands on stdin and checks the exit code, output
 * text and files under specs/ or modules/. Batch runs pass the arguments spec and a unit name with
 * empty input and check the replay report. Several tests run kiv.Main twice in the same folder, so
 * the second run reads the proofs and theorem bases the first one saved, and the two runs cannot
 * be swapped.
 */
package kiv

import java.nio.file.{Files, Path}

import kiv.project.{Devgraph, Devmod, Devspec, Unitcreated}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The prover's start (kiv.Main), run as a program in a small project directory. */
class MainTest {

  /**
   * JUnit sets this field to a new temporary directory before each test, so every test starts from
   * an empty project folder; it must stay a var for the injection.
   */
  @TempDir var dir: Path = _

  /** A project with one created specification elem (p(c), c = d) and its lemma pd : p(d). */
  private def make_project(): Unit =
    // The lemma pd is only text in sequents.utf8 here; it reaches the theorem base only when a run
    // types add-lemmas elem.
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n" +
      "  variables x : elem;\n  axioms\n    pc : p(c);\n    cd : c = d;\nend specification\n", "lemmas\npd : p(d);\n")

  /**
   * With no args kiv.Main runs interactively on the typed input; the batch tests pass "spec" and a
   * unit name instead.
   */
  private def run_main(input: String, args: String*): (Int, String) = KivProject.run_main(dir, input, args: _*)

  @Test def interactiveStartShowsProjectTakesCommandAndExits(): Unit = {
    make_project()
    val (rc, out) = run_main("work elem\nexit\n")
    assertEquals(0, rc, out)
    // The project listing printed at start still shows the status written by KivProject.make,
    // before the typed work command runs.
    assertTrue(out.contains("== Project kivproj ==\n  specification elem: created"), out)
    // the typed command installed the specification: its status changed and its theorem base exists
    assertTrue(out.contains("specification elem: installed"), out)
    assertTrue(out.contains("Working on specification elem."), out)
    // The Base file under proofs appears only once the specification is installed, so it checks
    // the side effect on disk and not just the printed text.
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
    // This second process types nothing and replays from disk, so it depends on the first run
    // having written pd-proof.
    val (rc, out) = run_main("", "spec", "elem")
    assertEquals(0, rc, out)
    // An empty list after Incomplete means every saved proof replayed; the check includes the
    // newline so that a name following the colon fails it.
    assertTrue(out.contains("Replayed 1 proof(s) of specification elem: pd\nIncomplete: \n"), out)
    assertFalse(out.contains("== Project"), out) // the batch replay shows no windows
  }

  @Test def workOnModuleInstallsItWithItsProofObligations(): Unit = {
    // exp (z, f, p with p(z) and p(x) → p(f(x))) is refined by imp (c, g, q with q(c)); f is implemented by the procedure G#
    KivProject.make(dir, Devgraph("kivproj", List(Devspec("exp", Unitcreated, Nil, None, false, ""), Devspec("imp", Unitcreated, Nil, None, false, "")),
                  List(Devmod("M", Unitcreated, "exp", "imp", None, "", false, "")), false))
    // Local shorthand that fixes the folder to this test's dir.
    def write(name: String, text: String): Unit = KivProject.write(dir, name, text)
    write("specs/exp/specification.utf8", "specification\n  sorts s;\n  constants z : s;\n  functions f : s → s;\n" +
      "  predicates p : s;\n  variables x : s;\n  axioms\n    pz : p(z);\n    pf : p(x) → p(f(x));\nend specification\n")
    write("specs/imp/specification.utf8", "specification\n  sorts t;\n  constants c : t;\n  functions g : t → t;\n" +
      "  predicates q : t;\n  variables y : t;\n  axioms\n    qc : q(c);\nend specification\n")
    // The mapping sends each symbol of exp to one of imp or to the procedure G#, e.g. f → G#, so
    // the mapped axiom pf becomes an obligation on G#.
    write("modules/M/module.utf8", "module\n  export exp\n  import imp\n  procedures G# t : : t;\n" +
      "  declarations\n    G#(y; ; y0) { y0 := g(y) };\n  by mapping\n    s → t;\n    z → c;\n    f → G#;\n" +
      "    p → q;\n    x → y;\nend module\n")
    val (rc, out) = run_main("work module M\nexit\n")
    assertEquals(0, rc, out)
    // the mapped axiom pf and the termination of G# are to be proved; p(z) is the axiom qc of imp
    assertTrue(out.contains("Module M installed; proof obligations: Term-g, pf."), out)
    // Besides the message of the work command, the project listing must show the new status of M.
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
    // The obligation name inv-inc joins inv- and the operation label inc; begin only opens its
    // goal, which is printed and checked.
    val (rc, out) = run_main("work ctr\nbegin inv-inc\nexit\n")
    assertEquals(0, rc, out)
    // Worked goal: precondition ok(k) and invariant ok(c) are assumed; after the call both the
    // postcondition ok(c) and the invariant ok(c) must hold, hence the conjunction of the same
    // formula twice.
    assertTrue(out.contains("Proof of inv-inc begun.\n== Goal ==\nok(k), ok(c) |- \\<| Counter_inc#(k) \\|> (ok(c) and ok(c))"), out)
  }

  @Test def callOfAnEnrichmentsProcedureIsProvedByTheDLHeuristicsAndReplayed(): Unit = {
    KivProject.make(dir, Devgraph("kivproj", List(Devspec("elem", Unitcreated, Nil, None, false, ""),
                                                  Devspec("enr", Unitcreated, List("elem"), None, false, "")), Nil, false),
      "specs/elem/specification.utf8" -> "specification\n  sorts elem;\n  constants c, d : elem;\nend specification\n",
      "specs/elem/sequents.utf8" -> "lemmas\n",
      "specs/enr/specification.utf8" -> ("enrich elem with\n  procedures q# elem : elem;\n  variables u, v : elem;\n" +
        "  declarations\n    qd : q#(u; v) { v := c };\nend enrich\n"),
      "specs/enr/sequents.utf8" -> "lemmas\nqc : ⊦ ⟨ q#(u; v) ⟩ v = c;\nql : ⟨ q#(u; v) ⟩ v = d ⊦ c = d;\n")
    // the call is unfolded into its body, whose assignment symbolic execution then runs; the heuristics stay
    // selected for the next proof (the call on the left)
    val (rc0, out0) = run_main("work elem\nwork enr\nadd-lemmas enr\nbegin qc\nheuristics DL Heuristics\nsave-close\nbegin ql\nsave-close\nexit\n")
    assertEquals(0, rc0, out0)
    // Both proofs must close; ql is begun after qc without typing heuristics again.
    assertTrue(out0.contains("The proof of qc has no open goals.") && out0.contains("The proof of ql has no open goals."), out0)
    // elem was installed in the first run before enr, which uses it; the batch replay relies on
    // that saved state.
    val (rc, out) = run_main("", "spec", "enr")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Replayed 2 proof(s) of specification enr: qc, ql\nIncomplete: \n"), out)
  }

  /**
   * Created specification that uses the named units, in the order given.
   */
  private def spec(name: String, used: String*): Devspec = Devspec(name, Unitcreated, used.toList, None, false, "")

  @Test def dataASMObligationIsProvedByHeuristicsAndReplayed(): Unit = {
    KivProject.make(dir, Devgraph("kivproj", List(spec("ctr")), Nil, false),
      "specs/ctr/specification.utf8" -> ("data asm specification Counter sorts elem; constants z : elem; predicates ok : elem;\n" +
        "variables c, k : elem; state variables c; declarations init: init#() initialization { c := z };\n" +
        "set: set#(k) pre ok(k) post ok(c) { c := k }; bad: bad#(k) post ok(c) { c := k }; end data asm specification\n"),
      "specs/ctr/sequents.utf8" -> "lemmas\n")
    // the call is unfolded into the body guarded by the precondition, which symbolic execution runs;
    // the body changes the state, so without the precondition the postcondition does not follow
    val (rc0, out0) = run_main("work ctr\nbegin inv-set\nheuristics DL Heuristics\nsave-close\n" +
      "begin inv-bad\nheuristics DL Heuristics\nsave-close\nexit\n")
    assertEquals(0, rc0, out0)
    assertTrue(out0.contains("The proof of inv-set has no open goals."), out0)
    // inv-bad is saved with open goals, so the replay below reports it as incomplete rather than
    // leaving it out.
    assertFalse(out0.contains("The proof of inv-bad has no open goals."), out0)
    val (rc, out) = run_main("", "spec", "ctr")
    assertEquals(0, rc, out)
    // Exactly one of the two saved proofs replays completely; inv-bad is listed under Incomplete.
    assertTrue(out.contains("Replayed 1 proof(s) of specification ctr: inv-set\nIncomplete: inv-bad\n"), out)
  }

  @Test def asmRefinementOfInstalledASMsHasItsObligations(): Unit = {
    // The unit name is put into the parameter's name, e.g. asm("AS", "a") gives state variable a
    // and parameter kAS, so the two machines share no variable names.
    def asm(n: String, v: String) = s"data asm specification $n sorts elem; constants z : elem; variables $v, k$n : elem;\n" +
      s"state variables $v; declarations init#() initialization { $v := z }; set#(k$n) { $v := k$n }; end data asm specification\n"
    KivProject.make(dir, Devgraph("kivproj", List(spec("as"), spec("cs"), spec("ref", "as", "cs")), Nil, false),
      "specs/as/specification.utf8" -> asm("AS", "a"), "specs/cs/specification.utf8" -> asm("CS", "c"),
      "specs/ref/specification.utf8" -> "asm refinement export as import cs abstraction relation a = c; end asm refinement\n")
    val (rc, out) = run_main("work as\nwork cs\nwork ref\nbegin refine-set\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Working on specification ref."), out)
    // The goal assumes the abstraction relation a = c and equal inputs kCS = kAS, and asks that
    // the concrete set# can be matched by the abstract one, keeping a = c.
    assertTrue(out.contains("Proof of refine-set begun.\n== Goal ==\na = c, kCS = kAS |- \\<| CS_set#(kCS) \\|> (\\< AS_set#(kAS) \\> (a = c))"), out)
  }

  @Test def automatonRefinementIsInstalledWithItsProofs(): Unit = {
    // For n = C and v = x this yields the operation Cinc with steps C1 and C2, which the
    // refinement's action mapping names as invCinc.
    def aut(n: String, v: String) = s"automaton specification $n sorts elem; constants z : elem; functions nx : elem → elem;\n" +
      s"variables $v, t : elem; state variables $v; thread id t; external labels N; initial state $v = z;\n" +
      s"declarations ${n}inc label N : ${n}inc() { ${n}1: $v := nx($v); ${n}2: return :- N }; end automaton specification\n"
    KivProject.make(dir, Devgraph("kivproj", List(spec("conc"), spec("concp", "conc"), spec("abs"), spec("absp", "abs"),
        spec("ref", "absp", "concp")), Nil, false),
      "specs/conc/specification.utf8" -> aut("C", "x"), "specs/abs/specification.utf8" -> aut("A", "u"),
      "specs/concp/specification.utf8" -> "automaton proofs conc end automaton proofs\n",
      "specs/absp/specification.utf8" -> "automaton proofs abs end automaton proofs\n",
      "specs/ref/specification.utf8" -> ("automaton refinement export absp import concp abstraction relation gs .x = ags .u;\n" +
        "action mapping invCinc(t) -> invAinc(t); end automaton refinement\n"))
    // Each unit is worked on after the units it uses: conc before concp, abs before absp, and both
    // proof units before ref.
    val (rc, out) = run_main("work conc\nwork concp\nwork abs\nwork absp\nwork ref\nbegin abs-init\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Specification conc installed."), out) // its operation types are saved in the theorem base
    assertTrue(out.contains("Proof of abs-init begun.\n== Goal ==\ncInit(mkstate(gs, lsf, pcf)), CInv(gs, lsf, pcf)\n" +
      "|- ex ags, alsf, apcf."), out)
  }

  @Test def temporalLemmaIsProvedByTLHeuristicsAndReplayed(): Unit = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c : elem;\n  flexible variables N : elem;\nend specification\n",
      "lemmas\ntn : N = c, \\G N = c ⊦ \\X N = c ∨ last;\n")
    // The TL Heuristics chosen here must close tn alone, since nothing else is typed before
    // save-close.
    val (rc0, out0) = run_main("work elem\nadd-lemmas elem\nbegin tn\nheuristics TL Heuristics\nsave-close\nexit\n")
    assertEquals(0, rc0, out0)
    assertTrue(out0.contains("The proof of tn has no open goals."), out0)
    val (rc, out) = run_main("", "spec", "elem")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Replayed 1 proof(s) of specification elem: tn\nIncomplete: \n"), out)
  }

  /** elem (le, reflexive), the generic pair over it, num (leq) with the lemma lq, and the units made of them. */
  private def make_generic_project(units: (String, List[String], String)*): Unit = {
    // The three base specifications come first, and the units given by the caller are appended
    // after them, so each unit follows the specifications it uses in the graph.
    val specs = List(("elem", Nil, "specification\n  sorts elem;\n  predicates le : elem × elem;\n  variables x : elem;\n" +
        "  axioms\n    refl : le(x, x);\nend specification\n"),
      ("pair", List("elem"), "generic specification\n  parameter elem\n  target\n  sorts pair;\n" +
        "  functions mkp : elem × elem → pair;\nend generic specification\n"),
      ("num", Nil, "specification\n  sorts num;\n  constants zero : num;\n  predicates leq : num × num;\n" +
        "  variables n : num;\n  axioms\n    leqz : leq(zero, zero);\nend specification\n")) ++ units
    // Only num gets a lemma, lq; every other unit gets a sequents file with an empty lemmas list.
    KivProject.make(dir, Devgraph("kivproj", specs.map(s => Devspec(s._1, Unitcreated, s._2, None, false, "")), Nil, false),
      specs.flatMap(s => List(s"specs/${s._1}/specification.utf8" -> s._3,
        s"specs/${s._1}/sequents.utf8" -> (if (s._1 == "num") "lemmas\nlq : leq(n, n); used for : s, ls;\n" else "lemmas\n"))): _*)
  }

  @Test def instantiationsObligationIsInItsTheoremBaseAndProved(): Unit = {
    make_generic_project(("inst", List("elem", "pair", "num"), "instantiate parameter elem < pair with num by mapping\n" +
      "  elem → num;\n  le → leq;\nend instantiate\n"))
    // The first run installs the three base units and adds lq to num's base; the second run sees
    // them on disk.
    val (rc0, out0) = run_main("work elem\nwork pair\nwork num\nadd-lemmas num\nexit\n")
    assertEquals(0, rc0, out0)
    // the parameter's axiom refl, mapped, is to be proved; the simplifier rule lq of num proves it
    val (rc, out) = run_main("work inst\nbegin refl\nheuristics simplifier\nsave-close\nexit\n")
    assertEquals(0, rc, out)
    // The goal is refl with le mapped to leq, e.g. le(x, x) becomes leq(x, x), which lq matches.
    assertTrue(out.contains("Proof of refl begun.\n== Goal ==\n|- leq(x, x)"), out)
    assertTrue(out.contains("The proof of refl has no open goals."), out)
  }

  @Test def actualizedAndRenamedSpecificationsAreInstalled(): Unit = {
    make_generic_project(("act", List("pair", "num"), "actualize pair with num by morphism\n  elem → num;\n  le → leq;\nend actualize\n"),
      ("ren", List("num"), "rename num by morphism\n  num → nat0;\n  zero → z0;\n  leq → le0;\n  n → m;\nend rename\n"))
    // t names no theorem, so begin t tests the refusal message while the two units are still
    // installed.
    val (rc, out) = run_main("work elem\nwork pair\nwork num\nwork act\nwork ren\nbegin t\nexit\n")
    assertEquals(0, rc, out)
    // The listing gives each unit with the units it uses, in the graph's order.
    assertTrue(out.contains("specification act: installed, uses pair, num\n  specification ren: installed, uses num"), out)
    assertTrue(out.contains("Working on specification act.") && out.contains("Working on specification ren."), out)
    assertTrue(out.contains("There is no theorem t in the theorem base."), out)
  }
}
