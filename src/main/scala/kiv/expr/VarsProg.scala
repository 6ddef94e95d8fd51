package kiv.expr

import kiv.prog.{Parasg1, Prog}

/** Variables of programs; vrs is the one of VarsPExpr. */
trait VarsProg { self: Prog =>
  def vrs(vars: List[Xov]): List[Xov]

  /** Adds the variables of a parallel assignment, the assigned ones and those of the right
   * sides, to vars. */
  def vrs_parasg1(vars: List[Xov]): List[Xov] = this match {
    case Parasg1(asgs) =>
      asgs.foldLeft(vars)((acc, asg) => asg.optterm.foldLeft(if (acc.contains(asg.vari)) acc else asg.vari :: acc)((a, t) => t.vrs(a)))
    case _ => vrs(vars)
  }
}
