/*
 * Mapping target that is a procedure, typed by its value, variable and output parameters.
 */
package kiv.module

import kiv.expr.Type
import kiv.prog.Proc
import kiv.signature.Currentsig

case class Isproc(override val proc: Proc) extends Exprorproc {
  override def isprocp: Boolean = true
  /**
   * Value parameters come first, then variable parameters.
   */
  def argtypelist: List[Type] = proc.proctype.mvalueparams ++ proc.proctype.mvarparams
  def tartypelist: List[Type] = proc.proctype.moutparams
  def typelist_of_eop: Option[List[Type]] =
    // Always Some: inputs [nat] with outputs [bool, nat] give [nat → bool, nat → nat]; without
    // inputs the output types stay as they are.
    Some(if (argtypelist.isEmpty) tartypelist else tartypelist.map(Type.mkfuntype(argtypelist, _)))
  def cursig(sht: Currentsig): Currentsig = proc.cursig(sht)
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = proc.prep(container, pos, pe)
}
