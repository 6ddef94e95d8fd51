package kiv.smt

import kiv.expr.{NumOp, Op, TyCo}

/** A constructor of a data type, with its selectors if it has some. */
case class Constructor(constrop: NumOp, selectors: Option[List[Op]]) {
  /** Constructors without arguments. */
  def isConst: Boolean = !constrop.typ.funtypep
  /** The sort the constructor builds. */
  def sort: TyCo = (if (constrop.typ.funtypep) constrop.typ.typ else constrop.typ).toSort
}
