package kiv

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}

package object rule {
  /** A rule applied with a given argument. */
  type RuleArgFun = (Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Ruleresult
}
