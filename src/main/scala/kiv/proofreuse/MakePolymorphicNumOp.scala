package kiv.proofreuse

import kiv.expr.{NumOp, Numint, Numstring, Op, OpXovConstrs}
import kiv.signature.GlobalSig
import kiv.util.ScalaExtensions._
import MakePolymorphic._

trait MakePolymorphicNumOp {
  self: NumOp =>

  /**
   * The operation with its element sorts made polymorphic (see MakePolymorphic), its symbol
   * without the marker characters of heapauxmap. With withcurrentsig, an operation of the current
   * signature (the polymorphic one) that the new type instantiates is taken.
   */
  def make_polymorphic(elemna: String): NumOp = this match {
    case Op(sym, typ, prio, optdomain) =>
      val polysym = heapauxmap.getOrElse(sym, sym)
      val polytyp = typ.make_polymorphic(elemna)
      val current = if (withcurrentsig) GlobalSig.current_sig_entries(polysym).filterType[Op].find(_.typ.match_type(polytyp).isDefined) else None
      current.getOrElse(OpXovConstrs.mkcachedop(polysym, polytyp, prio, optdomain.map(_.mk_polymorphic(elemna))))
    case Numint(n, typ) => Numint(n, typ.make_polymorphic(elemna))
    case Numstring(s, typ) => Numstring(s, typ.make_polymorphic(elemna))
    case _ => this
  }
}
