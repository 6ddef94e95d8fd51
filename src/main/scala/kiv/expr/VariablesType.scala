/*
 * Derives, for a type, the symbols it uses and a readable string; non-sort types merge the symbols
 * of their `typ` and `typelist` through `Variables.sig_ops_of_typelist`.
 */
package kiv.expr

import kiv.util._
import Primitive._

trait VariablesType { self: Type =>
  def sig_ops_of_type: List[Symbol] =
    if (sortp) List(toSort.sortsym)
    else detunion_eq(self.typ.sig_ops_of_type,
      Variables.sig_ops_of_typelist(self.typelist))

  /** No guarantees for correctness - the representation is just intended to be recognizeable
    */
  def typestring: String = this match {
    case TyOv(si) => "'" + si.name
    // This case must precede the general `TyAp` case so that a constructor without arguments
    // prints as its bare name, not with empty "()".
    case TyAp(tyco, Nil) => tyco.sortsym.name
    case Funtype(argtys, targettype) => "(" + (argtys map (_.typestring) mkString " \u00d7 ") + " \u2192 " + targettype.typestring + ")"
    case Tupletype(tys) => tys map (_.typestring) mkString("(", ", ", ")")
    case TyAp(tyco, tyargs) => tyco.sortsym.name + (tyargs map (_.typestring) mkString("(", ", ", ")"))
  }
}
