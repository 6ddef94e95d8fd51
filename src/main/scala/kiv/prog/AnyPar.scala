package kiv.prog

import kiv.expr.PExpr

/**
 * The parallel compositions without labels (asynchronous, synchronous, and the r-variant).
 */
trait AnyPar extends BinaryProg {
  /** The same kind of composition with other parts; this when both are the same objects. */
  def AnyPar(sprog1: PExpr, sprog2: PExpr): Prog = BinaryProg(sprog1, sprog2)
  def AnyPar_noeqcheck(sprog1: PExpr, sprog2: PExpr): Prog = BinaryProg_noeqcheck(sprog1, sprog2)
}

object AnyPar {
  def unapply(par: AnyPar): Some[(PExpr, PExpr)] = Some((par.prog1, par.prog2))
}
