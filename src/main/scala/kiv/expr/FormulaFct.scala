/*
 * Builds propositional, quantified and conditional formulas while folding away true and false,
 * through the mk_t_f_* constructors. The *_simp variants go further: they catch a formula next to
 * its syntactic negation, duplicates, equations written either way round, and quantified variables
 * that an equation pins to a term. List helpers join, split, locate and remove formulas by
 * position. A second group walks the call formulas of a sequent to work out input variables and
 * candidate induction terms, and compares sequents by shape. Many helpers signal a dead end with
 * fail, and the callers catch it with orl to take a fallback.
 */
package kiv.expr

import kiv.expr.ExprConstrs.{AnyAp, mkall, mkap, mkex}
import kiv.expr.Exprfuns.{mkcon, mkeq}
import kiv.expr.FormulaPattern.{AnyCon, AnyDis, AnyImp, AnyNeg, Con, Dis, Equiv, Imp, Int, Ite, Nat, Neg}
import kiv.expr.Variables.{divide_vars, get_con_eq_vars, get_new_var_for_type}
import kiv.expr.Vars.vars_pexprlist
import kiv.prog.{Procdecl, Prog}
import kiv.prog.ProgFct.get_procdecl_for_name_h
import kiv.proof.Seq
import kiv.rule.{Fmaloc, Fmapos}
import kiv.signature.GlobalSig.{and_op, false_op, true_op, unit_type}
import kiv.util.Basicfuns.{fail, orl, set}
import kiv.util.KIVDynamicVariable
import kiv.util.ListFct.{divide_listsandcommons, mk_cut, mk_list}
import kiv.util.Primitive._
import kiv.util.ScalaExtensions._

object FormulaFct {

  val leadingstmInTry = new KIVDynamicVariable[Boolean](false)

  /**
   * Constant operands are dropped before an Equiv is built. A false side turns the result into the
   * negation of the other side, and mk_t_f_neg strips a double negation, so equiv(false, not q)
   * gives q.
   */
  def mk_t_f_equiv(phi : Expr, psi : Expr) : Expr = {
    if (phi.truep) psi
    else if (psi.truep) phi
    else if (phi.falsep) mk_t_f_neg(psi)
    else if (psi.falsep)  phi. negate
    else Equiv(phi, psi)
  }

  /**
   * Implication with constants folded away. A true antecedent leaves psi, while a false antecedent
   * or a true consequent gives true_op. A false consequent gives the negation of phi, so imp(p,
   * false) becomes not p.
   */
  def mk_t_f_imp(phi : Expr, psi : Expr) : Expr =
    if (phi.truep) psi
    else if (phi.falsep) true_op
    else if (psi.truep) true_op
    else if (psi.falsep) phi. negate
    else Imp(phi, psi)

  /**
   * Same folding as mk_t_f_imp but on PExpr, so the negation goes through mk_t_f_anyneg and the
   * result is an AnyImp.
   */
  def mk_t_f_anyimp(phi : PExpr, psi : PExpr) : PExpr =
    if (phi.truep) psi
    else if (phi.falsep) true_op
    else if (psi.truep) true_op
    else if (psi.falsep) mk_t_f_anyneg(phi)
    else AnyImp(phi, psi)


  /**
   * A true operand is dropped and a false operand is returned as the result. There is no check for
   * duplicates or contradictions; mk_t_f_con_simp adds those.
   */
  def mk_t_f_con(phi : Expr, psi : Expr) : Expr =
    if (phi.truep) psi
    else if (psi.truep) phi
    else if (phi.falsep) phi
    else if (psi.falsep) psi
    else Con(phi, psi)

  /**
   * PExpr form of mk_t_f_con; the conjunction is built directly as an application of and_op to the
   * two operands.
   */
  def mk_t_f_anycon(phi : PExpr, psi : PExpr) : PExpr =
    if (phi.truep) psi
    else if (psi.truep) phi
    else if (phi.falsep) phi
    else if (psi.falsep) psi
    else AnyAp(and_op, List(phi,psi))


  /* Special simplifications, assuming phi and psi are almost simplified */
  def mk_t_f_con_simp(phi : Expr, psi : Expr)  =
    // After the constant cases this returns false_op when phi is syntactically the negation of
    // psi, and returns one copy when both are equal. For equations it also compares the rotated
    // equation, so a = b together with not(b = a) gives false. Only == is used, so a contradiction
    // that needs reasoning is not found.
    if (phi.truep) psi
    else if (psi.truep) phi
    else if (phi.falsep) phi
    else if (psi.falsep) psi
    else if (phi == mk_t_f_neg(psi)) false_op
    else if (phi == psi) phi
    else if (phi.eqp) {
      // The rotated form is compared with psi and with its negation. A match with psi returns psi,
      // since both sides then state the same equation.
      val revphi = phi.rotatedEq
      if (revphi == mk_t_f_neg(psi)) false_op
      else if (revphi == psi) psi
      else Con(phi, psi)
    } else if (psi.eqp) {
      val revpsi = psi.rotatedEq
      if (revpsi == mk_t_f_neg(phi)) false_op
      else if (revpsi == phi) phi
      else Con(phi, psi)
    } else Con(phi, psi)


  /**
   * A true operand is returned as the result, and a false operand drops out; otherwise a plain Dis
   * is built.
   */
  def mk_t_f_dis(phi : Expr, psi : Expr) : Expr =
    if (phi.truep) phi
    else if (psi.truep) psi
    else if (phi.falsep) psi
    else if (psi.falsep) phi
    else Dis(phi, psi)

