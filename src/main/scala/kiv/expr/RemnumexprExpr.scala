/*
 * Strips Numexpr wrappers from an expression tree by rebuilding each node through its own
 * constructor method. Leaves, primed and old variables, and Varprogexpr come back unchanged, and
 * the programs inside WP and RG formulas are kept as they are.
 */
package kiv.expr

/** Removal of the number expressions in expressions (see RemnumexprPExpr). */
trait RemnumexprExpr extends RemnumexprPExpr { self: Expr =>
  override def remnumexpr: Expr = this match {
    // Nested wrappers all go, because the unwrapped e is processed again.
    case Numexpr(e) => e.remnumexpr
    case _: Xov | _: InstOp | Laststep | Blocked | _: LastExc | _: Prime | _: Dprime | _: OldXov => this
    case Ap(f, args) => Ap(f.remnumexpr, args.map(_.remnumexpr))
    case b: Binder => b.Binder(b.vl, b.body.remnumexpr)
    case w: WPFma => w.WPFma(w.prog, w.fma.remnumexpr, w.exceptions)
    case g: RGFma => g.RGFma(g.vl, g.rely.remnumexpr, g.guar.remnumexpr, g.inv.remnumexpr, g.optrun.map(_.remnumexpr),
                             g.prog, g.fma.remnumexpr, g.exceptions)
    case u: UnaryTLFma => u.UnaryTLFma(u.fma.remnumexpr)
    case b: BinaryTLFma => b.BinaryTLFma(b.fma1.remnumexpr, b.fma2.remnumexpr)
    case v: Varprogexpr => v
  }
}
