package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Goaltype, Seq, Tree}

/**
 * A rule given by its functions: the test, the rule (choosing its argument itself, interactively),
 * the argument test, the rule with a given argument, and the update function.
 */
case class RuleWrapper(override val name: String,
                       override val goaltypes: Set[Goaltype],
                       test: (Seq, Goalinfo, Devinfo) => Testresult,
                       rule: (Seq, Goalinfo, Testresult, Devinfo) => Ruleresult,
                       argtest: (Seq, Goalinfo, Devinfo, Rulearg) => Testresult,
                       argrule: (Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Ruleresult,
                       updatefun: (Tree, Goalinfo, Rulerestarg) => List[Goalinfo]) extends Rule(name, goaltypes) {
  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = test(seq, goalinfo, devinfo)
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    argtest(seq, goalinfo, devinfo, args)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] = updatefun(tree, goalinfo, restargs)
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    rule(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    argrule(seq, goalinfo, testres, devinfo, args)
}
