/*
 * Collects the variables of a sequent, walking the antecedent formulas before the succedent
 * formulas. allvars caches the reversed list, while allvarsSet builds a fresh symbol set on each
 * call.
 */
package kiv.expr

import scala.collection.immutable.List
import scala.collection.mutable
import kiv.proof.Seq
import kiv.util.{Destrfuns, Primitive}
import Primitive.adjoinmap
import Destrfuns.nreverse

trait AllvarsSeq {self : Seq =>

  def allvrs(vars: List[Xov]): List[Xov] =
    adjoinmap[Expr, List[Xov]](_.allvrs(_),suc,adjoinmap[Expr, List[Xov]](_.allvrs(_),ant,vars))

  lazy val allvars: List[Xov] = nreverse(allvrs(List()))
  def allvarsSet: mutable.HashSet[Symbol] = {
    val hs = new mutable.HashSet[Symbol]
    allvrs(List()) foreach { x => hs += x.xovsym }
    hs
  }
}
