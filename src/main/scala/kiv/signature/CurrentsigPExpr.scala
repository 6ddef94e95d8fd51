package kiv.signature

import kiv.expr._
import kiv.prog.Proc

trait CurrentsigPExpr { this: PExpr =>
  /** Adds the sorts, operations, procedures and variables of the object to sht. */
  def cursig(sht: Currentsig): Currentsig

  /** The signature of the direct parts of a case class, in field order. */
  def cursig_parts(sht: Currentsig): Currentsig = this match {
    case p: Product => p.productIterator.foldLeft(sht)((cs, x) => CurrentsigPExpr.cursig_any(x, cs))
    case _ => sht
  }
}

object CurrentsigPExpr {
  /** The signature of any part of an expression or program. */
  def cursig_any(x: Any, sht: Currentsig): Currentsig = x match {
    case e: PExpr => e.cursig(sht)
    case t: Type => t.cursig(sht)
    case p: Proc => p.cursig(sht)
    case op: Op => op.typ.cursig(Currentsig.cursig_adjoin(op.opsym, op, sht))
    case s: Sigentry => Currentsig.cursig_adjoin(s.entrysym, s, sht)
    case xs: Iterable[_] => xs.foldLeft(sht)((cs, y) => cursig_any(y, cs))
    case o: Option[_] => o.foldLeft(sht)((cs, y) => cursig_any(y, cs))
    case p: Product => p.productIterator.foldLeft(sht)((cs, y) => cursig_any(y, cs))
    case _ => sht
  }
}
