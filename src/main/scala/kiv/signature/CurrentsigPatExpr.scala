package kiv.signature

import kiv.mvmatch.PatExpr

trait CurrentsigPatExpr extends Cursig { this: PatExpr =>
  /** The signature of a pattern: its meta variables and everything else it contains. */
  override def cursig(sht: Currentsig): Currentsig = this match {
    case s: Sigentry => CurrentsigPExpr.cursig_fields(this, Currentsig.cursig_adjoin(s.entrysym, s, sht))
    case _ => CurrentsigPExpr.cursig_fields(this, sht)
  }
}
