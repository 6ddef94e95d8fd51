package languageserver.parser

import kiv.parser.{Location, PreAnyXov}

/** A variable of a theorem, declaration or pattern; declared in the signature or not. */
abstract class VariableToken extends KIVToken {
  def prexov: PreAnyXov
  def location: Location = prexov.xovloc
  def kind: String = "variable"
  def stringPresentation: String = prexov.xovsym.name
  def declared: Boolean
}

object VariableToken {
  def unapply(token: VariableToken): Option[(Location, PreAnyXov)] = Some((token.location, token.prexov))
}
