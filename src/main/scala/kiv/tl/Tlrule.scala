package kiv.tl

import kiv.util.Hashval

/**
 * A rule: r_func tests the rule on a state and returns its alternatives, each a name and a
 * closure that applies it. A rule that does not apply fails (or returns no alternative).
 * r_hash is the key of the formulas the rule is meant for.
 */
case class Tlrule[A, B](r_hash: Hashval, r_name: String, r_func: Tlstate[A] => List[(String, () => Tlstate[B])])
