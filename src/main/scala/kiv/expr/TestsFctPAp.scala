package kiv.expr

import kiv.prog.{Proc, Procdecl}

/** Tests on applications of program expressions: over all parts. */
trait TestsFctPAp { self: PAp =>
  def rec_called(doneprocs: List[Proc], apdl: List[Procdecl], failonloop: Boolean): List[Proc] =
    papexprs.foldLeft(doneprocs)((dprocs, pe) => pe.rec_called(dprocs, apdl, failonloop))
  def is_flat_stm(alreadycalled: List[Proc], apdl: List[Procdecl]): Boolean =
    papexprs.forall(_.is_flat_stm(alreadycalled, apdl))
}
