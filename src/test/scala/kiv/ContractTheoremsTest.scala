package kiv

import java.nio.file.Path

import kiv.project.{Devgraph, Devspec, Unitcreated}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Contract theorems of a data ASM refinement, run through kiv.Main in a small project. */
class ContractTheoremsTest {

  @TempDir var dir: Path = _

  private def spec(name: String, used: String*): Devspec = Devspec(name, Unitcreated, used.toList, None, false, "")

  private def asm(n: String, v: String): String =
    s"data asm specification $n sorts elem; constants z : elem; predicates ok : elem; variables $v, k$n : elem;\n" +
      s"state variables $v; declarations init#() initialization { $v := z }; set#(k$n) pre ok(k$n) post ok($v) { $v := k$n };\n" +
      "end data asm specification\n"

  /** The ASMs as (AS) and cs (CS) and refinements of as by cs with the theorems. */
  private def make(refinements: (String, String)*): Unit =
    KivProject.make(dir, Devgraph("kivproj", List(spec("as"), spec("cs")) ++ refinements.map(r => spec(r._1, "as", "cs")), Nil, false),
      Seq("specs/as/specification.utf8" -> asm("AS", "a"), "specs/cs/specification.utf8" -> asm("CS", "c")) ++
        refinements.map { case (name, thms) => s"specs/$name/specification.utf8" ->
          s"asm refinement export as import cs abstraction relation a = c;\ntheorems\n$thms\nend asm refinement\n" }: _*)

  @Test def refinementInstallsItsContractTheorems(): Unit = {
    make("ref" -> ("setz : contract set pre kCS = z; post c = z;\naset : contract set from specification as post a = kAS;\n" +
      "ini : contract init post c = z;"))
    // the operation's contract strengthened by the theorem's; set of the import ASM unless the export is named;
    // an operation without contract gets the theorem's alone
    val (rc, out) = KivProject.run_main(dir, "work as\nwork cs\nwork ref\nbegin setz\nheuristics DL Heuristics\nsave-close\n" +
      "begin aset\nsave-close\nbegin ini\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Proof of setz begun.\n== Goal ==\nok(kCS), kCS = z |- \\<| CS_set#(kCS) \\|> (ok(c) and c = z)"), out)
    assertTrue(out.contains("The proof of setz has no open goals."), out)
    assertTrue(out.contains("Proof of aset begun.\n== Goal ==\nok(kAS) |- \\<| AS_set#(kAS) \\|> (ok(a) and a = kAS)"), out)
    assertTrue(out.contains("Proof of ini begun.\n== Goal ==\n|- \\<| CS_init#() \\|> (c = z)"), out)
  }

  @Test def contractTheoremsWithoutBaseOrWithAnObligationsNameAreRefused(): Unit = {
    make("ref" -> "setz : contract sett post c = z;", "ref2" -> "refine-set : contract set post c = z;",
      "ref3" -> "aset : contract set from specification elem post a = kAS;")
    val (rc, out) = KivProject.run_main(dir, "work as\nwork cs\nwork ref\nno\nwork ref2\nno\nwork ref3\nno\nwork cs\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("The base sett of the contract theorem setz is no operation of cs, as."), out)
    assertTrue(out.contains("The contract theorem refine-set has the name of a proof obligation."), out)
    assertTrue(out.contains("The base set of the contract theorem aset is no operation of elem."), out)
    // the prover goes on: the last command works on cs again
    assertEquals(2, "Working on specification cs.".r.findAllIn(out).length, out)
  }
}
