/*
 * Replaces variables by terms throughout an expression, binding positions included, and
 * substitutes through inst; the PExpr results are narrowed to Expr. Replacement builds a map with
 * replmap, which drops pairs that map a variable to itself. It then walks the expression with
 * repl_expr_map, which hands programs to repl_map and exception formulas back to itself.
 * Separately, replold rewrites only OldXov occurrences.
 */
package kiv.expr

import kiv.util.Typeerror

/** Substitution and replacement on expressions (see SubstReplPExpr). */
trait SubstReplExpr extends SubstReplPExpr with TLFormulaExpr { self: Expr =>

  /**
   * The cast holds because the inherited repl returns either this or the result of repl_expr_map,
   * and both are Expr here.
   */
  override def repl(vars: List[Xov], terms: List[Expr], trp: Boolean): Expr =
    super.repl(vars, terms, trp).asInstanceOf[Expr]
  override def replace(vars: List[Xov], terms: List[Expr], trp: Boolean): Expr = repl(vars, terms, trp)
  override def repl_test(vars: List[Xov], terms: List[Expr], trp: Boolean): Expr =
    if (vars.isEmpty) this else repl(vars, terms, trp)
  override def subst(vars: List[Xov], terms: List[Expr], trp: Boolean, substeqp: Boolean): Expr =
    inst(replmap(vars, terms), Map(), trp, substeqp)
  /** Replacement of the variables oldvs by newvs (as repl). */
  def repl_adjust(oldvs: List[Xov], newvs: List[Expr], trp: Boolean): Expr = repl(oldvs, newvs, trp)

  /** As subst, dropping identical pairs first. */
  def subst_expr_reduce(vars: List[Xov], terms: List[Expr], trp: Boolean, substeqp: Boolean): Expr =
    // zip truncates to the shorter list, and when a variable is listed twice, toMap keeps the
    // later term.
    inst_expr_reduce(vars.zip(terms).toMap, Map(), trp, substeqp)

  /** A variable replaced by a variable (in binding positions). */
  private def replvar(x: Xov, m: Map[Xov, Expr]): Xov = m.get(x) match {
    // Binding positions can hold only variables. A mapping such as x to y renames a bound x to y,
    // while x to f(y) throws Typeerror.
    case Some(y: Xov) => y
    case Some(t) => throw Typeerror(List(kiv.printer.Prettyprint.xformat("Cannot replace bound variable ~A by ~A", x, t)))
    case None => x
  }
  private def replexcs(excs: List[ExceptionSpecification], m: Map[Xov, Expr], trp: Boolean): List[ExceptionSpecification] =
    excs.map {
      case OpExceptionSpecification(op, f) => OpExceptionSpecification(op, f.repl_expr_map(m, trp))
      case DefaultExceptionSpecification(f) => DefaultExceptionSpecification(f.repl_expr_map(m, trp))
    }

  /** Replaces the variables of the map by their terms everywhere. */
  def repl_expr_map(m: Map[Xov, Expr], trp: Boolean): Expr = {
    def r(e: Expr): Expr = e.repl_expr_map(m, trp)
    def rp(p: PExpr): PExpr = p.repl_map(m, trp)
    def rv(vl: List[Xov]): List[Xov] = vl.map(replvar(_, m))
    this match {
      case x: Xov => m.getOrElse(x, x)
      case _: InstOp | Laststep | Blocked | _: LastExc => this
      case Ap(f, args) => Ap(r(f), args.map(r))
      // Bound variables are renamed too, so a renaming reaches the binder list and the body alike.
      case b: Binder => b.Binder(rv(b.vl), r(b.body))
      case w: WPFma => w.WPFma(rp(w.prog), r(w.fma), replexcs(w.exceptions, m, trp))
      case g: RGFma => g.RGFma(rv(g.vl), r(g.rely), r(g.guar), r(g.inv), g.optrun.map(r), rp(g.prog), r(g.fma),
                               replexcs(g.exceptions, m, trp))
      case u: UnaryTLFma => u.UnaryTLFma(r(u.fma))
      case b: BinaryTLFma => b.BinaryTLFma(r(b.fma1), r(b.fma2))
      // Primed, double-primed and old forms wrap a variable, so they follow replvar and reject
      // targets that are not variables.
      case Prime(v) => Prime(replvar(v, m))
      case Dprime(v) => Dprime(replvar(v, m))
      case OldXov(v) => OldXov(replvar(v, m))
      case Numexpr(e) => Numexpr(r(e))
      case Varprogexpr(vl, p) => Varprogexpr(rv(vl), rp(p))
    }
  }

  /** Replaces the old values OldXov(x) of the variables vars by the terms. */
  def replold(vars: List[Xov], terms: List[Expr]): Expr = {
    val m = replmap(vars, terms)
    def ro(e: Expr): Expr = e.replold(vars, terms)
    // If every pair is identical, this is returned as it is. ro recurses with the original lists,
    // so replmap, including its length check, runs again at each node.
    if (m.isEmpty) this
    else this match {
      case OldXov(v) => m.getOrElse(v, this)
      case Ap(f, args) => Ap(ro(f), args.map(ro))
      case b: Binder => b.Binder(b.vl, ro(b.body))
      case u: UnaryTLFma => u.UnaryTLFma(ro(u.fma))
      case b: BinaryTLFma => b.BinaryTLFma(ro(b.fma1), ro(b.fma2))
      case _ => this
    }
  }
}
