/*
 * Collects the variables of an instantiation list by combining its substituted variables with the
 * variables of every replacement term threaded onto vars.
 */
package kiv.expr

import scala.collection.immutable.List
import kiv.instantiation.Instlist
import kiv.util.Primitive
import Primitive.{adjoinmap, copy_list, detunion_eq, unzipMap}

trait AllvarsInstlist { self : Instlist =>

  def allvrs(vars : List[Xov]) : List[Xov] = {
    val (suvarlist, sutermlist) = unzipMap(subst)
    detunion_eq(copy_list(suvarlist), adjoinmap[Expr, List[Xov]](_.allvrs(_), sutermlist, vars))
  }
}
