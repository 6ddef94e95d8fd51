package kiv.expr

import kiv.prog.Prog
import kiv.signature.GlobalSig
import kiv.util.Typeerror

/** Constructors of formulas (without simplification) and small functions on formulas. */
object Exprfuns {
  /** The equation of the terms; of two formulas, their equivalence. */
  def mkeq(t1: Expr, t2: Expr): Expr =
    if (t1.typ == GlobalSig.bool_type) mkequiv(t1, t2) else Ap(GlobalSig.eq_op(t1.typ), List(t1, t2))
  def mkneg(phi: Expr): Expr = Ap(GlobalSig.not_op, List(phi))
  def mkcon(phi: Expr, psi: Expr): Expr = Ap(GlobalSig.and_op, List(phi, psi))
  def mkdis(phi: Expr, psi: Expr): Expr = Ap(GlobalSig.or_op, List(phi, psi))
  def mkimp(phi: Expr, psi: Expr): Expr = Ap(GlobalSig.imp_op, List(phi, psi))
  def mkequiv(phi: Expr, psi: Expr): Expr = Ap(GlobalSig.equiv_op, List(phi, psi))
  def mkite(cond: Expr, t1: Expr, t2: Expr): Expr = Ap(GlobalSig.ite_op(t1.typ), List(cond, t1, t2))
  /** Function modification fct(args := value). */
  def mkrawmodfun(fct: Expr, args: List[Expr], value: Expr): Expr =
    Ap(GlobalSig.mkmodfun_op(fct.typ), fct :: args ::: List(value))

  /** The conjunction of the equations lhs_i = rhs_i (true for empty lists). */
  def mk_raw_con_equation(lhs: List[Expr], rhs: List[Expr]): Expr = {
    if (lhs.length != rhs.length) throw Typeerror(List("mk_raw_con_equation: lists of different length"))
    val eqs = lhs.zip(rhs).map { case (l, r) => mkeq(l, r) }
    if (eqs.isEmpty) GlobalSig.true_op else eqs.reduceRight(mkcon)
  }
  /** As mk_raw_con_equation, leaving out equations with identical sides. */
  def mk_con_equation(lhs: List[Expr], rhs: List[Expr]): Expr = {
    if (lhs.length != rhs.length) throw Typeerror(List("mk_con_equation: lists of different length"))
    val (l1, r1) = lhs.zip(rhs).filter { case (l, r) => l != r }.unzip
    mk_raw_con_equation(l1, r1)
  }
  def mk_t_f_con_equation(lhs: List[Expr], rhs: List[Expr]): Expr = mk_con_equation(lhs, rhs)

  /** The number of assignments at the start of the program of a program formula (0 for other
   * formulas). */
  def count_leading_asgs(phi: PExpr): Int = {
    def stms(p: PExpr): List[PExpr] = if (p.compp) stms(p.prog1) ::: stms(p.prog2) else List(p)
    if (phi.WPFmap || phi.tlprogfmap) stms(phi.prog).takeWhile(_.parasgp).length else 0
  }
}
