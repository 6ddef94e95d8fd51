package kiv.proof

/** Functions on the goalinfo lists of proofs. */
object GoalinfoList {
}
