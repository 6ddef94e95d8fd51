package kiv.rewrite

import kiv.expr.{Expr, NumOp, Op, TyOv, Xov}
import kiv.simplifier.Csimprule
import kiv.util.KivType
import scala.collection.immutable.LongMap

/**
 * A term index (one level of the discrimination tree): continuations for an operation or numeral
 * in front, for a pattern variable (keyed by the variable, whether it occurs only once, and
 * whether it stands for a numeral), and for an application, by its number of arguments.
 */
case class Mterm(oppart: Map[NumOp, Cont],
                 varpart: List[((Xov, (Boolean, Boolean)), Cont)],
                 appart: LongMap[Mterm]) extends KivType {
  def emptymtermp: Boolean = oppart.isEmpty && varpart.isEmpty && appart.isEmpty

  /** Removes the rule stored under the terms of termstack, the first of them being fct. */
  def mdel(fct: Expr, csimpru: Csimprule, termstack: List[Expr], mvrepl: (List[Xov], List[Xov]),
           tyvrepl: (List[TyOv], List[TyOv]), afcts: List[Op], functposp: Boolean): Mterm =
    MtermBasic.mdel(this, fct, csimpru, termstack, mvrepl, tyvrepl, afcts, functposp)

  /** Removes the rule stored under the given terms. */
  def mdelete(termli: List[Expr], csimpru: Csimprule, afcts: List[Op]): Mterm =
    if (termli.isEmpty) this
    else mdel(termli.head, csimpru, termli.tail, (Nil, Nil), (Nil, Nil), afcts, false)
}
