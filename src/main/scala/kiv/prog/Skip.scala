/*
 * The skip program as a single object, of unit type, that can also serve as a pattern program.
 */
package kiv.prog

import kiv.expr.Type
import kiv.mvmatch.PatProg
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * skip: the program that does nothing.
 */
case object Skip extends Prog with PatProg {
  /**
   * mk_compound2 tests this flag to leave skip out of compositions.
   */
  override def skipp: Boolean = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_skip(container, pos, this)
  def typ: Type = GlobalSig.unit_type
  def optreturntype: Option[Type] = None
}
