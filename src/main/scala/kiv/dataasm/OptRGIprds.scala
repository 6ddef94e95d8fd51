package kiv.dataasm

import kiv.expr.{Expr, Op, Xov}

/**
 * The RGI predicates of a data ASM, if it has them: predicates that abbreviate its rely, guarantee
 * (and the guarantee of one step, guarh), invariant and simple guarantee, for the strengthened,
 * established and all formulas (see RGIDefinitions). The accessors fail without predicates.
 */
abstract class OptRGIprds {
  def isEmpty: Boolean
  def nonEmpty: Boolean = !isEmpty

  /** The predicate for the given formulas; with nothing established, all formulas are the strengthened ones. */
  def getRelyPrd(option: POFormulasOptions, nothingEstablished: Boolean): Op
  def getGuarPrd(option: POFormulasOptions, nothingEstablished: Boolean): Op
  def getGuarhPrd(option: POFormulasOptions, nothingEstablished: Boolean): Op
  def getInvPrd(option: POFormulasOptions, nothingEstablished: Boolean): Op
  def getSGuar: Op
  def getEInv: Op = getInvPrd(EstablishedFormulas, false)
  def getAInv: Op = getInvPrd(AllFormulas, false)

  /** rely(tid, x', x''), over the primed and double primed state x */
  def relyFma(option: POFormulasOptions, threadid: Xov, state: List[Xov], nothingEstablished: Boolean): Expr
  /** guar(tid, x, x') */
  def guarFma(option: POFormulasOptions, threadid: Xov, state: List[Xov], nothingEstablished: Boolean): Expr
  /** guarh(tid, x, x') */
  def guarhFma(option: POFormulasOptions, threadid: Xov, state: List[Xov], nothingEstablished: Boolean): Expr
  /** inv(tid, x), without tid if there is no thread id */
  def invFma(option: POFormulasOptions, threadid: Option[Xov], state: List[Xov], nothingEstablished: Boolean): Expr
  /** sguar(tid, x, x') */
  def sguarFma(threadid: Option[Xov], state: List[Xov]): Expr
}
