package kiv.rewrite

import kiv.expr.{Expr, Op, TyOv, Type, Xov}
import kiv.simplifier.{Anysimpl, Csimprule}

/** Inserting rules into and deleting them from the discrimination tree. */
object MtermBasic {
  def minsert(destr: Boolean, mterm: Mterm, termli: List[Expr], simp: Anysimpl, afcts: List[Op], functposp: Boolean): Mterm = ???

  def mins_cont(destr: Boolean, cont: Cont, termstack: List[Expr], simp: Anysimpl,
                mvrepl: (List[Xov], List[Xov]), tyvrepl: (List[TyOv], List[TyOv]), afcts: List[Op],
                acargs: List[Expr], bothp: Boolean): Cont = ???

  def mins_tycont(destr: Boolean, cont: Mtypecont, tyinsts: List[Type], termstack: List[Expr], simp: Anysimpl,
                  mvrepl: (List[Xov], List[Xov]), tyvrepl: (List[TyOv], List[TyOv]), afcts: List[Op],
                  acargs: List[Expr], bothp: Boolean): Cont = ???

  def mdel(mterm: Mterm, fct: Expr, csimpru: Csimprule, termstack: List[Expr], mvrepl: (List[Xov], List[Xov]),
           tyvrepl: (List[TyOv], List[TyOv]), afcts: List[Op], functposp: Boolean): Mterm = ???

  def mdel_cont(cont: Cont, termstack: List[Expr], sim: Csimprule, mvrepl: (List[Xov], List[Xov]),
                tyvrepl: (List[TyOv], List[TyOv]), afcts: List[Op]): Cont = ???
}
