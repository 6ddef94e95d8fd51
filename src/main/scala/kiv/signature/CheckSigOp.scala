/*
 * Decides whether an operation with the same symbol as this Op may coexist with it as an overload,
 * and collects the operations that cannot. overloadable first compares priorities and then
 * compares types by unification. confl_ops filters a list with it, and confl_ops_loop applies that
 * filter to every pair in a list. confl_ops_old keeps the equality-based variant of the same test.
 */
package kiv.signature

import kiv.expr.Op
import kiv.instantiation.Unify

/*
Supports operation overloading hackery
*/
trait CheckSigOp {
  /* We accept overloading if:
   1. the operators have the same prio, OR
       - both are outfix operators with the priorities 2 and -2, OR
       - neither is outfix, one of them has prio 0 and the other one has prio 16 or is unary with prio 1
   AND
   2. their types are different enough
   */

  self: Op =>

  def overloadable(rop: Op, outfixp : Boolean) =
  // The same instance is accepted before any priority or type check.
  if (self eq rop) true
  else {
    //the type test based on unification is computed alongside the old test based on equality

    val priotest = (prioint == rop.prioint) ||
                   (if (outfixp) (prioint == -rop.prioint) && (prioint == -2 || prioint == 2 )
                   else (prioint == 0 && (rop.prioint == 1 && rop.typ.typelist.length == 1 || rop.prioint == 16)) ||
                         (rop.prioint == 0 && (prioint == 1 && typ.typelist.length == 1 || prioint == 16)))

    // Example: non-outfix ops with priorities 0 and 16 pass, and so do outfix ops with 2 and -2.
    // Priorities 0 and 5 fail, so the pair is not overloadable.
    if (!priotest) false
    else {
      val ty  = typ
      val rty = rop.typ
      val namesOk = (if (opsym.name == "\u00d7") prioint == 0 else true) &&
                    (if (opsym.name == "\u231d") prioint != 0 else true) &&
                    (if (opsym.name == "}") prioint != 0 else true)
      val typtest1 =
        if (ty == rty) false
        else if (!ty.funtypep || !rty.funtypep || ty.typ.eq(rty.typ) || ty.typelist != rty.typelist) true
        else if ((outfixp && prioint == 0 || !outfixp && prioint == 1 && typ.typelist.length == 1) &&
          ty.typ.funtypep && rty.typ.funtypep && ty.typ.typelist != rty.typ.typelist) true
        else !namesOk
      // Unifiable types rule out overloading. Non-function types, identical result instances or
      // non-unifying argument lists allow it. The listed ops with function-typed results are told
      // apart when those inner argument lists do not unify. Otherwise the result is true only when
      // the symbol-specific priority rules in namesOk are broken.
      val typtest =
        if (ty.unifies_type(rty)) false
        else if (!ty.funtypep || !rty.funtypep || ty.typ.eq(rty.typ) ||
          !Unify.unifies_typelist(ty.typelist, rty.typelist)) true
        else if ((outfixp && prioint == 0 || !outfixp && prioint == 1 && typ.typelist.length == 1) &&
          ty.typ.funtypep && rty.typ.funtypep && !Unify.unifies_typelist(ty.typ.typelist, rty.typ.typelist)) true
        else !namesOk
      if (typtest1 != typtest) {
        val zz = 1
      }
      typtest
    }
  }

  def confl_ops(rops : List[Op], outfixp : Boolean) = rops.filterNot(overloadable(_, outfixp))

  //backup
  def confl_ops_old(rops : List[Op], outfixp : Boolean) = rops.filterNot(
    rop => {
  val priotest = (prioint == rop.prioint) ||
                 (if (outfixp) (prioint == -rop.prioint) && (prioint == -2 || prioint == 2 )
                 else (prioint == 0 && (rop.prioint == 1 && rop.typ.typelist.length == 1 || rop.prioint == 16)) ||
                       (rop.prioint == 0 && (prioint == 1 && typ.typelist.length == 1 || prioint == 16)))

  if (!priotest) false
  else {
    val ty  = typ;
    val rty = rop.typ;
    val namesOk = (if (opsym.name == "\u00d7") prioint == 0 else true) &&
                  (if (opsym.name == "\u231d") prioint != 0 else true) &&
                  (if (opsym.name == "}") prioint != 0 else true)
    if (ty == rty) false
    else if (!ty.funtypep || !rty.funtypep || ty.typ.eq(rty.typ) || ty.typelist != rty.typelist) true
    else if ((outfixp && prioint == 0 || !outfixp && prioint == 1 && typ.typelist.length == 1) &&
      ty.typ.funtypep && rty.typ.funtypep && ty.typ.typelist != rty.typ.typelist) true
    else !namesOk
 }
  }
  )

  /**
   * Compares each op with all later ones exactly once. For rops [a, b] called on x, it checks x
   * against a and b, then a against b. Each op that has conflicts appears in the result, followed
   * by its conflicting ops.
   */
  def confl_ops_loop(rops : List[Op], outfixp : Boolean) : List[Op] = {
    val conflops = confl_ops(rops,outfixp)
   (if (conflops.isEmpty) Nil else this :: conflops) :::
   (if (rops.isEmpty) Nil else rops.head.confl_ops_loop(rops.tail,outfixp))
}

}
