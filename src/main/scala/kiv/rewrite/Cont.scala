package kiv.rewrite

import kiv.expr.{Expr, Op, TyOv, Xov}
import kiv.simplifier.Csimprule
import kiv.util.KivType

/**
 * A node of the discrimination tree in which the simplifier rules are stored: what follows after
 * a symbol has been matched. Either the rules that apply when all terms are consumed
 * (Simplcont), a term index for the remaining terms (Mtermcont), both (Bothcont), or an index on
 * the types of a polymorphic symbol (Mtypecont).
 */
abstract class Cont extends KivType {
  def mtermcontp: Boolean = false
  def simplcontp: Boolean = false
  def bothcontp: Boolean = false
  def mtypecontp: Boolean = false
  /** Holds no rule any more. */
  def emptycontp: Boolean

  /** Removes the rule sim, stored under the terms of termstack, from this continuation. */
  def mdel_cont(termstack: List[Expr], sim: Csimprule, mvrepl: (List[Xov], List[Xov]),
                tyvrepl: (List[TyOv], List[TyOv]), afcts: List[Op]): Cont =
    MtermBasic.mdel_cont(this, termstack, sim, mvrepl, tyvrepl, afcts)
}
