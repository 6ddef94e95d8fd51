package kiv.tl

/**
 * Shorthands of the calculus for the files that do not import Genrule.
 */
object tlpackage {
  def primrtotlrule[A, B, C](prule: Primtlrule[A, B, C]): Tlrule[A, B] = Genrule.primrule_to_rule(prule)
}
