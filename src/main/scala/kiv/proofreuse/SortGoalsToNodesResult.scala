package kiv.proofreuse

import kiv.expr.Xov
import kiv.proof.{Goalinfo, Tree, Treepath}
import kiv.spec.Morphism
import kiv.util.KivType

/**
 * A new goal of a replayed step with the old node it corresponds to: the goal info, the old
 * subtree and its path, whether replay continues there, the morphism that adjusts the old tree,
 * the goal infos of the old subtree, and the variable renaming from old to new.
 */
case class SortGoalsToNodesResult(goalinfo: Goalinfo, oldnode: (Tree, Treepath), continuep: Boolean,
                                  optadjustmorphism: Option[Morphism], oldgoalinfos: List[Goalinfo],
                                  optren: Option[(List[Xov], List[Xov])]) extends KivType
