package kiv.mvmatch

import kiv.prog.Prog

/** Patterns of programs. */
trait PatProg extends PatPExpr with Pat[Prog] {
  override def patprogp: Boolean = true
}
