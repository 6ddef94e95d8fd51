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
}
