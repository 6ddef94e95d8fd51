package kiv.signature

import kiv.expr.Expr
import kiv.proof.Seq

trait CurrentsigSeq { this: Seq =>
  /** The signature of all formulas of the sequent, antecedent first. */
  def cursig(sht: Currentsig): Currentsig =
    Currentsig.cursig_exprs(suc, Currentsig.cursig_exprs(ant, sht))
  def currentsig: Currentsig = cursig(Currentsig.empty_currentsig)
}
