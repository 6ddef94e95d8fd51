package kiv.mvmatch

import kiv.expr.{PExpr, PExprorPatPExpr}

/** Patterns of expressions and programs (PatExpr, PatProg). */
trait PatPExpr extends PExprorPatPExpr with Pat[PExpr] {
  def patexprp: Boolean = false
  def patprogp: Boolean = false
  def patapp: Boolean = false
  def xmvp: Boolean = false
  def patfct: PatExpr = throw kiv.util.Typeerror(List(simpleClassName + ".patfct undefined"))
  def pattermlist: List[PatExpr] = throw kiv.util.Typeerror(List(simpleClassName + ".pattermlist undefined"))
}
