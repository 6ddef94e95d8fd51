package kiv.tl

import kiv.signature.GlobalSig.true_op
import kiv.util.Basicfuns.fail
import kiv.util.Hashval.hashval_none

/**
 * The axiom rule: a formula that is one of the formulas of its environment is true.
 */
object Ax {

  def prop_ax_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val seq = state.st_obj
    val phi = seq.tlseq_expr
    if (phi.truep || !seq.tlseq_env.split_conjunction.contains(phi)) fail
    state.setSt_obj(Tlseq(seq.tlseq_env, true_op))
  }

  val prop_ax: Tlrule[Tlseq, Tlseq] = Genrule.rulefun_to_rule(hashval_none, "ax", prop_ax_fun)
}
