package kiv.congruence

import kiv.expr.{Expr, InstOp, Op, Type}

import scala.collection.mutable

/**
  * A mutable map that keeps track of the constants introduced to the E-Graph.
  * From a term it is possible to get the constant that was introduced for this term.
  *
  * Call [[ConstantsMap.empty]] to create an empty instance.
  * Call [[ConstantsMap.getConst(term)]] to get the constant for the given term.
  * Call [[ConstantsMap.getOrAddConst(term)]] to get the constant for the given term if it exists, or to add a new constant.
  */
case class ConstantsMap(private val map: mutable.Map[Expr, InstOp]) extends AnyVal {
  /** Return the constant for the given term if it exists, or add a new constant for it if it does not exist. */
  def getOrAddConst(expr: Expr): Expr = {
    // The lookup before insertion makes a repeated term always get the same constant.
    map.get(expr) match {
      case Some(op) => op
      case None =>
        // The id is the size before insertion, so constants are numbered 0, 1, 2, ... in insertion
        // order. They stay distinct because entries are never removed here.
        val newConst = ConstantsMap.initConst(map.size, expr.typ)
        map += (expr -> newConst)
        newConst
    }
  }

  /** Returns true iff nothing was added to the constants map. */
  def isEmpty: Boolean = map.isEmpty

  /** Return the constant for the given term if it exists. */
  def getConst(term: Expr): Option[InstOp] = {
    map.get(term)
  }
}

object ConstantsMap {
  /** Creates an empty const map */
  def empty = new ConstantsMap(mutable.Map())

  private def constName(id: Int) = "~CC " + id

  /** Creates a new const. Use with [[id]] = [[map.size]] to get a const for a new term */
  private def initConst(id: Int, typ: Type): InstOp = {
    // The constant is nullary and gets the term's type, so it can stand in for the term.
    InstOp(Op(Symbol(constName(id)), typ, 0, None), typ)
  }
}
