/*
 * Reads a procedure declaration back from a declaration axiom: a sequent with no antecedent and
 * one succedent formula that equates a call with a body, either as diamonds or as variable-program
 * expressions. get_procdecl_from_procdeclax also accepts an implication and returns its premise as
 * the precondition. get_oprocdecl_from_procdeclax takes no precondition and passes the body
 * through ap_morphism with an empty renaming list. Any sequent that fits neither form reaches
 * fail.
 */
package kiv.spec

import kiv.proof.Seq
import kiv.util.{Basicfuns, Primitive}
import kiv.prog.{ProcPdlConstrs, Procdecl}
import kiv.expr.{Xov, Expr}
import kiv.signature.GlobalSig

trait MorphismFctSeq { this: Seq =>
   
   def get_oprocdecl_from_procdeclax : Procdecl = {
      if(ant.isEmpty && 1 == suc.length) {
         val phi = suc.head
         // call in a diamond on the left, body in a diamond on the right
         if(phi.equivp && phi.fma1.diap && phi.fma1.prog.callp &&
            phi.fma1.prog.apl.avalueparams.forall(_.xovp) &&
            phi.fma1.prog.apl.avarparams.forall(_.xovp) &&
            phi.fma1.prog.apl.aoutparams.forall(_.xovp) &&
            phi.fma2.diap) {
            val phi1 = phi.fma1.fma
            val phi2 = phi.fma2.fma
            val vs1 = phi.fma1.prog.asgvars
            val vs2 = phi.fma1.prog.asgvars
            // The formula after both diamonds must be one and the same conjunction of equations,
            // and in each equation exactly one side must be an assigned variable of the call: x =
            // x0 with only x assigned passes, while x = y with both assigned fails.
            if(!((phi1 == phi2) &&
                 Primitive.set_equal_eq(vs1, vs2) &&
                 phi1.is_con_eq &&
                 phi1.split_conjunction.forall(equ => Primitive.detintersection(List(equ.term1, equ.term2), vs1).length == 1)))
               Basicfuns.fail
            // The actual parameters become the formal parameter list; the casts hold because every
            // parameter was checked with xovp above.
            ProcPdlConstrs.mkprocdecl(phi.fma1.prog.proc,
                                      ProcPdlConstrs.mkfpl(phi.fma1.prog.apl.avalueparams.asInstanceOf[List[Xov]],
                                                           phi.fma1.prog.apl.avarparams.asInstanceOf[List[Xov]],
                                                           phi.fma1.prog.apl.aoutparams.asInstanceOf[List[Xov]]),
                                      phi.fma2.prog.ap_morphism(Morphism(Nil)))
         } else if(phi.equivp && phi.fma1.varprogexprp && phi.fma1.prog.callp &&
                   phi.fma1.prog.apl.avalueparams.forall(_.xovp) &&
                   phi.fma1.prog.apl.avarparams.forall(_.xovp) &&
                   phi.fma1.prog.apl.aoutparams.forall(_.xovp) &&
                   phi.fma2.varprogexprp) {
            // the variable list must consist of the non-static parameters of the call
            if(phi.fma1.vl != (phi.fma1.prog.apl.avalueparams.filterNot(_.statxovp) ::: phi.fma1.prog.apl.avarparams ::: phi.fma1.prog.apl.aoutparams) ||
               phi.fma1.vl != phi.fma2.vl)
               Basicfuns.fail
            ProcPdlConstrs.mkprocdecl(phi.fma1.prog.proc,
                                      ProcPdlConstrs.mkfpl(phi.fma1.prog.apl.avalueparams.asInstanceOf[List[Xov]],
                                                           phi.fma1.prog.apl.avarparams.asInstanceOf[List[Xov]],
                                                           phi.fma1.prog.apl.aoutparams.asInstanceOf[List[Xov]]),
                                      phi.fma2.prog.ap_morphism(Morphism(Nil)))
         } else
            Basicfuns.fail
      } else
         // A sequent with antecedent formulas, or with other than exactly one succedent formula,
         // is not read as a declaration axiom.
         Basicfuns.fail
   }
   
   def get_procdecl_from_procdeclax : (Expr, Procdecl) = {
      // Recognizes the same two forms as get_oprocdecl_from_procdeclax, but uses the body program
      // as it stands instead of passing it through an empty morphism.
      if(ant.isEmpty && suc.length == 1) {
         val phi0 = suc.head
         // an implication carries the precondition, otherwise it is true
         val (pre, phi) = if(phi0.impp) (phi0.fma1, phi0.fma2) else (GlobalSig.true_op, phi0)
         // Without an implication the precondition is GlobalSig.true_op, so a plain equivalence
         // yields the pair (true, declaration).
         if(phi.equivp && phi.fma1.diap && phi.fma1.prog.callp &&
            phi.fma1.prog.apl.avalueparams.forall(_.xovp) &&
            phi.fma1.prog.apl.avarparams.forall(_.xovp) &&
            phi.fma1.prog.apl.aoutparams.forall(_.xovp) &&
            phi.fma2.diap) {
            val phi1 = phi.fma1.fma
            val phi2 = phi.fma2.fma
            val vs1 = phi.fma1.prog.asgvars
            val vs2 = phi.fma1.prog.asgvars
            if(!((phi1 == phi2) &&
                 Primitive.set_equal_eq(vs1, vs2) &&
                 phi1.is_con_eq &&
                 phi1.split_conjunction.forall(equ => Primitive.detintersection(List(equ.term1, equ.term2), vs1).length == 1)))
               Basicfuns.fail
            (pre, ProcPdlConstrs.mkprocdecl(phi.fma1.prog.proc,
                                            ProcPdlConstrs.mkfpl(phi.fma1.prog.apl.avalueparams.asInstanceOf[List[Xov]],
                                                                 phi.fma1.prog.apl.avarparams.asInstanceOf[List[Xov]],
                                                                 phi.fma1.prog.apl.aoutparams.asInstanceOf[List[Xov]]),
                                            phi.fma2.prog))
         } else if(phi.equivp && phi.fma1.varprogexprp && phi.fma1.prog.callp &&
                   phi.fma1.prog.apl.avalueparams.forall(_.xovp) &&
                   phi.fma1.prog.apl.avarparams.forall(_.xovp) &&
                   phi.fma1.prog.apl.aoutparams.forall(_.xovp) &&
                   phi.fma2.varprogexprp) {
            // With value parameters s (static) and b, var parameter c and out parameter d, both
            // variable lists must be exactly [b, c, d], in that order.
            if(phi.fma1.vl != (phi.fma1.prog.apl.avalueparams.filterNot(_.statxovp) ::: phi.fma1.prog.apl.avarparams ::: phi.fma1.prog.apl.aoutparams) ||
               phi.fma1.vl != phi.fma2.vl)
               Basicfuns.fail
            (pre, ProcPdlConstrs.mkprocdecl(phi.fma1.prog.proc,
                                            ProcPdlConstrs.mkfpl(phi.fma1.prog.apl.avalueparams.asInstanceOf[List[Xov]],
                                                                 phi.fma1.prog.apl.avarparams.asInstanceOf[List[Xov]],
                                                                 phi.fma1.prog.apl.aoutparams.asInstanceOf[List[Xov]]),
                                            phi.fma2.prog))
         } else
            Basicfuns.fail
      } else
         Basicfuns.fail
   }
   
}
