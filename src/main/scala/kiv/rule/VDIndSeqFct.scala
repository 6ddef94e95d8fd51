package kiv.rule

import kiv.expr.Expr
import kiv.proof.{Goalinfo, Seq}

/** VD induction functions on sequents. */
trait VDIndSeqFct {
  self: Seq =>

  /** The VD induction hypotheses of the goal. */
  def get_vdindhyps(goalinfo: Goalinfo): List[Expr] = ???
}
