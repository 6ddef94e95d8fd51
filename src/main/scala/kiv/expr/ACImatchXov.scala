/*
 * Matches a pattern variable against a concrete expression, binding it on first use and otherwise
 * comparing its binding with cobj modulo AC. Types are checked first: in function position the
 * type is matched and may extend the type bindings, while elsewhere the instantiated type must be
 * the identical type object.
 */
package kiv.expr

import kiv.util.Primitive.contains_eq

trait ACImatchXov {
  self: Xov => 

  import ACIStream._
  import ACImatch._ 

  /* Binds the pattern variable to cobj or checks that its binding is equal to cobj
     modulo AC. With weak matching, function variables and modified functions
     are also accepted, but the match is then no longer closing. */
  def acimtch_xov(cobj: Expr, functposp:Boolean,acimatch: ACImatch,
                  cont: ACImatch => ACIStream) : ACIStream = {
    val opttymatcher : Option[Map[TyOv,Type]] = 
      	 if (functposp) typ.mtch_type(cobj.typ,acimatch.tymatcher) 
         else if (typ.typesubst(acimatch.tymatcher) eq cobj.typ) Some(acimatch.tymatcher) 
         else None
    if (opttymatcher.isEmpty) ACINil 
    else { val tymatcher = opttymatcher.get

      // Weak alternatives when the binding differs. A bound function variable free in cobj, or a
      // bound modified function whose base equals cobj, is replaced by cobj. A concrete function
      // variable free in the binding, or a concrete modified function whose base equals the
      // binding, keeps the binding. Each of these clears closing.
      acimatch.matcher.get(this) match {
                 case None => cont(acimatch.copy(matcher = acimatch.matcher + (this -> cobj), tymatcher = tymatcher))
                 case Some(bound) =>
                   bound.eql_mod_aci(cobj,acimatch) match {
                     case Some(acimatch1) => cont(acimatch1)    
                     case None => 
                       if (!weak_acimatch_allowed.value) {
                         ACINil
                       } else
                       if (bound.xovp && bound.typ.funtypep && contains_eq(cobj.free,bound))
                         cont(acimatch.copy(matcher = acimatch.matcher + (this -> cobj),closing = false))
                       else if (bound.modfunp) {
                         bound.termlist(0).eql_mod_aci(cobj,acimatch) match {
                           case Some(acimatch1) => cont(acimatch1.copy(matcher = 
                                                     acimatch1.matcher + (this -> cobj),closing = false))
                           case None => ACINil
                         }
                       } 
                       else if (cobj.xovp && cobj.typ.funtypep && contains_eq(bound.free,cobj))
                         cont(acimatch.copy(closing = false))
                       else if (cobj.modfunp) {
                         bound.eql_mod_aci(cobj.termlist(0),acimatch) match {
                           case Some(acimatch1) => cont(acimatch1.copy(closing = false))
                           case None => ACINil
                         }
                       } 
                       else ACINil
                                    
                   }
    }
  }
  }

}
