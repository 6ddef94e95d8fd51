package kiv.proof

/** Goal type of an open goal of the proof. */
case object Maingoaltype extends Goaltype
