package kiv.signature

import kiv.mvmatch.PatExpr

trait CurrentsigPatExpr { this: PatExpr =>
  /** The signature of a pattern: its meta variables and everything else it contains. */
  def cursig(sht: Currentsig): Currentsig = this match {
    case e: kiv.expr.Expr => e.cursig(sht)
    case s: Sigentry => Currentsig.cursig_adjoin(s.entrysym, s, sht)
    case p: Product => p.productIterator.foldLeft(sht)((cs, x) => x match {
      case pe: PatExpr => pe.cursig(cs)
      case _ => CurrentsigPExpr.cursig_any(x, cs)
    })
    case _ => sht
  }
}
