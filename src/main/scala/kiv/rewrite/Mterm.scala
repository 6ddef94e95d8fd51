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

  /**
   * The statistics tree of this index (see Statistic.analyse_cont): one node per operation and
   * pattern variable, and one per application arity with the nodes of its index below it.
   */
  def analyse_mterm: List[kiv.proof.Ntree[(String, Int, Int, List[Csimprule])]] =
    oppart.toList.map(kiv.util.Statistic.analyse_oppart(_)) :::
    varpart.map(kiv.util.Statistic.analyse_varpart(_)) :::
    appart.toList.map { case (n, mt) =>
      val sub = mt.analyse_mterm
      kiv.proof.Ntree(("ap/" + n, sub.map(_.ntreenode._2).sum, 1 + (0 :: sub.map(_.ntreenode._3)).max, Nil),
                      sub, kiv.proof.Novalidation)
    }

  /** Removes the rule stored under the given terms. */
  def mdelete(termli: List[Expr], csimpru: Csimprule, afcts: List[Op]): Mterm =
    if (termli.isEmpty) this
    else mdel(termli.head, csimpru, termli.tail, (Nil, Nil), (Nil, Nil), afcts, false)
}
