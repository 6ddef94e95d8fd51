package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Goaltype, Seq}

/**
 * A command offered like a rule that works on the whole state: its name, the goal types it is
 * offered for, the test (without and with argument) and the command (choosing its argument, or
 * with the given one), which return the new state.
 */
case class DevinforuleWrapper(name: String,
                              goaltypes: Set[Goaltype],
                              test: (Seq, Goalinfo, Devinfo) => Testresult,
                              rule: (Seq, Goalinfo, Testresult, Devinfo) => Devinfo,
                              argtest: (Seq, Goalinfo, Devinfo, Rulearg) => Testresult,
                              argrule: (Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Devinfo) extends Anyrule
