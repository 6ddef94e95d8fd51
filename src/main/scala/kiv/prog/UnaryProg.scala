package kiv.prog

import kiv.expr.PExpr

/**
 * Programs built from one program by an operator (star and when).
 */
trait UnaryProg extends Prog {
  /** The operator as written. */
  def unaryop: String
  /** The same kind of program with another body; this when the body is the same object. */
  def UnaryProg(sprog: PExpr): Prog = if (sprog eq prog) this else UnaryProg_noeqcheck(sprog)
  /** The same kind of program with another body, always a new object. */
  def UnaryProg_noeqcheck(sprog: PExpr): Prog
  override def subpexprs: List[PExpr] = List(prog)
}

object UnaryProg {
  def unapply(up: UnaryProg): Some[(String, PExpr)] = Some((up.unaryop, up.prog))
}
