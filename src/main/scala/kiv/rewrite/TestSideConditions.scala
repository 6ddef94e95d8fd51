package kiv.rewrite

import kiv.expr.{Expr, TyOv, Type, Xov}
import kiv.simplifier.{Csimprule, Forwardsimpl, Predsimpl, SimpExpEnv}

/**
 * Testing the side conditions of a rule instance against the side formulas of the expression
 * environment. The rewrite tests return the bindings of the extra variables (null if the test
 * fails) and the type substitution; the forward tests return the formula to add, or null.
 */
object TestSideConditions {
  def testRewriteSideCondsWithRecCall(simp: Predsimpl, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                                      sideConds: SideConds, condlist: List[Expr], extravars: List[Xov],
                                      expenv: SimpExpEnv): (List[Expr], Map[TyOv, Type]) = ???

  def testRewriteSideCondsNoRecCall(simp: Predsimpl, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                                    sideConds: SideConds, extravars: List[Xov],
                                    expenv: SimpExpEnv): (List[Expr], Map[TyOv, Type]) = ???

  def testForwardSideCondsWithRec(rule: Csimprule, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                                  targetfma: Expr, condlist: List[Expr], sideConds: SideConds,
                                  expenv: SimpExpEnv, fwsimp: Forwardsimpl): Expr = ???

  def testForwardSideCondsNoRec(rule: Csimprule, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                                targetfma: Expr, sideConds: SideConds,
                                expenv: SimpExpEnv, fwsimp: Forwardsimpl): Expr = ???
}
