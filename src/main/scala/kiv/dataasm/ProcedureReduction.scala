package kiv.dataasm

import kiv.prog.{AtomicMoverType, Proc}

/** Calls of proc are movers of type movertype. */
case class ProcedureReduction(proc: Proc, movertype: AtomicMoverType) extends Reduction
