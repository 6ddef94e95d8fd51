/*
 * Adds the signatures of the applied function and all its arguments.
 */
package kiv.signature

import kiv.expr.{PAp, PExpr}

trait CurrentsigPAp extends Cursig { this: PAp =>
  override def cursig(sht: Currentsig): Currentsig =
    Currentsig.cursig_list((p: PExpr, cs: Currentsig) => p.cursig(cs), pfct :: ptermlist, sht)
}
