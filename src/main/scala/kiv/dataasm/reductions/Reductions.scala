package kiv.dataasm.reductions

import kiv.dataasm.{ProcedureReduction, Reduction}
import kiv.printer.Prettyprint.xformat
import kiv.prog.Proc
import kiv.signature.Csignature
import kiv.spec.{DataASMReductionOption, DataASMReductionSpec6, DataASMRenamingSpec, DataASMSpec7, ReducedDataASMSpec, Spec}
import kiv.util.Typeerror

/** The reduction specifications of data ASMs ("asm reduction"). */
object Reductions {

  /** The data ASM of a specification that may be reduced: a data ASM, a reduced or a renamed one. */
  def reducible_dataasm(spec: Spec): Option[DataASMSpec7] = spec match {
    case s: DataASMSpec7 => Some(s)
    case s: ReducedDataASMSpec => Some(s.reduceddataasm)
    case s: DataASMRenamingSpec => Some(s.renamedASM)
    case _ => None
  }

  /**
   * The reduction of the data ASM of basespec: the variables of csig, the calls of inlinecalls to
   * inline and the reductions (movers), which the reduced data ASMs built on it use. The ASM must be
   * concurrent with a thread id, the procedures named must be its operations, and no procedure may
   * be given two mover types. The mover types are claims that the reduced ASMs rest on; they get no
   * proof obligations here.
   */
  def mkdataasmreductionspec(specname: String, basespec: Spec, csig: Csignature, inlinecalls: List[Proc],
                             reductions: List[Reduction], options: List[DataASMReductionOption]): DataASMReductionSpec6 = {
    val dataasm = reducible_dataasm(basespec).getOrElse(
      throw Typeerror(xformat("Base specification of a Data ASM reduction must be a Data ASM specification, but ~A is not.", basespec.specname)))
    if (dataasm.threadid.isEmpty)
      throw Typeerror(xformat("Data ASM ~A has no thread id and cannot be reduced.", dataasm.name))
    val procs = dataasm.opdecls.map(_.declprocdecl.proc)
    for (proc <- inlinecalls ++ reductions.collect { case r: ProcedureReduction => r.proc } if !procs.contains(proc))
      throw Typeerror(xformat("Procedure ~A is no operation of Data ASM ~A.", proc, dataasm.name))
    val procreductions = reductions.collect { case r: ProcedureReduction => r.proc }
    for (proc <- procreductions.diff(procreductions.distinct).headOption)
      throw Typeerror(xformat("Procedure ~A is given more than one mover type.", proc))
    DataASMReductionSpec6(specname, basespec, dataasm.availablesubmachines_direct, csig.varcommentlist, dataasm, inlinecalls,
      reductions, options, Nil, Nil, Nil, Nil)
  }
}
