package kiv.tl

import kiv.expr.{PAp, Xov}
import kiv.prog.Anydeclaration

/**
 * Mixed into PAp: an application of program expressions is not known to be safe.
 */
trait SafePAp {
  this: PAp =>

  def tl_safep_prg_h(vlvars: List[Xov], decls: List[Anydeclaration], infnondetallowedp: Boolean): Option[List[Anydeclaration]] = None
}
