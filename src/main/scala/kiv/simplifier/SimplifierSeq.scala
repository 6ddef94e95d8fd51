package kiv.simplifier

import kiv.proof.Seq

/** Sequents seen as laws of the ACI list: see SpecsFctSeq (optget_assocseq, optget_commseq, ...). */
trait SimplifierSeq { self: Seq =>
}
