/*
 * Computes Hashval keys for pattern expressions, using the same constants and the same "RGB: ",
 * "RGD: " and "VL: " prefixes as rw_hash_string_ext. A pattern and an expression of the same shape
 * thus get the same key for the cases shown. The general function supplies the fallback for forms
 * the extended one does not list.
 */
package kiv.simplifier

import kiv.expr.{Blocked, FormulaPattern, InstOp, LastExc, Laststep}
import kiv.mvmatch._
import kiv.signature.GlobalSig
import kiv.util._
import kiv.util.Basicfuns._

trait RewriteFctPatExpr { this: PatExpr =>

  /**
   * The equality test must precede the general patapp case. Otherwise an equation would recurse
   * into its function and be hashed by the equality operator's name instead of its first
   * argument's type string.
   */
  def rw_hash_string_patexpr: Hashval =
     if (xovp) Hashval(typ.typestring)
     else if (opp) Hashval(opsym.name)
     else if (patapp && patfct.eqopp) Hashval(pattermlist.head.typ.typestring)
     else if (patapp) patfct.rw_hash_string_patexpr
     else fail

  def rw_hash_string_ext_patexpr: Hashval =
    // Connectives are recognized as applications of the global not, and, or, imp and equiv
    // operators. Metavariables give hashval_none. Any unlisted form falls back to
    // rw_hash_string_patexpr, with hashval_none as orl's alternative.
    this match {
      case FormulaPattern.True() => Hashval.hashval_true
      case FormulaPattern.False() => Hashval.hashval_false
      case PatAp(InstOp(GlobalSig.not_rop, _),_) => Hashval.hashval_not
      case PatAp(InstOp(GlobalSig.and_rop, _),_) => Hashval.hashval_con
      case PatAp(InstOp(GlobalSig.or_rop, _),_)  => Hashval.hashval_dis
      case PatAp(InstOp(GlobalSig.imp_rop, _),_) => Hashval.hashval_imp
      case PatAp(InstOp(GlobalSig.equiv_rop, _),_) => Hashval.hashval_equiv

      case _: PatAll => Hashval.hashval_all
      case _: PatEx => Hashval.hashval_ex
      case _: PatDiae => Hashval.hashval_dia
      case _: PatBoxe => Hashval.hashval_box
      case _: PatSdiae => Hashval.hashval_sdia
      case _: Exprmv => Hashval.hashval_none
      case _: Termmv => Hashval.hashval_none

      case _: Xmv => Hashval.hashval_none
      case Laststep => Hashval.hashval_last
      case LastExc(_) => Hashval.hashval_lastexc
      case PatPrime(_) => Hashval.hashval_prime
      case PatDprime(_) => Hashval.hashval_dprime
      case PatAlw(_) => Hashval.hashval_alw
      case PatEv(_) => Hashval.hashval_ev
      case PatUntil(_,_) => Hashval.hashval_until
      case PatUnless(_,_) => Hashval.hashval_unless
      case PatSustains(_,_) => Hashval.hashval_sustains
      case PatSnx(_) => Hashval.hashval_snx
      case PatWnx(_) => Hashval.hashval_wnx
      case _: PatPall => Hashval.hashval_pall
      case _: PatPex => Hashval.hashval_pex
      case r: PatRgbox0 => orl(Hashval(StringFct.concat(List("RGB: ", r.prog.rw_hash_string_patpexpr.hashval_string))),Hashval.hashval_none)
      case r: PatRgdia0 => orl(Hashval(StringFct.concat(List("RGD: ",
 r.prog.rw_hash_string_patpexpr.hashval_string))),Hashval.hashval_none)
      case Blocked => Hashval.hashval_blocked
      case v: PatVarprogexpr => orl(Hashval(StringFct.concat(List("VL: ", v.prog.rw_hash_string_patpexpr.hashval_string))),Hashval.hashval_none)
      case _: PatTlprefix => Hashval.hashval_tlprefix
      case PatStar(_) => Hashval.hashval_star
      case _ => orl(rw_hash_string_patexpr,Hashval.hashval_none)
    }

}