  /**
   * Mixed form of mk_t_f_dis in which phi may be any PExpr while psi is an Expr; the result is an
   * AnyDis when neither side is a constant.
   */
  def mk_t_f_anydis(phi : PExpr, psi : Expr) : PExpr =
    if (phi.truep) phi
    else if (psi.truep) psi
    else if (phi.falsep) psi
    else if (psi.falsep) phi
    else AnyDis(phi, psi)

  /* Special simplifications, assuming phi and psi are almost simplified */
  def mk_t_f_dis_simp(phi : Expr, psi : Expr) =
    // This is the dual of mk_t_f_con_simp. A formula next to its own negation, including a rotated
    // equation next to the negated original, gives true_op, and duplicates collapse to one
    // operand.
    if (phi.truep) phi
    else if (psi.truep) psi
    else if (phi.falsep) psi
    else if (psi.falsep) phi
    else if (phi == mk_t_f_neg(psi)) true_op
    else if (phi == psi) phi
    else if (phi.eqp) {
      val revphi = phi.rotatedEq
      if (revphi == mk_t_f_neg(psi)) true_op
      else if (revphi == psi) psi
      else Dis(phi, psi)
    } else if (psi.eqp) {
      val revpsi = psi.rotatedEq
      if (revpsi == mk_t_f_neg(phi)) true_op
      else if (revpsi == phi) phi
      else Dis(phi, psi)
    } else Dis(phi, psi)


  /**
   * No quantifier is built when the body is constant or vl is empty. Variables that do not occur
   * in phi are kept.
   */
  def mk_t_f_all(vl : List[Xov], phi : Expr) : Expr =
    if (phi.truep || phi.falsep || vl.isEmpty) phi else mkall(vl, phi)

  /* eliminates quantified variables that occur in a disjunct not(v = t) (or not(t = v)) with v not free in t */
  def mk_t_f_all_simp(vl : List[Xov], phi : Expr) =
    // For each variable v in vl, the first disjunct not(v = t) or not(t = v) with v not free in t
    // is dropped, and then v is replaced by t in the remaining disjunction. For example, all x.
    // not(x = f(y)) or p(x) becomes p(f(y)).
    if (phi.truep || phi.falsep) phi
    else {
      // An implication A -> B is read as not A1 or ... or not An or B1 or ... or Bm, with the
      // conjuncts of A negated by mk_t_f_neg, so disjuncts on both sides can eliminate variables.
      var dis = if (phi.impp) (phi.fma1.split_conjunction map mk_t_f_neg) ::: phi.fma2.split_disjunction
      else phi.split_disjunction
      var elimvs = List[Xov]()
      var elimts = List[Expr]()
      // The search for each variable stops at the first usable disjunct (disrest = Nil), so at
      // most one disjunct is removed per variable. Variables and terms are collected first and
      // substituted together afterwards.
      for (v <- vl) {
        var disrest = dis
        while(disrest != Nil) {
          val p = disrest.head
          // The variable is compared by identity (eq), and contains_eq makes sure v is not free in
          // the other side, so x = f(x) is never used.
          if (p.negp && p.fma.eqp && p.fma.term1.eq(v) && ! contains_eq(p.fma.term2.free, v)) {
            dis = remove(p, dis); elimvs = v :: elimvs; elimts = p.fma.term2 :: elimts; disrest = Nil
          } else if (p.negp && p.fma.eqp && p.fma.term2.eq(v) && ! contains_eq(p.fma.term1.free, v)) {
            elimvs = v :: elimvs; elimts = p.fma.term1 :: elimts; dis = remove(p, dis); disrest = Nil
          }
          else disrest = disrest.tail
        }
      }
      // The variables that were not eliminated stay bound, in their original order.
      val restvs = detdifference_eq(vl, elimvs)
      // If every disjunct was eliminated, mk_disjunction of Nil gives false_op and mk_t_f_all
      // returns it without a quantifier. This matches all x. not(x = t) being false.
      mk_t_f_all(restvs, mk_disjunction(dis).subst(elimvs, elimts, false, false))
    }

  /**
   * The list is scanned from the front, and each head is compared only with the conjuncts after
   * it. Trues and earlier duplicates are dropped, so [p, q, p] becomes q and p. A head whose
   * negation appears later makes the whole result false_op, and an empty list gives true_op.
   */
  def mk_t_f_conjunction_simp(flist : List[Expr]) : Expr =
    if (flist.isEmpty) true_op
    else {
      val first = flist.head; val rest = flist.tail
      // The negation test uses negate, which strips a double negation, so both [p, not p] and [not
      // p, p] are found.
      if (first == false_op) false_op
      else if (first == true_op) mk_t_f_conjunction_simp(rest)
      else if (rest.contains(first)) mk_t_f_conjunction_simp(rest)
      else if (rest.contains(first.negate)) false_op
      else if (first.eqp) {
        // A trivial equation a = a, or one whose rotated form appears later, is dropped. A later
        // negation of the rotated form makes the conjunction false.
        val reveq = first.rotatedEq
        if (first.term1 == first.term2 || rest.contains(reveq)) mk_t_f_conjunction_simp(rest)
        else if (rest.contains(Neg(reveq))) false_op
        else mk_t_f_con(first, mk_t_f_conjunction_simp(rest))
      }
      else if (first.negp && first.fma.eqp) {
        // A negated trivial equation not(a = a) is false by itself. A negated equation whose
        // rotated form appears later as a plain conjunct is false as well.
        if (first.fma.term1 == first.fma.term2) false_op
        else {val reveq = first.fma.rotatedEq
              if (rest.contains(reveq)) false_op
              else mk_t_f_con(first, mk_t_f_conjunction_simp(rest)) }
      } else mk_t_f_con(first, mk_t_f_conjunction_simp(rest))
    }

