package kiv.simplifier

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.Seq
import kiv.util.KivType

/**
 * A lemma with the simplifier features it is used with: "s" (simplifier rule), "as" and "ss"
 * (only in the antecedent or succedent), "ws" (weak), each with a local variant prefixed "l".
 */
case class SeqWithFeatures(seq: Seq, features: List[String]) extends KivType {

  /** The binary operation and the law, if the lemma is its associativity law f(f(x,y),z) = f(x,f(y,z)). */
  def optget_assocrule: Option[(Op, Csimprule)] = SeqWithFeatures.optget_binlaw(seq, SeqWithFeatures.assoc_law)

  /** The binary operation and the law, if the lemma is its commutativity law f(x,y) = f(y,x). */
  def optget_commrule: Option[(Op, Csimprule)] = SeqWithFeatures.optget_binlaw(seq, SeqWithFeatures.comm_law)

}

object SeqWithFeatures {
  val globalsimpfeatures: List[String] = List("s", "as", "ss", "ws")
  val localsimpfeatures: List[String] = List("ls", "las", "lss", "lws")

  def fop(t: Expr): Option[Op] =
    if (t.app && t.fct.instopp && t.termlist.length == 2 && t.fct.rawop.isInstanceOf[Op]) Some(t.fct.rawop.asInstanceOf[Op]) else None

  def assoc_law(l: Expr, r: Expr): Option[Op] =
    for (f <- fop(l); if fop(r) == Some(f);
         l1 = l.termlist.head; r2 = r.termlist(1);
         if fop(l1) == Some(f) && fop(r2) == Some(f);
         x = l1.termlist.head; y = l1.termlist(1); z = l.termlist(1);
         if List(x, y, z).forall(_.xovp) && List(x, y, z).distinct.length == 3 &&
            r.termlist.head == x && r2.termlist.head == y && r2.termlist(1) == z) yield f

  def comm_law(l: Expr, r: Expr): Option[Op] =
    for (f <- fop(l); if fop(r) == Some(f);
         x = l.termlist.head; y = l.termlist(1);
         if x.xovp && y.xovp && x != y && r.termlist.head == y && r.termlist(1) == x) yield f

  /** Recognises |- l = r (in either direction) for which law gives the operation. */
  def optget_binlaw(seq: Seq, law: (Expr, Expr) => Option[Op]): Option[(Op, Csimprule)] =
    if (seq.ant.nonEmpty || seq.suc.length != 1 || !seq.suc.head.eqp) None
    else {
      val phi = seq.suc.head
      law(phi.term1, phi.term2).orElse(law(phi.term2, phi.term1)).map(f => (f, Csimpseq(seq)))
    }
}
