/*
 * Declares exception specifications as formulas, read through fma and flagged by opexceptionp,
 * with their signature, substitution, matching, mapping and refinement behaviour supplied by the
 * mixed-in traits. The companion object supplies default single-element lists: diamond defaults
 * carry false, box defaults carry true.
 */
package kiv.expr

import kiv.prog._
import kiv.spec._
import kiv.signature._
import kiv.mvmatch._
import kiv.util._
import kiv.dataasm.refinement.{DeterminizeExceptionSpecification,
                               LinearizeExceptionSpecification}

abstract class ExceptionSpecification extends KivType 
                                 with CurrentsigExceptionSpecification  with SubstReplExceptionSpecification with InstExceptionSpecification
                                 with EqualmodACExceptionSpecification with EqualmodRenExceptionSpecification with ApplyMappingExceptionSpecification
                                 with ApplyMorphismExceptionSpecification with TypeSubstExceptionSpecification with AcmatchExceptionSpecification
                                 with ACImatchExceptionSpecification with PrecalltocallExceptionSpecification with BoundExceptionSpecification
	                         with RemnumexprExceptionSpecification with CallstoChooseExceptionSpecification with DeterminizeExceptionSpecification
				 with LinearizeExceptionSpecification {
  def fma : Expr
  def opexceptionp : Boolean
}

object ExceptionSpecification
{ 
 /**
  * These shared vals are returned as the same list instance by every default call.
  */
 val default_dia = List(new DefaultExceptionSpecification(GlobalSig.false_op))
 val default_patdia = List(new PatDefaultExceptionSpecification(GlobalSig.false_op))
 val default_box = List(new DefaultExceptionSpecification(GlobalSig.true_op))
 /**
  * A box program formula (boxp) gets the true default; anything else gets the false diamond
  * default.
  */
 def default (progfma : Expr) =
   if (progfma.boxp) default_box else default_dia
 /**
  * Flags 0 and 1 select the diamond default; any other value, such as 2 or -1, selects the box
  * default.
  */
 def default (flag : Int) =
   if (flag == 0 || flag == 1) default_dia else default_box
}
