package kiv.expr

import kiv.prog.Prog
import kiv.signature.GlobalSig

/**
 * Atoms of formulas and programs: the formulas below the propositional connectives (and the
 * conditions of programs), with or without their paths.
 */
trait FormulaFctPExpr { self: PExpr =>

  def atexprs_of_pexpr(indiasp: Boolean): List[Expr] = this match {
    case e: Expr => e.atexprs_of_expr(indiasp)
    case p: Prog => p.atexprs_of_prog
    case pa: PAp => pa.papexprs.flatMap(_.atexprs_of_pexpr(indiasp))
  }

  def atexprs_of_pexprandpath(indiasp: Boolean, path: List[Int]): List[(Expr, List[Int])] = this match {
    case e: Expr => e.atexprs_of_exprandpath(indiasp, path)
    case p: Prog => p.atexprs_of_progandpath(path)
    case pa: PAp =>
      pa.pfct.atexprs_of_pexprandpath(indiasp, path ::: List(0)) :::
        pa.ptermlist.zipWithIndex.flatMap { case (a, i) => a.atexprs_of_pexprandpath(indiasp, path ::: List(1, i)) }
  }

  /** The conjuncts of a conjunction (of expressions or program expressions). */
  def split_anyconjunction: List[PExpr] =
    if (anyapp && pfct == GlobalSig.and_op) ptermlist.flatMap(_.split_anyconjunction) else List(this)

  /** Equal statements, where programs may differ in their tails (see FormulaFctProg). */
  def almost_equal_stm(stm2: PExpr): Boolean = (this, stm2) match {
    case (p1: Prog, p2: Prog) => p1.almost_equal_stm(p2)
    case _ => this == stm2
  }
}
