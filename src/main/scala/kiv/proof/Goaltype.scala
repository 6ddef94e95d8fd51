package kiv.proof

import kiv.util.KivType

/**
 * The kind of a goal: a main goal, a basic goal (only predicate logic rules apply), a closed
 * lemma or spec lemma premise, or unknown. The rules list the goal types they are offered for.
 */
abstract class Goaltype extends KivType
