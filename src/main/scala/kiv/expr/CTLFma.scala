package kiv.expr

/** The path quantifiers Pall (all paths) and Pex (some path). */
abstract class CTLFma extends UnaryTLFma

object CTLFma {
  def unapply(c: CTLFma): Some[(String, Expr)] = Some((c.tlopname, c.fma))
}
