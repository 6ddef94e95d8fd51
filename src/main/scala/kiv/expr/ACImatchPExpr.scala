/*
 * Extends AC matching to program expressions, which are expressions, programs or applications with
 * program parts, and dispatches each one to the matcher for its kind; a pattern and object of
 * different kinds do not match.
 */
package kiv.expr

import kiv.prog.Prog

trait ACImatchPExpr {
  self: PExpr => 

  import ACIStream._
  import ACImatch._

  /* All matches of this pattern against ce modulo the AC(I) properties
     of the operations, without duplicates. */
  def acimatch_pexpr(ce: PExpr, tysubst: Map[TyOv,Type] = Map.empty) 
               : List[ACImatch] = {
    // Starts in strong mode with an empty AC queue.
    resetACIargs(false)
    dupFreeList(acimtch_pexpr(ce,true,ACImatch(Map.empty,tysubst,Nil),initcont))
  }
  
  def acimtch_pexpr(cobj: PExpr, functposp: Boolean,acimatch: ACImatch,
                    cont: ACImatch => ACIStream) : ACIStream = {
    this match { 
      case PAp(fct,termlist) =>
        // The arities must agree. If the function and all arguments are expressions, the pattern
        // is rebuilt as an Ap and matched against a concrete Ap, or against a concrete PAp with
        // expression arguments rebuilt the same way; otherwise the function and the arguments are
        // matched as program expressions.
        if (cobj.anyapp && termlist.length == cobj.ptermlist.length) {
          if (fct.exprp && termlist.forall(_.exprp)) {
            val ap = Ap(fct.asInstanceOf[Expr],termlist.asInstanceOf[List[Expr]])
            cobj match {
              case cap: Ap => ap.acimtch_expr(cap,functposp,acimatch,cont)
              case PAp(cfct: Expr,ctermlist) if ctermlist.forall(_.exprp) =>
                ap.acimtch_expr(Ap(cfct,ctermlist.asInstanceOf[List[Expr]]),functposp,acimatch,cont)
              case _ => ACINil
            }
          }
          else
            fct.acimtch_pexpr(cobj.pfct,true,acimatch,
    	                      (acimatchc => acimtch_pexprlist(termlist,
                                                    cobj.ptermlist,acimatchc,cont)))
        }
        else ACINil
      case e:Expr =>
        if (!cobj.isInstanceOf[Expr]) ACINil 
        else e.acimtch_expr(cobj.asInstanceOf[Expr],functposp,acimatch,cont)
      case e:Prog => 
        if (!cobj.isInstanceOf[Prog]) ACINil 
        else e.acimtch_prog(cobj.asInstanceOf[Prog],acimatch,cont)
    }
  }
}