  /* eliminates quantified variables that occur in a conjunct v = t (or t = v) with v not free in t */
  def mk_t_f_ex_simp(vl : List[Xov], phi : Expr) =
    // This is the dual of mk_t_f_all_simp. For each variable, the first conjunct v = t or t = v
    // with v not free in t is removed. The remaining conjuncts then get v replaced by t and are
    // simplified again, so ex x. x = f(y) and p(x) becomes p(f(y)). If no conjunct remains, the
    // result is true_op.
    if (phi.truep || phi.falsep) phi
    else {var con = phi.split_conjunction
          var elimvs = List[Xov]()
          var elimts = List[Expr]()
          for (v <- vl) {
            var conrest = con
            while(conrest != Nil) {
              val p = conrest.head
              if (p.eqp && p.term1.eq(v) && !contains_eq(p.term2.free, v)) {
                con = remove(p, con); elimvs = v :: elimvs; elimts = p.term2 :: elimts; conrest = Nil }
              else if (p.eqp && p.term2.eq(v) && !contains_eq(p.term1.free, v)) {
                elimvs = v :: elimvs; elimts = p.term1 :: elimts; con = remove(p, con); conrest = Nil  }
              else conrest = conrest.tail
            }
          }
          val restvs = detdifference_eq(vl, elimvs)
          // Each conjunct is substituted on its own so that mk_t_f_conjunction_simp can then catch
          // duplicates and contradictions that appear only after substitution.
          val substcons = con map (_.subst(elimvs, elimts, false, false))
          mk_t_f_ex(restvs, mk_t_f_conjunction_simp(substcons))
        }


  /**
   * Same rule as mk_t_f_all: a constant body or an empty vl gives the body unchanged.
   */
  def mk_t_f_ex(vl : List[Xov], phi : Expr) : Expr =
    if (phi.truep || phi.falsep || vl.isEmpty) phi else mkex(vl, phi)


  /**
   * A constant test picks one branch. A constant branch turns the Ite into an ordinary connective:
   * a false else gives test and then, a false then gives not test and else, a true then gives test
   * or else, and a true else gives test -> then. The comparisons here use ==.
   */
  def mk_t_f_ite(singlefma : Expr, posside : Expr, negside : Expr) =
    if (singlefma == true_op) posside
    else if (singlefma == false_op) negside
    else if (negside == false_op) mk_t_f_con_simp(singlefma, posside)
    else if (posside == false_op) mk_t_f_con_simp(Neg(singlefma), negside)
    else if (posside == true_op) mk_t_f_dis_simp(singlefma, negside)
    else if (negside == true_op) mk_t_f_imp(singlefma, posside)
    else Ite(singlefma, posside, negside)


  def negate_fmalist(fmalist : List[Expr]) =  fmalist map (_.negate)

  /**
   * True when every formula of fmas1 has an almost-equal counterpart in fmas2; an empty fmas1 is
   * always a subset. Counterparts are not paired one-to-one.
   */
  def almost_equal_subset_fmalist(fmas1 : List[Expr], fmas2 : List[Expr]) : Boolean =
    fmas1.forall(_.almost_equal_member_fma(fmas2))

  /**
   * Keeps the formulas of fmali2, in their order and with their duplicates, that have an
   * almost-equal counterpart in fmali1.
   */
  def almost_equal_intersection(fmali1 : List[Expr], fmali2 : List[Expr]) : List[Expr] =
    fmali2.filter(_.almost_equal_member_fma(fmali1))


  /* remove the formulas at the given posses, counting from the left */
  def remove_fmas_h[A](no : Int, fmas : List[A], gints : List[Int]) : List[A]= fmas match {
    // no is the position of the current head, starting at 1 from remove_fmas. Positions beyond the
    // list length have no effect.
    case Nil => Nil
    case h :: t => if (!gints.contains(no)) h :: remove_fmas_h(no+1, t, gints) else remove_fmas_h(no+1, t, gints)
  }

  /**
   * Only the positions whose location equals aloc count. For example, if posses holds position 2
   * at aloc and position 1 at another location, only the second formula of fmas is removed.
   */
  def remove_fmas[A](fmas : List[A], aloc : Fmaloc, posses : List[Fmapos]) : List[A] = {
    val gposses = posses.filter(aloc == _.theloc); val gints = gposses map (_.thepos)
    remove_fmas_h(1, fmas, gints)
  }

/* used in find_equal_fmas */
  @scala.annotation.tailrec
  def find_equal_fmas_h2[A](allfmas : List[A], compfmas : List[A])  : Boolean=
    // Prefix test. The caller makes sure allfmas is at least as long as compfmas, because head on
    // an empty allfmas would throw.
    if  (compfmas == Nil) true
    else if (allfmas.head != compfmas.head) false
    else find_equal_fmas_h2(allfmas.tail, compfmas.tail)

  /**
   * Slides along allfmas and returns the 1-based start of the first contiguous occurrence of
   * compfmas, together with the start plus its length. For example, [a,b,c,d] and [b,c] give
   * (2,4). The result is (0,0) once fewer elements remain than compfmas has.
   */
  @scala.annotation.tailrec
  def find_equal_fmas_h[A](pos : Int, allfmas : List[A], compfmas : List[A])  : (Int, Int)= {
    if  (compfmas.length <= allfmas.length)
    {if (find_equal_fmas_h2(allfmas, compfmas)) (pos, pos+compfmas.length)
     else find_equal_fmas_h(pos+1, allfmas.tail, compfmas)}
    else (0,0) }

  /**
   * An empty compfmas gives (0,0), the same as no occurrence.
   */
  def find_equal_fmas[A](allfmas : List[A], compfmas : List[A]) : (Int, Int) =  {
    if (compfmas == Nil) (0,0) else
    find_equal_fmas_h(1, allfmas, compfmas)
  }

