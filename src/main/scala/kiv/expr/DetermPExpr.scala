package kiv.expr

import kiv.prog._

trait DetermPExpr { self: PExpr =>

  /**
   * Is the program deterministic? Expressions are; choose, nondeterministic or, iteration (*),
   * interleaving and forall, random and choose assignments, random declarations and calls of
   * nondeterministic procedures are not. Any other program is deterministic if its parts are.
   */
  def determp: Boolean = self match {
    case _: Expr => true
    case PAp(pfct, ptermlist) => pfct.determp && ptermlist.forall(_.determp)
    case _: AnyChoose | _: AnyPor | _: AnyPar | _: Pstar | _: IntPar | _: Forall => false
    case Parasg1(asgs) if asgs.exists(asg => asg.rasgp || asg.casgp) => false
    case let: AnyLet if let.vdl.exists(_.rvardeclp) => false
    case Call(proc, _) if !proc.determp => false
    case Bcall(proc, _, _) if !proc.determp => false
    case prog: Prog =>
      var determ = true
      prog.mapsubprogs { sub => if (determ && !sub.determp) determ = false; sub }
      determ
    case _ => true
  }
}
