package kiv.tl

import kiv.util.Hashval

/**
 * A strategy turns a rule for a part A of the goal into a rule for the goal B (for instance by
 * a congruence lemma that descends into one argument of a connective).
 */
case class Strategy[A, B](s_hash: Hashval, s_fun: Tlrule[A, A] => Tlrule[B, B])
