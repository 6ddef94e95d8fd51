package kiv.rule

import kiv.proof.Goalinfo

/** The goalinfos of the premises, computed by a decision procedure rule. */
case class Ginfosrestarg(theginfos: List[Goalinfo]) extends Rulerestarg
