package kiv.tl

import kiv.util.Hashval

/**
 * A primitive rule with exactly one alternative: primr_testfunc checks the state and computes
 * the argument (failing if the rule does not apply), primr_appfunc applies the rule with it.
 * The key is computed when it is first read (it may come from a lemma that is read lazily).
 */
class Primtlrule[A, B, C](val primr_name: String, val primr_testfunc: Tlstate[A] => C,
                          val primr_appfunc: (Tlstate[A], C) => Tlstate[B], hash: => Hashval) {
  lazy val primr_hash: Hashval = hash

  def copy(primr_name: String = primr_name, primr_testfunc: Tlstate[A] => C = primr_testfunc,
           primr_appfunc: (Tlstate[A], C) => Tlstate[B] = primr_appfunc): Primtlrule[A, B, C] =
    new Primtlrule(primr_name, primr_testfunc, primr_appfunc, primr_hash)

  def setPrimr_hash(newhash: Hashval): Primtlrule[A, B, C] =
    new Primtlrule(primr_name, primr_testfunc, primr_appfunc, newhash)
}

object Primtlrule {
  import scala.language.implicitConversions

  /** A primitive rule where a rule is expected. */
  implicit def primtlrule_to_tlrule[A, B, C](prule: Primtlrule[A, B, C]): Tlrule[A, B] = Genrule.primrule_to_rule(prule)

  def apply[A, B, C](primr_name: String, primr_testfunc: Tlstate[A] => C, primr_appfunc: (Tlstate[A], C) => Tlstate[B],
                     hash: => Hashval): Primtlrule[A, B, C] =
    new Primtlrule(primr_name, primr_testfunc, primr_appfunc, hash)
}
