/*
 * Checks changes of theorem bases across several kiv.Main runs in one project directory. It covers
 * features, forward rules, patterns, replay of proved proofs, lemmas added to a used
 * specification, and reloading units. Most tests build the project with make_top or make_natp and
 * then call run several times, and later runs see only what earlier runs saved. One test instead
 * calls change_and_save_base directly, to check that a failed load leaves no lock file behind.
 */
package kiv

import java.nio.file.Path

import kiv.kivstate.{Devinfo, Options}
import kiv.project.{Devgraph, Devmod, Devspec, Modulename, Unitcreated}
import kiv.signature.Currentsig
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Changes of theorem bases kept and seen, proofs saved with what they use, units reloaded, run through kiv.Main. */
class TheoremBaseChangesTest {

  @TempDir var dir: Path = _

  /**
   * The script runs in dir, and the test fails on any nonzero exit code.
   */
  private def run(input: String): String = {
    val (rc, out) = KivProject.run_main(dir, input)
    assertEquals(0, rc, out)
    out
  }

  /** The specification elem (p(c), the forward rule fw) and its enrichment top by e, with top's patterns ("" for none). */
  private def make_top(patterns: String): Unit =
    // top enriches elem with e. Its lemma pq : p(e) ⊦ q(e) matches elem's fw with x := e, and tp :
    // p(c) is elem's axiom pc. A patterns file is written only when patterns is non-empty.
    KivProject.make(dir, Devgraph("kivproj", List(Devspec("elem", Unitcreated, Nil, None, false, ""),
                                                  Devspec("top", Unitcreated, List("elem"), None, false, "")), Nil, false),
      List("specs/elem/specification.utf8" -> ("specification\n  sorts elem;\n  constants c : elem;\n  predicates p : elem; q : elem;\n" +
             "  variables x : elem;\n  axioms\n    pc : p(c);\nend specification\n"),
           "specs/elem/sequents.utf8" -> "lemmas\nfw : p(x) ⊦ q(x);\n",
           "specs/top/specification.utf8" -> "enrich elem with\n  constants e : elem;\nend enrich\n",
           "specs/top/sequents.utf8" -> "lemmas\npq : p(e) ⊦ q(e);\ntp : p(c);\n") ++
      (if (patterns == "") Nil else List("specs/top/patterns.utf8" -> patterns)): _*)

