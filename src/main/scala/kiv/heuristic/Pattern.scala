package kiv.heuristic

import kiv.mvmatch.PatExpr
import kiv.rule.Rulearg
import kiv.signature.Currentsig

/**
 * A pattern: formulas that must be in the antecedent and succedent, formulas that must not be,
 * the rule to apply with its argument, and whether it is applied only once per instance (unique)
 * or only once at all on a branch (once).
 */
case class Pattern(neededantpatfmas: List[PatExpr], neededsucpatfmas: List[PatExpr],
                   forbiddenantpatfmas: List[PatExpr], forbiddensucpatfmas: List[PatExpr],
                   patrulename: String, patrulearg: Rulearg, patunique: Boolean, patonce: Boolean) extends PatternEntry {
  def cursig(cs: Currentsig): Currentsig = Currentsig.cursig(this, cs)
}
