/*
 * Matches an assignment against one of the same kind (plain, choose or random). The variable is
 * matched first in function position, then the assigned or chosen term; a random assignment has
 * only the variable.
 */
package kiv.expr

import kiv.prog._

trait ACImatchAssign {
  self: Assign => 

  import ACIStream._
  import ACImatch._

  def acimtch_assign(cobj: Assign, acimatch: ACImatch, cont: ACImatch => ACIStream) : ACIStream = this match { 
      case Asg(vari,ter) => 
        if (!cobj.asgp) ACINil
        else 
          vari.acimtch_expr(cobj.vari,true,acimatch,
          (acimatchc=> ter.acimtch_pexpr(cobj.term,false,acimatchc,cont)))
      case Casg(vari,ter) => 
        if (!cobj.casgp) ACINil
        else 
          vari.acimtch_expr(cobj.vari,true,acimatch,
            (acimatchc => ter.acimtch_pexpr(cobj.chooseterm,false,
                                          acimatchc,cont)))
      case Rasg(vari) => 
        if (!cobj.rasgp) ACINil 
        else 
          vari.acimtch_expr(cobj.vari,true,acimatch,cont)
  }
      
}
