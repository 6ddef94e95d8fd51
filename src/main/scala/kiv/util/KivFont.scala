package kiv.util

/**
 * The special (non-ASCII) characters of the prover's texts. They are the characters that have an
 * ASCII name for file and operation names (MoreStringFct.opchar_to_asciistring); that name is also
 * the name under which the character can be typed.
 */
object KivFont {

  /** LaTeX commands of the characters that LaTeX has a command for. */
  private val latexnames: Map[Char, String] = Map(
    '\u00ac' -> "\\neg", '\u00d7' -> "\\times", '\u2200' -> "\\forall", '\u2203' -> "\\exists",
    '\u2227' -> "\\wedge", '\u2228' -> "\\vee", '\u2192' -> "\\rightarrow", '\u2190' -> "\\leftarrow",
    '\u2194' -> "\\leftrightarrow", '\u21d2' -> "\\Rightarrow", '\u21d0' -> "\\Leftarrow",
    '\u21d4' -> "\\Leftrightarrow", '\u2191' -> "\\uparrow", '\u2193' -> "\\downarrow",
    '\u2208' -> "\\in", '\u220b' -> "\\ni", '\u2205' -> "\\emptyset", '\u221e' -> "\\infty",
    '\u2225' -> "\\parallel", '\u2229' -> "\\cap", '\u222a' -> "\\cup", '\u222b' -> "\\int",
    '\u2260' -> "\\neq", '\u2261' -> "\\equiv", '\u2264' -> "\\leq", '\u2265' -> "\\geq",
    '\u226a' -> "\\ll", '\u226b' -> "\\gg", '\u2282' -> "\\subset", '\u2283' -> "\\supset",
    '\u2286' -> "\\subseteq", '\u2287' -> "\\supseteq", '\u228f' -> "\\sqsubset", '\u2290' -> "\\sqsupset",
    '\u2291' -> "\\sqsubseteq", '\u2292' -> "\\sqsupseteq", '\u2293' -> "\\sqcap", '\u2294' -> "\\sqcup",
    '\u2295' -> "\\oplus", '\u2296' -> "\\ominus", '\u2297' -> "\\otimes", '\u2298' -> "\\oslash",
    '\u2299' -> "\\odot", '\u22a2' -> "\\vdash", '\u22a4' -> "\\top", '\u22a5' -> "\\bot",
    '\u2308' -> "\\lceil", '\u2309' -> "\\rceil", '\u230a' -> "\\lfloor", '\u230b' -> "\\rfloor",
    '\u27e8' -> "\\langle", '\u27e9' -> "\\rangle", '\u25cb' -> "\\circ",
    '\u0393' -> "\\Gamma", '\u0394' -> "\\Delta", '\u039b' -> "\\Lambda", '\u039e' -> "\\Xi",
    '\u03a0' -> "\\Pi", '\u03a3' -> "\\Sigma", '\u03a6' -> "\\Phi", '\u03a8' -> "\\Psi", '\u03a9' -> "\\Omega",
    '\u03b1' -> "\\alpha", '\u03b2' -> "\\beta", '\u03b3' -> "\\gamma", '\u03b4' -> "\\delta",
    '\u03b5' -> "\\epsilon", '\u03b6' -> "\\zeta", '\u03b7' -> "\\eta", '\u03b8' -> "\\theta",
    '\u03b9' -> "\\iota", '\u03ba' -> "\\kappa", '\u03bb' -> "\\lambda", '\u03bc' -> "\\mu",
    '\u03bd' -> "\\nu", '\u03be' -> "\\xi", '\u03c0' -> "\\pi", '\u03c1' -> "\\rho", '\u03c3' -> "\\sigma",
    '\u03c4' -> "\\tau", '\u03c6' -> "\\phi", '\u03c7' -> "\\chi", '\u03c8' -> "\\psi", '\u03c9' -> "\\omega")

  private lazy val kivchars: List[KivChar] =
    (0x80 until 0x3000).toList.flatMap { code =>
      val ch = code.toChar
      val name = MoreStringFct.opchar_to_asciistring(ch)
      if (name == ch.toString) Nil
      else List(KivChar(latexnames.getOrElse(ch, ""), code, List(name)))
    }

  def getKivChars: List[KivChar] = kivchars

  private lazy val asciinames: Map[Char, String] =
    kivchars.map(kc => (kc.unicode.toChar, kc.names.head)).toMap

  /** The text with every special character replaced by its ASCII name. */
  def convertToPureAscii(str: String): String =
    str.flatMap(ch => asciinames.getOrElse(ch, ch.toString))
}
