package kiv.spec

import kiv.expr.PExpr

trait ApplyMorphismPExpr {
  self: PExpr =>

  /** The expression or program with its symbols renamed (see ApplyMorphismExpr, ApplyMorphismProg, ApplyMorphismPAp). */
  def ap_morphism(morphism: Morphism): PExpr
}
