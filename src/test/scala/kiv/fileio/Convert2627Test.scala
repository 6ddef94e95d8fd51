package kiv.fileio

import java.nio.file.{Files, Path}

import kiv.KivProject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** kiv.fileio.convert2627 on a project of version 26 (in its fixed folder), which kiv.Main then loads. */
class Convert2627Test {

  @TempDir var dir: Path = _

  @Test def convertedProjectKeepsItsSortsAndLoadsInMain(): Unit = {
    val proj = dir.resolve("C:/projects/lib/postfixtest")
    KivProject.make_elem(proj, "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n" +
      "  variables x : elem;\n  axioms\n    pc : p(c);\n    cd : c = d;\nend specification\n", "lemmas\npd : p(d);\n")
    val (rc0, out0) = KivProject.run_main(proj, "work elem\nadd-lemmas elem\nexit\n")
    assertEquals(0, rc0, out0)
    val (_, convout) = KivProject.run_program(dir, Map(), "kiv.fileio.convert2627", "")
    assertTrue(convout.contains("Finished successfully"), convout)
    // the theorem base is written in version 27, its sort elem with its whole name
    val base = proj.resolve("specs/elem/proofs/Base").toString
    val in = new java.io.DataInputStream(new java.io.FileInputStream(base))
    in.readUTF(); assertEquals(27, in.readInt()); in.close()
    val (rc, out) = KivProject.run_main(proj, "work elem\nbegin pd\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Proof of pd begun.") && out.contains("|- p(d)"), out)
    assertFalse(out.contains("invalid version"), out)
  }
}
