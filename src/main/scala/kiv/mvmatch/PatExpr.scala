/*
 * Holds the shared behaviour of pattern expressions, mixing in many capability traits.
 * Shape-specific accessors default to throwing a Typeerror that names the runtime class, so
 * callers must know the pattern's shape before reading them. Predicates such as patequivp test
 * whether an application's function is a global operator. The split helpers use those accessors to
 * flatten nested conjunctions or disjunctions into flat lists.
 */
package kiv.mvmatch

import kiv.command.PatternsPatExpr
import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.signature.{CurrentsigPatExpr, GlobalSig}
import kiv.simplifier.RewriteFctPatExpr
import kiv.util._

trait PatExpr extends KivType
with PatPExpr
with ExprorPatExpr
with PatternsPatExpr
with AccessformPatExpr
with PatConstrsExpr
with ApplyPatMatchPatExpr with PatMatchingPatExpr with CompApplyPatMatchPatExpr with CompPatMatchingPatExpr
with CurrentsigPatExpr
with RewriteFctPatExpr
with Pat[Expr] {

  def toPatExpr = this
  override def patexprp = true
  def is_tl_patprog = false
  /* PRE: pat is a Xov, Xmv, Termmv, Exprmv */ 
  def xov_xmv_termmv_sym = this match { 
    case xov: Xov => xov.xovsym
    case Xmv(v,_,_,_) => v
    case Termmv(v,_,_,_) => v
    case Exprmv(v,_) => v
    case pat => throw Signatureerror(List(lformat("Cannot select symbol of expression ~A",pat))) }
  /**
   * patapp is tested first, so patfct is read only on applications.
   */
  def patequivp = patapp && patfct == GlobalSig.equiv_op
  def patimpp = patapp && patfct == GlobalSig.imp_op
  def patconcreteexprp: Boolean = false
  /* PRE: patexprp */
  def patlambdaexpr: PatExpr = throw Typeerror(List(simpleClassName+".patlambdaexpr undefined"))
  def patrely: PatExpr = throw Typeerror(List(simpleClassName+".patrely undefined"))
  def patguar: PatExpr = throw Typeerror(List(simpleClassName+".patguar undefined"))  
  def patinv: PatExpr = throw Typeerror(List(simpleClassName+".patinv undefined"))
  def patrun: PatExpr = throw Typeerror(List(simpleClassName+".patrun undefined"))
  def patfma1: PatExpr = throw Typeerror(List(simpleClassName+".patfma1 undefined"))
  def patfma2: PatExpr = throw Typeerror(List(simpleClassName+".patfma2 undefined"))
  def patfma: PatExpr = throw Typeerror(List(simpleClassName+".patfma undefined"))                    
  def patvari: Xov = throw Typeerror(List(simpleClassName+".patvari undefined"))
  def patnumexpr: PatExpr = throw Typeerror(List(simpleClassName+".patnumexpr undefined"))                
  def patnumint: BigInt = throw Typeerror(List(simpleClassName+".patnumint undefined"))
  def patnumtype: Type = throw Typeerror(List(simpleClassName+".patnumtype undefined"))                
  def patvl: PatVl = throw Typeerror(List(simpleClassName+".patvl undefined"))                
  def patprog: PatPExpr = throw Typeerror(List(simpleClassName+".patprog undefined"))
  def patallvariables: List[Xov] = throw Typeerror(List(simpleClassName+".patallvariables undefined"))
  def patxrenvariables: List[PatExpr] = throw Typeerror(List(simpleClassName+".patxrenvariables undefined"))
  def patrenvariables: List[Xov] = throw Typeerror(List(simpleClassName+".patrenvariables undefined"))
  def patinitialp: Boolean = throw Typeerror(List(simpleClassName+".patinitialp undefined"))                
  def pataptypelist: List[Type] = throw Typeerror(List(simpleClassName+".pataptypelist undefined"))
  def patexceptions: PatEsl = throw Typeerror(List(simpleClassName+".patexceptions undefined"))
  def patoptop: Option[PatOp] = throw Typeerror(List(simpleClassName+".patoptop undefined"))                
  
  /**
   * The right operand is split into acc first, then the left is prepended, keeping left-to-right
   * order: for (A and B) and C, C gives [C], B gives [B, C], A gives [A, B, C].
   */
  def split_patcon_h(acc: List[PatExpr]): List[PatExpr] = 
    if (patapp && patfct == GlobalSig.and_op) patfma1.split_patcon_h(patfma2.split_patcon_h(acc)) else this::acc
  /**
   * Starts from an empty accumulator; a non-conjunction yields a one-element list, so the result
   * is never empty.
   */
  def split_patconjunction = split_patcon_h(List())

  /**
   * Same scheme as split_patcon_h, but for or_op applications.
   */
  def split_patdis_h(acc: List[PatExpr]): List[PatExpr] = 
    if (patapp && patfct == GlobalSig.or_op) patfma1.split_patdis_h(patfma2.split_patdis_h(acc)) else this::acc
  def split_patdisjunction = split_patdis_h(List())  
}
