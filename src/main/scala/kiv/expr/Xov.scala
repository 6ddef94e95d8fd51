package kiv.expr

import kiv.signature.Sigentry

/**
 * A variable: its symbol, its type, and whether it is flexible (may change its value over time,
 * as program and temporal logic variables do) or static.
 */
@SerialVersionUID(123L)
case class Xov(override val xovsym: Symbol, override val typ: Type, override val flexiblep: Boolean)
  extends Expr with Sigentry with AcmatchXov with ACImatchXov {
  def entrysym: Symbol = xovsym
  override def xovp: Boolean = true
  override def vari: Xov = this
  /** The symbol without trailing digits and underscores (x for x_12), the stem for new names. */
  def prefixsym: Symbol = {
    val stem = xovsym.name.reverse.dropWhile(c => c.isDigit || c == '_').reverse
    if (stem.isEmpty) xovsym else Symbol(stem)
  }
  /** The variable of the same type and flexibility named by prefixsym. */
  def prefixvar: Xov = if (prefixsym eq xovsym) this else Xov(prefixsym, typ, flexiblep)
  override def toString: String = "Xov(" + xovsym.name + ")"
}
