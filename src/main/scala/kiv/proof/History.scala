package kiv.proof

import kiv.rule.Rulearg
import kiv.util.KivType

/**
 * History entry of a rule step: number of the goal, heuristic and rule name, the rule argument,
 * the number of new goals and the proof extras (used simplifier rules, ...).
 */
case class History(histgoalno: Int, histheuname: String, histrulename: String, histrulearg: Rulearg,
                   newgoalsno: Int, histextras: List[Proofextra]) extends KivType

object History {
  /** The history of a node that has no rule step (e.g. an open goal). */
  val default_history: History = History(0, "", "", kiv.rule.Emptyarg, 0, Nil)
}
