package kiv.communication

/**
 * Checks a text that the user typed into a dialog. validate returns the value that the text
 * stands for and a warning (empty if there is none) that the user must confirm; it throws an
 * exception (usually a Parsererror) with the message to show when the text is not acceptable.
 * stringify gives the text that stands for a value, e.g. for a value offered as a default.
 */
abstract class SimpleInputValidator[T] {
  def validate(input: String): (T, String)

  def stringify(input: T): String = input.toString
}
