package kiv.tl

import kiv.util.Hashval

/**
 * A primitive rule with exactly one alternative: primr_testfunc checks the state and computes
 * the argument (failing if the rule does not apply), primr_appfunc applies the rule with it.
 */
case class Primtlrule[A, B, C](primr_name: String, primr_testfunc: Tlstate[A] => C,
                               primr_appfunc: (Tlstate[A], C) => Tlstate[B], primr_hash: Hashval)
