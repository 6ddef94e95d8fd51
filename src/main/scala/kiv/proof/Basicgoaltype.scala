package kiv.proof

/** Goal type of a goal of the basic (predicate logic) rules. */
case object Basicgoaltype extends Goaltype
