package kiv.parser

import java.io.Reader
import kiv.util.Parsererror

/**
 * The lexer. It splits the text into symbols, numbers, strings and delimiters, skips white space
 * and (nested) comments "(: ... :)", line comments ";; ..." and all after ";;; END", and keeps the
 * comments with their locations. A symbol is a
 * run of characters up to white space or a delimiter ( ) [ ] { } , ; -- where "[:" is a
 * delimiter of its own, and a final "." or ":" after a letter or digit is split off ("all x. phi",
 * "add-base: n + 0 = n", but "\<:" stays one symbol). A meta variable is a dollar sign followed by
 * letters, digits and underscores, possibly primed ($x', $x'').
 */
class Lexer(reader: Reader, val parser: Parse) {
  private val text: String = {
    val sb = new StringBuilder
    val buf = new Array[Char](4096)
    var n = reader.read(buf)
    while (n >= 0) { sb.appendAll(buf, 0, n); n = reader.read(buf) }
    sb.toString
  }

  private var pos = 0
  private var line = 0
  private var column = 0

  /** The comments read so far, with their locations. */
  var comments: List[StringAndLocation] = Nil

  private val delimiters = "()[]{},;"

  private def peekc(k: Int = 0): Char = if (pos + k < text.length) text.charAt(pos + k) else '\u0000'

  private def advance(): Unit = {
    if (text.charAt(pos) == '\n') { line += 1; column = 0 } else column += 1
    pos += 1
  }

  private def skip_blanks_and_comments(): Unit = {
    var continue = true
    while (continue) {
      while (pos < text.length && Character.isWhitespace(text.charAt(pos))) advance()
      if (peekc() == '(' && peekc(1) == ':') {
        val (sline, scol, spos) = (line, column, pos)
        var depth = 0
        do {
          if (peekc() == '(' && peekc(1) == ':') { depth += 1; advance(); advance() }
          else if (peekc() == ':' && peekc(1) == ')') { depth -= 1; advance(); advance() }
          else if (pos >= text.length)
            throw Parsererror("Unterminated comment.", Location(sline, scol, spos, pos))
          else advance()
        } while (depth > 0)
        comments = StringAndLocation(text.substring(spos, pos), Location(sline, scol, spos, pos)) :: comments
      } else if (peekc() == ';' && peekc(1) == ';') {
        // a line comment; reading stops after ";;; END"
        val (sline, scol, spos) = (line, column, pos)
        val end = text.startsWith(";;; END", pos)
        while (pos < text.length && (end || peekc() != '\n')) advance()
        comments = StringAndLocation(text.substring(spos, pos), Location(sline, scol, spos, pos)) :: comments
      } else continue = false
    }
  }

  private def symbolchar(c: Char): Boolean = !Character.isWhitespace(c) && delimiters.indexOf(c) < 0 && c != '"'

  /** Reads the next token; at the end of the text an EOF token. */
  def next_token(): Token = {
    skip_blanks_and_comments()
    val (sline, scol, spos) = (line, column, pos)
    def tok(kind: Int) = Token(kind, text.substring(spos, pos), Location(sline, scol, spos, pos))
    if (pos >= text.length) Token(Token.EOF, "", Location(sline, scol, spos, spos))
    else {
      val c = peekc()
      if (c == '"') {
        advance()
        while (pos < text.length && peekc() != '"') { if (peekc() == '\\') advance(); if (pos < text.length) advance() }
        if (pos >= text.length) throw Parsererror("Unterminated string.", Location(sline, scol, spos, pos))
        advance()
        tok(Token.STRING)
      } else if (c == '`' && peekc(2) == '`' && peekc(1) != '\u0000') {
        // a character constant such as `a`, `(` or ` `
        advance(); advance(); advance()
        tok(Token.SYMBOL)
      } else if (c == ':' && Character.isLetter(peekc(1))) {
        // "x :Nat": the colon before a name is a token of its own
        advance()
        tok(Token.SYMBOL)
      } else if (c == '\\' && peekc(1) == '<' && peekc(2) == ':') {
        // the opening "\<:" of a rely-guarantee diamond, also when a variable follows without a blank
        advance(); advance(); advance()
        tok(Token.SYMBOL)
      } else if (c == '[' && peekc(1) == ':') { advance(); advance(); tok(Token.DELIM) }
      else if (delimiters.indexOf(c) >= 0) { advance(); tok(Token.DELIM) }
      else {
        if (c == '$') {
          // meta variables: a dollar sign followed by letters, digits and underscores
          advance()
          while (pos < text.length && (Character.isLetterOrDigit(peekc()) || peekc() == '_')) advance()
          // the primed meta variables $x' and $x''
          if (peekc() == '\'') { advance(); if (peekc() == '\'') advance() }
        } else if (c == '.' && Character.isDigit(peekc(1))) {
          // the selector of a tuple component: ".1" in "p.1"
          advance()
          while (Character.isDigit(peekc())) advance()
        } else
          while (pos < text.length && symbolchar(peekc()) &&
                 !(peekc() == '.' && Character.isDigit(peekc(1)) && !text.substring(spos, pos).forall(Character.isDigit)))
            advance()
        // a final "." or ":" of a longer symbol is a token of its own
        val last = text.charAt(pos - 1)
        if (pos - spos > 1 && (last == '.' || last == ':') && {
              val before = text.charAt(pos - 2)
              Character.isLetterOrDigit(before) || before == '$' || before == '_' || before == '\'' }) {
          pos -= 1; column -= 1
        }
        val s = text.substring(spos, pos)
        tok(if (s.forall(Character.isDigit)) Token.NUMBER else Token.SYMBOL)
      }
    }
  }

  /** All tokens of the text (without the final EOF token). */
  def all_tokens(): List[Token] = {
    val res = List.newBuilder[Token]
    var t = next_token()
    while (!t.eofp) { res += t; t = next_token() }
    res.result()
  }
}
