package kiv

import java.nio.file.{Files, Path}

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

  /** The proof of pd with the steps apply lemma cd and apply lemma pc; its tree (nodes numbered as drawn):
   * [6] apply lemma cd, [1] lemma cd, [5] apply lemma pc, [2] lemma pc, [4] simplifier, [3] open goal (the closing test
   * leaves the goal after cd as it is, so it has no simplifier node). */
  private val steps = "begin pd\nrule apply lemma\n2\nrule apply lemma\n1\n"

  /** The proof is dropped at the end. */
  private val drop = "close\nno\n"

  @Test def treeShowsTheProofAndItsNodesUntilContinueOrQuit(): Unit = {
    val out = run_elem(steps + "tree\nshow 5\nshow 9\ncontinue\ntree\nquit\nshow 1\ncontinue\n" + drop)
    assertTrue(out.contains("== Proof tree 1: current proof ==\n[6] apply lemma cd with \n  [1] lemma cd\n" +
      "  [5] apply lemma pc with \n    [2] lemma pc\n    [4] simplifier \n      [3]  Open goal no. 3 (open)\n"), out)
    assertTrue(out.contains("tree 1> == current proof (apply lemma pc with ) ==\nc = d |- p(d)\n"), out)
    assertTrue(out.contains("tree 1> Tree 1 has no node 9.\ntree 1> command> "), out)
    // quit closed the window: outside of it there is no tree
    assertTrue(out.contains("tree 1> command> No proof tree is shown here"), out)
    assertTrue(out.contains("command> Warning: No proof tree is shown here"), out)
  }

  @Test def pruneCutsTheProofBackToTheNode(): Unit = {
    val out = run_elem(steps + "tree\nprune 2\ntree\nprune 5\ntree\ncontinue\nrule apply lemma\n1\n" + drop)
    assertTrue(out.contains("Warning: The node is a premise: there is nothing to prune."), out)
    assertTrue(out.contains("Status: The proof of pd is pruned.\n== Goal ==\nc = d |- p(d)\n"), out)
    assertTrue(out.contains("== Proof tree 1: current proof ==\n[3] apply lemma cd with \n  [1] lemma cd\n" +
      "  [2]  Open goal no. 2 (open)\ntree 1> command> "), out)
    // the proof goes on at the node's goal
    assertTrue(out.contains("== Goal ==\nc = d, p(c) |- p(d)\ncommand> The proof is modified."), out)
  }

  @Test def replayReplaysTheNodesSubtreeOnTheCurrentGoal(): Unit = {
    val out = run_elem(steps + "tree\nreplay 4\ntree\nreplay 5\ntree\ncontinue\n" + drop)
    // the simplifier's node above the open goal has no step of its own to replay
    assertTrue(out.contains("The proof for replay is only a sequent."), out)
    // apply lemma pc is made once more, on the current goal
    assertTrue(out.contains("== Proof tree 1: current proof ==\n[9] apply lemma cd with "), out)
    assertTrue(out.contains("      [6] apply lemma pc with \n        [3] lemma pc\n"), out)
  }

  @Test def lemmaMakesALemmaOfTheNode(): Unit = {
    val out = run_elem(steps + "tree\nlemma 1\ntree\nlemma 5\nmypd\nsave-close\n")
    assertTrue(out.contains("exists already under the name cd"), out)
    // the node's subtree is the new lemma's proof; the proof of pd applies the lemma and is done
    assertTrue(out.contains("== Theorems of specification elem ==\npc\ncd\nmypd\npd\n"), out)
    assertTrue(out.contains("The proof of pd has no open goals."), out)
    assertTrue(Files.exists(dir.resolve("specs/elem/proofs/mypd-proof")), out)
  }

  @Test def makeLemmaAsksForTheNodeInTheTree(): Unit = {
    val out = run_elem(steps + "tree-lemma\nlemma 5\nmypd\n" + drop)
    assertTrue(out.contains("== Proof tree 1: current proof ==\n[6] apply lemma cd with "), out)
    assertTrue(out.contains("== Theorems of specification elem ==\npc\ncd\nmypd\npd\n"), out)
  }

  @Test def saveSavesTheTreeViewPrunedAtTheNode(): Unit = {
    val out = run_elem(steps + "tree\nsave 4\nno-dir/view.png\ntree\nsave 4\nview.png\n" + drop)
    assertTrue(out.contains("Warning: The tree can't be saved in no-dir/view.png"), out)
    assertTrue(out.contains("== Proof tree 3: current proof (view) ==\n[5] apply lemma cd with "), out)
    assertTrue(out.contains("Status: The tree view is saved in view.png."), out)
    assertTrue(Files.size(dir.resolve("view.png")) > 0, out)
  }

  @Test def treeWindowHandlersShowAndMarkNodes(): Unit = {
    val out = run_elem(steps + "tree\nview 4\nhistory 6\nhistory 1\ngoalinfo 3\npopup 5\ncomment 2 hello\nmark apply lemma\n" +
      "subtree 5\nexport tree.png\ncollapse 5\nopen\ncontinue\n" + drop)
    assertTrue(out.contains("tree 1> == simplifier  ==\np(c), c = d |- p(d)\ntree 1> == History ==\nRule: apply lemma\n"), out)
    assertTrue(out.contains("tree 1> Node 1 has no rule step.\n"), out)
    assertTrue(out.contains("== Goalinfo ==\n\n       goaltype:         Maingoaltype\n"), out)
    assertTrue(out.contains("== Node 5 ==\nshow 5, view 5, prune 5, replay 5, lemma 5, save 5, subtree 5, history 5"), out)
    assertTrue(out.contains("    [2] lemma pc -- hello\n"), out)
    assertTrue(out.contains("Proof tree 1, node 6: *\nProof tree 1, node 5: *\n"), out)
    assertTrue(out.contains("== Proof tree 2: current proof, node 5 ==\n[4] apply lemma pc with "), out)
    assertTrue(Files.size(dir.resolve("tree.png")) > 0, out)
    // collapsed at node 5, shown again by open
    assertTrue(out.contains("== Proof tree 1: current proof ==\n[3] apply lemma cd with \n  [1] lemma cd\n  [2] apply lemma pc with  ...\n" +
      "tree 1> == Proof tree 1: current proof ==\n[3] apply lemma cd with "), out)
  }

  @Test def continueResumesAtTheFirstOpenGoal(): Unit = {
    // the saved step leaves the lemma's closed premise |- c = d and the open goal c = d |- p(d)
    val out = run_elem("begin pd\nrule apply lemma\n2\nsave-close\ncontinue pd\nrule apply lemma\n1\n")
    val resumed = out.substring(out.lastIndexOf("Proof of pd begun."))
    assertTrue(resumed.startsWith("Proof of pd begun.\n== Goal ==\nc = d |- p(d)\n"), resumed)
    assertTrue(resumed.contains("== Goal ==\nc = d, p(c) |- p(d)\n"), resumed)
  }
}
