package kiv.expr

import kiv.prog.{Asg, Assign, Parasg1, Prog, Skip}

/** Substitution and replacement on lists of expressions. */
object SubstRepl {
  def replace_exprs(exprs: List[Expr], vars: List[Xov], terms: List[Expr], trp: Boolean): List[Expr] =
    exprs.map(_.replace(vars, terms, trp))
  def repl_exprlist(exprs: List[Expr], vars: List[Xov], terms: List[Expr], trp: Boolean): List[Expr] =
    exprs.map(_.repl(vars, terms, trp))
  def subst_exprlist(exprs: List[Expr], vars: List[Xov], terms: List[Expr], trp: Boolean, substeqp: Boolean): List[Expr] =
    exprs.map(_.subst(vars, terms, trp, substeqp))

  /** The parallel assignment vars := terms (skip for none). */
  def parsubst_to_parasg(vars: List[Xov], terms: List[Expr]): Prog =
    if (vars.isEmpty) Skip else Parasg1(vars.zip(terms).map { case (x, t) => Asg(x, t): Assign })

  /** The quantifier of the kind of quantifier over vl and the instantiated body fma (the
   * assignments of the body stay inside it). */
  def move_out_asgs(vl: List[Xov], fma: Expr, quantifier: Quantifier): Expr = quantifier.Quantifier(vl, fma)
}
