/*
 * Keeps signature entries paired with their declaration comments, in one list per kind of entry.
 * Derived views split the operations into constants, functions and predicates by arity and by a
 * bool result. Other views drop the comments to give a plain Signature. Except in
 * constcommentlist, only entries that are an Op survive these conversions. Union keeps this
 * signature's entries first.
 */
package kiv.signature

import kiv.expr._
import kiv.prog.Proc
import kiv.util.Primitive

object Csignature {
  /**
   * All five lists empty.
   */
  val empty_csignature: Csignature = Csignature(Nil, Nil, Nil, Nil, Nil)
}

/** A signature whose entries carry the comments they were declared with. */
case class Csignature(sortcommentlist: List[(TyCo, String)], opcommentlist: List[(NumOp, String)],
                      proccommentlist: List[(Proc, String)], varcommentlist: List[(Xov, String)],
                      popcommentlist: List[(NumOp, String)]) {
  /**
   * Entries that are a NumOp but not an Op are dropped.
   */
  private def ops(l: List[(NumOp, String)]): List[Op] = l.collect { case (op: Op, _) => op }
  /**
   * Counts the argument types of a function type, so nat "+" gives 2; any non-function type gives
   * 0.
   */
  private def arity(op: NumOp): Int = if (op.typ.funtypep) op.typ.typelist.length else 0
  /**
   * Compares by reference, relying on bool_type being the cached instance; a bool constant is no
   * predicate here.
   */
  private def prdp(op: NumOp): Boolean = op.typ.funtypep && (op.typ.typ eq GlobalSig.bool_type)

  def csigtosig: Signature =
    Signature(sortcommentlist.map(_._1), ops(opcommentlist), proccommentlist.map(_._1),
      varcommentlist.map(_._1), ops(popcommentlist))

  private def opcomments(l: List[(NumOp, String)]): List[(Op, String)] = l.collect { case (op: Op, c) => (op, c) }

  /**
   * Unlike the other views, this keeps non-Op entries.
   */
  def constcommentlist: List[(NumOp, String)] = opcommentlist.filter(p => arity(p._1) == 0)
  def fctcommentlist: List[(Op, String)] = opcomments(opcommentlist.filter(p => arity(p._1) > 0 && !prdp(p._1)))
  /**
   * Nat "<" lands here (arity 2, bool result), while nat "+" goes to fctcommentlist.
   */
  def prdcommentlist: List[(Op, String)] = opcomments(opcommentlist.filter(p => arity(p._1) > 0 && prdp(p._1)))
  def partialfctcommentlist: List[(Op, String)] = opcomments(popcommentlist.filter(p => !prdp(p._1)))
  def partialprdcommentlist: List[(Op, String)] = opcomments(popcommentlist.filter(p => prdp(p._1)))
  def constlist: List[Op] = ops(constcommentlist)
  def fctlist: List[Op] = fctcommentlist.map(_._1)
  def prdlist: List[Op] = prdcommentlist.map(_._1)

  /** The union; entries of that with an entry already here are dropped with their comment. */
  def csignature_union(that: Csignature): Csignature = {
    def un[A](l1: List[(A, String)], l2: List[(A, String)]): List[(A, String)] =
      // Order of l1 is kept, and duplicates within l2 itself stay.
      l1 ::: l2.filterNot(p => l1.exists(_._1 == p._1))
    Csignature(un(sortcommentlist, that.sortcommentlist), un(opcommentlist, that.opcommentlist),
      un(proccommentlist, that.proccommentlist), un(varcommentlist, that.varcommentlist),
      un(popcommentlist, that.popcommentlist))
  }
}
