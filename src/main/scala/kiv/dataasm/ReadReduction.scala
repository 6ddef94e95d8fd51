package kiv.dataasm

import kiv.expr.Expr
import kiv.prog.AtomicMoverType

/** Reads of expr are movers of type movertype. */
case class ReadReduction(expr: Expr, movertype: AtomicMoverType) extends Reduction
