package kiv.latex

/** LaTeX text for names and symbols. */
object LatexSym {
  private val special: Map[Char, String] = Map(
    '\\' -> "$\\backslash$", '{' -> "\\{", '}' -> "\\}", '$' -> "\\$", '&' -> "\\&", '#' -> "\\#",
    '%' -> "\\%", '_' -> "\\_", '^' -> "\\^{}", '~' -> "\\~{}", '<' -> "$<$", '>' -> "$>$", '|' -> "$|$")

  /** The string with the characters that are special in LaTeX quoted. */
  def latex(str: String): String = str.flatMap(c => special.getOrElse(c, c.toString))
}
