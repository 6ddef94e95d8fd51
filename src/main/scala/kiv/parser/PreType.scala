package kiv.parser

import kiv.signature.GlobalSig
import kiv.util.KivType

/**
 * A type as written in the text (or made from a type for the printer): a type application, a type
 * variable or a system type variable that type inference introduces.
 */
abstract class PreType extends KivType with SourceLocation {
  /** The type constructors occurring in the type, outermost first. */
  def pretycos: List[PreTyCo] = this match {
    case PreTyAp(pretyco, args) => pretyco :: args.flatMap(_.pretycos)
    case _ => Nil
  }

  /** The locations of the written type constructors. */
  def pretycolocs: List[Location] = pretycos map (_.pretycoloc) filter (loc => loc != ZeroLocation)

  def pretyovs: List[PreTyOv] = this match {
    case tv: PreTyOv => List(tv)
    case PreTyAp(_, args) => args.flatMap(_.pretyovs).distinct
    case _ => Nil
  }

  def systyovs: List[PreSysTyOv] = this match {
    case stv: PreSysTyOv => List(stv)
    case PreTyAp(_, args) => args.flatMap(_.systyovs).distinct
    case _ => Nil
  }

  /** The type constructor of a type application (null for type variables). */
  def pretyco: PreTyCo = null

  def pretypeargs: List[PreType] = Nil

  /** Equality of types that ignores where they are written. */
  def pretype_equals(other: PreType): Boolean = (this, other) match {
    case (PreTyAp(tc1, args1), PreTyAp(tc2, args2)) =>
      tc1.pretycosym == tc2.pretycosym && args1.length == args2.length &&
        (args1 zip args2).forall { case (a1, a2) => a1 pretype_equals a2 }
    case (PreTyOv(sym1, _), PreTyOv(sym2, _)) => sym1 == sym2
    case (PreSysTyOv(n1), PreSysTyOv(n2)) => n1 == n2
    case _ => false
  }
}

object PreType {
  /** The type constructor of function types. */
  lazy val PreFunTyCo: PreTyCo = PreTyCo(GlobalSig.FunTyCo.tycosym, GlobalSig.FunTyCo.tycoarity)
}
