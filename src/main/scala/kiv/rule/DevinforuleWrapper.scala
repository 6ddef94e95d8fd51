package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}

/**
 * A command offered like a rule that works on the whole state: it gets the goal, its goalinfo,
 * the test result, the state and the argument, and returns the new state.
 */
case class DevinforuleWrapper(name: String, fct: (Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Devinfo) extends Anyrule
