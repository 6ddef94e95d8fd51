package kiv.expr

import kiv.prog.{Proc, Procdecl}
import kiv.util.Primitive.subsetp_eq

trait TestsFctExpr { self : Expr =>

  /**
   * An expression calls nothing, so the accumulator passes through unchanged.
   */
  def rec_called(doneprocs : List[Proc], apdl : List[Procdecl], failonloop : Boolean) : List[Proc] = doneprocs
  def is_flat_stm(alreadycalled: List[Proc], apdl:List[Procdecl]) : Boolean = true
  def is_if = WPFmap && (leading_seq_stm_phi.ifp || leading_seq_stm_phi.itlifp)
  def is_ind_hyp =
    if(allp && fma.impp && fma.fma1.predp && fma.fma1.fct.instopp && fma.fma2.impp){
      val the_pred = fma.fma1
      // Reads the first two arguments, so the less predicate needs at least two. Every free
      // variable must occur in the second argument.
      if(the_pred.prd.rawop.is_less_pred && the_pred.termlist.head.xovp && subsetp_eq(free,the_pred.termlist(1).vars))true
      else false
    } else false
  def is_ind_hyp_lazy = allp && fma.impp && fma.fma1.predp && fma.fma2.impp
  def is_call = WPFmap && leading_seq_stm_phi.callp
  def is_call_bounded_by_nonvar_counter = 
    if(diap || boxp || sdiap){val stm = leading_seq_stm_phi
                              // True only for a bounded call whose counter is not an xov.
                              stm.bcallp && !stm.cxp.xovp}
    else false
  def is_restriction_fma =
    if (diap) {
      val alpha = prog
      alpha.callp && alpha.apl.avarparams.isEmpty && alpha.apl.aoutparams.isEmpty
    }
    else false
  def is_loop : Boolean =
    if(exp) fma.is_loop
    else if(diap || boxp || sdiap) prog.loopp
    else false
  /**
   * Parses as truep || equp || (conp && ...), so a conjunction tree qualifies only if every leaf
   * is true or an equation.
   */
  def is_con_eq : Boolean = truep || equp || conp && fma1.is_con_eq && fma2.is_con_eq
  def is_pl_fma = plfmap
  /** An application of a tuple selector (.k) to a tuple. */
  def is_tuplesel: Boolean =
    app && fct.instopp && fct.rawop.opp && termlist.length == 1 &&
      fct.rawop.asInstanceOf[Op].opsym != kiv.signature.GlobalSig.tupconstrsym &&
      kiv.signature.GlobalSig.is_tuple_op(fct.rawop.asInstanceOf[Op])

  /** A program formula whose leading statement is a while loop (invariant rule on the right). */
  def while_r_test_phi: Boolean = (diap || boxp || sdiap) && leading_seq_stm_phi.whilep
  /** Total correctness of a while loop: the invariant rule needs a bound. */
  def while_r_withbound_test_phi: Boolean = (diap || sdiap) && leading_seq_stm_phi.whilep
  /** Partial correctness of a while loop: the invariant rule needs no bound. */
  def while_r_withoutbound_test_phi: Boolean = boxp && leading_seq_stm_phi.whilep
  /** A while loop in a diamond, to be unwound into a loop with an iteration count (omega rule). */
  def omega_l_test_phi: Boolean = diap && leading_seq_stm_phi.whilep
  def omega_r_test_phi: Boolean = (diap || sdiap) && leading_seq_stm_phi.whilep
  /** A program formula whose leading statement is a counted loop. */
  def loop_l_test_phi: Boolean = (diap || boxp || sdiap) && leading_seq_stm_phi.loopp
  def loop_r_test_phi: Boolean = (diap || boxp || sdiap) && leading_seq_stm_phi.loopp

}
