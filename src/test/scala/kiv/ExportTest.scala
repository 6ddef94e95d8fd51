/*
 * Checks what kiv.Main exports and offers after one small proof: the statistics, the XML pages of
 * a proof, a unit, all bases, the statistics and the symbols, the LaTeX of the specification, the
 * theorem base and a proof, and the goal rules show info for symbol and abbreviate expression.
 * Every test calls run_after_proof, which writes a fresh project into the temporary folder, proves
 * and saves pd by a fixed script, then runs the test's own commands before exit. The tests then
 * check the transcript or the files written under dir. The counts they expect, such as 7 proof
 * steps and 1 proved theorem, come from that fixed script.
 */
package kiv

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The HTML pages, LaTeX files and statistics of a project, and the commands offered as rules
 * (show info for symbol, abbreviate expression), typed into kiv.Main after the proof of pd is saved.
 */
class ExportTest {

  /**
   * JUnit sets a new empty folder before each test, so one test's project and exports never reach
   * another.
   */
  @TempDir var dir: Path = _

  /** The specification elem (p(c), c = d) with its lemma pd : p(d), proved and saved; then the input. */
  private def run_after_proof(input: String): String = {
    // Two axioms, three operations (c, d, p) and one sort: these give the 2, 3 and 1 in the
    // statistics row that statisticsCountTheSpecificationAndItsProofs expects.
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n" +
      "  variables x : elem;\n  axioms\n    pc : p(c);\n    cd : c = d;\nend specification\n", "lemmas\npd : p(d);\n")
    // The numbers 2 and 1 answer the lemma prompts of the two apply lemma steps. The caller's
    // input follows save-close, and exit comes last so that Main ends and returns its code.
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\nbegin pd\nrule apply lemma\n2\nrule apply lemma\n1\n" +
      "rule subst equation\nsave-close\n" + input + "exit\n")
    // The transcript is the failure message, so a failing run shows what Main printed.
    assertEquals(0, rc, out)
    // Every export below assumes the saved proof, so a failed proof stops the test here.
    assertTrue(out.contains("The proof of pd is saved."), out)
    out
  }

  /**
   * Reads an exported file as UTF-8 and throws if the command did not write it.
   */
  private def read(name: String): String = new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8)

  @Test def statisticsCountTheSpecificationAndItsProofs(): Unit = {
    val out = run_after_proof("statistics\n")
    // lines, axioms, operations and sorts of elem; its theorems, proofs, proof steps and the user's steps
    assertTrue(out.contains("     elem        :    10       2      3    1\n"), out)
    // The 3 user steps are the three rule commands typed in run_after_proof.
    assertTrue(out.contains("     elem        :      1        1        7        3\n"), out)
  }

  @Test def htmlOfAProofWritesItsTreeInTheUnitsExportFolder(): Unit = {
    // The proof's export goes into a folder named after the lemma, under the unit's export folder.
    run_after_proof("html-proof\npd\n3\n")
    assertTrue(read("specs/elem/export/pd/proof.xml").contains("pd"))
    assertTrue(Files.exists(dir.resolve("specs/elem/export/pd/proof-tree.png")))
  }

  @Test def htmlOfTheUnitHasItsSpecificationAndTheoremBase(): Unit = {
    run_after_proof("html-unit\nyes\nno\n")
    val spec = read("specs/elem/export/unit.xml")
    // In the attribute the arrow of the type is written with its greater-than sign escaped, and an
    // axiom is printed as a sequent with an empty antecedent.
    assertTrue(spec.contains("<OPERATION type=\"elem -&gt; bool\">p</OPERATION><AXIOM name=\"pc\">|- p(c)</AXIOM>"), spec)
    val summary = read("specs/elem/export/lemmasummary.xml")
    // These counts are the same 2 axioms, 1 theorem and 1 proof as in the plain statistics.
    assertTrue(summary.contains("<NUMAXIOMS>2</NUMAXIOMS><NUMTHEOREMS>1</NUMTHEOREMS><NUMPROVED>1</NUMPROVED>"), summary)
    assertTrue(summary.contains("<LEMMA name=\"pd\" type=\"theorem\" state=\"proved\""), summary)
    assertTrue(read("specs/elem/export/pd/longlemmainfo.xml").contains("pd"))
  }

  @Test def htmlOfAllTheoremBasesWritesTheProjectIndexAndTheStylesheets(): Unit = {
    val out = run_after_proof("html-all\nno\nyes\nyes\n")
    assertTrue(read("index.xml").contains("<PROJECT><PROJECTNAME>kivproj</PROJECTNAME><EXTUNITNAME><EXTUNITNAME>elem</EXTUNITNAME>"))
    assertTrue(read("specs/elem/export/lemmasummary.xml").contains("<NUMPROVED>1</NUMPROVED>"))
    assertTrue(Files.exists(dir.resolve("xsl/kiv.xsl")), out)
    // The transcript ends with the prompt that read exit, so the export was followed by no error
    // output.
    assertTrue(out.endsWith("command> "), out)
  }

  @Test def htmlStatisticsAndSymbolsOfTheProject(): Unit = {
    run_after_proof("html-statistics\nyes\nhtml-symbols\nyes\n")
    val stat = read("statistic.xml")
    // The project total repeats the unit's 1 theorem, 1 proof and 7 steps, since elem is the only
    // unit.
    assertTrue(stat.contains("<NAME>total</NAME><IS_DATA>false</IS_DATA><IS_LIBRARY>false</IS_LIBRARY><NUMBER_OF_THEOREMS>1" +
      "</NUMBER_OF_THEOREMS><NUMBER_OF_PROOFS>1</NUMBER_OF_PROOFS><NUMBER_OF_PROOFSTEPS>7</NUMBER_OF_PROOFSTEPS>"), stat)
    val syms = read("projectsymbols.xml")
    assertTrue(syms.contains("<SYMENTRY><SYMBOL>p</SYMBOL><SPECNAME><HTMLLINK><HTMLLINKTARGET>"), syms)
    // Here the type's arrow stays unescaped, unlike the attribute in unit.xml.
    assertTrue(syms.contains("<HTMLLINKNAME>elem</HTMLLINKNAME></HTMLLINK></SPECNAME><TYPE>elem -> bool</TYPE><SIGENTRY>predicate</SIGENTRY>"), syms)
  }

  @Test def latexOfTheSpecification(): Unit = {
    run_after_proof("latex-spec\n")
    val tex = read("specs/elem/export/specification.tex")
    // Each doubled backslash in the Scala literal is one backslash in the LaTeX file.
    assertTrue(tex.contains("\\section*{specification elem}\n\n{\\bf Sorts:} elem\n\n{\\bf Operations:}\\\\\nc : elem\\\\\n"), tex)
    assertTrue(tex.contains("{\\bf cd}:\\\\\n$\\vdash$ \\texttt{c = d}"), tex)
    assertTrue(tex.contains("\\end{document}"), tex)
  }

  @Test def latexOfTheTheoremBaseCountsTheApplicationsInItsProofs(): Unit = {
    run_after_proof("latex-base\n")
    val tex = read("specs/elem/export/theorems.tex")
    assertTrue(tex.contains("\\item Axioms: 2\n\\item Theorems: 1\n\\item Proof steps: 7\n"), tex)
    assertTrue(tex.contains("apply lemma & 2 & 40.0 \\% \\\\\n"), tex)
    // Two apply lemma steps are made, one with cd and one with pc, so cd gets 1 of them, 50.0 %.
    assertTrue(tex.contains("cd & 1 & 50.0 \\% \\\\\n"), tex)
    assertTrue(tex.contains("\\subsection*{pd}\\label{lemma-pd}\ntheorem, proved\\\\\n\n$\\vdash$ \\texttt{p(d)}\n\nUsed lemmas: cd, pc\\\\\n"), tex)
    assertTrue(tex.contains("pd, \\pageref{lemma-pd}\\\\\n"), tex)
  }

  @Test def latexOfAProofHasItsSteps(): Unit = {
    // The first latex-proof is answered with pd. The second is answered with :cancel at its
    // prompt.
    val out = run_after_proof("latex-proof\npd\nlatex-proof\n:cancel\n")
    val tex = read("specs/elem/export/pd-proof.tex")
    assertTrue(tex.contains("\\section*{Proof of pd}\n\n$\\vdash$ \\texttt{p(d)}"), tex)
    assertTrue(tex.contains("{\\bf Interactive:} Applied {\\bf apply lemma} with lemma cd on the goal "), tex)
    assertTrue(tex.contains("Applied {\\bf subst equation} on the goal "), tex)
    // the second choice is cancelled and the prover goes on
    assertTrue(out.contains("LaTeX of which proof?"), out)
    assertTrue(out.endsWith("command> "), out)
  }

  @Test def showInfoForASymbolOfTheGoal(): Unit = {
    // A new proof of pd is begun. The variable x has no entry in the symbol information, so the
    // second attempt reports that and the rule is not applied.
    val out = run_after_proof("begin pd\nrule show info for symbol\np(d)\n:cancel\nrule show info for symbol\nx\n")
    assertTrue(out.contains("p is a predicate in specification elem.\n\nType: elem -> bool\n"), out)
    assertTrue(out.contains("Sorry, I have no information about x.\n"), out)
    assertTrue(out.contains("Warning: The rule show info for symbol was not applied."), out)
  }

  @Test def abbreviateAnExpressionOfTheGoal(): Unit = {
    // The second abbreviation names p(c), which is not in the goal, so only the warning follows.
    // Show info then recognises pd0 as the name made by the first one.
    val out = run_after_proof("begin pd\nrule abbreviate expression\np(d)\npd0\nrule abbreviate expression\np(c)\n" +
      "rule show info for symbol\np(d)\n:cancel\n")
    assertTrue(out.contains("pd0 := p(d)\n\n|- pd0\n"), out)
    assertTrue(out.contains("Warning: p(c) does not occur in the goal."), out)
    assertTrue(out.contains("pd0 is an abbreviation for p(d)"), out)
  }
}
