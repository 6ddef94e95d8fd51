package kiv.rewrite

import kiv.expr.{Expr, InstOp, Type}
import kiv.signature.GlobalSig
import kiv.simplifier.SimpExpEnv

/** Calling the rewrite and forward functions installed on the operations. */
object Rewriting {
  /** The rewrite of the operation applied to args, or null if no rule applies. */
  def apply_n(iop: InstOp, args: List[Expr], expenv: SimpExpEnv): Expr =
    iop.rawop.rwfun(expenv, iop.inst._2, args)

  /** The formula that forward rules derive from the predicate applied to args, or null. */
  def call_fwprd(prd: InstOp, expenv: SimpExpEnv, args: List[Expr]): Expr =
    prd.rawop.fwfun(expenv, prd.inst._2, args)

  /** The formula that forward rules derive from the equation t1 = t2 of sort so (in either direction), or null. */
  def call_fwsort_symmetric(so: Type, expenv: SimpExpEnv, t1: Expr, t2: Expr): Expr = {
    val res = GlobalSig.eq_rop.fwfun(expenv, List(so), List(t1, t2))
    if (res != null) res else GlobalSig.eq_rop.fwfun(expenv, List(so), List(t2, t1))
  }
}
