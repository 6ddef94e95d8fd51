/*
 * Reads a lemma's goal and simplifier feature flags to classify it for the rule sets.
 * optExtaxiomtype recognises an equivalence between an equation of two same-typed variables and a
 * formula over just those variables. It returns the lemma name and the variables' type.
 */
package kiv.spec


import kiv.expr._
import kiv.lemmabase._
import kiv.proof.Seq
import kiv.signature._
import kiv.simplifier._
import kiv.util._

trait SpecsFctLemmainfo {
  this : Lemmainfo0 =>

  def optExtaxiomtype = lemmagoal match {
    case sg : Seqgoal => sg.goalseq match {
      case Seq(Nil, Ap(GlobalSig.equiv_op,
		       Ap(InstOp(GlobalSig.eq_rop, _), (xv1 : Xov) :: (xv2 : Xov) :: Nil) :: rhs :: Nil) :: Nil)
      // Both sides must be variables of one polymorphic sort, and rhs may have no free variables
      // besides them.
      if xv1.typ.polysortp && xv1.typ==xv2.typ && Primitive.subsetp_eq(rhs.free, List(xv1, xv2))
      => Some ((lemmaname, xv1.typ))
      case _ => None
    }
    case _ => None
  }
  def is_simprule = simpfeatures exists (SeqWithFeatures.globalsimpfeatures contains _)
  def is_localsimprule = simpfeatures exists (SeqWithFeatures.localsimpfeatures contains _)
  def is_elimrule = simpfeatures contains "elim"
  def is_varelimrule = simpfeatures contains "varelim"
  def is_cutrule = simpfeatures contains "cut"
  def is_localcutrule = simpfeatures contains "localcut"
  def is_forwardrule = simpfeatures contains "forward"
  def is_localforwardrule = simpfeatures contains "localforward"
  /**
   * Local simplifier, cut and local cut features do not make a lemma count here.
   */
  def is_sfe_rule = is_simprule || is_forwardrule || is_elimrule || is_varelimrule 
  
}
