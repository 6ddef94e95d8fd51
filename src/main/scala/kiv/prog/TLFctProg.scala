package kiv.prog

import kiv.expr._
import kiv.util.Primitive.detunion

/**
 * Temporal-logic tests on programs (see TLFctPExpr).
 */
trait TLFctProg { self: Prog =>

  /** The direct parts of the program that are programs (see Prog.mapsubprogs). */
  private def subprogs: List[PExpr] = {
    val parts = scala.collection.mutable.ListBuffer[PExpr]()
    self.mapsubprogs(pe => { parts += pe; pe })
    parts.toList
  }

  /**
   * The procedures that may be called before the program takes a step: those called by the
   * statements that take no step of their own (all constructs except the interval-temporal ones,
   * assignments, await and formulas as programs, which take a step).
   */
  def calledprocs_without_step: List[Proc] = self match {
    case Call(proc, apl) => detunion(List(proc), apl.avalueparams.foldLeft(List[Proc]())((ps, p) => detunion(ps, p.calledprocs_without_step)))
    case Bcall(proc, apl, _) => detunion(List(proc), apl.avalueparams.foldLeft(List[Proc]())((ps, p) => detunion(ps, p.calledprocs_without_step)))
    case _: Itlif0 | _: Itlwhile | _: Itllet | _: Itlchoose | _: Itlpor | _: Parasg1 | _: Await | _: Exprprog => Nil
    case _ => subprogs.foldLeft(List[Proc]())((ps, p) => detunion(ps, p.calledprocs_without_step))
  }

  /**
   * The program never blocks: it has no await or atomic step with a condition other than true, no
   * blocked program, no when, and the procedures it calls (with the declarations pdecls; okprocs
   * are already known to be nonblocking) do not block either.
   */
  def nonblockingp(pdecls: List[Procdecl], okprocs: List[Proc]): Boolean = self match {
    case Pblocked | _: When | _: Precall => false
    case Await(bxp) => bxp.truep
    case Atomic(_, bxp, prog) => bxp.truep && prog.nonblockingp(pdecls, okprocs)
    case call @ (_: Call | _: Bcall) =>
      val proc = call.proc
      call.apl.avalueparams.forall(_.nonblockingp(pdecls, okprocs)) &&
        (okprocs.exists(_ eq proc) ||
          pdecls.find(_.proc eq proc).exists(pd => pd.prog.nonblockingp(pdecls, proc :: okprocs)))
    case _ => subprogs.forall(_.nonblockingp(pdecls, okprocs))
  }

  /** A program of dynamic logic: none of its parts is a construct of interleaved programs. */
  def DLp: Boolean = self match {
    case _: IntPar | _: AnyPar | _: Await | _: Atomic | _: Forall | _: Pstar | _: When | Pblocked |
         _: Itlif0 | _: Itlwhile | _: Itllet | _: Itlchoose | _: Itlpor | _: Labeled3 => false
    case _ => subprogs.forall(_.DLp)
  }
  def seqprogp: Boolean = DLp
}
