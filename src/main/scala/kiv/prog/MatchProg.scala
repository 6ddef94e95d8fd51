/*
 * Prog node branching on one variable across cases; its return type unifies the cases' optional
 * return types.
 */
package kiv.prog

import kiv.expr.{Type, Xov}
import kiv.instantiation.Unify
import kiv.printer.{Prepenv,Prepobj}

case class MatchProg(override val matchVar: Xov, override val matchCases: List[MatchCase]) extends Prog {
  override def prep(container: Any,pos: Int, pe: Prepenv) : Prepobj = pe.prep_matchprog(container,pos,this)
  override def matchprogp: Boolean = true
  /**
   * Needs a nonempty case list, since head throws on an empty one.
   */
  def typ: Type = matchCases.head.typ
  def optreturntype: Option[Type] = {
    val types: List[Option[Type]] = for(matchCase <- matchCases) yield matchCase.optreturntype
    Unify.unifyopttypes(types)(this)
  }
}
