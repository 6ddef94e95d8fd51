/*
 * Matches actual parameter lists: the value, var and output parameter counts must agree, and then
 * all parameters are matched pairwise in that order.
 */
package kiv.expr

import kiv.prog.Apl

trait ACImatchApl {
  self: Apl => 

  import ACIStream._
  import ACImatch._

  def acimtch_apl(cobj: Apl, acimatch: ACImatch, cont: ACImatch => ACIStream) : ACIStream = 
    if (avarparams.length == cobj.avarparams.length &&
        avalueparams.length == cobj.avalueparams.length &&
        aoutparams.length == cobj.aoutparams.length)
      acimtch_pexprlist(avalueparams ::: avarparams ::: aoutparams,
                      cobj.avalueparams ::: cobj.avarparams ::: cobj.aoutparams,
                      acimatch,cont)
    else ACINil
}
