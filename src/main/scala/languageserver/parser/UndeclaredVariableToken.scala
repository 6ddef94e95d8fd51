package languageserver.parser

import kiv.parser.PreAnyXov

/** A (polymorphic) variable whose name is no variable of the specification. */
case class UndeclaredVariableToken(prexov: PreAnyXov) extends VariableToken {
  def declared: Boolean = false
}
