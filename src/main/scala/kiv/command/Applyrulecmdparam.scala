package kiv.command

import kiv.rule.{Rulearg, Testresult}

/**
 * A rule application recorded as a command: whether it was chosen automatically, the rule's
 * name, its argument, the heuristic that chose it and the test result.
 */
case class Applyrulecmdparam(applyruleautomaticp: Boolean, applyrulename: String, applyrulearg: Rulearg,
                             applyruleheuristic: String, applyruletestres: Testresult)
