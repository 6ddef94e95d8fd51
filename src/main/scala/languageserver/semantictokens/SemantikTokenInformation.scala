/*
 * Turns per-kind token locations into the flat list of SemanticToken values for a whole
 * KIVDocument. Implementers supply one location list per token kind. semanticTokensOfDocument
 * pairs each list with its SemanticTokenTypes value and converts each location through
 * convertToTokens, using its line, column and length and the type's id. The result is grouped by
 * kind in table order, not sorted by document position.
 */
package languageserver.semantictokens

import languageserver.documents.KIVDocument
import SemanticTokenTypes._

trait SemantikTokenInformation {
  this: KIVDocument =>

  /**
   * The following methods get all Tokens of the represented type
   * @return the token locations including length
   */
  protected def keywordTokens: List[kiv.parser.Location]

  protected def theoremNameTokens: List[kiv.parser.Location]

  protected def specNameTokens: List[kiv.parser.Location]

  protected def sortTokens: List[kiv.parser.Location]

  protected def variableTokens: List[kiv.parser.Location]

  protected def undeclaredVariableTokens: List[kiv.parser.Location]

  protected def metaVariableTokens: List[kiv.parser.Location]

  protected def opTokens: List[kiv.parser.Location]

  protected def stringTokens: List[kiv.parser.Location]

  protected def numeralTokens: List[kiv.parser.Location]

  protected def progTokens: List[kiv.parser.Location]

  protected def procTokens: List[kiv.parser.Location]

  protected def commentTokens: List[kiv.parser.Location]

  protected def annotationTokens: List[kiv.parser.Location]

  protected def labelTokens: List[kiv.parser.Location]

  protected def nameTokens: List[kiv.parser.Location]

  /**
   * This method finds the Semantic Tokens in the whole document
   * @return a list of all semantic tokens in the KIVDocument
   */
  def semanticTokensOfDocument: List[SemanticToken] = {
    // The order of this table fixes the order of the output. A location present in two lists
    // yields two tokens of different types.
    val tokenLocs: List[(List[kiv.parser.Location], SemanticTokenTypes.Value)] = List[(List[kiv.parser.Location], SemanticTokenTypes.Value)](
      (keywordTokens, KEYWORD),
      (theoremNameTokens, THEOREM),
      (specNameTokens, SPECIFICATION),
      (sortTokens, SORT),
      (variableTokens, VARIABLE),
      (undeclaredVariableTokens, UNDECLARED_VARIABLE),
      (metaVariableTokens, META_VARIABLE),
      (opTokens, OP),
      (stringTokens, STRING),
      (numeralTokens, NUMERAL),
      (progTokens, PROGRAM),
      (procTokens, PROCEDURE),
      (commentTokens, COMMENT),
      (annotationTokens, ANNOTATION),
      (labelTokens, LABEL),
      (nameTokens, NAME)
    )
    // tupled lets the two-argument convertToTokens take each (locations, type) pair directly.
    tokenLocs.flatMap((convertToTokens _).tupled)
  }

  private def convertToTokens(list: List[kiv.parser.Location], tokenType: SemanticTokenTypes.Value): List[SemanticToken] =
    // Every token gets 0 as its final field, whatever its type.
    list.map(loc => SemanticToken(loc.line, loc.column, loc.length, tokenType.id, 0))
}
