package kiv.lemmabase

/** The proof does not fit the signature any more. */
case object Proofsiginvalid extends Validstate
