package kiv

import java.nio.file.Path

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The proof tree window of kiv.Main and continuing a saved proof. */
class ProofTreeTest {

  @TempDir var dir: Path = _

  /** Runs kiv.Main with the input in a project of the specification elem (p(c), c = d) and its lemma pd : p(d). */
  private def run_elem(input: String): String = {
    KivProject.make_elem(dir, "specification\n  sorts elem;\n  constants c, d : elem;\n  predicates p : elem;\n" +
      "  variables x : elem;\n  axioms\n    pc : p(c);\n    cd : c = d;\nend specification\n", "lemmas\npd : p(d);\n")
    val (rc, out) = KivProject.run_main(dir, "work elem\nadd-lemmas elem\n" + input + "exit\n")
    assertEquals(0, rc, out)
    out
  }

  @Test def continueResumesAtTheFirstOpenGoal(): Unit = {
    // the saved step leaves the lemma's closed premise |- c = d and the open goal c = d |- p(d)
    val out = run_elem("begin pd\nrule apply lemma\n2\nsave-close\ncontinue pd\nrule apply lemma\n1\n")
    val resumed = out.substring(out.lastIndexOf("Proof of pd begun."))
    assertTrue(resumed.startsWith("Proof of pd begun.\n== Goal ==\nc = d |- p(d)\n"), resumed)
    assertTrue(resumed.contains("== Goal ==\nc = d, p(c) |- p(d)\n"), resumed)
  }
}
