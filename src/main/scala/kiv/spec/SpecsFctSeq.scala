/*
 * Recognises algebraic laws stated by a sequent with an empty antecedent and exactly one succedent
 * formula. The recognised laws are commutativity, associativity, identity, cancellation,
 * absorption and (ir)reflexivity. Every other sequent yields None. On a match, each recogniser
 * returns the operation, any extra element or orientation flag, and the sequent wrapped as a
 * Csimpseq rule. Operations, variables and types are mostly compared by reference (eq), not
 * structurally.
 */
package kiv.spec

import kiv.expr._
import kiv.expr.FormulaPattern.{Eq, Equiv, Neg}
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.simplifier._

trait SpecsFctSeq {
  // Each recogniser below reads ant and suc from the sequent it is mixed into.
  this : Seq =>

  def optget_commseq : Option[(Op, Csimprule)] = {
    if (ant.isEmpty && suc.length==1) suc.head match {
      case Eq(Ap(InstOp(op1 : Op, op1ty), List(x1 : Xov, x2 : Xov)), Ap(InstOp(op2, _), List(t3, t4))) 
      // Matches f(x1, x2) = f(x2, x1) for two different variables, with f used at exactly its
      // declared type.
      if (op1.typ eq op1ty) && (op1 eq op2) && (x1 eq t4) && (x2 eq t3) && (x1 ne x2) => Some((op1, Csimpseq(this)))
      case _ => None
    } else None
  }

  /**
   * Accepts both orientations of associativity: f(f(x1, x2), x3) = f(x1, f(x2, x3)) and its
   * mirror. Both need three pairwise distinct variables in the same positions on both sides.
   */
  def optget_assocseq : Option[(Op, Csimprule)] = {
    if (ant.isEmpty && suc.length==1) {
      suc.head match {
	case Eq(Ap(InstOp(op1 : Op, op1ty), List(Ap(InstOp(op2, _), List(x1 : Xov, x2 : Xov)), x3 : Xov)),
		Ap(InstOp(op3, _), List(x4, Ap(InstOp(op4, _), List(x5, x6)))))
	if (op1.typ eq op1ty) && op1==op2 && op1==op3 && (op1 eq op4) && // same symbol
	(x1 eq x4) && (x2 eq x5) && (x3 eq x6) && pwDistinct3(x1,x2,x3) => Some((op1, Csimpseq(this))) 
	case Eq(Ap(InstOp(op1 : Op, op1ty), List(x4 : Xov, Ap(InstOp(op2, _), List(x5 : Xov, x6 : Xov)))),
		Ap(InstOp(op3, _), List(Ap(InstOp(op4, _), List(x1, x2)), x3)))
	if (op1.typ eq op1ty) && (op1 eq op2) && (op1 eq op3) && (op1 eq op4) && // same symbol
	(x4 eq x1) && (x5 eq x2) && (x6 eq x3) && pwDistinct3(x4,x5,x6) => Some((op1, Csimpseq(this)))
	case _ => None
      }
    } else None
  }

  // The flag tells the side of the identity constant: f(x, e) = x gives true, and f(e, x) = x
  // gives false.
  def optget_idseq : Option[(Op, NumOp, Boolean, Csimprule)] = {
    if (ant.isEmpty && suc.length==1) {
      suc.head match {
	case Eq(Ap(InstOp(op1 : Op, opty), List(x : Xov, InstOp(idop, idty))), y : Xov) 
	if (x eq y) && (opty eq op1.typ) && (idop.typ eq idty) => Some((op1, idop, true, Csimpseq(this)))
	case Eq(Ap(InstOp(op1 : Op, opty), List(InstOp(idop, idty), x : Xov)), y : Xov) 
	if (x eq y) && (opty eq op1.typ) && (idop.typ eq idty) => Some((op1, idop, false, Csimpseq(this)))
	case _ => None }
    } else None
  }

  // Distinctness is by reference, so three occurrences of the same variable object fail it.
  private def pwDistinct3(x : Xov, y : Xov, z : Xov) : Boolean = (x ne y) && (x ne z) && (y ne z)

  // The flag is false when the shared variable is the left argument, f(x, y) = f(x, z) <-> y = z.
  // It is true when the shared variable is the right argument, f(y, x) = f(z, x) <-> y = z.
  def optget_cancellativeseq : Option[(Op, Boolean, Csimprule)] = {
    if (ant.isEmpty && suc.length==1) {
      suc.head match {
	case Equiv(Eq(Ap(InstOp(op1 : Op, opty1), List(x1 : Xov, y1 : Xov)),
		      Ap(InstOp(op2 : Op, opty2), List(x2 : Xov, z2 : Xov))),
		   Eq(y3 : Xov, z3 : Xov)) 
	if (opty1 eq op1.typ) && (op1 eq op2) && (opty2 eq op2.typ) && // same symbol
	   (x1 eq x2) && (y1 eq y3) && (z2 eq z3) && pwDistinct3(x1,y1,z2) => Some((op1, false, Csimpseq(this)))
	case Equiv(Eq(Ap(InstOp(op1 : Op, opty1), List(y1 : Xov, x1 : Xov)),
		      Ap(InstOp(op2 : Op, opty2), List(z2 : Xov, x2 : Xov))),
		   Eq(y3 : Xov, z3 : Xov)) 
	if opty1==op1.typ && op1==op2 && opty2==op2.typ && // same symbol
	   x1==x2 && y1==y3 && z2==z3 && pwDistinct3(x1,y1,z2) => Some((op1, true, Csimpseq(this)))
	case _ => None }
    } else None
  }

  // The flag gives the absorber's side: f(x, a) = a gives true, and f(a, x) = a gives false. The
  // absorber must be the same constant on both sides.
  def optget_absorberseq : Option[(Op, NumOp, Boolean, Csimprule)] = {
    if (ant.isEmpty && suc.length==1) {
      suc.head match {
	case Eq(Ap(InstOp(op1 : Op, opty), List(x : Xov, InstOp(absop1, absty1))), InstOp(absop2, absty2))  
	if opty==op1.typ && absop1.typ==absty1 &&
	absop2.typ==absty2 && absop1==absop2 => 
	  Some((op1, absop1, true, Csimpseq(this)))
	case Eq(Ap(InstOp(op1 : Op, opty), List(InstOp(absop1, absty1), x : Xov)), InstOp(absop2, absty2))  
	if opty==op1.typ && absop1.typ==absty1 &&
	absop2.typ==absty2 && absop1==absop2 => 
	  Some((op1, absop1, false, Csimpseq(this)))
	case _ => None }
    } else None
  }

  def optget_reflexiveseq : Option[(Op, Boolean, Csimprule)] = {
    if (ant.isEmpty && suc.length==1) {
      suc.head match {
	case Ap(InstOp(op1 : Op, opty1), List(x1 : Xov, x2 : Xov))  
	// The last type argument of r's type must be bool. A bare r(x, x) gives flag true, and the
	// negated form not r(x, x) gives false.
	if (opty1 eq op1.typ) && (opty1.typeargs.last eq GlobalSig.bool_type) && (x1 eq x2) => 
	  Some((op1, true, Csimpseq(this)))
	case Neg(Ap(InstOp(op1 : Op, opty1), List(x1 : Xov, x2 : Xov)))  
	if (opty1 eq op1.typ) && (opty1.typeargs.last eq GlobalSig.bool_type) && (x1 eq x2) => 
	  Some((op1, false, Csimpseq(this)))
	case _ => None }
    } else None
  }
  
}
