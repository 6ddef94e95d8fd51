package kiv.signature

import kiv.expr._

trait CurrentsigPExpr extends Cursig { this: PExpr =>
  /** Adds the sorts, operations, procedures and variables of the object to sht. */
  def cursig(sht: Currentsig): Currentsig
}

object CurrentsigPExpr {
  /** The signature of the fields of p. */
  def cursig_fields(p: Any, sht: Currentsig): Currentsig = p match {
    case pr: Product => pr.productIterator.foldLeft(sht)((cs, x) => cursig_any(x, cs))
    case _ => sht
  }
  /** The signature of any part of an expression or program. */
  def cursig_any(x: Any, sht: Currentsig): Currentsig = x match {
    case c: Cursig => c.cursig(sht)
    case xs: Iterable[_] => xs.foldLeft(sht)((cs, y) => cursig_any(y, cs))
    case o: Option[_] => o.foldLeft(sht)((cs, y) => cursig_any(y, cs))
    case p: Product => p.productIterator.foldLeft(sht)((cs, y) => cursig_any(y, cs))
    case _ => sht
  }
}
