/*
 * Extends Expr with helpers that split a rewrite lemma's formula into the side to match and the
 * rest, and with the keys under which rules are filed. rw_left/rw_left_rest and
 * rw_right/rw_right_rest pick one side of an equation or equivalence and strip up to two negations
 * from it. They return the other side as the rest, negated when exactly one negation was stripped.
 * rw_hash_entry and rw_hash_entry2 give Sigentry keys, while rw_hash_string2 and
 * rw_hash_string_ext give Hashval keys that also cover connectives, quantifiers and temporal
 * operators.
 */
package kiv.simplifier

import kiv.util._
import kiv.util.Basicfuns._
import kiv.expr.{All, Alw, Ap, Blocked, Boxe, Diae, Dprime, Ev, Ex, Expr, Exprfuns, FormulaFct, FormulaPattern, InstOp, Lambda, LastExc, Laststep, Numexpr, OldXov, Pall, Pex, Prime, Rgbox0, Rgdia0, Sdiae, Snx, Star, Sustains, Tlprefix, Unless, Until, Varprogexpr, Wnx, Xov}
import kiv.signature.{GlobalSig, Sigentry}

trait RewriteFctExpr { this: Expr =>

  // An equality literal that remnumexpr leaves unchanged.
  def xliteralp: Boolean = equ_literalp && this==remnumexpr

  /**
   * Examples: ~a <-> b gives a with rest ~b; ~~a <-> b gives a with rest b. ~a alone gives a with
   * rest false, and t1 = t2 gives t1 with rest t2. Any other formula is itself, with rest true.
   */
  def rw_left: Expr =
    if (equivp)
         if (fma1.negp)
           if (fma1.fma.negp) fma1.fma.fma else fma1.fma
         else fma1
    else if (negp) fma
    else if (eqp) term1
    else this

  def rw_left_rest: Expr =
    if (equivp)
         if (fma1.negp && !fma1.fma.negp) FormulaFct.mk_t_f_neg(fma2) else fma2
    else if (negp) GlobalSig.false_op
    else if (eqp) term2
    else GlobalSig.true_op

  /**
   * Only equivalences and equations have a right side; everything else, negations included, gives
   * true. For a <-> ~b the result is b, with rest ~a.
   */
  def rw_right: Expr =
    if (equivp)
         if (fma2.negp)
           if (fma2.fma.negp) fma2.fma.fma else fma2.fma
         else fma2
    else if (eqp) term2
    else GlobalSig.true_op

  def rw_right_rest: Expr =
    if (equivp)
         if (fma2.negp && !fma2.fma.negp) Exprfuns.mkneg(fma1) else fma1
    else if (eqp) term1
    else GlobalSig.true_op

  def rw_dllemma_fmap: Boolean = {
    val this1 = this.remove_leadingannotations
    this1.diap && (this1.prog.callp || this1.prog.bcallp)
  }

  /**
   * Applies the call/bcall test to the leading statement of a WPFmap formula;
   * rw_dllemma_hash_entry then keys such a formula by that statement's procedure.
   */
  def rw_dllemma_fma_allp = WPFmap && {
    val prog = remove_leadingannotations.leading_seq_stm_phi
    prog.callp || prog.bcallp }

  def rw_dllemma_hash_entry: Sigentry = remove_leadingannotations.leading_seq_stm_phi.proc

  /**
   * Rule key: the top operator, or the first sort of an equation's left term. true, false and
   * connectives have no key; a negation is keyed by its argument.
   */
  def rw_hash_entry: Sigentry =
    // Example: ~p(x) passes through the negation case, then the application case, then the
    // operator case, and is keyed by p's rawop.
    if (opp)
      if (truep || falsep) fail else rawop
    else if (eqp)
      term1.typ.sorts_of_type match { case List(s,_*) => s case _ => fail }
    else if (conp || disp || impp || equivp) fail
    else if (negp) fma.rw_hash_entry
    else if (app) fct.rw_hash_entry
    else if (rw_dllemma_fma_allp) rw_dllemma_hash_entry
    else fail

