package kiv.dataasm

import kiv.expr.{Expr, PExpr, Type, Xov}
import kiv.parser.Machine
import kiv.signature.GlobalSig

/**
 * The ownership analysis of the procedures of a concurrent data ASM: the ownership hierarchy of
 * access forms, the ownership of submachines, the invariant expressions, the procedures that may
 * be called, the thread id, the owner sort, the submachines and the specification variables.
 */
class Ownership(val ownershiphierarchy: List[ExprOwnedBy], val asmownershiphierarchy: List[ASMOwnedBy1],
                val invariantexpressions: List[InvariantExpression], val calls: Calls, val threadid: Xov,
                val ownersort: OwnerSort, val submachines: List[Machine], val specvars: List[Xov]) {

  /** The program with the ownership of the accesses to the state variables statevars made explicit. */
  def addOwnership(prog: PExpr, statevars: List[Xov]): PExpr = ???
}

object Ownership {

  /** The flexible variables of an owner expression: the parameters of its ownership predicates. */
  def ownerPredicateParams(owner: Expr): List[Xov] = owner.free.filter(_.flexiblep)

  /** The type of the predicate of an owner field: thread id, the parameters before and after. */
  def ownerPredicateType(threadid: Xov, field: Expr): Type = {
    val tys = ownerPredicateParams(field).map(_.typ)
    Type.mkfuntype(threadid.typ :: tys ::: tys, GlobalSig.bool_type)
  }

  /** The type of the predicate of an ownee: as for its owner, then the guarded state before and after. */
  def owneePredicateType(threadid: Xov, owner: Expr, guardedstate: Xov): Type =
    owneePredicateType(threadid, owner, List(guardedstate))

  def owneePredicateType(threadid: Xov, owner: Expr, guardedstate: List[Xov]): Type = {
    val tys = ownerPredicateParams(owner).map(_.typ)
    val gtys = guardedstate.map(_.typ)
    Type.mkfuntype(threadid.typ :: tys ::: tys ::: gtys ::: gtys, GlobalSig.bool_type)
  }

  /** An ownee must be an access form (a state variable, possibly applied and selected). */
  def checkOwnee(ownee: Expr): Boolean = ownee.accessformp()
}
