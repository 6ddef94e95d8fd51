/*
 * Gathers the variables of an argument list, threading one accumulator through the value
 * parameters first, then the variable parameters, then the output parameters.
 */
package kiv.expr

import scala.collection.immutable.List
import kiv.prog.Apl
import kiv.util.Primitive.adjoinmap
import kiv.util.Destrfuns.nreverse

trait AllvarsApl {self: Apl =>

  def allvrs(vars : List[Xov]) : List[Xov] =
    adjoinmap[Expr, List[Xov]](_.allvrs(_),aoutparams,
      adjoinmap[Expr, List[Xov]](_.allvrs(_),avarparams,
        adjoinmap[PExpr, List[Xov]](_.allvrs(_),avalueparams,vars)))

  lazy val allvars : List[Xov] = nreverse(allvrs(List()))
}
