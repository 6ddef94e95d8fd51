/*
 * Walks a program's structure and returns Some list of the procedure declarations it expanded, or
 * None on rejection. vlvars holds the variables that plain assignments may write.
 * infnondetallowedp relaxes the checks on assignments and embedded formulas. A let clears that
 * flag for its body.
 */
package kiv.tl
import kiv.expr.{Xov, Expr}
import kiv.prog._
import kiv.util.Basicfuns
import kiv.util.Primitive
import kiv.signature.GlobalSig



trait SafeProg {this: Prog =>
def tl_safep_prg_h(vlvars : List[Xov],decls : List[Anydeclaration],infnondetallowedp : Boolean) : Option[List[Anydeclaration]] =
 if(skipp) Some(List())
 else
 if(parasgp)
  // With the flag off, each assignment must be asgp to a variable in vlvars or have a
  // boolean-typed variable.
  if (infnondetallowedp || assignlist1.forall(a => a.asgp && vlvars.contains(a.vari) || (a.vari.typ eq GlobalSig.bool_type)))
   Some(List())
  else
   None
 else
 if(compp || intparp(false,PrecSame) || porp) { val res1 = prog1.tl_safep_prg_h(vlvars,decls,infnondetallowedp)
			          if(res1.isDefined) { val res2 = prog2.tl_safep_prg_h(vlvars,decls,infnondetallowedp)
					               if(res2.isDefined) Some(Primitive.detunion(res1.get,res2.get))
					               else res2 }
			          else res1 }
 else
 // Conditionals and loops are accepted only when the test is an Expr passing tl_condp.
 if(anyifp) if(bxp.exprp && bxp.asInstanceOf[Expr].tl_condp) {  val res1 = prog1.tl_safep_prg_h(vlvars,decls,infnondetallowedp)
				  if(res1.isDefined) { val res2 = prog2.tl_safep_prg_h(vlvars,decls,infnondetallowedp)
						       if(res2.isDefined) Some(Primitive.detunion(res1.get,res2.get))
						       else res2 }
				  else res1 }
            else None
 else
 if (anywhilep) if(bxp.exprp && bxp.asInstanceOf[Expr].tl_condp) prog.tl_safep_prg_h(vlvars,decls,infnondetallowedp)
                else None
 else
 if(pstarp) prog.tl_safep_prg_h(vlvars,decls,infnondetallowedp)
 else
 if(letp)
   // Each local must be vardeclp or boolean-typed. Its variable joins vlvars, and the body is
   // checked with nondeterminism off.
   if(vdl.forall(d => d.vardeclp || (d.vari.typ eq GlobalSig.bool_type)))
    prog.tl_safep_prg_h(vdl.map(_.vari):::vlvars,decls,false)
   else None
 else
 if(callp)
  // Procedures passing determp are accepted without looking at their body, while procedures with
  // mvalueparams are rejected.
  if(proc.determp) Some(List())
  else if(!proc.proctype.mvalueparams.isEmpty) None
  else Basicfuns.orl({ val decl = Primitive.find((pd1: Anydeclaration) => pd1.declprocdecl.proc == proc,decls)
	     val pd = decl.declprocdecl
	     // The body is checked with the found declaration taken out of decls, so a recursive call
	     // cannot expand it again. Its value and var parameters serve as vlvars.
	     val res = pd.prog.tl_safep_prg_h(pd.fpl.fvalueparams:::pd.fpl.fvarparams,Primitive.remove(decl,decls),infnondetallowedp)
	     if(!res.isEmpty) Some(decl::res.get) else res },None)
 else
 // An embedded formula is checked only if the flag is set or fma_steps_antp is falp.
 if(exprprogp) if(infnondetallowedp || fma.fma_steps_antp.falp) fma.tl_safep(decls)
               else None
 else None


}
