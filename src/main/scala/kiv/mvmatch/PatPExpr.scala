package kiv.mvmatch

import kiv.expr.PExprorPatPExpr
import kiv.simplifier.RewriteFctPatPExpr

/** Patterns of expressions and programs: PatExpr (a Pat[Expr]) and PatProg (a Pat[Prog]). */
trait PatPExpr extends PExprorPatPExpr with RewriteFctPatPExpr {
  def patexprp: Boolean = false
  def patprogp: Boolean = false
  def patapp: Boolean = false
  def xmvp: Boolean = false
  def patfct: PatExpr = throw kiv.util.Typeerror(List(simpleClassName + ".patfct undefined"))
  def pattermlist: List[PatExpr] = throw kiv.util.Typeerror(List(simpleClassName + ".pattermlist undefined"))
}
