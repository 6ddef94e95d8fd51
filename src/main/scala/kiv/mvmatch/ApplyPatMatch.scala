package kiv.mvmatch

import kiv.expr.Expr
import kiv.mvmatch.Mv.MVMatch

/** Instantiation of expression patterns with a match (see CompileMatch). */
object ApplyPatMatch {
  def apply_patmatch_exprlist(pats: List[PatExpr], mt: MVMatch): List[Expr] = pats.map(_.apply_patmatch(mt))
}
