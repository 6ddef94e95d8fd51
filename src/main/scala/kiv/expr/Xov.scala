package kiv.expr

import kiv.mvmatch.PatExpr
import kiv.signature.Sigentry

/**
 * A variable: its symbol, its type, and whether it is flexible (may change its value over time,
 * as program and temporal logic variables do) or static.
 */
@SerialVersionUID(123L)
case class Xov(override val xovsym: Symbol, override val typ: Type, override val flexiblep: Boolean)
  extends Expr with PatExpr with Sigentry with AcmatchXov with ACImatchXov {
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
  /** Type and flexibility: variables with the same symbol must agree on them. */
  def typflex: (Type, Boolean) = (typ, flexiblep)
  /** The variable replaced by the corresponding one of newvars if it is among vars. */
  def repl_xov(vars: List[Xov], newvars: List[Xov]): Xov = {
    val i = vars.indexOf(this)
    if (i < 0) this else newvars(i)
  }
  /** The variable with its type instantiated. */
  def tysubst_xov(tysubst: Map[TyOv, Type]): Xov = {
    val ty = typ.typesubst(tysubst)
    if (ty eq typ) this else Xov(xovsym, ty, flexiblep)
  }
  /** The term for the variable, or the variable with its type instantiated. */
  def inst_xov(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type]): Expr = subst.getOrElse(this, tysubst_xov(tysubst))
}
