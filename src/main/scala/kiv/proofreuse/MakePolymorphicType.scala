package kiv.proofreuse

import kiv.expr.{TyAp, Type}
import kiv.signature.GlobalSig
import MakePolymorphic._

trait MakePolymorphicType {
  self: Type =>

  /**
   * The type with the element sorts (see MakePolymorphic) replaced by type variables: the sort
   * elemname and the element sort elemna of the specification become the type variable a, a
   * container sort of one element type (e.g. set) becomes the container of a (set(a)), and the
   * container sorts of container1types, container2types and container3types become their
   * containers of the element types given there (natset becomes set(nat)).
   */
  def make_polymorphic(elemna: String): Type = this match {
    case TyAp(tyco, Nil) =>
      val name = tyco.tycosym.name
      if (name == elemname || (nocell(elemna) != "" && name == nocell(elemna))) GlobalSig.typevara
      else if (containerofelemtype.contains(name)) mkty1(name, GlobalSig.typevara)
      else container1types.find(_._1 == name).map(c => mkty1(c._2, c._3))
        .orElse(container2types.find(_._1 == name).map(c => mkty2(c._2, c._3, c._4)))
        .orElse(container3types.find(_._1 == name).map(c => mkty3(c._2, c._3, c._4, c._5)))
        .getOrElse(this)
    case TyAp(tyco, tys) => Type.mktyap(tyco, tys.map(_.make_polymorphic(elemna)))
    case _ => this
  }
  def mk_polymorphic(elemna: String): Type = make_polymorphic(elemna)
}
