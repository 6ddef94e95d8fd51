/*
 * Matches one case of a match program: the case pattern first, then its program, passing the
 * bindings along through continuations.
 */
package kiv.expr

import kiv.prog.MatchCase

trait ACImatchMatchCase {
  self: MatchCase => 

  import ACIStream._
  import ACImatch._

  def acimtch_matchcase(cobj: MatchCase, acimatch: ACImatch,
                        cont: ACImatch => ACIStream) : ACIStream =
    matchPat.acimtch_expr(cobj.matchPat,false,acimatch,
      (acimatchc => prog.acimtch_pexpr(cobj.prog,false,acimatchc,cont)))
}
