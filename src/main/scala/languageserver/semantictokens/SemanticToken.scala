package languageserver.semantictokens

/**
 * A semantic token at its absolute place: line and start character (counted from 0), length,
 * the id of its SemanticTokenTypes value and its modifier bits. Tokens are ordered by place.
 */
case class SemanticToken(line: Int, startChar: Int, length: Int, tokenType: Int, tokenModifiers: Int) extends Ordered[SemanticToken] {

  def compare(other: SemanticToken): Int =
    if (line != other.line) Integer.compare(line, other.line) else Integer.compare(startChar, other.startChar)

  /** The token relative to the start of the document (the first token of the LSP encoding). */
  def toRelativeSemanticToken: RelativeSemanticToken =
    RelativeSemanticToken(line, startChar, length, tokenType, tokenModifiers)

  /**
   * The token relative to the previous one: the line difference, and the start character relative
   * to the previous start if both are on the same line (else the absolute start character).
   */
  def -(previous: SemanticToken): RelativeSemanticToken = {
    val deltaLine = line - previous.line
    val deltaStartChar = if (deltaLine == 0) startChar - previous.startChar else startChar
    RelativeSemanticToken(deltaLine, deltaStartChar, length, tokenType, tokenModifiers)
  }
}
