/*
 * Answers full semantic-token requests by encoding a workspace document's KIV tokens into the flat
 * integer array LSP expects. Tokens are deduplicated by line and start column and sorted by the
 * same key. They then pass through the shared SemanticTokensBuilder, which is reset first and
 * returns tokens relative to their predecessor. Each relative token adds five integers. An unknown
 * document, a KIVError or a NullPointerException all give an empty result and an info log message.
 */
package languageserver.providers

import java.net.URI
import java.util
import kiv.util.KIVError
import languageserver.KIVLanguageServer
import languageserver.project.KIVWorkspace
import languageserver.semantictokens.{RelativeSemanticToken, SemanticTokensBuilder}
import org.eclipse.lsp4j.SemanticTokens

object SemanticTokensProvider {
  /**
   * Unknown documents, KIV errors and a NullPointerException give empty data.
   */
  def semanticTokensFull(textDocumentUri: URI): SemanticTokens = {
    try {
      KIVWorkspace.getDocument(textDocumentUri) match {
        case Some(kivDoc) =>
          // get all KIV tokens of the file
          val tokenList = kivDoc.semanticTokensOfDocument
          // filter out duplicates
          val uniqueTokens = tokenList.distinctBy((tok) => (tok.line, tok.startChar))
          // sort the list by lines and columns ascending
          val sortedTokens = uniqueTokens.sortBy(x => (x.line, x.startChar))
          // push them to the SemanticTokensBuilder
          SemanticTokensBuilder.reset()
          // Reset runs first so this request starts from the builder's initial state. Relative
          // encoding needs the tokens in the ascending order produced above. Of two tokens at the
          // same line and column, only the first in the document's list survives deduplication.
          SemanticTokensBuilder.pushAll(sortedTokens)
          val relativeTokens = SemanticTokensBuilder.build()

          // transform the result
          val semTokensData = new util.ArrayList[Integer]()
          // Data length is five times the token count, in order deltaLine, deltaStartChar, length,
          // tokenType, tokenModifiers.
          relativeTokens.foreach(tok => addTokenToResult(tok, semTokensData))

          new SemanticTokens(semTokensData)
        // The URI is not a document known to the workspace.
        case None =>
          KIVLanguageServer.logInfoMessage(s"KIV Language Server: Could not provide Semantic Tokens for file '${textDocumentUri.toString}'.")
          new SemanticTokens(new util.ArrayList())
      }
    } catch {
      case _: NullPointerException =>
        KIVLanguageServer.logInfoMessage(
          "KIV Language Server: Semantic Tokens Full Request failed with NullPointerException!"
        )

        new SemanticTokens(new util.ArrayList())

      case kivError: KIVError =>
        KIVLanguageServer.logInfoMessage("KIV Language Server: Semantic Tokens Full Request failed with KIV error!\n" + kivError.getMessage)
        new SemanticTokens(new util.ArrayList())
    }
  }

  private def addTokenToResult(token: RelativeSemanticToken, result: util.ArrayList[Integer]): Unit = {
    result.add(token.deltaLine)
    result.add(token.deltaStartChar)
    result.add(token.length)
    result.add(token.tokenType)
    result.add(token.tokenModifiers)
  }
}
