package kiv.signature

import kiv.prog.Vdecl

trait CurrentsigVdecl { this: Vdecl =>
  /** Adds the declared variable and the signature of its initial term. */
  def cursig(sht: Currentsig): Currentsig = CurrentsigPExpr.cursig_fields(this, sht)
}
