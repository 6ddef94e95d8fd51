/*
 * Matches a pattern variable against an object expression, binding it or checking an existing
 * binding modulo AC. A weak mode may tolerate a conflicting binding and then clears
 * acmatch_closing.
 */
package kiv.expr

import kiv.util._
import Acmatch._

trait AcmatchXov { self: Xov =>
/* Matches this variable against cobj; types are matched if functposp,
   otherwise the instantiated type must be identical. */
   
  def acmtch_xov(cobj : Expr, matcher : Map[Xov, Expr], tymatcher0 : Map[TyOv, Type], functposp : Boolean)
      : Option[(Map[Xov, Expr], Map[TyOv, Type])] = {
    val opttymatcher = if(functposp) typ.mtch_type (cobj.typ, tymatcher0) else
      if(typ.typesubst(tymatcher0) eq cobj.typ) Some(tymatcher0) else None
    if(opttymatcher.isEmpty) None else {
      val tymatcher = opttymatcher.get
      val res = matcher.get(this)
      if(!res.isDefined) Some((matcher + (this -> cobj), tymatcher)) else
      if(res.get.eql_mod_ac (cobj)) Some((matcher, tymatcher)) else
      // In weak mode, with existing binding b: if b is a function-typed variable free in cobj, or
      // cobj is a modfun term whose first argument equals b, the binding is replaced by cobj. The
      // mirrored case keeps b. Both mark the match as not closing.
      if(weak_acmatch_allowed.value && 
         ((res.get.xovp && res.get.typ.funtypep && 
           Primitive.contains_eq(cobj.free, res.get)) ||
         (cobj.modfunp && res.get.eql_mod_ac (cobj.termlist.head)))){
        acmatch_closing.value = false
        Some((matcher + (this -> cobj), tymatcher)) }
      else if(weak_acmatch_allowed.value && 
              ((cobj.xovp && cobj.typ.funtypep && 
                Primitive.contains_eq(res.get.free, cobj)) ||
              (res.get.modfunp && res.get.termlist.head.eql_mod_ac (cobj)))) { 
        acmatch_closing.value = false
        Some((matcher, tymatcher)) }
    else None}
  }

  // Variant where just xovs are compared
  def acmtch_xov0(cobj : Xov, matcher : Map[Xov, Expr],
                  tymatcher : Map[TyOv, Type]) : Option[(Map[Xov, Expr], Map[TyOv, Type])] =
    // The type is never matched here; the type instantiated by the current type matcher must
    // already be the identical object.
    if(!(typ.typesubst(tymatcher) eq cobj.typ)) None else {
      val res = matcher.get(this)
      if(!res.isDefined) Some((matcher + (this -> cobj), tymatcher)) else
      if(res.get.eql_mod_ac (cobj)) Some((matcher, tymatcher)) else
    None}
}
