package kiv.proofreuse

import kiv.expr.NumOp

trait MakePolymorphicNumOp {
  self: NumOp =>

  /** The operation with its element sorts made polymorphic (see MakePolymorphic). */
  def make_polymorphic(elemna: String): NumOp = ???
}
