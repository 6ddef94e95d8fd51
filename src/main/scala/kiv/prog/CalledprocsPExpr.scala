package kiv.prog

import kiv.expr._

/**
 * Collecting called procedures (see CalledprocsProg) in expressions and applications: the calls
 * are those of the programs inside (of program formulas and of the parts of an application).
 * Prog overrides these with the walk of CalledprocsProg.
 */
trait CalledprocsPExpr { self: PExpr =>

  private def parts: List[PExpr] = self match {
    case pa: PAp => pa.pfct :: pa.ptermlist
    case e: Expr =>
      if (e.boxp || e.diap || e.sdiap || e.rgboxp || e.rgdiap) List(e.prog, e.fma)
      else if (e.varprogexprp) List(e.prog)
      else if (e.app) e.fct :: e.termlist
      else if (e.allp || e.exp || e.lambdap) List(e.fma)
      else Nil
    case _ => Nil
  }

  def calledprcs(): Unit = parts.foreach(_.calledprcs())

  def clls(): Unit = parts.foreach(_.clls())

  /**
   * The program with each call bounded by bound: a call becomes a bounded call with that counter.
   * Parts without programs are left unchanged.
   */
  def bound_calls_of_prog(bound: Expr): PExpr = self match {
    case Call(proc, apl) => Bcall(proc, apl, bound)
    case p: Prog => p.mapsubprogs(_.bound_calls_of_prog(bound))
    case pa: PAp => PAp(pa.pfct.bound_calls_of_prog(bound), pa.ptermlist.map(_.bound_calls_of_prog(bound)))
    case _ => self
  }
}
