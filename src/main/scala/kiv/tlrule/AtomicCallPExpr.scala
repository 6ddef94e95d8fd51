package kiv.tlrule

import kiv.expr.{Expr, PAp, PExpr}
import kiv.prog._

/** Atomic call functions on expressions and programs. */
trait AtomicCallPExpr {
  self: PExpr =>

  /** Some statement of the program (the program itself included) satisfies p. */
  private def exists_stm(p: Prog => Boolean): Boolean = {
    def ex(pe: PExpr): Boolean = pe match {
      case prog: Prog =>
        var found = p(prog)
        if (!found) prog.mapsubprogs(sub => { found = found || ex(sub); sub })
        found
      case pa: PAp => ex(pa.pfct) || pa.ptermlist.exists(ex)
      case _: Expr => false
    }
    ex(self)
  }

  /**
   * The program terminates without anything to show: it has no loops, no calls, no choose, no
   * await and no abort.
   */
  def trivially_terminates: Boolean = !exists_stm {
    case _: AnyWhile | _: Loop | _: Pstar | _: Call | _: Bcall | _: Precall | _: AnyChoose | _: Await | Abort => true
    case _ => false
  }

  /** The program throws no exception: it has no throw and calls no procedure (which might throw). */
  def has_no_exceptions: Boolean = !exists_stm {
    case _: Throw0 | _: Call | _: Bcall | _: Precall => true
    case _ => false
  }
}
