package kiv.prog

import kiv.expr._
import kiv.util.{KivType, Typeerror}
import kiv.util.Primitive.adjoin_eq

/**
 * One assignment of a parallel assignment: x := t (Asg), x := ? (Rasg, random value) or
 * x :=? t (Casg, a value chosen from t).
 */
abstract class Assign extends KivType with ACImatchAssign with ApplyMappingAssign {
  def vari: Xov
  def asgp: Boolean = false
  def rasgp: Boolean = false
  def casgp: Boolean = false
  /** The right side of an Asg. */
  def term: PExpr = throw Typeerror(List(simpleClassName + ".term undefined"))
  /** The set of values of a Casg. */
  def chooseterm: Expr = throw Typeerror(List(simpleClassName + ".chooseterm undefined"))
  /** The right side, if the assignment has one. */
  def optterm: Option[PExpr]
  /** The free variables of the right side. */
  def free_assignterm: List[Xov] = optterm.map(_.free).getOrElse(Nil)

  /** The assignment with its right side linearized (see LinearizeProg). */
  def linrize: Assign = this match {
    case Asg(x, t) => val st = t.linrize; if (st eq t) this else Asg(x, st)
    case Casg(x, t) => val st = t.linrize; if (st eq t) this else Casg(x, st)
    case _ => this
  }

  /** The right side of an Asg, as expression. */
  def termAsExpr: Expr = term.toExpr

  /** The assigned variable is added first, then the variables of the right side. */
  def allvrs(vars: List[Xov]): List[Xov] = {
    val vars1 = adjoin_eq(vari, vars)
    optterm match {
      case Some(t) => t.allvrs(vars1)
      case None => vars1
    }
  }
}
