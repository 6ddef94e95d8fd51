package kiv.rule

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree}

/** Applying a proof lemma (a subproof of the current proof). */
object Prooflemma {
  def apply_proof_lemma_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def apply_proof_lemma_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def apply_proof_lemma_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def apply_proof_lemma_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???
}
