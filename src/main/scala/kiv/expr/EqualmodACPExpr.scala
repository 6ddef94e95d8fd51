package kiv.expr

/**
 * Equality modulo associativity and commutativity of the operations the rewrite code has marked
 * as associative (is_assocp) or commutative (is_commp): arguments of nested applications of an
 * associative operation are flattened, arguments of a commutative one are compared as multisets.
 */
trait EqualmodACPExpr { self: PExpr =>

  /** A normal form modulo AC: flattened and, for commutative operations, sorted arguments. */
  private[expr] def ac_normal: PExpr = this match {
    case Ap(f, args) =>
      val nargs0 = args.map(_.ac_normal.asInstanceOf[Expr])
      val nargs1 = if (f.instopp && f.is_assocp.isDefined) f.rawop.flatten_op(nargs0) else nargs0
      val nargs = if (f.instopp && f.is_commp.isDefined) nargs1.sortBy(_.toString) else nargs1
      Ap(f, nargs)
    case _ => this
  }

  def eql_mod_ac(other: PExpr): Boolean = this == other || ac_normal == other.ac_normal
  def equal_mod_ac_test(other: PExpr): Boolean = eql_mod_ac(other)
}
