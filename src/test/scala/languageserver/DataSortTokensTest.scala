/*
 * Saves a devgraph whose only specification is "nat", writes that specification's file as a data
 * specification under the temporary directory, and opens it as a KIVDocument. The test then checks
 * the semantic tokens and hover texts the document gives for the sort definition on its second
 * line.
 */
package languageserver

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import kiv.project.{Devgraph, Devspec, Unitcreated}
import languageserver.documents.KIVDocument
import languageserver.semantictokens.{SemanticToken, SemanticTokenTypes}
import org.eclipse.lsp4j.Position
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The language server's tokens and hover of a data specification's sort definitions. */
class DataSortTokensTest {

  @TempDir var dir: Path = _

  @Test def dataSortConstructorsAndSelectorsAreTokenisedAndHaveHover(): Unit = {
    // The devgraph is saved before the specification file is written; it is placed at the root of
    // the temporary directory, and the file at specs/nat.
    kiv.fileio.Save(Devgraph("proj", List(Devspec("nat", Unitcreated, Nil, None, false, "")), Nil, false), dir.resolve("devgraph").toString)
    val f = dir.resolve("specs/nat/specification.utf8")
    Files.createDirectories(f.getParent)
    Files.write(f, "data specification\n  nat = zero | succ(pred : nat);\n  variables n : nat;\nend data specification\n"
      .getBytes(StandardCharsets.UTF_8))
    val doc = KIVDocument(new File(f.toString)).get
    val tokens = doc.semanticTokensOfDocument
    for ((col, len, typ) <- List((2, 3, SemanticTokenTypes.SORT), (8, 4, SemanticTokenTypes.OP), (15, 4, SemanticTokenTypes.OP),
                                 (20, 4, SemanticTokenTypes.OP), (27, 3, SemanticTokenTypes.SORT)))
      assertTrue(tokens.contains(SemanticToken(1, col, len, typ.id, 0)), s"($col, $len, $typ) not in $tokens")
    // Hover positions fall inside the names (column 3 in nat, 16 in succ, 21 in pred); the
    // selector pred is shown as an operation from nat to nat.
    assertEquals("**sort definition** `nat`", doc.getHoverContent(new Position(1, 3)).getValue)
    assertEquals("**operation definition** `succ : nat -> nat`", doc.getHoverContent(new Position(1, 16)).getValue)
    assertEquals("**operation definition** `pred : nat -> nat`", doc.getHoverContent(new Position(1, 21)).getValue)
  }
}
