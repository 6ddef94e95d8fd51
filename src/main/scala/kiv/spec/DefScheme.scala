package kiv.spec

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.Seq
import kiv.util.{KivType, Primitive}

/**
 * An axiom read as a definition: under the conditions conds, defop applied to the parameter
 * lists params is rhs; origax is the axiom.
 */
case class DefScheme(conds: List[Expr], defop: Op, params: List[List[Expr]], rhs: Expr, origax: Seq) extends KivType {
  /** all variables of the conditions, parameters and right side */
  def avars: List[Xov] = Primitive.detunionmap_eq((e: Expr) => e.free, conds ::: params.flatten ::: List(rhs))

  /** the constraint that the parameters match this scheme and its conditions hold */
  def toDefConstraint: DefConstraint = DefConstraint(avars, avars, params.flatten, conds)
}
