package kiv

import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Program rules of the second pass typed into kiv.Main on goals they fit (and on ones they don't). */
class ProgramRules2Test {

  @TempDir var dir: Path = _

  private def run(spec: String, lemmas: String, input: String): String = {
    KivProject.make_elem(dir, spec, "lemmas\n" + lemmas)
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + input + "save-close\nexit\n")
    assertEquals(0, rc, out)
    out
  }

  @Test def rgWeakeningAsksForAWeakerRelyAndAStrongerGuarantee(): Unit = {
    val out = run("specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n  flexible variables N : elem;\nend specification\n",
      "rg : ⊦ [: N | N'' = N', N' = c, true, N := c] (N = c);\nrb : ⊦ [: N | N'' = N', N' = c, true, N := c] true;\nno : p(c) ⊦ p(d);\n",
      "begin rg\nrule rg weakening\nN'' = N' or N' = d\nN' = c and N = N\nsave-close\n" +
        "begin rb\nrule rg weakening\nN'' = d\nN' = c\nsave-close\nbegin no\nrule rg weakening\n")
    // the side conditions of a real weakening are closed; the goal goes on with the new rely and guarantee
    assertTrue(out.contains("== Goal ==\n|- [: N | N'' = N' or N' = d, N' = c and N = N, true, N := c] (N = c)"), out)
    // a rely that the old one does not imply stays to be proved
    assertTrue(out.contains("== Goal ==\nN'' = N' |- N'' = d"), out)
    assertTrue(out.contains("The rule rg weakening was not applied."), out)
  }
}
