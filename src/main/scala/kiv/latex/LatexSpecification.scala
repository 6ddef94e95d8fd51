package kiv.latex

object LatexSpecification {
  /** The names in LaTeX. */
  def latexs(names: List[String]): List[String] = names.map(LatexSym.latex)
}
