package kiv.signature

import kiv.expr.{NumOp, TyCo, TyOv, Xov}
import kiv.prog.Proc

/**
 * An entry of a signature: a sort (TyCo), a type variable, an operation, a numeral, a procedure,
 * a variable or a meta variable. The entry is stored under its symbol entrysym.
 */
trait Sigentry extends DefnewsigSigentry with Cursig {
  def entrysym: Symbol
  /** True for the built-in type constructors of functions and tuples. */
  def predeftycop: Boolean = false
  /** True for the entries every signature has (bool, the logical operations, ...). */
  def is_predef_sigentry(): Boolean = GlobalSig.is_predef_sigentry(this)
  /** Whether an equal entry is among entries. */
  def memberOf(entries: List[Sigentry]): Boolean = entries.contains(this)
  /** Equality of entries: the same kind, symbol and type. */
  def ===(other: Sigentry): Boolean = this == other

  /** Adds the entry and the sorts of its type. */
  override def cursig(sht: Currentsig): Currentsig = this match {
    case _: TyOv => sht
    case x: Xov => x.typ.cursig(Currentsig.cursig_adjoin(x.xovsym, x, sht))
    case op: NumOp => op.typ.cursig(Currentsig.cursig_adjoin(op.opsym, op, sht))
    case p: Proc => p.proctype.cursig(Currentsig.cursig_adjoin(p.procsym, p, sht))
    case co: TyCo => if (co.predeftycop) sht else Currentsig.cursig_adjoin(co.tycosym, co, sht)
    case _ => Currentsig.cursig_adjoin(entrysym, this, sht)
  }
}
