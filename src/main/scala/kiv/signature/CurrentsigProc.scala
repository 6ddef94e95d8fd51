package kiv.signature

import kiv.prog.Proc

trait CurrentsigProc extends Cursig { this: Proc =>
  /** Adds the procedure and the types of its parameters. */
  override def cursig(sht: Currentsig): Currentsig =
    proctype.cursig(Currentsig.cursig_adjoin(procsym, this, sht))
}
