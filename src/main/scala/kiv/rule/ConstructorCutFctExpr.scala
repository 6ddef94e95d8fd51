/*
 * Recognises whether an axiom formula recursively defines a predicate or function, and if so
 * returns that symbol with its recursive argument positions. get_defined_sym_of_recursive_axfma
 * sorts the axiom by shape and picks the head formula, the body and the operations to exclude. It
 * then calls get_defined_sym_of_recursive_ax0, which accepts a predicate application, a function
 * equation or a negated predicate. The head symbol must be in the top signature and not excluded,
 * its arguments must be constructor terms, and the symbol must recur in the body.
 */
package kiv.rule

import kiv.expr.{Expr, InstOp, Op}
import kiv.signature.GlobalSig.false_op
import kiv.signature.Signature
import kiv.util.Primitive._
import kiv.util._

trait ConstructorCutFctExpr{ this: Expr =>

   // A recursive pred has for general recursive specs the form of typically
   // pred t1, ..., tn <-> \psi in presence of free recursion also as
   // pred t1, ..., tn -> \psi, \phi <-> \psi
   // "-> false"  is replaced by "not"
   // returns the raw predicate and the recursive positions
   def get_defined_sym_of_recursive_ax0(psi : Expr, topsig : Signature,
                                        restanyops : List[Op], genpair : (List[InstOp], List[InstOp])) :
                                       Option[(Expr, List[Int])] = {
      // a term built only from variables and constructors
      def is_constrterm(te : Expr) : Boolean =
         // Accepts variables, constant constructors from genpair._1, and applications of function
         // constructors from genpair._2 whose arguments are all constructor terms themselves.
         te.xovp || (te.constp && genpair._1.contains(te.rawop)) ||
           (te.fcttermp && te.fct.opp && genpair._2.contains(te.fct) &&
           te.termlist.forall(te1 => is_constrterm(te1)))

      if (this.predp){
      if (topsig.prdlist.map(x => x.toInstOp).contains(this.prd) &&
         !restanyops.map(x => x.toInstOp).contains(this.prd) &&
         this.termlist.forall(te => is_constrterm(te))) {
         val psi_prds = ConstructorCutFct.get_all_prds_from_fma(psi)
         val psi_syms = psi_prds.map(x => x.opsym)
         if (psi_syms.contains(this.prd.opsym)) {
            // Positions count from 1 and mark arguments that differ in at least one recursive
            // occurrence inside psi.
            val recli = ConstructorCutFct.get_recursive_pos_of_pred(this, psi)
            Some((this.prd, recli))
            }
         else None
      } else None
   } else if (this.eqp) {
      if (this.term1.fcttermp && topsig.fctlist.map(x => x.toInstOp).contains(this.term1.fct) &&
         !restanyops.map(x => x.toInstOp).contains(this.term1.fct) &&
         this.term1.termlist.forall(te => is_constrterm(te))) {
         // mapremove keeps only the operator of each function subterm, dropping the rest when the
         // lambda throws fail.
         val fct_body = this.term2.terms_of_expr(false, false)
         val fcts = mapremove((x : Expr) =>
            if (x.fcttermp) x.fct else throw Basicfuns.fail, fct_body)
         val the_fct = this.term1
         if (the_fct.fcttermp && fcts.contains(the_fct.fct)) {
            // Yields Nil when term2 is not itself a function application.
            val recli = ConstructorCutFct.get_recursive_pos_of_fct(the_fct, this.term2)
            Some((the_fct.fct, recli))
         } else None
         } else None
   } else if (this.negp && this.fma.predp) {
     // The form "p(t1, ..., tn) -> false" reaches here as "not p(t1, ..., tn)".
     if (
         topsig.prdlist.map(x => x.toInstOp).contains(this.fma.prd) &&
         !restanyops.map(x => x.toInstOp).contains(this.fma.prd) &&
         this.fma.termlist.forall(te => is_constrterm(te))) {
         val psi_prds = ConstructorCutFct.get_all_prds_from_fma(psi)
         val psi_syms = psi_prds.map(x => x.opsym)
         if (psi_syms.contains(this.fma.prd.opsym)) {
            val recli = ConstructorCutFct.get_recursive_pos_of_pred(this.fma, psi)
            Some((this.fma.prd, recli))
         } else None
      } else None
   }
   else None
   }

   def get_defined_sym_of_recursive_axfma(topsig : Signature, genpair : (List[InstOp], List[InstOp])) :
                         Option[(Expr, List[Int])] =
    if (this.equivp)
        this.fma1.get_defined_sym_of_recursive_ax0(this.fma2, topsig, Nil, genpair) else
    //it's an implication
    if (this.impp){
        if (this.fma2.equivp) {
            // Passing the premise's operations as restanyops stops a symbol in the guard from
            // counting as the defined symbol.
            val ops = this.fma1.ops_of_expr
            this.fma2.fma1.get_defined_sym_of_recursive_ax0(this.fma2.fma2, topsig, ops, genpair)
        } else {
            val ops = this.fma1.ops_of_expr
            this.fma2.get_defined_sym_of_recursive_ax0(false_op, topsig, ops, genpair)
        }
   } else this.get_defined_sym_of_recursive_ax0(false_op, topsig, Nil, genpair)

}
