package kiv.heuristic

import kiv.expr.Expr
import kiv.rule.Rulearg
import kiv.signature.Currentsig

/** A pattern instantiated by a match: its antecedent and succedent formulas, the rule and its argument. */
case class PatternInstance(instantfmas: List[Expr], instsucfmas: List[Expr], instrulename: String,
                           instrulearg: Rulearg) extends PatternEntry {
  def cursig(cs: Currentsig): Currentsig = Currentsig.cursig(this, cs)
}
