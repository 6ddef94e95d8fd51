/*
 * Collects the variables of an expression by matching on its node kind and passing an accumulator
 * list through its subterms, so each case returns vars extended by what it finds. Binders
 * (quantifiers, lambdas, rely-guarantee modalities, variable programs) adjoin their bound variable
 * list before walking the body. Program modalities walk the program before the formula and then
 * fold in their exceptions. allvars and allvarsSet both start from an empty list.
 */
package kiv.expr

import scala.collection.immutable.List
import kiv.util.Primitive.{adjoin_eq, adjoinmap}
import kiv.util.Destrfuns.nreverse

import scala.collection.mutable

trait AllvarsExpr { self: Expr =>

  def allvrs(vars: List[Xov]): List[Xov] = self match {
    // InstOp contributes no variables, so vars is returned unchanged.
    case _:InstOp        => vars
    case x: Xov         => adjoin_eq(x, vars)
    case a: Ap          => adjoinmap[Expr, List[Xov]](_.allvrs(_), a.apexprs, vars)
    // Bound variables are adjoined as well, so a quantified variable is collected even if the body
    // never mentions it.
    case a: All         => a.fma.allvrs(adjoinmap[Xov, List[Xov]](adjoin_eq(_,_), a.vl, vars))
    case a: Ex          => a.fma.allvrs(adjoinmap[Xov, List[Xov]](adjoin_eq(_,_), a.vl, vars))
    case l: Lambda      => l.lambdaexpr.allvrs(adjoinmap[Xov, List[Xov]](adjoin_eq(_,_), l.vl, vars))
    case b: Boxe        => val res = b.fma.allvrs(b.prog.allvrs(vars)); Allvars.exceptions_allvrs(res,b.exceptions)
    case d: Diae        => val res = d.fma.allvrs(d.prog.allvrs(vars)); Allvars.exceptions_allvrs(res,d.exceptions)
    case s: Sdiae       => val res = s.fma.allvrs(s.prog.allvrs(vars)); Allvars.exceptions_allvrs(res,s.exceptions)
    case r: Rgbox0      => r.fma.allvrs(r.prog.allvrs(r.inv.allvrs(r.guar.allvrs(r.rely.allvrs(adjoinmap[Xov, List[Xov]](adjoin_eq(_,_), r.vl, vars))))))
    case r: Rgdia0      => r.fma.allvrs(r.prog.allvrs(r.run.allvrs(r.inv.allvrs(r.guar.allvrs(r.rely.allvrs(adjoinmap[Xov, List[Xov]](adjoin_eq(_,_), r.vl, vars)))))))
    case Laststep       => vars
    case _: LastExc     => vars
    case p: Prime       => p.vari.allvrs(vars)
    case dp: Dprime     => dp.vari.allvrs(vars)
    case a: Alw         => a.fma.allvrs(vars)
    case s: Star        => s.fma.allvrs(vars)
    case e: Ev          => e.fma.allvrs(vars)
    case u: Until       => u.fma2.allvrs(u.fma1.allvrs(vars))
    // Unless and Sustains walk fma2 before fma1, unlike Until, so the order of the accumulated
    // list differs between them.
    case u: Unless      => u.fma1.allvrs(u.fma2.allvrs(vars))
    case s: Sustains    => s.fma1.allvrs(s.fma2.allvrs(vars))
    case s: Snx         => s.fma.allvrs(vars)
    case w: Wnx         => w.fma.allvrs(vars)
    case tl: Tlprefix   => tl.fma2.allvrs(tl.fma1.allvrs(vars))
    case pall: Pall     => pall.fma.allvrs(vars)
    case pex: Pex       => pex.fma.allvrs(vars)
    case n: Numexpr     => n.numexpr.allvrs(vars)
    case Blocked        => vars
    case vp:Varprogexpr => vp.prog.allvrs(adjoinmap[Xov, List[Xov]](adjoin_eq(_,_), vp.vl, vars))
    case o:OldXov       => o.vari.allvrs(vars)
  }

  lazy val allvars : List[Xov] = nreverse(allvrs(List()))
  /**
   * Keeps only symbols, so variables sharing an xovsym collapse into one entry. A fresh set is
   * rebuilt on every call, unlike the cached lazy allvars.
   */
  def allvarsSet: mutable.HashSet[Symbol] = {
    val hs = new mutable.HashSet[Symbol]
    allvrs(List()) foreach { x => hs += x.xovsym }
    hs
  }
}
