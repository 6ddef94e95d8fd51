package kiv.rule

import kiv.simplifier.Csimprule

/** The rule applies and used these simplifier rules. */
case class Simplifierresult(override val simpresused: List[Csimprule]) extends Testresult {
  override def simplifierresultp(): Boolean = true
}
