/*
 * Represents an expression applying a function expression to a list of argument terms. It provides
 * accessors that pick out subformulas according to the applied operator, and derives its type from
 * that operator.
 */
package kiv.expr

import kiv.util._
import kiv.printer.{Prepenv,Prepobj}
import kiv.signature.GlobalSig

@SerialVersionUID(123L)
case class Ap(override val fct : Expr, override val termlist : List[Expr]) extends Expr with LazyHashCode {
 override def app: Boolean = true
 override def pfct: PExpr = fct
 override def ptermlist: List[PExpr] = termlist
 override def prep(container : Any, pos : Int, pe : Prepenv): Prepobj = pe.prep_ap(container, pos, this)

 // expr components fma, fma1, fma2, fma3
 override def fma = fct match { // fma = formula component
   // Only negation has a single subformula, its sole argument; any other operator raises a
   // Typeerror.
   case q if q==(GlobalSig.not_op) => termlist.head
   case _ => throw Typeerror(List(simpleClassName+".fma undefined"))
 }
 /**
  * For the binary connectives and for if-then-else, the first argument is the first subformula;
  * for if-then-else that is the condition.
  */
 override def fma1 = if (fct==(GlobalSig.and_op) || fct==(GlobalSig.or_op) || fct==(GlobalSig.imp_op) || fct==(GlobalSig.equiv_op))
              termlist.head
            else
            if (fct.instopp && fct.rawop==(GlobalSig.ite_rop)) termlist.head
            else throw Typeerror(List(simpleClassName+".fma1 undefined")) // Kann das wirklich hier stehen bleiben?
 override def fma2 = if (fct==(GlobalSig.and_op) || fct==(GlobalSig.or_op) || fct==(GlobalSig.imp_op) || fct==(GlobalSig.equiv_op))
              termlist.tail.head
            else
            if (fct.instopp && fct.rawop==(GlobalSig.ite_rop)) termlist.tail.head
            else throw Typeerror(List(simpleClassName+".fma2 undefined"))
 /**
  * Only if-then-else has a third component, its else branch.
  */
 override def fma3 = if (fct.instopp && fct.rawop==(GlobalSig.ite_rop)) termlist.tail.tail.head
            else throw Typeerror(List(simpleClassName+".fma3 undefined"))

 import GlobalSig._
 /**
  * Equality is always boolean, and if-then-else takes the type of its then branch (the second
  * argument). The modfunsym operator takes the type of its first argument; otherwise the result
  * type of the function's type applies.
  */
 override lazy val typ =
   fct match {
     case InstOp(`eq_rop`,_) => GlobalSig.bool_type
     case InstOp(`ite_rop`,_) => termlist.tail.head.typ
     case InstOp(Op(`modfunsym`,_,_,_),_) => termlist.head.typ
     case _ => fct.typ.typ
   }
 override def tupp = fct.instopp && fct.rawop.tupconstropp
 override def anytupp = fct.instopp && fct.rawop.tupconstropp
}
