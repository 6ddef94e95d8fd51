package kiv.dataasm

import kiv.expr.PExpr
import kiv.prog.AtomicMoverType

/** Atomic blocks that match atomic are movers of type movertype. */
case class AtomicReduction(atomic: PExpr, movertype: AtomicMoverType) extends Reduction
