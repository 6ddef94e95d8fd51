package kiv.util

/**
 * Functions on strings. Positions are 1-based as in the other string functions of the prover
 * (see MoreStringFct).
 */
object StringFct {

  /** The characters from position from to position to (both 1-based, inclusive). */
  def substring(str: String, from: Int, to: Int): String =
    if (from < 1 || to > str.length || to < from - 1)
      throw Typeerror(List("substring: positions " + from + " to " + to + " do not lie in a string of length " + str.length))
    else str.substring(from - 1, to)

  def concat(strs: List[String]): String = strs.mkString

  /** The strings, one per line. */
  def concat_with_newline(strs: List[String]): String = strs.mkString("\n")

  def charmember(c: Char, str: String): Boolean = str.indexOf(c) >= 0

  def countchar(c: Char, str: String): Int = str.count(_ == c)

  /** Only the characters of str that occur in chars. */
  def keep_chars(str: String, chars: String): String = str.filter(c => charmember(c, chars))

  /** Removes the characters of chars from the end of str. */
  def string_right_trim(chars: String, str: String): String = {
    var end = str.length
    while (end > 0 && charmember(str(end - 1), chars)) end -= 1
    str.substring(0, end)
  }

  /** Removes the characters of chars from the start of str. */
  def string_left_trim(chars: String, str: String): String = {
    var start = 0
    while (start < str.length && charmember(str(start), chars)) start += 1
    str.substring(start)
  }

  /** The name without its trailing digits, e.g. "x12" gives "x". */
  def trim_final_digits(str: String): String = string_right_trim("0123456789", str)

  /** A lemma name without a trailing number and the "-" before it, e.g. "th-3" gives "th". */
  def trim_lemmaname(str: String): String = {
    val nodigits = trim_final_digits(str)
    if (nodigits.length < str.length && nodigits.endsWith("-") && nodigits.length > 1) nodigits.dropRight(1)
    else nodigits
  }

  /** The decimal form of a number. */
  def princ_num_to_string(n: Int): String = n.toString

  /** prefix followed by the number with at least two digits, e.g. ("ax-", 3) gives "ax-03". */
  def concat_prefix_zeronum(prefix: String, n: Int): String =
    prefix + (if (n >= 0 && n < 10) "0" else "") + princ_num_to_string(n)

  def mksym(str: String): Symbol = Symbol(str)

  /**
   * The order of labels: a label is a name followed by a number (e.g. "L2", "L10"). Labels are
   * ordered by name and then by the value of the number, so "L2" comes before "L10".
   */
  def labelless(label1: String, label2: String): Boolean = {
    val name1 = trim_final_digits(label1)
    val name2 = trim_final_digits(label2)
    if (name1 != name2) name1 < name2
    else {
      val num1 = BigInt("0" + label1.substring(name1.length))
      val num2 = BigInt("0" + label2.substring(name2.length))
      if (num1 != num2) num1 < num2 else label1 < label2
    }
  }

  /** The current call stack, one frame per line (for messages about unexpected states). */
  def printstacktrace(): String =
    new Throwable().getStackTrace.drop(1).map(_.toString).mkString("\n")
}
