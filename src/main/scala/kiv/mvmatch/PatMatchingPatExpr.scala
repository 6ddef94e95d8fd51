package kiv.mvmatch

import kiv.expr.Expr
import kiv.mvmatch.Mv.MVMatch
import kiv.util.Basicfuns.orl

/** Matching of an expression against an expression pattern. */
trait PatMatchingPatExpr { self: PatExpr =>
  /** The match extended such that this matches obj (a copy; fails if it does not match). */
  def patmatch(obj: Expr, mt: MVMatch): MVMatch = CompileMatch.gen_comp_patmatch(this)(obj, mt)
  /** Does this match obj, extending mt? */
  def patmatchp(obj: Expr, mt: MVMatch): Boolean = orl({ patmatch(obj, mt); true }, false)
}
