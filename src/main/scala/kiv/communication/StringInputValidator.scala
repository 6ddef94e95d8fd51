package kiv.communication

/**
 * A validator of texts that stand for themselves (e.g. names); by default every text is accepted.
 */
class StringInputValidator extends SimpleInputValidator[String] {
  override def validate(input: String): (String, String) = (input, "")

  override def stringify(input: String): String = input
}
