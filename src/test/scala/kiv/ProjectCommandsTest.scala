/*
 * Checks the project and unit commands by building a project under the temporary directory and
 * feeding kiv.Main a script of newline-separated commands through run_main. Each test then asserts
 * on the exit code and on text in the printed output, which is also passed as the failure message.
 * make_project must run before run_main, since both work on dir/proj. Some tests run main twice,
 * once to load units and once after files change, and two of them register a second project
 * "other" through the "projects" file so that its units can be added.
 */
package kiv

import java.nio.file.{Files, Path}

import kiv.project.{Devgraph, Devmod, Devspec, Unitcreated}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The project and unit commands typed into kiv.Main: adding, checking, reloading, discarding units, fixing the project. */
class ProjectCommandsTest {

  /**
   * JUnit injects a fresh temporary directory into this field before each test, so no test sees
   * files left by another.
   */
  @TempDir var dir: Path = _

  /**
   * elem has the axioms pc : p(c) and cd : c = d, from which the lemma pd : p(d) follows. The text
   * "cd : c = d;" must stay exactly as written, because the reload test finds it with replace to
   * add a new axiom.
   */
  private val spec = "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n" +
    "  variables x : elem;\n  axioms\n    pc : p(c);\n    cd : c = d;\nend specification\n"

  /**
   * The project is placed in dir/proj and not in dir itself, which leaves room for a second
   * project at dir/other beside it.
   */
  private def make_project(): Unit = KivProject.make_elem(dir.resolve("proj"), spec, "lemmas\npd : p(d);\n")

  /**
   * Returns the exit code and the whole printed output; input is fed line by line as commands, and
   * args are passed on as command-line arguments.
   */
  private def run_main(input: String, args: String*): (Int, String) = KivProject.run_main(dir.resolve("proj"), input, args: _*)