  /**
   * Looser variant: variables are keyed by their first sort, and true and false by their operator.
   * There are no negation or connective cases.
   */
  def rw_hash_entry2: Sigentry =
    if (xovp) typ.sorts_of_type match { case List(s,_*) => s case _ => fail}
    else if (opp) rawop
    else if (eqp)
           term1.typ.sorts_of_type match { case List(s,_*) => s case _ => fail}
    else if (app) fct.rw_hash_entry2
    else if (rw_dllemma_fma_allp) rw_dllemma_hash_entry
    else fail

  /**
   * Applications take their function's hash string, so f(x, y) hashes to f's name.
   */
  def rw_hash_string2: Hashval =
    if (xovp) Hashval(typ.typestring)
    else if (opp) Hashval(opsym.name)
    else if (eqp) Hashval(term1.typ.typestring)
    else if (app) fct.rw_hash_string2
    else fail

  def rw_hash_string_ext: Hashval =
    // Connectives, quantifiers and temporal forms map to fixed constants and are matched before
    // the general Ap/InstOp case. Forms carrying a program combine the prefix RGB:, RGD: or VL:
    // with the program's hash string, with hashval_none as orl's alternative, as for applications.
    // Numexpr and OldXov raise a Typeerror.
    this match {
      case FormulaPattern.True() => Hashval.hashval_true
      case FormulaPattern.False() => Hashval.hashval_false
      case FormulaPattern.Neg(_) => Hashval.hashval_not
      case FormulaPattern.Con(_) => Hashval.hashval_con
      case FormulaPattern.Dis(_) => Hashval.hashval_dis
      case FormulaPattern.Imp(_) => Hashval.hashval_imp
      case FormulaPattern.Equiv(_) => Hashval.hashval_equiv
      case All(_,_) => Hashval.hashval_all
      case Ex(_,_) => Hashval.hashval_ex
      case _: Diae => Hashval.hashval_dia
      case _: Boxe => Hashval.hashval_box
      case _: Sdiae => Hashval.hashval_sdia
      case Laststep => Hashval.hashval_last
      case LastExc(_) => Hashval.hashval_lastexc
      case Prime(_) => Hashval.hashval_prime
      case Dprime(_) => Hashval.hashval_dprime
      case Alw(_) => Hashval.hashval_alw
      case Ev(_) => Hashval.hashval_ev
      case Until(_,_) => Hashval.hashval_until
      case Unless(_,_) => Hashval.hashval_unless
      case Sustains(_,_) => Hashval.hashval_sustains
      case Snx(_) => Hashval.hashval_snx
      case Wnx(_) => Hashval.hashval_wnx
      case _: Pall => Hashval.hashval_pall
      case _: Pex => Hashval.hashval_pex
      case r: Rgbox0 => orl (Hashval(StringFct.concat(List("RGB: ", r.prog.rw_hash_string.hashval_string))),Hashval.hashval_none)
      case r: Rgdia0 => orl (Hashval(StringFct.concat(List("RGD: ", r.prog.rw_hash_string.hashval_string))),Hashval.hashval_none)
      case Blocked => Hashval.hashval_blocked
      case v: Varprogexpr => orl (Hashval(StringFct.concat(List("VL: ", v.prog.rw_hash_string.hashval_string))),Hashval.hashval_none)
      case _: Tlprefix => Hashval.hashval_tlprefix
      case Star(_) => Hashval.hashval_star

      case _: Ap | _: Xov | _: InstOp =>
	orl(rw_hash_string2,Hashval.hashval_none)

      case _: Lambda => Hashval.hashval_none

      case _:Numexpr|_:OldXov =>
	throw Typeerror("Illegal expression "+this+" in rw_hash_string_ext")
    }

}
