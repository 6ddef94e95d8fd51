package kiv.lemmabase

/** The sequent of the lemma changed since the proof was done. */
case object Seqchanged extends Validstate
