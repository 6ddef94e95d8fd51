/*
 * Collects the signature of an expression by structural recursion, threading one mutable
 * Currentsig through all subterms; currentsig starts this from an empty signature. Variables are
 * added together with their type's symbols, and binder forms visit the body before the bound
 * variables. Program modalities visit exceptions, then the formula, then the program.
 */
package kiv.signature

import kiv.expr._

trait CurrentsigExpr {this: Expr =>
  def cursig(sht: Currentsig): Currentsig =
    this match {
    case InstOp(op, _) => op.cursig(sht)
    // The variable itself is adjoined first, then the symbols of its type.
    case v: Xov => typ.cursig(Currentsig.cursig_adjoin(v.xovsym,v,sht))
    case Ap(_,_) => Currentsig.cursig_list((p:Expr,cs:Currentsig) => p.cursig(cs), this.apexprs, sht)
    // Bound variables are added as well, so they appear in the result.
    case All(vl,fma) => Currentsig.cursig_list((p:Expr,cs:Currentsig) => p.cursig(cs), vl, fma.cursig(sht))
    case Ex(vl,fma) => Currentsig.cursig_list((p:Expr,cs:Currentsig) => p.cursig(cs), vl, fma.cursig(sht))
    case Lambda(vl, lambdaexpr) => Currentsig.cursig_list((p:Expr,cs:Currentsig) => p.cursig(cs), vl, lambdaexpr.cursig(sht))
    case Boxe(prog, fma, exceptions) => prog.cursig(fma.cursig(Currentsig.cursig_list((p:ExceptionSpecification,cs:Currentsig)=>p.cursig(cs),exceptions,sht)))
    case Diae(prog, fma, exceptions) => prog.cursig(fma.cursig(Currentsig.cursig_list((p:ExceptionSpecification,cs:Currentsig)=>p.cursig(cs),exceptions,sht)))
    case Sdiae(prog, fma, exceptions) => prog.cursig(fma.cursig(Currentsig.cursig_list((p:ExceptionSpecification,cs:Currentsig)=>p.cursig(cs),exceptions,sht)))
    case Rgbox0(vl, rely, guar, inv, prog, fma, exceptions)  =>
        Currentsig.cursig_list((p:Expr,cs:Currentsig) => p.cursig(cs),vl,rely.cursig(guar.cursig(inv.cursig(prog.cursig(fma.cursig(
          Currentsig.cursig_list((p:ExceptionSpecification,cs:Currentsig)=>p.cursig(cs),exceptions,sht)))))))
    case Rgdia0(vl, rely, guar, inv, run, prog, fma, exceptions)  =>
        Currentsig.cursig_list((p:Expr,cs:Currentsig) => p.cursig(cs),vl,
          rely.cursig(guar.cursig(inv.cursig(run.cursig(prog.cursig(fma.cursig(
          Currentsig.cursig_list((p:ExceptionSpecification,cs:Currentsig)=>p.cursig(cs),exceptions,sht))))))))
    case Laststep => sht
    // Both the exception op and its type contribute symbols.
    case LastExc(Some(op)) => op.typ.cursig(op.cursig(sht))
    case LastExc(None) => sht
    case Prime(e) => e.cursig(sht) 
    case Dprime(e) => e.cursig(sht)
    case Alw(e) => e.cursig(sht) 
    case Star(e) => e.cursig(sht)
    case Ev(e) => e.cursig(sht) 
    case Until(e1,e2) => e1.cursig(e2.cursig(sht))
    case Unless(e1,e2) => e1.cursig(e2.cursig(sht))
    case Sustains(e1,e2) => e1.cursig(e2.cursig(sht))
    case Snx(e) => e.cursig(sht)
    case Wnx(e) => e.cursig(sht)
    case Tlprefix(e1,e2) => e1.cursig(e2.cursig(sht))
    case Pall(e) => e.cursig(sht)
    case Pex(e) => e.cursig(sht)
    case Numexpr(e) => e.cursig(sht)
    case Blocked => sht
    case Varprogexpr(vl,prog) => Currentsig.cursig_list((p:Expr,cs:Currentsig)=>p.cursig(cs),vl,prog.cursig(sht))
    case OldXov(v) => v.cursig(sht)
  }

  def currentsig: Currentsig = cursig(Currentsig.empty_currentsig)

}