  /**
   * Returns the 1-based position of the first formula for which is_ind_hyp_lazy holds, or 0 when
   * there is none.
   */
  @scala.annotation.tailrec
  def find_ind_hyp_lazy_h(pos : Int, flist : List[Expr]) : Int =
    if (flist.isEmpty) 0
    else if (flist.head.is_ind_hyp_lazy) pos
    else find_ind_hyp_lazy_h(pos+1, flist.tail)

  def find_ind_hyp_lazy(flist : List[Expr]) : Int =
    find_ind_hyp_lazy_h(1, flist)

  /**
   * Builds pairwise equations with mkeq, stopping at the end of the shorter list, so extra
   * elements are ignored.
   */
  def mk_equation(list1 : List[Expr], list2 : List[Expr]) : List[Expr]=
    if (list1.isEmpty || list2.isEmpty) Nil
    else {val mkeqaek = mkeq(list1.head, list2.head)
          mkeqaek :: mk_equation(list1.tail, list2.tail)}

  def mk_conjunction_h(flist : List[Expr]) : Expr =
    // Needs a non-empty list. It nests to the right through mkcon, so [a,b,c] becomes a and (b and
    // c).
    if (flist.tail.isEmpty) flist.head
    else mkcon(flist.head, mk_conjunction_h(flist.tail))

  def mk_conjunction(flist : List[Expr]) : Expr =
    // An empty list is the neutral conjunction, true_op.
    if (flist.isEmpty) true_op else mk_conjunction_h(flist)

  def mkrawconjunction_h(phili : List[Expr]) : Expr =
    // Same right nesting as mk_conjunction_h, but built with the Con pattern directly instead of
    // mkcon.
    if (phili.tail.isEmpty) phili.head
    else Con(phili.head, mkrawconjunction_h(phili.tail))

  def mkrawconjunction(phili : List[Expr]) : Expr =
    if (phili.nonEmpty) mkrawconjunction_h(phili) else true_op

  def mkrawanyconjunction_h(phili : List[PExpr]) : PExpr =
    // PExpr version built with AnyCon; mkrawanyconjunction maps the empty list to true_op.
    if (phili.tail.isEmpty) phili.head
    else AnyCon(phili.head, mkrawanyconjunction_h(phili.tail))

  def mkrawanyconjunction(phili : List[PExpr]) : PExpr =
    if (phili.nonEmpty) mkrawanyconjunction_h(phili) else true_op


  def mk_disjunction_h(flist : List[Expr]) : Expr =
    // Needs a non-empty list and nests to the right with Dis; mk_disjunction maps an empty list to
    // false_op.
    if (flist.tail.isEmpty) flist.head
    else Dis(flist.head, mk_disjunction_h(flist.tail))

  def mk_disjunction(flist : List[Expr]) : Expr =
    if (flist.isEmpty) false_op else mk_disjunction_h(flist)

  def mkrawdisjunction_h(phili : List[Expr]) : Expr =
    // Raw right-nested disjunction; an empty list is handled by mkrawdisjunction, which returns
    // false_op.
    if (phili.tail.isEmpty) phili.head
    else Dis(phili.head, mkrawdisjunction_h(phili.tail))

  def mkrawdisjunction(phili : List[Expr]) : Expr =
    if (phili.nonEmpty) mkrawdisjunction_h(phili) else false_op

  def mkrawanydisjunction_h(phili : List[PExpr]) : PExpr =
    // PExpr version built with AnyDis; an empty list is handled by the caller, which returns
    // false_op.
    if (phili.tail.isEmpty) phili.head
    else AnyDis(phili.head, mkrawanydisjunction_h(phili.tail))

  def mkrawanydisjunction(phili : List[PExpr]) : PExpr =
    if (phili.nonEmpty) mkrawanydisjunction_h(phili) else false_op

  def mk_t_f_conjunction_h(flist : List[Expr]) : Expr =
    // Needs a non-empty list. A false element before the last one makes the whole result false_op,
    // and true elements are skipped. The last element is returned unchanged, and a true or false
    // result of the tail is absorbed, so [p, true, q] gives p and q and [p, true] gives p.
    if (flist.tail.isEmpty) flist.head
    else if (flist.head.falsep) false_op
    else if (flist.head.truep) mk_t_f_conjunction_h(flist.tail)
    else {val res = mk_t_f_conjunction_h(flist.tail)
          if (res.falsep) res
          else if (res.truep) flist.head
          else Con(flist.head, res)}

   def mk_t_f_anyconjunction_h(flist : List[PExpr]) : PExpr =
    // PExpr counterpart of mk_t_f_conjunction_h, building AnyCon nodes and folding constants in
    // the same way.
    if (flist.tail.isEmpty) flist.head
    else if (flist.head.falsep) false_op
    else if (flist.head.truep) mk_t_f_anyconjunction_h(flist.tail)
    else {val res = mk_t_f_anyconjunction_h(flist.tail)
          if (res.falsep) res
          else if (res.truep) flist.head
          else AnyCon(flist.head, res)}

  def mk_t_f_conjunction(flist : List[Expr]) : Expr =
    // An empty list gives true_op; otherwise constants are folded by mk_t_f_conjunction_h.
    if (flist.isEmpty) true_op else mk_t_f_conjunction_h(flist)

  def mk_t_f_anyconjunction(flist : List[PExpr]) : PExpr =
    if (flist.isEmpty) true_op else mk_t_f_anyconjunction_h(flist)

