package kiv.rewrite

import kiv.expr.{ACImatch, Expr, TyOv, Type, Xov}
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.simplifier.{Csimprule, Forwardsimpl, GlobalSimpOpts, Predsimpl, SimpExpEnv}

/**
 * Testing the side conditions of a rule instance against the side formulas of the expression
 * environment. Side conditions are literals that must occur (modulo AC) among the literals of the
 * sequent; matching them binds the extra variables of the rule. Conditions are formulas that the
 * simplifier must reduce to true. The rewrite tests return the bindings of the extra variables
 * (null if the test fails) and the type substitution; the forward tests return the formula to
 * add, or null.
 */
object TestSideConditions {

  private def ruleseq(rule: Csimprule): Seq = try rule.thecsimpseq catch { case _: Throwable => Seq(Nil, Nil) }

  /** Matches the side conditions; the instantiated target, the bindings of the extra variables and the match, or None. */
  private def match_sideconds(target: Expr, rule: Csimprule, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                              sideConds: SideConds, extravars: List[Xov], expenv: SimpExpEnv,
                              match_okay: (Expr, ACImatch) => Boolean): Option[(Expr, List[Expr], ACImatch)] =
    target.acimatchrec(ACImatch(subst, tysubst, Nil), sideConds, extravars, SideConds.from(expenv.env_strseq),
                       ruleseq(rule), match_okay)

  /** Every condition, instantiated, simplifies to true in a nested run (not at top level). */
  private def conditions_hold(condlist: List[Expr], acimatch: ACImatch, expenv: SimpExpEnv): Boolean = {
    val subenv = expenv.copy(env_topp = false, level = expenv.level + 1)
    condlist.forall { cond =>
      val icond = cond.inst(acimatch.matcher, acimatch.tymatcher, true, false)
      icond.truep || {
        val save = expenv.env_used.copy()
        val res = subenv.simplify_expr0_toplevel(icond, Nil)
        val ok = res != null && res.truep
        if (!ok) {
          expenv.env_used.writeback(save)
          if (GlobalSimpOpts.simp_debug_conds_failed)
            println(kiv.printer.Prettyprint.lformat("Condition ~A failed", icond))
        }
        ok
      }
    }
  }

  private def record(acimatch: ACImatch, expenv: SimpExpEnv): Unit =
    acimatch.acirules.reverse.foreach(expenv.env_used.pushur(_))

  def testRewriteSideCondsNoRecCall(simp: Predsimpl, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                                    sideConds: SideConds, extravars: List[Xov],
                                    expenv: SimpExpEnv): (List[Expr], Map[TyOv, Type]) =
    if (sideConds.isEmpty && extravars.isEmpty) (Nil, tysubst)
    else match_sideconds(GlobalSig.true_op, simp.csimprule, subst, tysubst, sideConds, extravars, expenv, (_, _) => true) match {
      case Some((_, binds, acimatch)) =>
        record(acimatch, expenv)
        (binds, acimatch.tymatcher)
      case None => (null, null)
    }

  def testRewriteSideCondsWithRecCall(simp: Predsimpl, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                                      sideConds: SideConds, condlist: List[Expr], extravars: List[Xov],
                                      expenv: SimpExpEnv): (List[Expr], Map[TyOv, Type]) =
    match_sideconds(GlobalSig.true_op, simp.csimprule, subst, tysubst, sideConds, extravars, expenv,
                    (_, acimatch) => conditions_hold(condlist, acimatch, expenv)) match {
      case Some((_, binds, acimatch)) =>
        record(acimatch, expenv)
        (binds, acimatch.tymatcher)
      case None => (null, null)
    }

  /** The instantiated formula is new: not forwarded before and not among the side formulas already. */
  private def newfma(phi: Expr, expenv: SimpExpEnv): Boolean =
    !expenv.env_used.alreadyforwarded.contains(phi) && !expenv.env_strseq.strseq_To_seq.ant.contains(phi)

  private def forwarded(rule: Csimprule, phi: Expr, acimatch: ACImatch, expenv: SimpExpEnv): Expr = {
    record(acimatch, expenv)
    expenv.env_used.pushur(rule)
    expenv.env_used.alreadyforwarded = phi :: expenv.env_used.alreadyforwarded
    phi
  }

  def testForwardSideCondsWithRec(rule: Csimprule, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                                  targetfma: Expr, condlist: List[Expr], sideConds: SideConds,
                                  expenv: SimpExpEnv, fwsimp: Forwardsimpl): Expr =
    match_sideconds(targetfma, rule, subst, tysubst, sideConds, fwsimp.extravarlist, expenv,
                    (phi, acimatch) => newfma(phi, expenv) && conditions_hold(condlist, acimatch, expenv)) match {
      case Some((phi, _, acimatch)) => forwarded(rule, phi, acimatch, expenv)
      case None => null
    }

  def testForwardSideCondsNoRec(rule: Csimprule, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                                targetfma: Expr, sideConds: SideConds,
                                expenv: SimpExpEnv, fwsimp: Forwardsimpl): Expr =
    match_sideconds(targetfma, rule, subst, tysubst, sideConds, fwsimp.extravarlist, expenv,
                    (phi, _) => newfma(phi, expenv)) match {
      case Some((phi, _, acimatch)) => forwarded(rule, phi, acimatch, expenv)
      case None => null
    }
}
