package kiv.expr

/** The unary linear time operators: always, eventually, strong and weak next, and star. */
abstract class UnaryLTLFma extends UnaryTLFma

object UnaryLTLFma {
  def unapply(u: UnaryLTLFma): Some[(String, Expr)] = Some((u.tlopname, u.fma))
}
