package kiv.dataasm

import kiv.expr.{Dprime, Expr, Prime, Xov}
import kiv.expr.FormulaFct.{mk_t_f_conjunction, mk_t_f_imp}
import kiv.proof.Seq
import kiv.signature.DefNewSig
import kiv.util.Primitive

/**
 * Proof obligations in predicate logic about rely and guarantee formulas, which relate the
 * unprimed (before) and primed (after) values of the flexible variables (a guarantee) or the
 * primed and double-primed ones (a rely).
 */
object PredLogicPOs {

  /** The formula one step later: x' becomes x'' and a flexible x becomes x' (a guarantee becomes a rely). */
  def primeExpr(fma: Expr): Expr = {
    val primed = fma.primedvars
    val flexible = fma.free.filter(_.flexiblep)
    fma.mapping_apply_expr(primed.map(x => (Prime(x): Expr, Dprime(x): Expr)) ::: flexible.map(x => (x: Expr, Prime(x): Expr)))
  }

  /** The step of guarantee guar that changes nothing is allowed, where the invariants hold. */
  def predicateReflexivePO(guar: Expr, invs: List[Expr], specvars: List[Xov]): Seq = {
    val primed = guar.primedvars
    val reflguar = guar.mapping_apply_expr(primed.map(x => (Prime(x): Expr, x: Expr)))
    MakeStaticSeq.static_seq_specvars(Seq(Nil, List(mk_t_f_imp(mk_t_f_conjunction(invs), reflguar))), specvars)
  }

  /**
   * Two steps of rely rely are one step of it, where the invariants hold in the first state:
   * with static variables v0, v1, v2 for the states, inv(v0), rely(v0, v1), rely(v1, v2) imply
   * rely(v0, v2).
   */
  def predicateTransitivePO(rely: Expr, invs: List[Expr], specvars: List[Xov]): Seq = {
    val vars = Primitive.detunion_eq(Primitive.detunion_eq(rely.primedvars, rely.dprimedvars),
      invs.flatMap(_.free.filter(_.flexiblep)))
    val forbs = rely.allvars ::: invs.flatMap(_.allvars) ::: specvars
    val v0 = DefNewSig.new_static_xov_list(vars, specvars, forbs)
    val v1 = DefNewSig.new_static_xov_list(vars, specvars, forbs ::: v0)
    val v2 = DefNewSig.new_static_xov_list(vars, specvars, forbs ::: v0 ::: v1)
    def relyof(from: List[Xov], to: List[Xov]): Expr =
      rely.mapping_apply_expr(vars.zip(from).map { case (x, v) => (Prime(x): Expr, v: Expr) } :::
        vars.zip(to).map { case (x, v) => (Dprime(x): Expr, v: Expr) })
    val invs0 = invs.map(_.mapping_apply_expr(vars.zip(v0).map { case (x, v) => (x: Expr, v: Expr) }))
    MakeStaticSeq.static_seq_specvars(Seq(Nil, List(mk_t_f_imp(mk_t_f_conjunction(invs0 ::: List(relyof(v0, v1), relyof(v1, v2))),
      relyof(v0, v2)))), specvars)
  }
}
