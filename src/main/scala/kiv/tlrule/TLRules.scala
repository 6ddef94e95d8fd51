/*
 * Collects the temporal logic rules into one list of RuleWrapper entries. Each entry pairs a rule
 * name with the goal types it applies to (only main goals here) and five functions from the rule's
 * own object, passed in this order: a test and a rule without argument, a test and a rule with
 * argument, and an update function. The left and right variants of a rule are separate entries,
 * each with its own functions.
 */
package kiv.tlrule

import kiv.proof.Maingoaltype
import kiv.rule.{Anyrule, RuleGenerator, RuleWrapper}

/** The rules of the temporal logic calculus that are offered like the other rules. */
object TLRules {
  /**
   * Ten entries. The two unwind rules share ForallRules.tl_forall_unwind_rule_arg and are told
   * apart only by the location, Rightloc or Leftloc, it is given. The last four entries have no
   * update function of their own and pass RuleGenerator.generic_update_fun. Their test and rule
   * functions are built by applying them to false, while the test functions with argument are
   * passed unapplied.
   */
  val all_tl_rules: List[Anyrule] = List(
    RuleWrapper("tl call right", Set(Maingoaltype),
      CallRule.tl_call_r_test, CallRule.tl_call_r_rule, CallRule.tl_call_r_test_arg, CallRule.tl_call_r_rule_arg,
      CallRule.update_tl_call_r_rule),
    RuleWrapper("tl call left", Set(Maingoaltype),
      CallRule.tl_call_l_test, CallRule.tl_call_l_rule, CallRule.tl_call_l_test_arg, CallRule.tl_call_l_rule_arg,
      CallRule.update_tl_call_l_rule),
    RuleWrapper("tl forall exit right", Set(Maingoaltype),
      ForallRules.tl_forall_exit_r_test, ForallRules.tl_forall_exit_r_rule, ForallRules.tl_forall_exit_r_test_arg,
      ForallRules.tl_forall_exit_r_rule_arg, ForallRules.update_tl_forall_exit_r_rule),
    RuleWrapper("tl forall exit left", Set(Maingoaltype),
      ForallRules.tl_forall_exit_l_test, ForallRules.tl_forall_exit_l_rule, ForallRules.tl_forall_exit_l_test_arg,
      ForallRules.tl_forall_exit_l_rule_arg, ForallRules.update_tl_forall_exit_l_rule),
    RuleWrapper("tl forall unwind right", Set(Maingoaltype),
      ForallRules.tl_forall_unwind_r_test, ForallRules.tl_forall_unwind_r_rule, ForallRules.tl_forall_unwind_r_test_arg,
      ForallRules.tl_forall_unwind_rule_arg(kiv.rule.Rightloc), ForallRules.update_tl_forall_unwind_r_rule),
    RuleWrapper("tl forall unwind left", Set(Maingoaltype),
      ForallRules.tl_forall_unwind_l_test, ForallRules.tl_forall_unwind_l_rule, ForallRules.tl_forall_unwind_l_test_arg,
      ForallRules.tl_forall_unwind_rule_arg(kiv.rule.Leftloc), ForallRules.update_tl_forall_unwind_l_rule),
    RuleWrapper("tl atomic call", Set(Maingoaltype),
      AtomicCall.tl_atomic_call_test, AtomicCall.tl_atomic_call_rule, AtomicCall.tl_atomic_call_test_arg,
      AtomicCall.tl_atomic_call_rule_arg, RuleGenerator.generic_update_fun),
    // The interactive variants let the user choose among several lemmas, so uniqueness is not required.
    RuleWrapper("tl apply atomic lemma", Set(Maingoaltype),
      AtomicLemma.tl_apply_atomic_lemma_test(false), AtomicLemma.tl_apply_atomic_lemma_rule(false),
      AtomicLemma.tl_apply_atomic_lemma_test_arg, AtomicLemma.tl_apply_atomic_lemma_rule_arg(false),
      RuleGenerator.generic_update_fun),
    RuleWrapper("tl forall lemma", Set(Maingoaltype),
      ForallLemma.tl_forall_lemma_test(false), ForallLemma.tl_forall_lemma_rule(false),
      ForallLemma.tl_forall_lemma_test_arg, ForallLemma.tl_forall_lemma_rule_arg(false),
      RuleGenerator.generic_update_fun),
    RuleWrapper("apply ilv rg lemma", Set(Maingoaltype),
      IlvRGLemma.ilv_rg_apply_lemma_test(false), IlvRGLemma.ilv_rg_apply_lemma_rule(false),
      IlvRGLemma.ilv_rg_apply_lemma_test_arg, IlvRGLemma.ilv_rg_apply_lemma_rule_arg(false),
      RuleGenerator.generic_update_fun)
  )
}
