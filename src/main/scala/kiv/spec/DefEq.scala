package kiv.spec

import kiv.expr.{Type, Xov}
import kiv.signature.GlobalSig

/** The equality on argtype, when it is defined recursively. */
case class DefEq(argtype: Type) extends AnyDefOp {
  def typ: Type = Type.mkfuntype(List(argtype, argtype), GlobalSig.bool_type)
  def apply_morphism(morph: Morphism): AnyDefOp = DefEq(argtype.ap_morphism(morph))
  def apply_mapping(mapp: Mapping, genvars: List[Xov], actvars: List[Xov]): List[AnyDefOp] =
    argtype.ap_hmap(mapp.sortmap).map(DefEq(_))
}
