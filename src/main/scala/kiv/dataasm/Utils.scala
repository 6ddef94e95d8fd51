package kiv.dataasm

import kiv.expr.PExpr
import kiv.prog.{Annotated, Atomic, Labeled3, Parasg1, Skip}

object Utils {

  /** The program is one step of a concurrent ASM: an atomic block, skip or a parallel assignment (possibly labelled). */
  def isSinglestep(prog: PExpr): Boolean = prog match {
    case Atomic(_, _, _) | Skip | Parasg1(_) => true
    case Annotated(_, _, _, Some(body)) => isSinglestep(body)
    case Labeled3(_, _, _, _, Some(body)) => isSinglestep(body)
    case _ => false
  }
}