  def mk_t_f_disjunction_h(flist : List[Expr]) : Expr =
    // Dual of mk_t_f_conjunction_h: a true element gives true_op, false elements drop out, and [p,
    // false, q] becomes p or q.
    if (flist.tail.isEmpty) flist.head
    else if (flist.head.truep) true_op
    else if (flist.head.falsep) mk_t_f_disjunction_h(flist.tail)
    else {val res = mk_t_f_disjunction_h(flist.tail)
          if (res.truep) res
          else if (res.falsep) flist.head
          else Dis(flist.head, res)}

  def mk_t_f_anydisjunction_h(flist : List[PExpr]) : PExpr =
    if (flist.tail.isEmpty) flist.head
    else if (flist.head.truep) true_op
    else if (flist.head.falsep) mk_t_f_anydisjunction_h(flist.tail)
    else {val res = mk_t_f_anydisjunction_h(flist.tail)
          if (res.truep) res
          else if (res.falsep) flist.head
          else AnyDis(flist.head, res)}

  def mk_t_f_disjunction(flist : List[Expr]) : Expr =
    // An empty list gives false_op; otherwise constants are folded by mk_t_f_disjunction_h.
    if (flist.isEmpty) false_op else mk_t_f_disjunction_h(flist)

   def mk_t_f_anydisjunction(flist : List[PExpr]) : PExpr =
    if (flist.isEmpty) false_op else mk_t_f_anydisjunction_h(flist)

  /* like mk_t_f_conjunction, but nested conjunctions in the list are flattened */
  def mk_t_f_conjunction_flat_h(flist : List[Expr]) : Expr =
    // A list element that is itself a conjunction is split, and its parts are rebuilt by
    // mk_t_f_conjunction_h in front of the rest. So [(a and b), c] becomes a and (b and c) instead
    // of keeping (a and b) as one nested conjunct.
    if (flist.tail.isEmpty)
    if (flist.head.conp) mk_t_f_conjunction_h(flist.head.split_conjunction) else flist.head
    else if (flist.head.falsep) false_op
    else if (flist.head.truep) mk_t_f_conjunction_flat_h(flist.tail)
    else {val res = mk_t_f_conjunction_flat_h(flist.tail)
          if (res.falsep) res
          else if (res.truep)
          if (flist.head.conp) mk_t_f_conjunction_h(flist.head.split_conjunction) else flist.head
          else if (flist.head.conp) mk_t_f_conjunction_h(flist.head.split_conjunction ::: List(res))
          else Con(flist.head, res)}

  def mk_t_f_conjunction_flat(flist : List[Expr]) : Expr =
    if (flist.isEmpty) true_op else mk_t_f_conjunction_flat_h(flist)

  def mk_t_f_disjunction_flat_h(flist : List[Expr]) : Expr =
    // Here only the head element is flattened. The tail is passed to mk_t_f_disjunction_h and not
    // to the flat version, so a disjunction in a later position stays nested.
    if (flist.tail.isEmpty)
    if (flist.head.disp) mk_t_f_disjunction_h(flist.head.split_disjunction) else flist.head
    else if (flist.head.truep) true_op
    else if (flist.head.falsep) mk_t_f_disjunction_h(flist.tail)
    else {val res = mk_t_f_disjunction_h(flist.tail)
          if (res.truep) res
          else if (res.falsep)
          if (flist.head.disp) mk_t_f_disjunction_h(flist.head.split_disjunction) else flist.head
          else if (flist.head.disp) mk_t_f_disjunction_h(flist.head.split_disjunction ::: List(res))
          else Dis(flist.head, res) }

  def mk_t_f_disjunction_flat(flist : List[Expr]) : Expr =
    if (flist.isEmpty) false_op else mk_t_f_disjunction_flat_h(flist)

  /**
   * Keeps the formulas for which is_pl_fma holds, in their original order.
   */
  def get_pl_fmas(flist : List[Expr])  : List[Expr]= flist match {
     case Nil => Nil
     case h :: t => if (h.is_pl_fma) h :: get_pl_fmas(t) else get_pl_fmas(t)
  }

  /**
   * Folds constants and removes one negation instead of adding a second one, so not(not p) is
   * built as p.
   */
  def mk_t_f_neg(phi : Expr) : Expr =
    if (phi.truep) false_op
    else if (phi.falsep) true_op
    else if (phi.negp) phi.fma
    else Neg(phi)

  /**
   * For a PExpr negation, the negated argument is the head of ptermlist, so it is returned
   * unwrapped.
   */
  def mk_t_f_anyneg(phi : PExpr) : PExpr =
    if (phi.truep) false_op
    else if (phi.falsep) true_op
    else if (phi.anynegp) phi.ptermlist.head
    else AnyNeg(phi)


