/*
 * Collects into an accumulator list the flexible variables an expression refers to in later
 * states. Constants and plain variables pass the list through, primed forms add their variable,
 * and temporal or rely-guarantee forms add their free variables. Results from exception formulas
 * are merged into the temporal and rely-guarantee results. futurevars starts the walk from an
 * empty list.
 */
package kiv.expr

import kiv.util.Primitive._
import kiv.util.Destrfuns._

trait FuturevarsExpr
{self : Expr =>

 def fut_expr (vars : List[Xov]): List[Xov] =
   self match {
     case _ : InstOp => vars
    case _ : Xov => vars
    case _ : Ap => adjoinmap[Expr, List[Xov]](_ fut_expr _ , apexprs, vars)
    // The body is scanned from an empty list, and the variables of the binder's list are removed
    // before merging, so bound names never escape.
    case binder : Binder => det_nrunion_eq(destrdifference_eq(binder.body.fut_expr(Nil),adjoinmap[Xov, List[Xov]](_ vrs _,binder.vl,Nil)),vars)
    case wpfma : WPFma  => detunion_eq(wpfma.fma fut_expr vars,
                           exceptions.flatMap(x => x.fma.fut_expr(vars)))
    case _ : CTLFma => vars    // oder leer ?
    case Laststep | _ : LastExc  => vars
    case _ : Prime      => adjoin_eq (vari,vars)
    case _ : Dprime     => adjoin_eq (vari,vars) 
    // The filter also runs over the incoming vars, so any non-flexible variable already collected
    // is dropped here.
    case _ : Star       => fre(vars).filter(_.flexiblep)
    case unaryfma : UnaryLTLFma  => unaryfma.fre(vars).filter(_.flexiblep)
    case _ : BinaryTLFma  => fre(vars).filter(_.flexiblep)
    case _ : Numexpr    => fma fut_expr vars 
    case Blocked        => vars
    case Varprogexpr(vl,prog) => adjoinmap[Xov, List[Xov]](_ vrs _,vl,prog fut_pexpr vars)
    // The program's future variables and the locals from vl are gathered first. Free variables of
    // run, rely, guar, inv and fma follow, and the flexibility filter applies to all of them.
    case Rgdia0(vl,rely,guar,inv,run,prog,fma,exceptions)   => detunion_eq(
              fma.fre(inv.fre(guar.fre(rely.fre(run.fre(adjoinmap[Xov, List[Xov]](_ vrs _,vl,prog fut_pexpr vars))))))
                .filter(_.flexiblep),
              exceptions.flatMap(x => x.fma.fut_expr(vars)))
    case Rgbox0(vl,rely,guar,inv,prog,fma,exceptions) => detunion_eq(
              fma.fre(inv.fre(guar.fre(rely.fre(adjoinmap[Xov, List[Xov]](_ vrs _,vl,prog fut_pexpr vars)))))
                .filter(_.flexiblep),
              exceptions.flatMap(x => x.fma.fut_expr(vars)))
    case _ : OldXov  => vars
  }

 def futurevars : List[Xov] = fut_expr (Nil)

}
