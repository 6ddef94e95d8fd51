package languageserver.parser

import kiv.parser.PreAnyXov

/** A variable that the specification (or the theorem's signature) declares. */
case class DeclaredVariableToken(prexov: PreAnyXov) extends VariableToken {
  def declared: Boolean = true
}