  /* Collects values for comp_vars from the equations v = t (or t = v) of the conjunction part_of_phi.
     resultlist holds the values found so far, in the order of comp_vars.
     A value must not contain forbidden_vars or comp_vars; fails on any other conjunct. */
  def get_values_for_vars_h(comp_vars : List[Xov], part_of_phi : Expr, forbidden_vars : List[Xov], resultlist : List[Option[Expr]]) : List[Option[Expr]]= {
    // The conjunction is walked from left to right, and resultlist is passed along, so a value
    // found on the left blocks a second value for the same variable on the right. A true conjunct
    // adds nothing. Any conjunct that is neither a conjunction nor an equation fails.
    if (part_of_phi.truep) resultlist else
      if (part_of_phi.conp)  {
        val rest = get_values_for_vars_h(comp_vars, part_of_phi.fma1, forbidden_vars, resultlist)
        get_values_for_vars_h(comp_vars, part_of_phi.fma2, forbidden_vars, rest) }
      else if (part_of_phi.equp)
      {val lterm = part_of_phi.term1; val rterm = part_of_phi.term2
       // The equation is first read with the variable on the left and, if that fails, with it on
       // the right. Each reading fails when the variable is not in comp_vars, already has a value,
       // or its value mentions a forbidden variable or any of comp_vars. For example, with
       // comp_vars [x,y] and x = f(z), the result holds f(z) for x and leaves y unset.
       orl(
         if (lterm.xovp) {
           // indexOf_eq returns -1 for a missing variable, so pos 0 means absent; pos is the
           // 1-based slot given to set.
           val pos = indexOf_eq(comp_vars, lterm.asInstanceOf[Xov]) + 1
           val varsterm = rterm.vars
           if ((pos == 0) || resultlist(pos -1).isDefined
               || !disjoint_eq(varsterm, forbidden_vars) ||
               !disjoint_eq(varsterm, comp_vars)) fail
           else set(pos, Some(rterm), resultlist)
         } else fail  //no point in comparing if lhs is not a variable
         ,
         if (rterm.xovp) {
           val pos = indexOf_eq(comp_vars, rterm.asInstanceOf[Xov]) + 1
           val varsterm = lterm.vars
           if ((pos == 0) || resultlist(pos -1).isDefined
               || !disjoint_eq(varsterm, forbidden_vars) ||
               !disjoint_eq(varsterm, comp_vars)) fail
           else set(pos, Some(lterm), resultlist)
         } else fail
               )
      }
      else fail
  }

  def get_values_for_vars(comp_vars : List[Xov], phi : Expr, forbidden_vars : List[Xov]) : List[Expr] = {
   // The search starts with one empty slot per variable in comp_vars.
   val res = get_values_for_vars_h(comp_vars, phi, forbidden_vars, mk_list(comp_vars.length, None))
   // Every variable must have received a value, otherwise the call fails. The values come back in
   // the order of comp_vars.
   if (res forall (_.isDefined)) res map {_.get}
   else fail
  }


  def get_input_fmas_h(flist : List[Expr], vars : List[Xov]) : List[Expr]=
    flist match {
      case Nil => Nil
      case phi :: rest => {
        // A call formula is kept only when every variable in its value arguments is in vars, so
        // the call depends on input variables alone.
        if (phi.is_call &&
            detdifference_eq(vars_pexprlist(phi.prog.leading_stm.apl.avalueparams), vars) == Nil)
          //depends only on input parameters
          phi :: get_input_fmas_h(rest, vars)
        else get_input_fmas_h(rest, vars) }}


  /**
   * Follows the chain of statements in a program formula. split_leading_stm takes off the leading
   * statement, and when the remainder starts with another call, that call's value-argument and
   * var-parameter variables count as inputs unless an earlier call produced them. Its var
   * parameters become outputs. The chain ends at a remainder that is not a conjunction of
   * equations, or at one that is, whose variables then give the outputs.
   */
  @scala.annotation.tailrec
  def get_input_vars_of_fma_h(phi : WPFma, ins : List[Xov], outs : List[Xov]) : (List[Xov], List[Expr]) =
  {val (_, _, afma0) = split_leading_stm(phi)
   if (afma0.is_call) {
     val params = afma0.leading_seq_stm_phi.apl
     val inoutvars = params.avarparams map (_.top_fctvar)
     // The inputs of a call are the variables of its value arguments together with its var
     // parameters, because a var parameter is both read and written.
     val invars = detunion_eq(vars_pexprlist(params.avalueparams), inoutvars)
     // The asInstanceOf cast relies on is_call holding only for program formulas. Outputs that a
     // later call reads again are taken out of outs, and that call's var parameters are added.
     get_input_vars_of_fma_h(afma0.asInstanceOf[WPFma], detunion_eq(ins, detdifference_eq(invars, outs)),
                             detunion_eq(params.avarparams map (_.top_fctvar), detdifference_eq(outs, invars))) }

   else if (!afma0.is_con_eq) (ins, outs)

   else {
     // In the equation case the var parameters come from phi's own program, not from the
     // remainder. divide_vars splits them against the variables of the equations, and the second
     // part of its first result becomes the outputs.
     val params = phi.prog.apl
     val vars_vals = divide_vars(params.avarparams map (_.top_fctvar), get_con_eq_vars(afma0))
     val vali = vars_vals._1._2
     (ins, vali)}
  }

  /**
   * Folds over the formula list, skipping anything that is not a call. Each call formula is traced
   * by get_input_vars_of_fma_h. It starts from its value-argument and var-parameter variables as
   * inputs, and its var and out parameters as outputs.
   */
  @scala.annotation.tailrec
  def get_input_vars_h(flist : List[Expr], invars : List[Xov], outvars : List[Expr]) : List[Xov] =
    flist match {
      case Nil => invars
      case phi0 :: rest =>
      if (!phi0.is_call) get_input_vars_h(rest, invars, outvars)
      else {
        val phiprog = phi0.leading_seq_stm_phi
        val params = phiprog.apl
        val inoutvars = params.avarparams map (_.top_fctvar)
        val (new_invars, new_outvars) = get_input_vars_of_fma_h(
          phi0.asInstanceOf[WPFma], vars_pexprlist(params.avalueparams) ::: inoutvars,
          inoutvars ::: (params.aoutparams map (_.top_fctvar)))
        // Inputs already known stay only if this formula does not produce them. New inputs are
        // added only if no earlier formula produced them, so an output of one call does not count
        // as an input of a later one.
        val invars2 = detunion_eq(detdifference_eq(invars, new_outvars),
                               detdifference_eq(new_invars, outvars))
        val outvars2 = detunion_eq(outvars, new_outvars)
        get_input_vars_h(rest, invars2, outvars2)
      }}


  /**
   * Works out the input variables first, then keeps the call formulas that depend on them alone.
   */
  def get_input_vars(flist : List[Expr]) : (List[Xov], List[Expr]) = {
    val invars = get_input_vars_h(flist, Nil, Nil)
    val infmas = get_input_fmas_h(flist, invars)
    (invars, infmas)
  }

