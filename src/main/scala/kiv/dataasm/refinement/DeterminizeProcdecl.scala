/*
 * Rewrites a procedure declaration's body into deterministic form. It then widens the procedure's
 * value parameter types by the types of the variables the shared determinize state collected
 * during that rewrite.
 */
package kiv.dataasm.refinement

import kiv.prog.{Proc, ProcType, Procdecl}
import kiv.dataasm.refinement.determinize._

trait DeterminizeProcdecl {
  self: Procdecl =>

  import self._

  /* Create a deterministic copy of the supplied procedure declaration. */
  def dtrminize: Procdecl = {
    val prg = prog.dtrminize
    if(self.prog ne prg) self.copy(prog = prg)
    val (valtys,vartys,outtys,resty) = proc.proctype match {
      case kiv.prog.ProcType(vt,vrt,ot,rt) => (vt,vrt,ot,rt)
    }
    val sproctype = ProcType(valtys ::: (for(v <- get_dtrmvars) yield v.typ),vartys,outtys,resty)
    val sproc = Proc(proc.procsym, sproctype, proc.determp)
    Procdecl(sproc,fpl,prg)
  }
}
