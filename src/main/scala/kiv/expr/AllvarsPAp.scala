/*
 * Collects the variables of a predicate application, visiting the function expression before its
 * argument terms.
 */
package kiv.expr

import scala.collection.immutable.List
import kiv.util.Primitive.adjoinmap
import kiv.util.Destrfuns.nreverse

trait AllvarsPAp { self: PAp =>

  def allvrs(vars: List[Xov]): List[Xov] =
    adjoinmap[PExpr, List[Xov]](_.allvrs(_),pfct::ptermlist,vars)

  lazy val allvars : List[Xov] = nreverse(allvrs(List()))
}
