package kiv.expr

import kiv.printer.Prettyprint.xformat
import kiv.util.Typeerror

/**
 * Priming of predicate logic formulas: prime_plfma replaces the free flexible variables x by
 * their primed versions x', dprime_plfma by their double-primed versions x''.
 */
trait TLFormulaExpr { self: Expr =>

  private[expr] def primewith(mk: Xov => Expr, bound: List[Xov]): Expr = this match {
    case x: Xov => if (x.flexiblep && !bound.contains(x)) mk(x) else x
    case _: InstOp => this
    case Ap(f, args) => Ap(f.primewith(mk, bound), args.map(_.primewith(mk, bound)))
    case b: Binder => b.Binder(b.vl, b.body.primewith(mk, b.vl ::: bound))
    case _ => throw Typeerror(List(xformat("Cannot prime ~A, which is no predicate logic formula", this)))
  }

  def prime_plfma(): Expr = primewith(Prime(_), Nil)
  def dprime_plfma(): Expr = primewith(Dprime(_), Nil)
}
