package kiv.simplifier

import kiv.proof.Seq

trait SimpAllEnvSeq { self: Seq =>
  /** The sequent as structured sequent; None if it is closed already. */
  def seqToStructseq(DLp: Boolean, withCC: Boolean): Option[Structseq] =
    SimpUsedEnv.convertAntSucfmasToStructseq(ant, suc, DLp, withCC)
}
