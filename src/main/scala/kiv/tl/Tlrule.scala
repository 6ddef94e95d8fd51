package kiv.tl

import kiv.util.Hashval

/**
 * A rule: r_func tests the rule on a state and returns its alternatives, each a name and a
 * closure that applies it. A rule that does not apply fails (or returns no alternative).
 * r_hash is the key of the formulas the rule is meant for; it is computed when it is first read
 * (it may come from a lemma that is read lazily).
 */
class Tlrule[A, B](hash: => Hashval, val r_name: String, val r_func: Tlstate[A] => List[(String, () => Tlstate[B])]) {
  lazy val r_hash: Hashval = hash

  def copy(r_hash: => Hashval = r_hash, r_name: String = r_name,
           r_func: Tlstate[A] => List[(String, () => Tlstate[B])] = r_func): Tlrule[A, B] =
    new Tlrule(r_hash, r_name, r_func)
}

object Tlrule {
  def apply[A, B](hash: => Hashval, r_name: String, r_func: Tlstate[A] => List[(String, () => Tlstate[B])]): Tlrule[A, B] =
    new Tlrule(hash, r_name, r_func)
}
