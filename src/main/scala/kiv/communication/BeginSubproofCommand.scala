package kiv.communication

import kiv.proof.Seq

/**
 * Starts a subproof of the sequent and runs the commands in it.
 */
case class BeginSubproofCommand(subproofseq: Seq, subproofcmds: List[CosiCommand]) extends CosiCommand