  /**
   * Drops the elements whose position, counted from pos, is in posses.
   */
  def remove_posses[A](pos : Int, vals : List[A], posses : List[Int]) : List[A] = vals match {
    case Nil => Nil
    case h::t => if (!posses.contains(pos)) h :: remove_posses(pos+1, t, posses)
                 else remove_posses(pos+1, t, posses)
  }

  /**
   * Pairs each actual value argument of a recursive call with the formal parameter in the same
   * position. The position is recorded when the argument is a variable, or an application other
   * than one whose only argument is that formal. For formals [x, n] and a call p(x, dec(n)), only
   * position 1 is recorded.
   */
  def get_ind_var_h(pos : Int, form_pl : List[Expr], vals : List[PExpr]) : List[Int] = vals match {
    case Nil => Nil
    case expr :: rest => expr match {
      case _ : Xov => pos :: get_ind_var_h(pos+1, form_pl.tail, rest)
      // A unary application to the matching formal, such as dec(n) for formal n, is taken as a
      // plain step on that parameter and is not recorded.
      case Ap(h, args) => if (!(args.tail == Nil) || form_pl.head != args.head)
                          pos :: get_ind_var_h(pos+1, form_pl.tail, rest)
                          else get_ind_var_h(pos+1, form_pl.tail, rest)
      case _=> get_ind_var_h(pos+1, form_pl.tail, rest)
    }
  }

  @scala.annotation.tailrec
  def get_induction_var_h2(form_pl : List[Expr], calls : List[Prog], res : List[Int]) : List[Int] = calls match {
    case Nil => res
    case a :: calls => {
      // For a call of the kind bcallp, cxp is listed before the value arguments, so its positions
      // are counted from that first slot.
      val vals = if (a.bcallp) a.cxp :: a.apl.avalueparams else a.apl.avalueparams
      get_induction_var_h2(form_pl, calls, detunion(res, get_ind_var_h(1, form_pl, vals)))}
  }

  /**
   * Finds the declaration of the procedure in the leading call and gathers every recursive call to
   * it in its body. It collects the argument positions that get_ind_var_h records and removes the
   * actual arguments at those positions from invars. Whatever remains is a candidate induction
   * variable. Any failure gives Nil through orl.
   */
  def get_induction_var_h(phi : Expr, invars : List[Xov], declli : List[Procdecl]) : List[Xov] =
    orl({
      val the_call = phi.prog.leading_stm
      val n = the_call.proc
      val pd = get_procdecl_for_name_h(declli, n)
      val body = pd.prog
      // Recursive calls are found by identity (eq) of the procedure with the one being examined.
      val calls = body.get_calls.filter(n eq _.proc)
      val f_pos = get_induction_var_h2(pd.fpl.fvalueparams, calls, Nil)
      val vals = the_call.apl.avalueparams
      // Positions are 1-based, hence i - 1 when indexing the actual value arguments.
      val pos_vars = f_pos map (i => vals(i - 1))
      detdifference_eq(invars, pos_vars)
    }, Nil)


  def get_size_terms(es : List[Expr], size_fcts : List[Op]) : List[Expr] =
    // For each expression e, every size function whose first argument type matches e's type is
    // applied to e, with the function's type instantiated by that match. A function that does not
    // match fails and is dropped by mapremove. The results are grouped by e in the order of es.
    FlatMap((e : Expr) => mapremove((sf : Op) => {
      val optinst = sf.argtypes.head.match_type(e.typ)
      if (optinst.nonEmpty) mkap(new InstOp(sf, sf.typ.typesubst(optinst.get)), List(e))
      else fail }, size_fcts), es)

  /* bound terms for the comparisons of a test */
  def good_test_bounds(bxp : Expr) : List[Expr] = bxp match {
      // A comparison gives a difference that shrinks as the lower side grows: e1 < e2 gives e2 -
      // e1, and e1 <= e2 gives (e2 + 1) - e1. For example, i < n gives n - i. Any other test gives
      // no term.
      case Nat.Less(e1, e2) => List(Nat.Minus(e2, e1))
      case Nat.LessEq(e1, e2) => List(Nat.Minus( Nat.PlusOne(e2),  e1))
      case Nat.Greater(e1, e2) => List(Nat.Minus(e1, e2))
      case Nat.GreaterEq(e1, e2) => List(Nat.Minus( Nat.PlusOne(e1),  e2))
      case Int.Less(e1, e2) => List(Int.Minus(e2, e1))
      case Int.LessEq(e1, e2) => List(Int.Minus(Int.PlusOne(e2), e1))
      case Int.Greater(e1, e2) => List(Int.Minus(e1, e2))
      case Int.GreaterEq(e1, e2) => List(Int.Minus(Int.PlusOne(e1), e2))
      case _ => List()
    }



  def get_good_whilebounds(test : PExpr, asgvs : List[Xov], vars : List[Xov],
                           prd_sorts : List[Type], size_fcts : List[Op]) : List[Expr] = {
      // Only the conjuncts of the test that are plain Exprs are looked at; each comparison among
      // them adds its bound term.
      val tests = test.split_anyconjunction.filterType[Expr];
      val goodTerms1 = tests.flatMap(good_test_bounds(_));
      val goodTerms2 = get_good_indterms(vars, prd_sorts, size_fcts);
      (goodTerms1 ::: goodTerms2).distinct
  }

