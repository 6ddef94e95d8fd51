package kiv.rule

import kiv.proof.Tree
import kiv.util.KivType

/**
 * The result of applying a rule: its name, the tree of the step (conclusion and premises), the
 * reduction type, the argument the rule was applied with (stored in the history), the rest
 * argument handed to the rule's update function, and the test result (e.g. the simplifier rules
 * it used).
 */
case class Ruleresult(rulename: String, redtree: Tree, ruleredtype: Redtype, redrulearg: Rulearg,
                      redrestarg: Rulerestarg, redtestresult: Testresult) extends KivType
