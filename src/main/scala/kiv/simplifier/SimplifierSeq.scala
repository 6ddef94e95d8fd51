package kiv.simplifier

import kiv.expr.{Expr, NumOp, Op}
import kiv.proof.Seq
import kiv.util.Basicfuns.fail

/** Sequents seen as laws of the ACI list: associativity, commutativity, identity, absorption, cancellation, reflexivity. */
trait SimplifierSeq { self: Seq =>

  /** The single equation of |- l = r, or None. */
  private def single_eq: Option[(Expr, Expr)] =
    if (ant.isEmpty && suc.length == 1 && suc.head.eqp) Some((suc.head.term1, suc.head.term2)) else None

  def optget_assocseq: Option[(Op, Csimprule)] = SeqWithFeatures.optget_binlaw(this, SeqWithFeatures.assoc_law)
  def optget_commseq: Option[(Op, Csimprule)] = SeqWithFeatures.optget_binlaw(this, SeqWithFeatures.comm_law)

  /** f(x, e) = x (right identity, flag true) or f(e, x) = x (left identity): the operation, e and the side. */
  def optget_idseq: Option[(Op, NumOp, Boolean, Csimprule)] = single_eq.flatMap { case (l, r) =>
    SeqWithFeatures.fop(l).flatMap { f =>
      val (a, b) = (l.termlist.head, l.termlist(1))
      if (b.xovp && a.instopp && r == b) Some((f, a.rawop, false, Csimpseq(this)))
      else if (a.xovp && b.instopp && r == a) Some((f, b.rawop, true, Csimpseq(this)))
      else None
    }
  }

  /** f(x, a) = a (right absorber, flag true) or f(a, x) = a: the operation, a and the side. */
  def optget_absorberseq: Option[(Op, NumOp, Boolean, Csimprule)] = single_eq.flatMap { case (l, r) =>
    SeqWithFeatures.fop(l).flatMap { f =>
      val (a, b) = (l.termlist.head, l.termlist(1))
      if (a.xovp && b.instopp && r == b) Some((f, b.rawop, true, Csimpseq(this)))
      else if (b.xovp && a.instopp && r == a) Some((f, a.rawop, false, Csimpseq(this)))
      else None
    }
  }

  /**
   * f(x, y) = f(x, z) <-> y = z (left cancellative, flag false) or f(y, x) = f(z, x) <-> y = z
   * (right cancellative, flag true).
   */
  def optget_cancellativeseq: Option[(Op, Boolean, Csimprule)] =
    if (ant.nonEmpty || suc.length != 1 || !suc.head.equivp) None
    else {
      val (lhs, rhs) = (suc.head.fma1, suc.head.fma2)
      if (!lhs.eqp || !rhs.eqp) None
      else {
        val (t1, t2) = (lhs.term1, lhs.term2)
        val (y, z) = (rhs.term1, rhs.term2)
        (SeqWithFeatures.fop(t1), SeqWithFeatures.fop(t2)) match {
          case (Some(f), Some(g)) if f == g && y.xovp && z.xovp && y != z =>
            if (t1.termlist.head == t2.termlist.head && t1.termlist(1) == y && t2.termlist(1) == z) Some((f, false, Csimpseq(this)))
            else if (t1.termlist(1) == t2.termlist(1) && t1.termlist.head == y && t2.termlist.head == z) Some((f, true, Csimpseq(this)))
            else None
          case _ => None
        }
      }
    }

  /** |- p(x, x) (reflexive, flag true) or |- ¬ p(x, x) (irreflexive, flag false). */
  def optget_reflexiveseq: Option[(Op, Boolean, Csimprule)] = {
    def refl(phi: Expr): Option[Op] =
      if (phi.app && phi.fct.instopp && phi.fct.rawop.isInstanceOf[Op] && !phi.eqp && phi.termlist.length == 2 &&
          phi.termlist.head.xovp && phi.termlist.head == phi.termlist(1)) Some(phi.fct.rawop.asInstanceOf[Op])
      else None
    if (ant.isEmpty && suc.length == 1)
      refl(suc.head).map((_, true, Csimpseq(this): Csimprule))
        .orElse(if (suc.head.negp) refl(suc.head.fma).map((_, false, Csimpseq(this): Csimprule)) else None)
    else if (ant.length == 1 && suc.isEmpty) refl(ant.head).map((_, false, Csimpseq(this): Csimprule))
    else None
  }
}
