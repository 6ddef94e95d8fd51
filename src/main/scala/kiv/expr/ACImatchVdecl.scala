/*
 * Matches a variable declaration against one of the same kind: the variable first in function
 * position, then the initial term for a plain declaration; a random declaration matches the
 * variable only.
 */
package kiv.expr

import kiv.prog._

trait ACImatchVdecl {
  self: Vdecl => 

  import ACIStream._
  import ACImatch._

  def acimtch_vdecl(cobj: Vdecl, acimatch: ACImatch, cont: ACImatch => ACIStream) : ACIStream = this match {
      case Vardecl(vari,ter) =>
        if (!cobj.vardeclp) ACINil
        else 
          vari.acimtch_expr(cobj.vari,true,acimatch,
            (acimatchc=> ter.acimtch_pexpr(cobj.term,false,
                                         acimatchc,cont)))
      case Rvardecl(vari) => 
        if (!cobj.rvardeclp) ACINil
        else vari.acimtch_expr(cobj.vari,true,acimatch,cont)
  }
}
