package kiv.spec

import kiv.expr.{NumOp, Op}
import kiv.util.{KivType, Typeerror}

/**
 * A constructor of a data sort: the constructor (a numeral for numeral constructors), its
 * selectors, its comment, and its test predicate with the comment of that, if any.
 */
case class Constructordef(constructorop: NumOp, selectorlist: List[Selector], constructorcomment: String,
                          optconstructorprd: Option[(Op, String)]) extends KivType with MorphismFctConstructordef {
  def hasprd: Boolean = optconstructorprd.isDefined
  def constructorprd: Op = optconstructorprd.getOrElse(throw Typeerror(List("Constructor " + constructorop + " has no test predicate")))._1
  def constructorprdcomment: String = optconstructorprd.map(_._2).getOrElse("")
  /** the constructor as an operation (none for a numeral) */
  def constructoroplist: List[Op] = constructorop match {
    case op: Op => List(op)
    case _ => Nil
  }
}
