package kiv.heuristic

import kiv.mvmatch.PatExpr
import kiv.rule.Rulearg
import kiv.signature.Currentsig

/** A pattern whose rule argument is instantiated by a match. */
case class InstPattern(neededantpatfmas: List[PatExpr], neededsucpatfmas: List[PatExpr],
                       forbiddenantpatfmas: List[PatExpr], forbiddensucpatfmas: List[PatExpr],
                       patrulename: String, patrulearg: Rulearg, patunique: Boolean, patonce: Boolean) extends PatternEntry {
  def cursig(cs: Currentsig): Currentsig = Currentsig.cursig(this, cs)
}
