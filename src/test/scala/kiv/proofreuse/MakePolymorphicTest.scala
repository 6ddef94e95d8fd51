/*
 * Builds a project of three units under "projects/lib/separation": `elem`, `list` using `elem`,
 * and `enr` using `list`, and loads them once in `kiv.Main`. It then runs `MakePolymorphic` with
 * KIVHOME set to the temporary folder. That writes the folder "polyseparation" next to the
 * project, turning the sort `elem` into the type variable 'a and leaving the `elem` unit out.
 * Last, the new folder gets a development graph with only `list` and `enr`, and Main must install
 * `enr` there and begin a proof of its lemma.
 */
package kiv.proofreuse

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import kiv.KivProject
import kiv.project.{Devgraph, Devspec, Unitcreated}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** kiv.proofreuse.MakePolymorphic on a project in its fixed folder (?/lib/separation, ? from KIVHOME). */
class MakePolymorphicTest {

  @TempDir var dir: Path = _

  /**
   * A unit in the state `Unitcreated` that uses the named units. The remaining fields are the same
   * for every unit here.
   */
  private def spec(name: String, used: String*) = Devspec(name, Unitcreated, used.toList, None, false, "")

  @Test def writesPolymorphicSpecificationsThatMainLoads(): Unit = {
    val proj = dir.resolve("projects/lib/separation")
    val enr = "enrich list with\n  functions f : elem → elem;\n  predicates p : elem;\n  procedures q# elem : elem;\n" +
      "  variables u, v : elem;\n  axioms\n    pf : p(f(u));\n  declarations\n    qd : q#(u; v) { v := f(u) };\nend enrich\n"
    val lemmas = "lemmas\nqp : ⊦ ⟨ q#(u; v) ⟩ p(v);\n"
    KivProject.make(proj, Devgraph("kivproj", List(spec("elem"), spec("list", "elem"), spec("enr", "list")), Nil, false),
      "specs/elem/specification.utf8" -> "specification\n  sorts elem;\nend specification\n", "specs/elem/sequents.utf8" -> "lemmas\n",
      "specs/list/specification.utf8" -> ("data specification\n  using elem\n  list = nl | cns(hd : elem; tl : list);\n" +
        "  variables l : list; e : elem;\nend data specification\n"), "specs/list/sequents.utf8" -> "lemmas\n",
      "specs/enr/specification.utf8" -> enr, "specs/enr/sequents.utf8" -> lemmas)
    // Loading each unit once in Main comes before the conversion, which reads the project
    // afterwards.
    val (rc0, out0) = KivProject.run_main(proj, "work elem\nwork list\nwork enr\nexit\n")
    assertEquals(0, rc0, out0)
    // With KIVHOME set to the temporary folder, the conversion finds "projects/lib/separation"
    // below it.
    val (rc1, out1) = KivProject.run_program(dir, Map("KIVHOME" -> dir.toString), "kiv.proofreuse.MakePolymorphic", "")
    assertEquals(0, rc1, out1)
    assertTrue(out1.contains("Left out elem") && out1.contains("Translated enr"), out1)
    val poly = dir.resolve("projects/lib/polyseparation")
    def read(name: String) = new String(Files.readAllBytes(poly.resolve(name)), StandardCharsets.UTF_8)
    // elem is a type variable, list a list of it
    assertTrue(read("specs/list/specification.utf8").contains("list('a) = nl | cns(hd : 'a; tl : list('a));"), read("specs/list/specification.utf8"))
    assertTrue(read("specs/enr/specification.utf8").contains("f : 'a -> 'a;"), read("specs/enr/specification.utf8"))
    // The converted folder gets its own development graph and lemma files, with the `elem` unit
    // dropped and `list` no longer using it.
    KivProject.make(poly, Devgraph("kivproj", List(spec("list"), spec("enr", "list")), Nil, false),
      "specs/list/sequents.utf8" -> "lemmas\n", "specs/enr/sequents.utf8" -> lemmas)
    val (rc, out) = KivProject.run_main(poly, "work list\nwork enr\nadd-lemmas enr\nbegin qp\nexit\n")
    assertEquals(0, rc, out)
    // The printer shows the sequent in ASCII, with "\<" and "\>" for the diamond brackets.
    assertTrue(out.contains("specification enr: installed") && out.contains("|- \\< q#(u; v) \\> p(v)"), out)
  }
}
