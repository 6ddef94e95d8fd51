package kiv.lemmabase

/** The goal of the lemma does not fit the signature any more. */
case object Siginvalid extends Validstate
