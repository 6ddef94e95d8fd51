/*
 * Matches an exception specification: an operation entry needs the identical operation and a
 * default entry needs a non-operation entry; the formulas are then matched with functposp true, so
 * types may be instantiated.
 */
package kiv.expr

trait ACImatchExceptionSpecification {
  self: ExceptionSpecification => 

  import ACIStream._
  import ACImatch._

  def acimtch_excspec(cobj: ExceptionSpecification, acimatch: ACImatch,
      cont: ACImatch => ACIStream) : ACIStream = this match {
    case OpExceptionSpecification(op,fma) =>
      if (cobj.opexceptionp && (op eq cobj.asInstanceOf[OpExceptionSpecification].op)) 
        fma.acimtch_expr(cobj.fma,true,acimatch,cont) 
      else ACINil
    case DefaultExceptionSpecification(fma) => // cobj must be a DefaultExceptionSpecification
      if (cobj.opexceptionp)
        ACINil
      else
        fma.acimtch_expr(cobj.fma,true,acimatch,cont)
  }

}
