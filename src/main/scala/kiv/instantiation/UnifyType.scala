package kiv.instantiation

import kiv.expr.{TyOv, Type}
import kiv.printer.Prettyprint.xformat
import kiv.util.Typeerror

/** Unification and matching of types. */
trait UnifyType { self: Type =>
  /** A most general unifier of this and ty, or a Typeerror if there is none. */
  def unify_type(ty: Type): Map[TyOv, Type] =
    Unify.unify_types(this, ty, Map()).getOrElse(throw Typeerror(List(xformat("Types ~A and ~A do not unify", this, ty))))
  def unifies_type(ty: Type): Boolean = Unify.unify_types(this, ty, Map()).isDefined
  /** Instantiation of the type variables of this that gives ty, if any. */
  def typematch(ty: Type): Option[Map[TyOv, Type]] = this.mtch_type(ty, Map())
}
