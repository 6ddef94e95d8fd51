package kiv.proof

import kiv.expr.Op

/** A premise for a local well-founded predicate. */
case class Locallessprdtypeinfo(override val thelemmagtinfo: String, override val theusedlessprd: Op) extends Goaltypeinfo {
  override def locallessprdtypeinfop(): Boolean = true
}
