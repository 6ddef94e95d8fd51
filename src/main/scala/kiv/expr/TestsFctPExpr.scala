package kiv.expr

import kiv.prog.{Proc, Procdecl}

/** Tests on expressions and programs; see TestsFctExpr and TestsFctProg. */
trait TestsFctPExpr { self: PExpr =>
  /** Adds the procedures called (transitively, with the declarations apdl) to doneprocs. */
  def rec_called(doneprocs: List[Proc], apdl: List[Procdecl], failonloop: Boolean): List[Proc]
  /** Does the statement call no procedures outside alreadycalled (and contain no loops)? */
  def is_flat_stm(alreadycalled: List[Proc], apdl: List[Procdecl]): Boolean
}
