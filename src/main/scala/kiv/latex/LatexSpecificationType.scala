package kiv.latex

import kiv.expr.Type

trait LatexSpecificationType {
  self: Type =>

  /** The type in LaTeX, function types in parentheses. */
  def latex_basictype: String = LatexSym.latex(pp_basictype)
}
