package kiv.expr

import kiv.printer.Prettyprint.lformat
import kiv.signature.GlobalSig
import kiv.util.Typeerror

/**
 * Building operations and variables: the mkcached* functions give the unique (cached) instance,
 * makeop and mkxov look the entry up in the current signature.
 */
object OpXovConstrs {
  def mkcachedop(opsym: Symbol, typ: Type, prioint: Int, optdomain: Option[Expr]): Op =
    GlobalSig.add_cached_entry(Op(opsym, typ, prioint, optdomain))

  def mkcachedxov(xovsym: Symbol, typ: Type, flexiblep: Boolean): Xov =
    GlobalSig.add_cached_entry(Xov(xovsym, typ, flexiblep))

  /** The variable with this symbol in the current signature (or the variant x0, x1, ... of a variable x there). */
  def mkxov(xovsym: Symbol): Xov =
    GlobalSig.current_sig_entries(xovsym).collectFirst { case x: Xov => x }.orElse {
      val prefix = Symbol(kiv.util.StringFct.trim_final_digits(xovsym.name))
      if (prefix == xovsym) None
      else GlobalSig.current_sig_entries(prefix).collectFirst { case x: Xov => mkcachedxov(xovsym, x.typ, x.flexiblep) }
    }.getOrElse(
      throw Typeerror(List(lformat("Variable ~A not declared in the signature", xovsym))))

  /** The operation with this symbol and type in the current signature, if any. */
  def makeop_opt(opsym: Symbol, typ: Type): Option[Op] =
    GlobalSig.current_sig_entries(opsym).collectFirst { case op: Op if op.typ == typ => op }

  def makeop(opsym: Symbol, typ: Type): Op =
    makeop_opt(opsym, typ).getOrElse(
      throw Typeerror(List(lformat("Operation ~A with type ~A not declared in the signature", opsym, typ))))

  /** The operation with this symbol and type among the predefined and current entries, if any. */
  def makecachedop_opt(opsym: Symbol, typ: Type): Option[Op] =
    GlobalSig.all_sig_entries(opsym).collectFirst { case op: Op if op.typ == typ => op }

  /** The predefined variables. */
  def predef_vars: List[Xov] = List(GlobalSig.bool_var, GlobalSig.flexbool_var)
}