  @Test def featuresAreSavedAndViewedAtOnce(): Unit = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c : elem;\n  predicates p : elem;\n  variables x : elem;\n" +
      "  axioms\n    pc : p(c);\nend specification\n", "lemmas\npx : p(x) ⊦ p(c);\n")
    // add-feature asks for the feature name and then a lemma, and view-feature asks for the name.
    val out = run("work elem\nadd-lemmas elem\nadd-feature\nmyfeat\npx\nview-feature\nmyfeat\nexit\n")
    assertTrue(out.contains("== Feature myfeat  ==\npx (elem): p(x) |- p(c)"), out)
    // A later run sees myfeat, which shows it was saved. After delete-feature removes px, the
    // third run finds no theorems with features.
    val out1 = run("work elem\nview-feature\nmyfeat\ndelete-feature\nmyfeat\npx\nexit\n")
    assertTrue(out1.contains("== Feature myfeat  ==\npx (elem): p(x) |- p(c)"), out1)
    val out2 = run("work elem\nview-feature\nexit\n")
    assertTrue(out2.contains("Currently you haven't loaded any theorems with features."), out2)
  }

  @Test def checkProofsNamesTheProofWhoseForwardRuleIsGone(): Unit = {
    make_top("")
    // fw is made a forward rule in a run of its own. The next run proves pq with the simplifier,
    // which can use it, and then deletes the forward rule.
    run("work elem\nadd-lemmas elem\nadd-forward\nfw\nexit\n")
    val out = run("work top\nadd-lemmas top\nbegin pq\nrule simplifier\nsave-close\nwork elem\ndelete-forward\nfw\nexit\n")
    assertTrue(out.contains("The proof of pq has no open goals."), out)
    // check-proofs, with choice 1, must list pq together with the sequent of the forward rule it
    // used.
    val out1 = run("work top\ncheck-proofs\n1\nexit\n")
    assertTrue(out1.contains("The proofs for following theorems use missing forward rules,\nwhich remain as spec theorems.\n\n" +
      "pq :\n  p(x) |- q(x)\n"), out1)
  }

  @Test def configForwardAddMakesTheLemmasWithTheFeatureForwardRules(): Unit = {
    make_top("")
    KivProject.write(dir, "specs/elem/sequents.utf8", "lemmas\nfw : p(x) ⊦ q(x); used for : c;\n")
    // With "forward add cut" in the config, add-lemmas makes fw a forward rule from its "used for
    // : c" feature, without add-forward.
    KivProject.write(dir, "config", "simplifier:\nforward add cut\n")
    val out = run("work elem\nadd-lemmas elem\nwork top\nadd-lemmas top\nbegin pq\nrule simplifier\nsave-close\nexit\n")
    assertTrue(out.contains("The proof of pq has no open goals."), out)
  }

  @Test def proofClosedByALemmaOfAUsedSpecificationIsProved(): Unit = {
    // The pattern applies elem's lemma pc to the goal |- p(c), so use patterns closes tp by a
    // lemma of the used specification.
    make_top("patterns\npattern: |- p(c);\nrule: apply lemma pc from specification elem;\n")
    // replay-all invalid follows the save. tp, now proved, must not be replayed, so the count is
    // 0.
    val out = run("work elem\nwork top\nadd-lemmas top\nbegin tp\nheuristics use patterns\nsave-close\nreplay-all invalid\nexit\n")
    assertTrue(out.contains("The proof of tp has no open goals."), out)
    // a proved proof is not replayed as invalid
    assertTrue(out.contains("Replayed 0 proof(s) of specification top: \nIncomplete: \n"), out)
  }

  @Test def lemmasAddedToAUsedSpecificationAreSeenInTheSameRun(): Unit = {
    make_top("")
    // fw's features s and ls are meant to let the simplifier use it on pq.
    KivProject.write(dir, "specs/elem/sequents.utf8", "lemmas\nfw : p(x) ⊦ q(x); used for : s, ls;\n")
    run("work elem\nwork top\nadd-lemmas top\nexit\n")
    // top is loaded before elem's lemma is added, and is switched back to
    val out = run("work top\nwork elem\nadd-lemmas elem\nwork top\nbegin pq\nrule simplifier\nexit\n")
    assertTrue(out.contains("The proof of pq has no open goals."), out)
  }

  @Test def reloadThisUnitOffersTheUnitsWithoutCurrentUnit(): Unit = {
    make_top("")
    run("work elem\nwork top\nexit\n")
    // No unit is current at start, so both loaded units are offered. After choosing 2, the
    // unchanged top triggers "Still continue?", which is answered no.
    val out = run("reload-this-unit\n2\nno\nexit\n")
    assertTrue(out.contains("Reload which unit?\n   1  specification elem\n   2  specification top\n"), out)
    assertTrue(out.contains("and has not changed.\nStill continue?"), out)
  }

  @Test def exitWorksAfterReloadingTheCurrentModule(): Unit = {
    // decls is added to M's declarations. The first file also drops the line declaring H#, so the
    // later file differs by the new procedure H#.
    def module(decls: String): String =
      "module\n  export exp\n  import imp\n  procedures G# t : : t;\n    H# t : : t;\n  declarations\n    G#(y; ; y0) { y0 := g(y) };\n" +
        decls + "  by mapping\n    s → t;\n    z → c;\n    f → G#;\n    p → q;\n    x → y;\nend module\n"
    KivProject.make(dir, Devgraph("kivproj", List(Devspec("exp", Unitcreated, Nil, None, false, ""), Devspec("imp", Unitcreated, Nil, None, false, "")),
      List(Devmod("M", Unitcreated, "exp", "imp", None, "", false, "")), false),
      "specs/exp/specification.utf8" -> ("specification\n  sorts s;\n  constants z : s;\n  functions f : s → s;\n" +
        "  predicates p : s;\n  variables x : s;\n  axioms\n    pz : p(z);\n    pf : p(x) → p(f(x));\nend specification\n"),
      "specs/imp/specification.utf8" -> ("specification\n  sorts t;\n  constants c : t;\n  functions g : t → t;\n" +
        "  predicates q : t;\n  variables y : t;\n  axioms\n    qc : q(c);\nend specification\n"),
      "modules/M/module.utf8" -> module("").replace("    H# t : : t;\n", ""), "modules/M/sequents.utf8" -> "lemmas\n")
    run("work exp\nwork imp\nwork module M\nexit\n")
    KivProject.write(dir, "modules/M/module.utf8", module("    H#(y; ; y0) { y0 := y };\n"))
    // M is reloaded while a proof of pf is open. exit must then save the base without a "modified
    // theorem base" complaint, and check-units must find M unchanged.
    val out = run("work module M\nbegin pf\nrule simplifier\nreload-module\nyes\nexit\n")
    assertTrue(out.contains("Status: Saving theorem base for Module M"), out)
    assertFalse(out.contains("modified theorem base"), out)
    assertTrue(run("check-units\nexit\n").contains("ok: module M is unchanged"))
  }

  @Test def moduleReloadThatCannotLoadTheSavedBaseReleasesTheLock(): Unit = {
    // A Base file that cannot be read as a saved base makes the load inside change_and_save_base
    // fail.
    KivProject.write(dir, "proofs/Base", "no saved base\n")
    // The default lemma base is pointed at dir/proofs/, where the bad Base was written.
    val base = kiv.lemmabase.Lemmabase.default_lemmabase.copy(lemmadir = kiv.fileio.Directory(dir + "/proofs/"))
    // The failure must surface as a Failure from change_and_save_base.
    assertThrows(kiv.util.Failure.getClass, () => base.change_and_save_base(Modulename("M"), Nil, null, null, Nil, base.lemmadir,
      Options.default_options, Devinfo.default_devinfo("kivproj"), Currentsig.empty_currentsig))
    // Even after the failure, no lock file may remain in the proofs directory.
    assertFalse(dir.resolve("proofs/lock").toFile.exists)
  }

  @Test def enrichmentSequentsUseTheVariablesOfTheEnrichedSpecification(): Unit = {
    KivProject.make_natp(dir, "lemmas\n", "lemmas\nzp : ⊦ zero + n = n;\n")
    val out = run("work nat\nwork natp\nadd-lemmas natp\nbegin zp\nexit\n")
    // zp uses n, which is declared in nat and not in natp. The goal shows n parsed as a variable
    // of the enriched specification.
    assertTrue(out.contains("Proof of zp begun.\n== Goal ==\n|- zero + n = n\n"), out)
  }
}
