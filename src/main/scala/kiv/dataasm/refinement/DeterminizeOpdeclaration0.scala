/*
 * Produces a deterministic variant of an operation declaration when its procedure is not yet
 * marked deterministic. It relies on the shared determinize state, which must first be reset and
 * then told which variables are forbidden before the procedure is rewritten.
 */
package kiv.dataasm.refinement

import kiv.expr.Xov
import kiv.prog.{Fpl, Opdeclaration0, Proc, ProcPdlConstrs, Procdecl}
import kiv.dataasm.refinement.determinize._

trait DeterminizeOpdeclaration0 {
  self: Opdeclaration0 =>

  import self._

  /* Create a deterministic copy of the supplied procedure. */
  def determinize: (Opdeclaration0,(Proc,List[Xov])) =
    if(!declprocdecl.proc.determp) {
      dtrm_init()
      dtrm_append_forbs(declprocdecl.allvars) // variables of the declaration are forbidden for new ones
      val procdcl = declprocdecl.dtrminize
      val list = procdcl.fpl.fvalueparams
      // The variables collected during determinization become extra value parameters, matching the
      // widened value types that dtrminize puts into the procedure type.
      val sfpl =  Fpl(list:::get_dtrmvars,procdcl.fpl.fvarparams,procdcl.fpl.foutparams)
      // Renames the symbol, so foo#1 becomes fooD#1; the new procedure is flagged deterministic
      // and recorded as the image of the rewritten one.
      val sprocsym = Symbol(procdcl.proc.procsym.name.replace("#","D#"))
      val sproc = Proc(sprocsym,procdcl.proc.proctype,true)
      val sprocdcl = ProcPdlConstrs.mkprocdecl(sproc,sfpl,procdcl.prog)
      append_newProcMapping((procdcl.proc,sproc))
      (Opdeclaration0(declname+"D",sprocdcl,decltype,contract,declcomment),(declprocdecl.proc,get_dtrmvars))
    } else
      (Opdeclaration0(declname,declprocdecl,decltype,contract,declcomment),(declprocdecl.proc,Nil))
}
