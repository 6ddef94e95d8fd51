package kiv.expr

/**
 * Equality modulo associativity and commutativity of the operations the rewrite code has marked
 * as associative (is_assocp) or commutative (is_commp): arguments of nested applications of an
 * associative operation are flattened, arguments of a commutative one are compared as multisets.
 */
trait EqualmodACPExpr { self: PExpr =>

  /** A normal form modulo AC: flattened and, for commutative operations, sorted arguments. */
  private[expr] def ac_normal(noacfct: Option[Expr]): PExpr = this match {
    case Ap(f, args) =>
      val nargs0 = args.map(_.ac_normal(noacfct).asInstanceOf[Expr])
      val acp = f.instopp && !noacfct.contains(f)
      val nargs1 = if (acp && f.is_assocp.isDefined) f.rawop.flatten_op(nargs0) else nargs0
      val nargs = if (acp && f.is_commp.isDefined) nargs1.sortBy(_.toString) else nargs1
      Ap(f, nargs)
    case _ => this
  }

  def eql_mod_ac(other: PExpr): Boolean = this == other || ac_normal(None) == other.ac_normal(None)
  /** Equality modulo AC, where the function noacfct is not treated as AC. */
  def eql_mod_ac_restricted(other: PExpr, noacfct: Expr): Boolean =
    this == other || ac_normal(Some(noacfct)) == other.ac_normal(Some(noacfct))
  def equal_mod_ac_test(other: PExpr): Boolean = eql_mod_ac(other)
}
