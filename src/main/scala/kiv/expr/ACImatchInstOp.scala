/*
 * Flattens the pattern and concrete argument lists of a binary application of this associative
 * operation and queues them as one AC argument, matched after the surrounding structure.
 */
package kiv.expr

import kiv.simplifier.Csimprule

trait ACImatchInstOp {
  self: InstOp => 

  import ACIStream._
  import ACImatch._

  def acimtch_assoc_ap(objli: List[Expr], cobjli: List[Expr],
    acimatch: ACImatch, assoc: Csimprule, commp: Option[Csimprule],
    cont: ACImatch => ACIStream) : ACIStream = {
    val subobjs = rawop.flatten_op(objli)
    val subcobjs = cobjli.head.flatten_rawfct(this,
                     cobjli(1).flatten_rawfct(this,Nil))
    val acarg = ACarg(this,subobjs,subcobjs,assoc,commp)
    withaddedACarg(acimatch,acarg,cont)
  }	    
}
