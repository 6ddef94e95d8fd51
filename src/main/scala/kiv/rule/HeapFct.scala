package kiv.rule

import kiv.expr.{Ap, Expr, Op}
import kiv.prog.Assign
import kiv.spec.Spec

/** Heap (separation) functions of the heap variant of the assignment rules. */
object HeapFct {
  /** The congruence operations of the data specification (those whose first argument is a heap). */
  def congops_of_spec(spec: Spec): List[Op] = ???

  /** The heap references an assignment to a heap variable writes: (reference, heap) pairs. */
  def hr_of_asg(asg: Assign): List[(Expr, Expr)] = ???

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

  /** Whether the antecedent application is a separation formula for the reference in one of the heaps. */
  def is_sepfma_for(fma: Ap, ref: Expr, heaps: List[Expr]): Boolean = ???
}
