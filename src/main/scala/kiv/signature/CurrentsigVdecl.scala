package kiv.signature

import kiv.prog.Vdecl

trait CurrentsigVdecl { this: Vdecl =>
  /** Adds the declared variable and the signature of its initial term. */
  def cursig(sht: Currentsig): Currentsig = this match {
    case p: Product => p.productIterator.foldLeft(sht)((cs, x) => CurrentsigPExpr.cursig_any(x, cs))
    case _ => sht
  }
}
