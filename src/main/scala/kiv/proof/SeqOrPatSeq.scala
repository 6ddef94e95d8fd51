package kiv.proof

/** Common parent of sequents (Seq) and sequent patterns (PatSeq). */
trait SeqOrPatSeq
