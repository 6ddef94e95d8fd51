package kiv.tl

import kiv.expr.PAp
import kiv.prog.{Proc, Procdecl}
import kiv.util.Primitive.detunion

/**
 * Mixed into PAp: an application of program expressions calls what its parts call.
 */
trait TLFctPAp {
  this: PAp =>

  def calledprocs_without_step: List[Proc] =
    (pfct :: ptermlist).foldLeft(List[Proc]())((procs, pexpr) => detunion(procs, pexpr.calledprocs_without_step))

  def nonblockingp(pdecls: List[Procdecl], okprocs: List[Proc]): Boolean =
    (pfct :: ptermlist).forall(_.nonblockingp(pdecls, okprocs))
}
