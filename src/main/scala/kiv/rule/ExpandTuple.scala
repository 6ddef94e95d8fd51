package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree}

/** Expands a variable of a tuple type into the tuple of its components. */
object ExpandTuple {
  def expand_tuple_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def expand_tuple_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def expand_tuple_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def expand_tuple_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???
}
