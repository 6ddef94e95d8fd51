package kiv.mvmatch

import kiv.expr.Expr
import kiv.mvmatch.Mv.MVMatch

/** Instantiation of an expression pattern with a match. */
trait ApplyPatMatchPatExpr { self: PatExpr =>
  def apply_patmatch(mt: MVMatch): Expr = CompileMatch.apply_patmatch(this, mt).asInstanceOf[Expr]
}
