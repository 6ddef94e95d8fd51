/*
 * A singleton program that answers true to pblockedp, has unit type and no return type.
 */
package kiv.prog

import kiv.expr.Type
import kiv.mvmatch.PatProg
import kiv.printer.Prepenv
import kiv.signature._

case object Pblocked extends Prog with PatProg {
  /**
   * Constructor-style access returns the singleton itself, so every use shares one instance.
   */
  def NPblocked: Prog = this
  override def pblockedp = true
  override def prep(container: Any, pos: Int, pe: Prepenv) = pe.prep_pblocked(container, pos, this)
  def typ = GlobalSig.unit_type
  def optreturntype: Option[Type] = None}
