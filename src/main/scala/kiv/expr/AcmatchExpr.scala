package kiv.expr

import kiv.instantiation.Instlist
import kiv.rewrite.{ACIList, InstallCode}
import kiv.simplifier.Csimprule
import kiv.util.Basicfuns.fail

/** Matching of a pattern against an expression (this), modulo the AC rules of an ACIList. */
trait AcmatchExpr { self: Expr =>

  /** The instantiation that makes the pattern pat equal to this, and the AC rules used (fails if
   * there is none). */
  def acmatch_expr(pat: Expr, acilist: ACIList): (Instlist, List[Csimprule]) = acmatch_pexpr(pat, acilist)

  /** The match of the pattern pat against this extending matcher, if any. */
  def opt_acmatch_expr_old(pat: Expr, matcher: Map[Xov, Expr]): Option[Map[Xov, Expr]] =
    pat.acmtch_expr(this, matcher, Map(), true).map(_._1)
}
