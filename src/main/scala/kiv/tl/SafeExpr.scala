/*
 * Checks a temporal formula case by case against a fixed set of accepted shapes. It returns Some
 * list of declarations gathered along the way, or None when any part is rejected. Binary cases
 * check the left operand first and skip the right one once it fails. Program formulas go to
 * tl_safep_prg_h with nondeterminism allowed.
 */
package kiv.tl
import kiv.expr.{Xov, Expr}
import kiv.prog.Anydeclaration
import kiv.expr.Exprfuns._
import kiv.util.Primitive


trait SafeExpr {this: Expr =>

def tl_safep(decls : List[Anydeclaration]) : Option[List[Anydeclaration]] =
 // Formulas passing tl_taup are accepted outright and contribute no declarations.
 if(tl_taup) Some(List())
 else
 if(negp)
  if(fma.negp) fma.fma.tl_safep(decls)
  else if(fma.untilp) { val res1 = mkneg(fma.fma1).tl_safep(decls)
		        if(res1.isDefined) { val res2 = mkneg(fma.fma2).tl_safep(decls)
				             if(res2.isDefined) Some(Primitive.detunion(res1.get,res2.get))
				             else res2 }
                        else res1 }
  else None
 else
 // Conjunction, disjunction and unless all need both operands accepted, and their declaration
 // lists are merged with Primitive.detunion.
 if(conp || disp || unlessp) { val res1 = fma1.tl_safep(decls)
                       if(res1.isDefined) { val res2 = fma2.tl_safep(decls)
                                if(res2.isDefined) Some(Primitive.detunion(res1.get,res2.get))
					    else res2 }
					else res1 }
 else
 // Sustains is checked like the binary cases above, except that the first operand is negated
 // first.
 if(sustainsp) { val res1 = mkneg(fma1).tl_safep(decls)
		 if(res1.isDefined) { val res2 = fma2.tl_safep(decls)
				if(res2.isDefined) Some(Primitive.detunion(res1.get,res2.get))
				else res2 }
		 else res1 }
 else
 if(allp) fma.tl_safep(decls)
 else
 if(lastp) Some(List())
 else
 // A strong next is accepted only when its body is last.
 if(snxp) { if(fma.lastp) Some(List())
	    else None; }
 else
 if(wnxp) fma.tl_safep(decls)
 else
 if(alwp) fma.tl_safep(decls)
 else
 if(starp) fma.tl_safep(decls)
 else
 // The true flag lets the program's top level use nondeterministic assignments.
 if(varprogexprp) prog.tl_safep_prg_h(vl,decls,true)
 else None



// Default for expressions that are not programs: never safe
def tl_safep_prg_h(vlvars : List[Xov],decls : List[Anydeclaration],infnondetallowedp : Boolean) : Option[List[Anydeclaration]] = None

}
