/*
 * Pushes a signature morphism through stored simplifier data and extends a renamed function domain
 * so it takes extra, ignored arguments. add_ignored_args walks the source function type one
 * argument list at a time. Where the domain is already a lambda it reuses that lambda's variables;
 * otherwise it applies the domain to fresh ones. It stops when the type equals the target type,
 * and add_ignored_args_h then wraps the boolean domain in lambdas over fresh variables for each
 * argument list still left.
 */
package kiv.spec

import kiv.expr._
import kiv.signature._
import kiv.simplifier._

import kiv.util._

object ApplyMorphism {

  /*
   apply-morphism-on-optresiduum
   */
  def apply_morphism_optresiduum(optresiduum: Option[(Expr, List[Csimpseq])], morph: Morphism):Option[(Expr, List[Csimpseq])] =
    // None stays None; otherwise the expression and every Csimpseq of the pair are renamed.
    if (optresiduum.isEmpty) None else {
      val mseq = optresiduum.get._1.apply_morphism(morph)
      val msr =
        for (cs <- optresiduum.get._2)
        yield Csimpseq(cs.thecsimpseq.apply_morphism(morph))
      Some((mseq, msr))
    }
    
  /*
   In case that we have a function in the context and the condition to add it is
   fulfilled we have to extend it with the ignored arguments.
   */  
  
   def add_ignored_args(opsym: Symbol, dom: Expr, typ: Type, targettyp: Type, actvars: List[Xov], forbs: List[Xov]): Expr= 
     if (!typ.funtypep)
       throw Typeerror(List("Unexpected non-funtype in add_ignored_args"))
     else if (typ == targettyp)
       if (dom.typ == GlobalSig.bool_type)
         add_ignored_args_h(opsym, dom, typ, actvars, forbs)
       else throw Typeerror(List("Unexpected non-boolean domain in add_ignored_args"))
     else {
     val argtys = typ.typelist
        if (dom.lambdap) {
          val args = dom.vl
          if (args.map (_.typ) != argtys)
            throw Typeerror(List("Unexpected argument types in add_ignored_args"))
          else Lambda(args, add_ignored_args(opsym, dom.lambdaexpr, typ.typ, targettyp, actvars, args:::forbs))
        } else {
            // Fresh variables avoid actvars and forbs, and they join forbs for the recursion so
            // deeper levels pick distinct names.
            val vs =
              Variables.get_new_vars_for_types(argtys, argtys.map(x=>false), actvars, forbs, false)
            val extdom =
              add_ignored_args(opsym, Ap(dom, vs), typ.typ, targettyp, actvars, vs:::forbs)
            Lambda(vs, extdom)
          }
          }
       
       def add_ignored_args_h(opsym: Symbol, dom: Expr, typ: Type, actvars: List[Xov], forbs: List[Xov]): Expr=
         if (!typ.funtypep) dom else {
           val argtys = typ.typelist
           val vs =
             Variables.get_new_vars_for_types(argtys, argtys.map(x=>false), actvars, forbs, true, false)
           val extdom =
             add_ignored_args_h(opsym, dom, typ.typ, actvars, vs:::forbs)
           Lambda(vs, extdom)
         }
           
}
