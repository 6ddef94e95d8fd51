package kiv.rule

import kiv.proof.Goalinfo

/** The goalinfos of all premises, computed by the rule itself. */
case class Newinfosrestarg(thenewinfos: List[Goalinfo]) extends Rulerestarg