  @Test def errorsOfUnknownUnitsAndOfCommandsWithoutUnitAreReported(): Unit = {
    make_project()
    // Unknown spec and module names give warnings. begin and replay-all without a current unit
    // give one "You work on no unit" each, and the final work elem shows the session was not
    // aborted.
    val (rc, out) = run_main("work nosuch\nwork module nosuch\nbegin pd\nreplay-all\nwork elem\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Warning: devget_spec: can't find specification nosuch."), out)
    assertTrue(out.contains("Warning: devget_mod: can't find module nosuch."), out)
    assertEquals(2, "You work on no unit".r.findAllIn(out).length, out)
    assertTrue(out.contains("Working on specification elem."), out) // the prover went on
    // With the arguments spec nosuch and no input, the run ends with exit code 1 after the
    // warning, instead of reporting an exception.
    val (rc1, out1) = run_main("", "spec", "nosuch")
    assertEquals(1, rc1, out1)
    assertTrue(out1.contains("Warning: devget_spec: can't find specification nosuch.") && !out1.contains("Exception"), out1)
  }

  @Test def aChangedSpecificationIsCheckedAndReloaded(): Unit = {
    make_project()
    // This first run loads elem, so the next run has a stored state to compare the edited file
    // against.
    assertEquals(0, run_main("work elem\nexit\n")._1)
    // The new axiom dc is inserted right after cd, so the file differs from what the first run
    // loaded.
    KivProject.write(dir.resolve("proj"), "specs/elem/specification.utf8", spec.replace("cd : c = d;", "cd : c = d;\n    dc : p(d) -> p(c);"))
    // reload-module has no module to act on and is refused. check-units then reports the change,
    // and reload-spec is confirmed with yes.
    val (rc, out) = run_main("reload-module\ncheck-units\nreload-spec\nyes\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("You can't reload any units."), out)
    assertTrue(out.contains("warning: specification elem has changed!"), out)
    assertTrue(out.contains("== Project kivproj (changed) =="), out)
    // In a fresh run, check-units reporting "unchanged" shows the reload stored the new version,
    // and begin dc only works if dc reached the theorem base.
    val (_, out1) = run_main("check-units\nwork elem\nbegin dc\nexit\n")
    assertTrue(out1.contains("ok: specification elem is unchanged"), out1)
    assertTrue(out1.contains("Proof of dc begun.\n== Goal ==\n|- p(d) -> p(c)"), out1) // the new axiom is in the theorem base
  }

  @Test def aSpecificationOfAnotherProjectIsAddedAndWorkedOn(): Unit = {
    val other = dir.resolve("other")
    KivProject.make(other, Devgraph("other", List(Devspec("top", Unitcreated, Nil, None, false, "")), Nil, false),
      "specs/top/specification.utf8" -> "specification\n  sorts t;\n  constants e : t;\n  predicates q : t;\n  axioms\n    qe : q(e);\nend specification\n",
      "specs/top/sequents.utf8" -> "lemmas\n")
    // top is loaded once inside its own project before kivproj refers to it.
    assertEquals(0, KivProject.run_main(other, "work top\nexit\n")._1)
    make_project()
    // Each line of the projects file pairs a project name with its path, which is how add-specs
    // finds other when asked for a project.
    KivProject.write(dir.resolve("proj"), "projects", "kivproj " + dir.resolve("proj") + "\nother " + other + "\n")
    // add-specs asks for the project, then the unit. The second add-specs comes while top is
    // current and must be refused.
    val (rc, out) = run_main("add-specs\nother\ntop\nwork top\nbegin qe\nadd-specs\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("== Project kivproj (changed) ==\n  specification elem: created\n  specification top: installed"), out)
    assertTrue(out.contains("Proof of qe begun."), out) // its theorem base is the one in its own project
    assertTrue(out.contains("You can't use this command when you have current units."), out)
    // The added specification stays in other's directory and is not copied into kivproj.
    assertFalse(Files.exists(dir.resolve("proj/specs/top")), out)
  }

  @Test def unitsAreDiscardedProofsDroppedAndTheProjectFixed(): Unit = {
    make_project()
    assertEquals(0, run_main("add-lemmas elem\nexit\n")._1)
    // A lock file in elem's proofs directory makes the theorem base look locked; the fix command
    // must report the unlock and delete it.
    Files.createFile(dir.resolve("proj/specs/elem/proofs/lock"))
    // Trace: fix unlocks; drop-proof without a unit reports no unit; discard-units 1 is refused
    // while pd is open; drop-proof ends it; discard-units 1 then succeeds; and the last begin pd
    // finds no unit.
    val (rc, out) = run_main("fix\ndrop-proof\nwork elem\nbegin pd\ndiscard-units\n1\ndrop-proof\ndiscard-units\n1\n" +
      "begin pd\nexit-all\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Project kivproj fixed: the theorem bases of specification elem are unlocked."), out)
    assertFalse(Files.exists(dir.resolve("proj/specs/elem/proofs/lock")), out)
    assertTrue(out.contains("You work on no unit"), out)
    assertTrue(out.contains("Unit specification elem has a current proof. Discard the proof and retry the command."), out)
    // the proof dropped, the unit discarded: begin has no unit left
    assertEquals(2, "You work on no unit".r.findAllIn(out).length, out)
    assertFalse(out.contains("command> Exception"), out)
  }

  @Test def aModuleOfAnotherProjectIsAddedAndAChangedModuleReloaded(): Unit = {
    val other = dir.resolve("other")
    // Module M exports exp and imports imp, and implements f by the procedure G#.
    KivProject.make(other, Devgraph("other", List(Devspec("exp", Unitcreated, Nil, None, false, ""), Devspec("imp", Unitcreated, Nil, None, false, "")),
      List(Devmod("M", Unitcreated, "exp", "imp", None, "", false, "")), false),
      "specs/exp/specification.utf8" -> ("specification\n  sorts s;\n  constants z : s;\n  functions f : s → s;\n" +
        "  predicates p : s;\n  variables x : s;\n  axioms\n    pz : p(z);\n    pf : p(x) → p(f(x));\nend specification\n"),
      "specs/imp/specification.utf8" -> ("specification\n  sorts t;\n  constants c : t;\n  functions g : t → t;\n" +
        "  predicates q : t;\n  variables y : t;\n  axioms\n    qc : q(c);\nend specification\n"),
      "modules/M/module.utf8" -> module("g(y)"), "modules/M/sequents.utf8" -> "lemmas\n")
    // All three units are loaded in other before kivproj adds M.
    assertEquals(0, KivProject.run_main(other, "work exp\nwork imp\nwork module M\nexit\n")._1)
    make_project()
    KivProject.write(dir.resolve("proj"), "projects", "kivproj " + dir.resolve("proj") + "\nother " + other + "\n")
    val (rc, out) = run_main("add-modules\nother\nM\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("module M: installed, exports exp, imports imp"), out)
    // The body of G# changes from g(y) to c. The reload is done in other, where M lives, and a
    // later check-units there must then find it unchanged.
    KivProject.write(other, "modules/M/module.utf8", module("c"))
    val (rc1, out1) = KivProject.run_main(other, "check-units\nreload-module\nyes\nexit\n")
    assertEquals(0, rc1, out1)
    assertTrue(out1.contains("warning: module M has changed!"), out1)
    assertTrue(out1.contains("Status: Saving theorem base for Module M"), out1)
    val (_, out2) = KivProject.run_main(other, "check-units\nexit\n")
    assertTrue(out2.contains("ok: module M is unchanged"), out2)
  }

  /**
   * Builds M's module text with body as the right side of G#'s assignment. The mapping sends exp's
   * s, z, f, p, x to t, c, G#, q, y.
   */
  private def module(body: String): String =
    "module\n  export exp\n  import imp\n  procedures G# t : : t;\n  declarations\n    G#(y; ; y0) { y0 := " + body + " };\n" +
      "  by mapping\n    s → t;\n    z → c;\n    f → G#;\n    p → q;\n    x → y;\nend module\n"
}
