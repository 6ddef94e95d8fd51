package kiv.prog

import kiv.expr.PExpr

/**
 * Nondeterministic choice between two programs (or and or*).
 */
trait AnyPor extends BinaryProg {
  /** The same kind of choice with other parts; this when both are the same objects. */
  def AnyPor(sprog1: PExpr, sprog2: PExpr): Prog = BinaryProg(sprog1, sprog2)
  def AnyPor_noeqcheck(sprog1: PExpr, sprog2: PExpr): Prog = BinaryProg_noeqcheck(sprog1, sprog2)
}

object AnyPor {
  def unapply(por: AnyPor): Some[(PExpr, PExpr)] = Some((por.prog1, por.prog2))
}
