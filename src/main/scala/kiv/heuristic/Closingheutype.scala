package kiv.heuristic

/**
 * The search for instances of the heuristics that instantiate a quantifier only where the instance
 * closes the goal: every formula of one clause must be matched (border 0).
 */
case object Closingheutype extends Heutype
