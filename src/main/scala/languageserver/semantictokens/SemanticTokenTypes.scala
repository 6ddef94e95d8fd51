package languageserver.semantictokens

/**
 * The kinds of semantic tokens of KIV documents. The id of a value is its index in the legend
 * (SemanticTokensLegend) that the server announces, and is the token type sent to the client.
 */
object SemanticTokenTypes extends Enumeration {
  val KEYWORD, THEOREM, SPECIFICATION, SORT, VARIABLE, UNDECLARED_VARIABLE, META_VARIABLE, OP, STRING, NUMERAL,
  PROGRAM, PROCEDURE, COMMENT, ANNOTATION, LABEL, NAME = Value
}
