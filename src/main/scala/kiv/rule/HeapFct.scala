package kiv.rule

import kiv.expr.{All, Ap, Expr, Op, Type}
import kiv.prog.{Asg, Assign}
import kiv.spec.Spec

/** Heap (separation) functions of the heap variant of the assignment rules. */
object HeapFct {
  /**
   * The congruence operations of the data specification (those whose first argument is a heap):
   * its binary predicates over two arguments of one and the same sort (a sort without type
   * arguments, the heap sort) that an axiom of the specification declares reflexive, `⊦ p(x, x)`
   * (possibly under an all quantifier) with a variable x. The assignment rules put p(h, t) in place
   * of the equation h = t of an assignment h := t to a variable of that sort, which is sound since
   * h = t implies p(h, t) by the axiom.
   */
  def congops_of_spec(spec: Spec): List[Op] = {
    def reflexive_op(fma: Expr): Option[Op] = fma match {
      case All(_, body) => reflexive_op(body)
      case Ap(f, List(x, y)) if f.instopp && x.xovp && x == y => f.optop
      case _ => None
    }
    val reflops = spec.specaxioms.filter(_.ant.isEmpty).flatMap(ax => ax.suc match {
      case List(fma) => reflexive_op(fma).toList
      case _ => Nil
    })
    spec.specsignature.prdlist.filter(op => op.typ.typelist match {
      case List(s1, s2) => s1.sortp && s1 == s2 && reflops.contains(op)
      case _ => false
    })
  }

  /**
   * The heap references an assignment to a heap variable writes: (reference, heap) pairs. A write
   * is an application of an operation that gives a heap of the variable's sort from a heap (its first
   * argument) and a reference (its second argument), such as an update h[r, v]; in nested writes the
   * heap is the one the innermost write starts from. Other assignments write no reference.
   */
  def hr_of_asg(asg: Assign): List[(Expr, Expr)] = {
    val heapty: Type = asg.vari.typ
    def write_args(t: Expr): Option[(Expr, Expr)] = t match {
      case Ap(f, heap :: ref :: _) if f.opp && t.typ == heapty && heap.typ == heapty => Some((heap, ref))
      case _ => None
    }
    def base_heap(t: Expr): Expr = write_args(t).map(hr => base_heap(hr._1)).getOrElse(t)
    def writes(t: Expr): List[(Expr, Expr)] = write_args(t) match {
      case Some((heap, ref)) => (ref, base_heap(heap)) :: writes(heap)
      case None => Nil
    }
    asg match {
      case Asg(_, t) if t.exprp => writes(t.toExpr)
      case _ => Nil
    }
  }

  /** The terms equal to the term by the equations (its equality closure, itself included). */
  def eqclos(term: Expr, eqs: List[Ap]): List[Expr] = {
    @scala.annotation.tailrec
    def close(found: List[Expr]): List[Expr] = {
      val more = eqs.flatMap(eq => {
        val (t1, t2) = (eq.termlist.head, eq.termlist(1))
        if (found.contains(t1) && !found.contains(t2)) List(t2)
        else if (found.contains(t2) && !found.contains(t1)) List(t1)
        else Nil
      }).distinct
      if (more.isEmpty) found else close(found ++ more)
    }
    close(List(term))
  }

  /**
   * Whether the antecedent application is a separation formula for the reference in one of the
   * heaps: a predicate application that has the reference and one of the heaps among its arguments
   * (such as r ∈ h).
   */
  def is_sepfma_for(fma: Ap, ref: Expr, heaps: List[Expr]): Boolean =
    fma.termlist.contains(ref) && fma.termlist.exists(heaps.contains)
}
