package languageserver.semantictokens

import scala.collection.mutable

/**
  * Build a sequence of [[RelativeSemanticToken]]s in an efficient manner.
  * Store a sequence of [[SemanticToken]]s via [[SemanticTokensBuilder#push]] and then
  * create the a sequence of [[RelativeSemanticToken]]s from the [[SemanticToken]]s with
  * [[SemanticTokensBuilder#build]].
  */
object SemanticTokensBuilder {
  /**
   * Every caller shares this single buffer. Call reset before pushing a document's tokens, and
   * build them before the next document starts, or the two token streams mix.
   */
  private val semanticTokenBuffer: mutable.ListBuffer[SemanticToken] = mutable.ListBuffer()

  /**
    * Reset the [[SemanticTokensBuilder]] for the next use. This must be called before pushing new semantic tokens
    * to the builder.
    */
  def reset(): Unit = {
    semanticTokenBuffer.clear()
  }

  /**
    * Push a [[SemanticToken]] to the builder.
    * Tokens must be pushed in the correct order (by position in the source).
    *
    * @param token The token to be added to the builder.
    */
  def push(token: SemanticToken): Unit = {
    // Each token must be strictly greater than the previous one, so duplicate or out-of-order
    // tokens fail here. The message reads last only on failure, when the buffer is non-empty.
    assert(semanticTokenBuffer.isEmpty || semanticTokenBuffer.last < token,
      s"Pushed invalid token $token to SemanticTokensBuilder! Last token was ${semanticTokenBuffer.last}")
    semanticTokenBuffer += token
  }

  /**
    * Convenience wrapper to [[push]] a list of tokens.
    * Will push the tokens in the order of the list.
    *
    * @param tokenList The list of tokens to be added to the builder.
    */
  def pushAll(tokenList: List[SemanticToken]): Unit = {
    tokenList.foreach(push)
  }

  /**
    * Delete all stored [[SemanticToken]]s and ready the builder for further use via [[push]] or [[pushAll]].
    * Will construct a list of [[RelativeSemanticToken]] from the stored [[SemanticToken]]s and then
    * clear the local buffer.
    * @return The relative tokens in the order of the stored tokens.
    */
  def build(): List[RelativeSemanticToken] = {
    if (semanticTokenBuffer.isEmpty)
      return Nil
    // TODO might be possible to return the stream directly an not convert to a list
    val relativeTokenBuffer: mutable.ListBuffer[RelativeSemanticToken] = mutable.ListBuffer()

    // The first token has no predecessor, so it is converted on its own. remove(0) drains the
    // buffer, which leaves it empty once build returns.
    var lastSemanticToken = semanticTokenBuffer.remove(0)
    relativeTokenBuffer += lastSemanticToken.toRelativeSemanticToken

    while(semanticTokenBuffer.nonEmpty) {
      val nextSemanticToken = semanticTokenBuffer.remove(0)

      // Each later token is stored as the difference from the previous one, which is why push
      // enforces ascending order.
      relativeTokenBuffer += nextSemanticToken - lastSemanticToken

      lastSemanticToken = nextSemanticToken
    }

    relativeTokenBuffer.toList
  }

}
