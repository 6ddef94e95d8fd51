package kiv.util

/**
 * A special character of the prover's texts: its code point, its LaTeX command (empty if it has
 * none) and the names under which it can be typed (after a backslash).
 */
case class KivChar(latexname: String, unicode: Int, names: List[String])
