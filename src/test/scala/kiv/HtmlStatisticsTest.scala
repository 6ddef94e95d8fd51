/*
 * Builds a project of the specification elem and its enrichment enr and checks the statistics,
 * LaTeX and XML exports through kiv.Main. The first run has no specification files and checks the
 * zero row of enr. The project is then rewritten with files, pd and pfd are proved, and the
 * exports are made. Finally, unit.xml of enr is transformed with the stylesheet it names, through
 * the JDK's XSLT. The test checks that the link to elem in the result points to an existing file.
 */
package kiv

import java.io.StringWriter
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.{StreamResult, StreamSource}

import kiv.project.{Devgraph, Devspec, Unitcreated}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The HTML pages, the LaTeX theorem base and the statistics of a specification and its enrichment, through kiv.Main. */
class HtmlStatisticsTest {

  @TempDir var dir: Path = _

  private def read(name: String): String = new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8)

  @Test def pagesWithStylesheetsAndLinksAndTheCountsOfUserStepsAndOwnSignatures(): Unit = {
    // A created unit with the given used units and no specification file.
    def spec(name: String, used: String*) = Devspec(name, Unitcreated, used.toList, None, false, "")
    // the statistics of units created without a specification file yet
    KivProject.make(dir, Devgraph("kivproj", List(spec("elem"), spec("enr", "elem")), Nil, false))
    // Without specification files, enr's row has zeros in every column.
    val (rc0, out0) = KivProject.run_main(dir, "statistics\nexit\n")
    assertEquals(0, rc0, out0)
    assertTrue(out0.contains("     enr         :     0       0      0    0\n"), out0)

    // The same folder is written again, now with the files of both units.
    KivProject.make(dir, Devgraph("kivproj", List(spec("elem"), spec("enr", "elem")), Nil, false),
      "specs/elem/specification.utf8" -> ("specification\n  sorts elem;\n  constants c, d : elem;\n  functions f : elem → elem;\n" +
        "  predicates p : elem; q : elem;\n  variables x : elem;\n  axioms\n    pc : p(c);\n    cd : c = d;\nend specification\n"),
      "specs/elem/sequents.utf8" -> "lemmas\npd : p(d);\npfd : p(f(d));\nqd : q(d);\n",
      "specs/enr/specification.utf8" -> ("enrich elem with\n  predicates r : elem;\n  procedures g# elem : elem;\n  variables u, v : elem;\n" +
        "  axioms\n    rc : r(c);\n  declarations\n    gd : g#(u; v) { v := c };\nend enrich\n"),
      "specs/enr/sequents.utf8" -> "lemmas\n")
    // pd takes 3 typed rules and pfd takes 1, so the user typed 4 steps. Of the 10 steps in all, 6
    // were automatic, giving 60.0 %.
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\nbegin pd\nrule apply lemma\ncd\nrule apply lemma\npc\n" +
      "rule subst equation\nsave-close\nbegin pfd\nrule apply lemma\ncd\nsave-close\nlatex-base\nwork enr\nstatistics\nhtml-all\nyes\nyes\nyes\nexit\n")
    assertEquals(0, rc, out)
    // 4 of the 10 steps typed by the user
    assertTrue(read("specs/elem/export/theorems.tex").contains("\\item Interactions: 4\n\\item Automation: 60.0 \\%\n"))
    // Three theorems, 2 proofs because qd is never begun, 10 steps and 4 typed ones.
    assertTrue(out.contains("     elem        :      3        2       10        4\n"), out)
    // the enrichment's own predicate and procedure, no sort
    assertTrue(out.contains("     enr         :    10       1      2    0\n"), out)

    assertFalse(out.contains("load-xsl"), out)
    // The used lemmas of pd are listed in order, cd before pc.
    assertTrue(read("specs/elem/export/dependency.xml").contains("<NAME>pd</NAME><STATUS>proved</STATUS><SUBSPROVED>true</SUBSPROVED><USED><LE>cd</LE><LE>pc</LE></USED>"))
    // the page of enr through its stylesheet: the link to the page of elem reaches it
    val page = dir.resolve("specs/enr/export/unit.xml").toFile
    // getAssociatedStylesheet reads the xml-stylesheet instruction in the page, and the three
    // nulls take the first matching one.
    val factory = TransformerFactory.newInstance()
    val html = new StringWriter()
    factory.newTransformer(factory.getAssociatedStylesheet(new StreamSource(page), null, null, null))
      .transform(new StreamSource(page), new StreamResult(html))
    // The first anchor whose text is elem, with its href as group 1.
    val link = "<a href=\"([^\"]*)\">elem</a>".r.findFirstMatchIn(html.toString)
    assertTrue(link.nonEmpty, html.toString)
    // The href is resolved against the folder of enr's page, as a browser would resolve it.
    assertTrue(Files.exists(page.toPath.getParent.resolve(link.get.group(1))), link.get.group(1))
  }
}
