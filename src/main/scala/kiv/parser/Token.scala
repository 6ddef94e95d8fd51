package kiv.parser

/**
 * A token of the lexer: its kind (Token.SYMBOL, Token.NUMBER, Token.STRING, Token.DELIM or
 * Token.EOF), its text and its location.
 */
case class Token(kind: Int, text: String, loc: Location) {
  def is(s: String): Boolean = kind != Token.STRING && text == s
  def eofp: Boolean = kind == Token.EOF
  /** Meta variables of patterns start with a dollar sign. */
  def metavarp: Boolean = kind == Token.SYMBOL && text.length > 1 && text.charAt(0) == '$'
}

object Token {
  val SYMBOL = 0
  val NUMBER = 1
  val STRING = 2
  val DELIM = 3
  val EOF = 4
}
