package kiv.proofreuse

import kiv.expr.Type

trait MakePolymorphicType {
  self: Type =>

  /** The type with the element sorts (see MakePolymorphic) replaced by type variables. */
  def make_polymorphic(elemna: String): Type = ???
  def mk_polymorphic(elemna: String): Type = make_polymorphic(elemna)
}
