package kiv.expr

import kiv.signature.CheckSigOp
import kiv.spec.MorphismFctOp

/** A declared operation: symbol, type, priority and, for a partial operation, its domain. As an
 * exception it is its own pattern (PatOp), as variables and operations are their own expression
 * patterns. */
@SerialVersionUID(123L)
case class Op(opsym: Symbol, typ: Type, override val prioint: Int, override val optdomain: Option[Expr])
  extends NumOp with MorphismFctOp with CheckSigOp with kiv.mvmatch.PatOp {
  override def opp: Boolean = true
}
