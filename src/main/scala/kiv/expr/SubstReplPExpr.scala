package kiv.expr

import kiv.prog.Prog
import kiv.util.Typeerror

/**
 * Substitution (subst: of terms for the free variables, avoiding capture, see InstExpr) and
 * replacement (repl, replace: of variables by terms everywhere, also where they are bound or
 * assigned, as needed for renamings) on expressions and programs.
 */
trait SubstReplPExpr { self: PExpr =>

  protected def replmap(vars: List[Xov], terms: List[Expr]): Map[Xov, Expr] = {
    if (vars.length != terms.length) throw Typeerror(List("replacement with lists of different length"))
    vars.zip(terms).filter { case (x, t) => x != t }.toMap
  }

  /** Replaces the variables vars by terms everywhere. */
  def repl(vars: List[Xov], terms: List[Expr], trp: Boolean): PExpr = {
    val m = replmap(vars, terms)
    if (m.isEmpty) this else repl_map(m, trp)
  }
  def replace(vars: List[Xov], terms: List[Expr], trp: Boolean): PExpr = repl(vars, terms, trp)
  def repl_test(vars: List[Xov], terms: List[Expr], trp: Boolean): PExpr =
    if (vars.isEmpty) this else repl(vars, terms, trp)

  def repl_map(m: Map[Xov, Expr], trp: Boolean): PExpr = this match {
    case e: Expr => e.repl_expr_map(m, trp)
    case pa: PAp => PAp(pa.pfct.repl_map(m, trp), pa.ptermlist.map(_.repl_map(m, trp)))
    // In a program the replacement is the trace instantiation InstProg.tlinst: it replaces the
    // free occurrences, assigned ones included (a variable replaced by a term is assigned as that
    // access form), so a renaming of variables and terms for the parameters of a call both work.
    case p: Prog => p.tlinst(Nil, m, Map(), false)
  }

  /**
   * Flexible substitution of terms for the variables vars in a program expression of a DL
   * formula: the trace instantiation tlinst, which also replaces the assigned occurrences.
   */
  def substflex_dlpexpr(vars: List[Xov], terms: List[Expr]): PExpr = {
    val m = replmap(vars, terms)
    if (m.isEmpty) this else self.tlinst(Nil, m, Map(), false)
  }

  /** Substitutes terms for the free variables vars (see inst). */
  def subst(vars: List[Xov], terms: List[Expr], trp: Boolean, substeqp: Boolean): PExpr = this match {
    case e: Expr => e.inst(replmap(vars, terms), Map(), trp, substeqp)
    case pa: PAp => PAp(pa.pfct.subst(vars, terms, trp, substeqp), pa.ptermlist.map(_.subst(vars, terms, trp, substeqp)))
    case p: Prog => p.tlinst(Nil, replmap(vars, terms), Map(), false)
  }
}
