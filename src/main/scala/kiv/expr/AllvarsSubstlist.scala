/*
 * Combines the substituted variables with the variables of the replacement terms threaded onto
 * vars, in the same way as the instantiation list version.
 */
package kiv.expr

import scala.collection.immutable.List
import kiv.instantiation.Substlist
import kiv.util.Primitive
import Primitive.{adjoinmap,copy_list,detunion_eq}

trait AllvarsSubstlist {self : Substlist =>

  def allvrs(vars : List[Xov]) : List[Xov] = detunion_eq(copy_list(suvarlist),adjoinmap[Expr, List[Xov]](_.allvrs(_),sutermlist,vars))

}
