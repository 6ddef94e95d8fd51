/*
 * Matches an exception handler: an operation handler needs a concrete operation handler with the
 * identical operation, and a default handler needs a non-operation handler; then the handler
 * bodies are matched.
 */
package kiv.expr

import kiv.prog._

trait ACImatchExceptionHandler {
  self: ExceptionHandler => 

  import ACIStream._
  import ACImatch._

  def acimtch_exchandler(cobj: ExceptionHandler, acimatch: ACImatch,
      cont: ACImatch => ACIStream) : ACIStream = this match {
    case OpHandler(op,prog) =>
      if (cobj.ophandlerp && (op eq cobj.asInstanceOf[OpHandler].op))
        prog.acimtch_pexpr(cobj.prog,false,acimatch,cont)
      else ACINil
    case DefaultHandler(prog) =>  // cobj must be a DefaultHandler
      if (cobj.ophandlerp)
        ACINil
      else 
        prog.acimtch_pexpr(cobj.prog,false,acimatch,cont)
  }
}
