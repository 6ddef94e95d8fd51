package kiv.proofreuse

import kiv.expr.PExpr

trait MakePolymorphicPExpr {
  self: PExpr =>

  /** The expression or program with its element sorts and operations made polymorphic (see MakePolymorphic). */
  def mk_polymorphic(elemna: String): this.type = ???
}
