package kiv.proof

/** Goal type of a premise closed by a lemma of the same lemma base. */
case object Lemmagoaltype extends Goaltype
