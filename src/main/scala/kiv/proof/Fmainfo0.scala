package kiv.proof

import kiv.proofreuse.Callinfo
import kiv.util.KivType

/**
 * Information kept per main formula of a goal: whether it stands in the antecedent, and the calls
 * unfolded in it so far (the unfold heuristic counts them to stop unfolding a call again).
 */
case class Fmainfo0(fmaleftp: Boolean, callinfos: List[Callinfo]) extends KivType
