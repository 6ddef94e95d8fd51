package kiv.prog

import kiv.expr.PExpr

/**
 * Programs built from two programs by a binary operator: composition, the nondeterministic
 * choices and the parallel compositions without labels.
 */
trait BinaryProg extends Prog {
  /** The operator as written between the two programs. */
  def binaryop: String
  /** The same kind of program with other parts; this when both parts are the same objects. */
  def BinaryProg(sprog1: PExpr, sprog2: PExpr): Prog =
    if ((sprog1 eq prog1) && (sprog2 eq prog2)) this else BinaryProg_noeqcheck(sprog1, sprog2)
  /** The same kind of program with other parts, always a new object. */
  def BinaryProg_noeqcheck(sprog1: PExpr, sprog2: PExpr): Prog
  override def subpexprs: List[PExpr] = List(prog1, prog2)
}

object BinaryProg {
  def unapply(bp: BinaryProg): Some[(String, PExpr, PExpr)] = Some((bp.binaryop, bp.prog1, bp.prog2))
}
