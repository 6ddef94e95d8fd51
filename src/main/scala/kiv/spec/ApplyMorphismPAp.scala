/*
 * Renames the function and the terms of a PAp, and returns this when each part comes back
 * identical.
 */
package kiv.spec

import kiv.expr.PAp

trait ApplyMorphismPAp {
  self: PAp =>

  def ap_morphism(morphism: Morphism): PAp = {
    val sfct = pfct.ap_morphism(morphism)
    val sterms = ptermlist.map(_.ap_morphism(morphism))
    if ((sfct eq pfct) && sterms.corresponds(ptermlist)(_ eq _)) this else PAp(sfct, sterms)
  }
}
