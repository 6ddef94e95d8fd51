package kiv.proof

/** Goal type of a premise closed by a lemma of a specification. */
case object Speclemmagoaltype extends Goaltype
