package kiv.tl

import kiv.expr.Expr
import kiv.prog.Prog
import kiv.mvmatch.{Pat, PatExpr}
import Param.{Paramfun, TLMT}

/**
 * The parameter functions of the interleaving lemmas.
 */
object ParprogsFct {

  /**
   * The step of one side of an interleaving: from the step tl-dnf(tau, blck, \X phi) of the
   * program pat the new variables vl0, the step tau0 and the rest phi0.
   */
  def par_ilv_stp_sparam(mblck: Pat[_], mtau: Pat[_], mphi: Pat[_], mpat: Pat[_], mvl0: Pat[_], mtau0: Pat[_], mphi0: Pat[_]): Paramfun =
    (state: TLMT) => ???

  /**
   * The blocked flag of a step is blocked or not blocked (not true or false).
   */
  def par_sparam_blockedp(mblck: PatExpr): Paramfun =
    Param.mksparam_tst(mblck, (phi: Expr) => phi.blockedp || (phi.negp && phi.fma.blockedp))

  /**
   * The processes of a (nested) interleaving, in the order the user chooses from.
   */
  def tl_split_interleave(prog: Prog): List[Prog] = ???

  /**
   * The interleaving with the process number no (as tl_split_interleave orders them) taking the
   * next step.
   */
  def tl_choose_interleave(no: Int, prog: Prog): Prog = ???
}
