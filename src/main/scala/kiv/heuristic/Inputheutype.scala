package kiv.heuristic

/**
 * The search for the instances a rule offers for its input: an instance must match at least one
 * formula of its clause (the border is one less than the largest value of a clause).
 */
case object Inputheutype extends Heutype
