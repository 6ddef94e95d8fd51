package kiv.signature

import kiv.prog.Proc

trait CurrentsigProc { this: Proc =>
  /** Adds the procedure and the types of its parameters. */
  def cursig(sht: Currentsig): Currentsig =
    proctype.cursig(Currentsig.cursig_adjoin(procsym, this, sht))
}
