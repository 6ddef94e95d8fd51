package kiv.dataasm

import kiv.expr.{Dprime, Expr, Op, Prime, Type, Xov}
import kiv.expr.ExprConstrs.OpAp
import kiv.expr.OpXovConstrs.{makecachedop_opt, mkcachedop}
import kiv.signature.GlobalSig
import kiv.spec.DataASMOption

/**
 * The RGI predicates of the data ASM name (see OptRGIprds). Each kind of predicate is named by
 * its prefix and the name of the ASM (Rely-A, ERely-A, ARely-A for the strengthened, established
 * and all relies of A); prds maps the prefixes to the predicates.
 */
case class RGIprds(prds: Map[String, Op]) extends OptRGIprds {
  def isEmpty: Boolean = false

  private def prd(kind: String, option: POFormulasOptions, nothingEstablished: Boolean): Op =
    prds(RGIprds.prefix(option, nothingEstablished) + kind)

  def getRelyPrd(option: POFormulasOptions, nothingEstablished: Boolean): Op = prd("Rely", option, nothingEstablished)
  def getGuarPrd(option: POFormulasOptions, nothingEstablished: Boolean): Op = prd("Guar", option, nothingEstablished)
  def getGuarhPrd(option: POFormulasOptions, nothingEstablished: Boolean): Op = prd("Guarh", option, nothingEstablished)
  def getInvPrd(option: POFormulasOptions, nothingEstablished: Boolean): Op = prd("Inv", option, nothingEstablished)
  def getSGuar: Op = prds("SGuar")

  def relyFma(option: POFormulasOptions, threadid: Xov, state: List[Xov], nothingEstablished: Boolean): Expr =
    OpAp(getRelyPrd(option, nothingEstablished), threadid :: state.map(Prime(_)) ::: state.map(Dprime(_)))
  def guarFma(option: POFormulasOptions, threadid: Xov, state: List[Xov], nothingEstablished: Boolean): Expr =
    OpAp(getGuarPrd(option, nothingEstablished), threadid :: state ::: state.map(Prime(_)))
  def guarhFma(option: POFormulasOptions, threadid: Xov, state: List[Xov], nothingEstablished: Boolean): Expr =
    OpAp(getGuarhPrd(option, nothingEstablished), threadid :: state ::: state.map(Prime(_)))
  def invFma(option: POFormulasOptions, threadid: Option[Xov], state: List[Xov], nothingEstablished: Boolean): Expr =
    OpAp(getInvPrd(option, nothingEstablished), threadid.toList ::: state)
  def sguarFma(threadid: Option[Xov], state: List[Xov]): Expr =
    OpAp(getSGuar, threadid.toList ::: state ::: state.map(Prime(_)))
}

object RGIprds {

  private def prefix(option: POFormulasOptions, nothingEstablished: Boolean): String = option match {
    case StrengthenedFormulas => ""
    case EstablishedFormulas => "E"
    case _ => if (nothingEstablished) "" else "A"
  }

  /**
   * The RGI predicates of the data ASM name with the given thread id and state, if its
   * invariant predicate Inv-name is declared in the current signature; the other predicates are
   * made with the same naming.
   */
  def genRGIprds(name: Symbol, options: List[DataASMOption], threadid: Option[Xov], state: List[Xov]): OptRGIprds = {
    val statetys = state.map(_.typ)
    val tidtys = threadid.toList.map(_.typ)
    def prdtype(tys: List[Type]): Type = Type.mkfuntype(tys, GlobalSig.bool_type)
    val invtype = prdtype(tidtys ::: statetys)
    val steptype = prdtype(tidtys ::: statetys ::: statetys)
    def prdname(kind: String): Symbol = Symbol(kind + "-" + name.name)
    makecachedop_opt(prdname("Inv"), invtype) match {
      case None => NoRGIprds
      case Some(_) =>
        val kinds = List("Rely", "Guar", "Guarh", "Inv")
        val prds = for (pre <- List("", "E", "A"); kind <- kinds)
          yield (pre + kind) -> mkcachedop(prdname(pre + kind), if (kind == "Inv") invtype else steptype, 0, None)
        RGIprds((("SGuar" -> mkcachedop(prdname("SGuar"), steptype, 0, None)) :: prds).toMap)
    }
  }
}
