/*
 * Matches a program pattern against a concrete program of the same construct, component by
 * component, threading bindings through continuations into a lazy stream of matches. Each case
 * first checks the construct kind and, where lists are involved, their lengths or the identity of
 * referenced operations and procedures; a mismatch gives the empty stream. Parts are matched left
 * to right, so bindings made in earlier components constrain later ones. Sub-programs go through
 * acimtch_pexpr, and conditions and formulas through acimtch_expr.
 */
package kiv.expr

import kiv.prog._
import kiv.util.{Primitive, Usererror}

trait ACImatchProg {
  self: Prog => 

  import ACIStream._
  import ACImatch._

  // Matching of programs
  def acimtch_prog(cobj: Prog, acimatch: ACImatch, cont: ACImatch => ACIStream) : ACIStream = { 
    this match { 
      // Parallel assignments need the same number of assignments, which are matched pairwise in
      // order.
      case Parasg1(assignlist1) => 
        if (!cobj.parasgp ||
             assignlist1.length != cobj.assignlist1.length) ACINil
        else 
          acimtch_list[Assign](assignlist1,cobj.assignlist1,acimatch,
             (_.acimtch_assign(_,_,_)),cont)
      case Comp(prog1,prog2) =>
        if (cobj.compp)
          prog1.acimtch_pexpr(cobj.prog1,false,acimatch,
	    acimatchc => prog2.acimtch_pexpr(cobj.prog2,false,acimatchc,cont))
        else ACINil
      // The optional else branches must be both present or both absent.
      case If0(bxp,prog1,optprog2) =>
        if (cobj.ifp)
          bxp.acimtch_pexpr(cobj.bxp,false,acimatch,
 	    (acimatchc1 => prog1.acimtch_pexpr(cobj.prog1,false,acimatchc1,
	       (acimatchc2 => acimtch_optpexpr(optprog2,cobj.optprog2,
                                               acimatchc2,cont)))))
        else ACINil
      case Itlif0(bxp,prog1,optprog2) => 
        if (cobj.itlifp) 
          bxp.acimtch_pexpr(cobj.bxp,false,acimatch,
 	    (acimatchc1 => prog1.acimtch_pexpr(cobj.prog1,false,acimatchc1,
	       (acimatchc2 => acimtch_optpexpr(optprog2,cobj.optprog2,
                                               acimatchc2,cont)))))
        else ACINil
      // The matched variable comes first, then the cases pairwise; the numbers of cases must
      // agree.
      case MatchProg(matchingvar,cases) =>
        if (cobj.matchprogp && cases.length == cobj.matchCases.length)  
          matchingvar.acimtch_xov(cobj.matchVar,false,acimatch,
          (acimatchc => acimtch_list[MatchCase](cases,cobj.matchCases,acimatchc,
             (_.acimtch_matchcase(_,_,_)),cont)))
        else ACINil
      // After the body, the handlers are matched pairwise in order.
      case TryCatch(pprog,phandlers) => 
        if (cobj.trycatchp && phandlers.length == cobj.handlers.length) 
          pprog.acimtch_pexpr(cobj.prog,false,acimatch,
            (acimatchc => acimtch_list[ExceptionHandler](phandlers,cobj.handlers,acimatchc,
              (_.acimtch_exchandler(_,_,_)),cont)))
        else ACINil
      // A throw matches when the thrown operation is the same object; the second component is not
      // compared.
      case Throw0(op, _) =>
	if (cobj.throwp && (op eq cobj.asInstanceOf[Throw0].op))
	  cont(acimatch)
        else ACINil
      case While(bxp,prog) =>
        if (cobj.whilep)
          bxp.acimtch_pexpr(cobj.bxp,false,acimatch,
     	    acimatchc => prog.acimtch_pexpr(cobj.prog,false,acimatchc,cont))
        else ACINil
      case Itlwhile(bxp,prog) =>
        if (cobj.itlwhilep)
          bxp.acimtch_pexpr(cobj.bxp,false,acimatch,
	    (acimatchc => prog.acimtch_pexpr(cobj.prog,false,acimatchc,cont)))
        else ACINil
      case Loop(prog,cxp) =>
        if (cobj.loopp)
          prog.acimtch_pexpr(cobj.prog,false,acimatch,
	    (acimatchc => cxp.acimtch_expr(cobj.cxp,false,acimatchc,cont)))
        else ACINil
      // A call needs the identical procedure, after which the actual parameter lists are matched.
      case Call(proc,apl) => 
	if (cobj.callp && (proc eq cobj.proc)) 
          apl.acimtch_apl(cobj.apl,acimatch,cont)
        else ACINil
      // The extra expression cxp is matched after the parameters.
      case Bcall(proc,apl,cxp) =>
	if (cobj.bcallp && (proc eq cobj.proc))
	  apl.acimtch_apl(cobj.apl,acimatch,
 	    (acimatchc => cxp.acimtch_expr(cobj.cxp,false,acimatchc,cont)))
	else ACINil
      // The declarations are matched pairwise before the body.
      case Let(vdl,prog) =>
	if (cobj.letp && vdl.length == cobj.vdl.length)
          acimtch_list[Vdecl](vdl,cobj.vdl,acimatch,
             (_.acimtch_vdecl(_,_,_)),
             (acimatchc => prog.acimtch_pexpr(cobj.prog,false,acimatchc,cont)))
        else ACINil
      case Itllet(vdl,prog) => 
	if (cobj.itlletp && vdl.length == cobj.vdl.length)
          acimtch_list[Vdecl](vdl,cobj.vdl,acimatch,
            (_.acimtch_vdecl(_,_,_)),
            (acimatchc => prog.acimtch_pexpr(cobj.prog,false,acimatchc,cont)))
        else ACINil
      case Skip => 
        if (cobj.skipp) cont(acimatch)
        else ACINil
      case Abort => 
        if (cobj.abortp) cont(acimatch)
        else ACINil
      // The chosen variables must already be the same list element by element by reference; they
      // are still matched pairwise with functposp true, which records their bindings, before the
      // condition, the program and the alternative program.
      case Choose(choosevl,simplebxp,prog,prog2) =>
	if (cobj.choosep && 
            Primitive.list_equals_eq(choosevl,cobj.choosevl))
          acimtch_exprlist(Primitive.Map2((pe: Expr,ce: Expr) => Earg(pe,
               ce,true),choosevl,cobj.choosevl),acimatch,
            (acimatchc1 => simplebxp.acimtch_expr(cobj.simplebxp,false,
                 acimatchc1,(acimatchc2 => prog.acimtch_pexpr(cobj.prog,false,acimatchc2,
                 (acimatchc3 => prog2.acimtch_pexpr(cobj.prog2,false,acimatchc3,
                                           cont)))))))
        else ACINil
      case Itlchoose(choosevl,simplebxp,prog,prog2) =>
        if (cobj.itlchoosep &&
            Primitive.list_equals_eq(choosevl,cobj.choosevl))
          acimtch_exprlist(Primitive.Map2((pe: Expr,ce: Expr) => Earg(pe,ce,true),
	    choosevl,cobj.choosevl),acimatch,
            (acimatchc1 => simplebxp.acimtch_expr(cobj.simplebxp,false,acimatchc1,
               (acimatchc2 => prog.acimtch_pexpr(cobj.prog,false,acimatchc2,
                 (acimatchc3 => prog2.acimtch_pexpr(cobj.prog2,false,acimatchc3,
                                           cont)))))))
        else ACINil
      // The pattern's fairness option goes to forallp together with the kind check, and the
      // variable lists are handled as in Choose.
      case Forall(forallvl,simplebxp,prog,optrgfair) =>
        if (cobj.forallp(optrgfair) &&
            Primitive.list_equals_eq(forallvl,cobj.forallvl))
          acimtch_exprlist(Primitive.Map2((pe: Expr,ce: Expr) => Earg(pe,ce,true),
	    forallvl,cobj.forallvl),acimatch,
            (acimatchc1 => simplebxp.acimtch_expr(cobj.simplebxp,false,acimatchc1,
              (acimatchc2 => prog.acimtch_pexpr(cobj.prog,false,acimatchc2,cont)))))
        else ACINil
      case Pblocked => 
        if (cobj.pblockedp) cont(acimatch)
        else ACINil
      case Pstar(prog) =>
        if (cobj.pstarp) 
          prog.acimtch_pexpr(cobj.prog,false,acimatch,cont)
        else ACINil
      case When(prog) =>
        if (cobj.whenp)
          prog.acimtch_pexpr(cobj.prog,false,acimatch,cont)
        else ACINil
      // Fairness and precedence go to intparp; the parts are matched in the order label 1, program
      // 1, label 2, program 2.
      case IntPar(lbl1,prog1,lbl2,prog2,fair,precedence) =>
        if (cobj.intparp(fair,precedence))
	  lbl1.acimtch_expr(cobj.lbl1,false,acimatch,
	    acimatchc1 => prog1.acimtch_pexpr(cobj.prog1,
	      false,acimatchc1,
                acimatchc2 => lbl2.acimtch_expr(cobj.lbl2,
		  false,acimatchc2,
                  acimatchc3 => prog2.acimtch_pexpr(cobj.prog2,
                                           false,
                                           acimatchc3,
                                           cont))))
        else ACINil
      case Rpar(prog1,prog2) =>
        if (cobj.rparp)
	  prog1.acimtch_pexpr(cobj.prog1,false,acimatch,
		acimatchc => prog2.acimtch_pexpr(cobj.prog2,
					false,acimatchc,cont))
        else ACINil
      case Spar(prog1,prog2) =>
        if (cobj.sparp)
	  prog1.acimtch_pexpr(cobj.prog1,false,acimatch,
		acimatchc => prog2.acimtch_pexpr(cobj.prog2,
					false,acimatchc,cont))
        else ACINil
      case Apar(prog1,prog2) =>
        if (cobj.aparp)
	  prog1.acimtch_pexpr(cobj.prog1,false,acimatch,
		acimatchc => prog2.acimtch_pexpr(cobj.prog2,
					false,acimatchc,cont))
        else ACINil
      case Await(simplebxp) =>
        if (cobj.awaitp)
          simplebxp.acimtch_expr(cobj.simplebxp,false,acimatch,cont)
        else ACINil
      case Por(prog1,prog2) =>
        if (cobj.porp)
          prog1.acimtch_pexpr(cobj.prog1,false,acimatch,
	    acimatchc => prog2.acimtch_pexpr(cobj.prog2,
                                             false,acimatchc,cont))
        else ACINil
      case Itlpor(prog1,prog2) =>
        if (cobj.itlporp)
          prog1.acimtch_pexpr(cobj.prog1,false,acimatch,
                          acimatchc => prog2.acimtch_pexpr(cobj.prog2,
                                         false,acimatchc,cont))
        else ACINil
      // The mover types must be equal.
      case Atomic(movertype,simplebxp,prog) =>
        if (cobj.atomicp && cobj.movertype == movertype)
          simplebxp.acimtch_expr(cobj.simplebxp,false,acimatch,
	    (acimatchc => prog.acimtch_pexpr(cobj.prog,false,acimatchc,
                                             cont)))
        else ACINil 
      // In strong mode the formulas are matched directly. In weak mode both are split into
      // conjuncts, each pattern conjunct takes a distinct concrete conjunct, and differing
      // conjunct counts mark the match as not closing.
      case Exprprog(fma) =>
        if (!cobj.exprprogp) ACINil
        else if (!weak_acimatch_allowed.value) 
          fma.acimtch_expr(cobj.fma,false,acimatch,cont)
        else {
          val pcons = fma.split_conjunction 
          val ccons = cobj.fma.split_conjunction
          val acimatch1 = if (pcons.length == ccons.length) acimatch else acimatch.copy(closing = false)
          loop_for_expr(pcons,ccons,acimatch1,cont)
       }
      // Precall patterns raise a Usererror.
      case _: Precall =>
        throw Usererror(List("acmatch: precall"))
      // The labels must be equal, and the optional programs are matched with acimtch_optpexpr.
      case Annotated(optlabel,_,_,prog) => 
	if (cobj.annotatedp && optlabel == cobj.asInstanceOf[Annotated].optlabel)
	  acimtch_optpexpr(prog,cobj.optProg,acimatch,cont)
	else ACINil
      // Label and procedure must be equal before the optional programs are matched.
      case Labeled3(label,proc,_,_,prog) =>
	if (cobj.labeledp && label == cobj.asInstanceOf[Labeled3].label &&
            proc == cobj.asInstanceOf[Labeled3].proc)
	  acimtch_optpexpr(prog,cobj.optProg,acimatch,cont)
	else ACINil
      // The return label must agree, and both returns must either have or lack an expression.
      case ReturnProg(returnlabel,returnexpr) =>
	if (cobj.returnp &&
            returnlabel == cobj.returnlabel &&
            returnexpr.nonEmpty == cobj.returnexpr.nonEmpty) {
          if (returnexpr.nonEmpty) {
	    returnexpr.get.acimtch_pexpr(cobj.returnexpr.get,
                                         false,acimatch,cont)
          }
          else cont(acimatch)
        }
	else ACINil
      // The optional result variable must be present on both sides or on neither; it is matched in
      // function position before the body.
      case ReturnAsg(optxov,bdy) =>
	  if (!cobj.returnasgp) ACINil
	  else if (optxov.isDefined) {
	    if (!cobj.optXov.isDefined) ACINil
	    else
              optxov.get.acimtch_expr(cobj.optXov.get,true,acimatch, 
                                      acimatchc => 
		    bdy.acimtch_pexpr(cobj.body,false,acimatchc,cont))
          }
	  else if (cobj.optXov.isDefined) ACINil
	  else bdy.acimtch_pexpr(cobj.body,false,acimatch,cont)
    }
  }

}
