/*
 * Stands for a data ASM with no RGI predicates: it reports itself empty, and every predicate
 * accessor and formula builder throws a Typeerror through none, so callers must check isEmpty or
 * nonEmpty first.
 */
package kiv.dataasm

import kiv.expr.{Expr, Op, Xov}
import kiv.util.Typeerror

/** A data ASM without RGI predicates: its rely, guarantee and invariant are given by formulas. */
case object NoRGIprds extends OptRGIprds {
  def isEmpty: Boolean = true
  /**
   * Returning Nothing lets each accessor type as Op or Expr; the message names the missing kind,
   * e.g. none("rely") gives "Internal error: no RGI predicate rely".
   */
  private def none(what: String): Nothing = throw Typeerror("Internal error: no RGI predicate " + what)
  def getRelyPrd(option: POFormulasOptions, nothingEstablished: Boolean): Op = none("rely")
  def getGuarPrd(option: POFormulasOptions, nothingEstablished: Boolean): Op = none("guarantee")
  def getGuarhPrd(option: POFormulasOptions, nothingEstablished: Boolean): Op = none("guarh")
  def getInvPrd(option: POFormulasOptions, nothingEstablished: Boolean): Op = none("invariant")
  def getSGuar: Op = none("simple guarantee")
  def relyFma(option: POFormulasOptions, threadid: Xov, state: List[Xov], nothingEstablished: Boolean): Expr = none("rely")
  def guarFma(option: POFormulasOptions, threadid: Xov, state: List[Xov], nothingEstablished: Boolean): Expr = none("guarantee")
  def guarhFma(option: POFormulasOptions, threadid: Xov, state: List[Xov], nothingEstablished: Boolean): Expr = none("guarh")
  def invFma(option: POFormulasOptions, threadid: Option[Xov], state: List[Xov], nothingEstablished: Boolean): Expr = none("invariant")
  def sguarFma(threadid: Option[Xov], state: List[Xov]): Expr = none("simple guarantee")
}
