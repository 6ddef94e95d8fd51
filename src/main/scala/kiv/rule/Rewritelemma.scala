package kiv.rule

import kiv.expr.Xov
import kiv.instantiation.Substlist
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree}

/** Applying a rewrite lemma at a given path of a formula. */
object Rewritelemma {
  def apply_rewrite_lemma_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def apply_rewrite_lemma_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def apply_rewrite_lemma_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def apply_rewrite_lemma_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def apply_given_rewrite_lemma_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def apply_given_rewrite_lemma_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  /**
   * Completes the given partial substitutions of the lemma's free variables: the remaining
   * variables get instances matched in the goal or entered by the user (avoiding the forbidden
   * variables); with renamep unmatched variables may be renamed apart instead.
   */
  def complete_substs_and_get_match_lemma_input(lemfree: List[Xov], substs: List[Substlist], lemmaname: String, lemma: Seq,
                                                renamep: Boolean, forbidden: List[Xov], seq: Seq, remaining: List[Xov],
                                                goalinfo: Goalinfo, devinfo: Devinfo, rulename: String): Substlist = ???
}
