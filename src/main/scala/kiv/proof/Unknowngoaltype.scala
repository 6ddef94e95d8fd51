package kiv.proof

/** Goal type of a goal of unknown kind (rules offered only on explicit request). */
case object Unknowngoaltype extends Goaltype
