/*
 * Turns the results of deltaEpsilon into temporal-logic formulas. deltaEpsilonArglist folds an
 * argument list left to right into one delta and a list of (operator, epsilon) pairs.
 * deltaEpsilonWrap builds a lambda over a fresh boolean from these. It either disjoins the guarded
 * delta with one step per epsilon, or chains the epsilons as nested if-then-else. opepstoProg
 * builds the step for one operator in the shape chosen by usednf. The replace functions keep one
 * exception entry's condition and set the others to false.
 */
package kiv.expr

import kiv.signature.{DefNewSig, GlobalSig}
import kiv.tl.TLFct.Primedeqs
import kiv.util.{GlobalOptions, Primitive}

object DeltaEpsilon {

  /**
   * The step is eps ∧ Primedeqs(vl), ∧ not Blocked, ∧ a strong next step where Laststep and
   * LastExc(Some(op)) hold. None gives plain conjunctions. Some(true) passes the three parts as
   * arguments of tl_dnf_op. Some(false) conjoins three tl_cnf_op terms, each with one part and
   * false fillers.
   */
  def opepstoProg(vl:List[Xov],op:Op,eps:Expr,usednf:Option[Boolean]) : Expr =
    usednf match {
      case None => FormulaPattern.Con(FormulaFct.mk_t_f_con(eps,Primedeqs(vl)),
        FormulaPattern.Con(FormulaPattern.Neg(Blocked),Snx(FormulaPattern.Con(Laststep,LastExc(Some(op))))))
      case (Some(true)) => Ap(GlobalSig.tl_dnf_op,List(FormulaFct.mk_t_f_con(eps,Primedeqs(vl)),
        FormulaPattern.Neg(Blocked),Snx(FormulaPattern.Con(Laststep,LastExc(Some(op))))))
      case (Some(false)) => FormulaPattern.Con(Ap(GlobalSig.tl_cnf_op,
        List(FormulaFct.mk_t_f_con(eps, Primedeqs(vl)), GlobalSig.false_op,Wnx(GlobalSig.false_op))),
        FormulaPattern.Con(Ap(GlobalSig.tl_cnf_op,
          List(GlobalSig.false_op,FormulaPattern.Neg(Blocked),Wnx(GlobalSig.false_op))),
          Ap(GlobalSig.tl_cnf_op,
            List(GlobalSig.false_op,GlobalSig.false_op,Snx(FormulaPattern.Con(Laststep,LastExc(Some(op)))))))) }


  /**
   * Pairs are tested in list order, so the first epsilon that holds picks the step, and phi is the
   * fallback. Example: [(o1,e1),(o2,e2)] gives ite(e1, step(o1), ite(e2, step(o2), phi)). The step
   * gets true_op because the ite condition already tests eps.
   */
  def deltaEpsilonWrapAuxIte(vl:List[Xov],opepslist:List[(Op,Expr)],phi:Expr,usednf:Option[Boolean]) : Expr = {
    if(opepslist.isEmpty) return phi
    val (op,eps) = opepslist.head
    Exprfuns.mkite(eps,opepstoProg(vl,op,GlobalSig.true_op,usednf),
      deltaEpsilonWrapAuxIte(vl,opepslist.tail,phi, usednf)) }



  def deltaEpsilonWrapIte(phi:Expr,vl:List[Xov],usednf:Option[Boolean]) : Expr = {
    val opepslist = phi.deltaEpsilon._2
    val onebvar = DefNewSig.new_xov_list(List(GlobalSig.bool_var),List(),phi.vars,true)
    Lambda(onebvar,deltaEpsilonWrapAuxIte(vl,opepslist,onebvar.head, usednf)) }

  def deltaEpsilonWrapDis(phi:Expr,vl:List[Xov],usednf:Option[Boolean]) : Expr = {
    val (delta,opepslist) = phi.deltaEpsilon
    val onebvar = DefNewSig.new_xov_list(List(GlobalSig.bool_var),List(),phi.vars,true)
    val dnfdelta =
      usednf match {
        case None => delta
        case Some(true) =>  Ap(GlobalSig.tl_dnf_op,List(delta,GlobalSig.true_op,Wnx(GlobalSig.true_op)))
        case Some(false) => Ap(GlobalSig.tl_cnf_op,List(delta,GlobalSig.false_op,Wnx(GlobalSig.false_op))) }
    // The fresh boolean stands for the unwrapped formula: the result is (delta ∧ b) ∨
    // step(op1,eps1) ∨ …
    Lambda(onebvar,FormulaFct.mk_t_f_disjunction(FormulaFct.mk_t_f_con(dnfdelta,onebvar.head)::
      opepslist.map({case (op,eps) => opepstoProg(vl,op,eps,usednf)} ))) }

  def deltaEpsilonWrap(testdefined:Expr,vl:List[Xov],dis:Boolean,usednf:Option[Boolean]) : Expr =
    // With tlwithdefinedness off, testdefined is ignored and the identity lambda is returned.
    if(!GlobalOptions.tlwithdefinedness) Lambda(List(GlobalSig.bool_var),GlobalSig.bool_var)
    else if (dis) deltaEpsilonWrapDis(testdefined,vl,usednf)
    else deltaEpsilonWrapIte(testdefined,vl,usednf)


  /**
   * Each operator entry becomes false_op and each default entry gets newExpr.
   */
  def replaceDefaultException(exceptions:List[ExceptionSpecification],newExpr:Expr) : List[ExceptionSpecification] =
    exceptions.map {
      case OpExceptionSpecification(opsym,eexpr) => OpExceptionSpecification(opsym,GlobalSig.false_op)
      case DefaultExceptionSpecification(_) => DefaultExceptionSpecification(newExpr)
    }

  /**
   * Only entries for opToReplace get newExpr; the default entry and all other operators get
   * false_op.
   */
  def replaceOneOpException(exceptions:List[ExceptionSpecification],newExpr:Expr,opToReplace:Op) :
  List[ExceptionSpecification] =
    exceptions.map {
      case OpExceptionSpecification(opsym,eexpr) => {
        if(opsym == opToReplace) OpExceptionSpecification(opsym,newExpr)
        else OpExceptionSpecification(opsym,GlobalSig.false_op) }
      case DefaultExceptionSpecification(_) => DefaultExceptionSpecification(GlobalSig.false_op)
    }


  /**
   * Example: for [a, b] with seed true_op, the delta is true ∧ δa ∧ δb, and the epsilons of b are
   * guarded by true ∧ δa. An empty list returns the seed with no epsilons.
   */
  def deltaEpsilonArglist(previousDeltas:Expr,restList:List[Expr]) : (Expr,List[(Op,Expr)]) =
    restList match {
      case List() => (previousDeltas,List())
      case head::tail =>
        val (delHead,epsHead) = head.deltaEpsilon
        // the epsilons of the head are conjoined with the deltas of the previous arguments
        val lazyEpsilonHead = epsHead.map( {case (op, ex) => (op,FormulaFct.mk_t_f_con(previousDeltas,ex)) } )
        val (fullDelta,furtherEpsilon) = deltaEpsilonArglist(FormulaFct.mk_t_f_con(previousDeltas,delHead),tail)
        (fullDelta,Primitive.detunion(lazyEpsilonHead,furtherEpsilon))
    }



}