  def get_good_indterms(vars : List[Xov], prd_sorts : List[Type], size_fcts : List[Op]) : List[Expr] = {
    // A variable counts as an induction term only when its type is well-founded according to
    // wftypep.
    val good_vars = vars filter (vari => wftypep(vari.typ, prd_sorts))
    val good_terms = get_size_terms(vars, size_fcts)
    // Size terms come before the variables themselves. Size terms are built for all vars, not only
    // the well-founded ones.
    good_terms ::: good_vars
  }

  def wftypep(ty : Type, wftypes : List[Type]) : Boolean =
    // A type is well-founded when some type in wftypes matches it. A tuple type also counts when
    // each of its component types is well-founded, checked recursively.
    wftypes.exists(pty => pty.match_type(ty).nonEmpty) || (ty.tupletypep && ty.typeargs.forall(t => wftypep(t, wftypes)))

  def get_induction_variables(flist : List[Expr], less_prds : List[Op], size_fcts : List[Op], declli : List[Procdecl]): List[Expr] = {
    val res = get_input_vars(flist)
    val invars = res._1
    // With no input variables, every call formula that is not a restriction formula is used.
    // Otherwise only the input formulas are used, again without restriction formulas.
    val infmas = if (invars.isEmpty)
      flist.filterNot(phi => phi.is_restriction_fma || !phi.is_call) else res._2.filterNot(_.is_restriction_fma)

    // Each formula yields its own list of candidate variables. mk_cut combines these lists into
    // one.
    val res_vars = infmas map (get_induction_var_h(_, invars, declli))
    val ind_vars = mk_cut(res_vars)
    // The first argument type of each less predicate is taken as a well-founded sort.
    val prd_sorts = less_prds map (a_prd => a_prd.argtypes.head)

    get_good_indterms(ind_vars, prd_sorts, size_fcts)
  }

  @scala.annotation.tailrec
  def similar_fmas(fmas1 : List[Expr], fmas2 : List[Expr]) : Boolean =
  fmas1 match {
    case Nil => true
    case h1 :: t1 => {
      // A pl formula in fmas1 ends the comparison with true. A call must face a call of the same
      // procedure (by eq) at the same position, and that comparison settles the result without
      // looking further. Any other formula only needs some formula opposite it, and once fmas1 is
      // used up the result is true, even if fmas2 is longer.
      if (h1.is_pl_fma) true
      else if (h1.is_call) {
        if (fmas2 == Nil) false
        else if (fmas2.head.is_call) h1.prog.proc eq fmas2.head.prog.proc
        else false
      }
      else if (fmas2 == Nil) false
      else similar_fmas(t1, fmas2.tail)
    }
  }

  /**
   * Two sequents are similar when both their antecedents and their succedents pass similar_fmas,
   * compared in that direction.
   */
  def similar_seq(seq1 : Seq, seq2 : Seq) : Boolean =
    similar_fmas(seq1.ant, seq2.ant) && similar_fmas(seq1.suc, seq2.suc)

  /* checks that each two consecutive sequents of the list are similar */
  @scala.annotation.tailrec
  def similar_seqs(seqlist : List[Seq]) : Boolean = seqlist match {
    // Each sequent is compared with the next one only, so a list with fewer than two sequents
    // counts as similar.
    case a :: b :: _ =>  similar_seq(a, b) && similar_seqs(seqlist.tail)
    case _ => true
  }

  /* builds a conjunction; if both formulas are negations, common conjuncts are factored out */
  def mk_con_and_factor_out(tau1: Expr, tau2: Expr) : Expr = orl(
    if (tau1.negp && tau2.negp) {
      // For not A and not B, the conjuncts common to A and B (C) are factored out: the result is
      // not(C and (A' or B')), where A' and B' are the remaining conjuncts. For example, not(p and
      // q) and not(p and r) gives not(p and (q or r)). When the two are not both negations, the
      // fallback joins the conjuncts of both once each.
      val ntau1 = tau1.fma; val ntau2 = tau2.fma
      val tau1s = ntau1.split_conjunction; val tau2s = ntau2.split_conjunction
      // divide_listsandcommons gives the conjuncts found only in the first list, those in both,
      // and those found only in the second.
      val (only_list1, com_fmas, only_list2) = divide_listsandcommons(tau1s, tau2s)
      val phi = mk_t_f_conjunction(com_fmas)
      // If one side has no conjuncts of its own, its conjunction is true_op, so the disjunction is
      // true. For example, not p and not(p and q) gives not p.
      val res_neg = mk_t_f_con(phi, mk_t_f_dis(mk_t_f_conjunction(only_list1),
                                               mk_t_f_conjunction(only_list2)))
      mk_t_f_neg(res_neg)

    } else fail, mk_t_f_conjunction((tau1.split_conjunction ::: tau2.split_conjunction).distinct))

/* returns the leading statement, an optional new variable for its result (none for unit type)
 and the formula with the leading statement replaced. The optional argument optforbs gives the
 variables that the new variable must not be equal to (default: all variables of phi). */
  def split_leading_stm(phi: WPFma, optforbs: Option[List[Xov]] = None) : (PExpr, Option[Xov], Expr) = {
    // The leading statement is taken with leading_seq_stm_phi, so it is the first statement in
    // sequential order.
    val pro1 = phi.leading_seq_stm_phi
    // When optforbs is absent, every variable of phi is forbidden for the new result variable.
    val forbs = if (optforbs != None) optforbs.get else phi.allvars
    // A unit-typed statement needs no result variable. Otherwise get_new_var_for_type makes a
    // fresh variable of the statement's type that avoids forbs, and repl_leading_stm_wpfma puts it
    // in place of the statement.
    val optresvar = if (pro1.typ == unit_type) None
    else Some(get_new_var_for_type(pro1.typ, false, forbs, forbs, true))
    (pro1, optresvar, phi repl_leading_stm_wpfma optresvar)
  }

}
