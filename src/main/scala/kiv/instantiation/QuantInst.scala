package kiv.instantiation

import kiv.expr._
import kiv.proof.Seq
import kiv.simplifier._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.instantiation.SubstitutionFct._

/**
 * Builds rule candidates for quantifier instantiation and picks the substitution or instantiation
 * to use.
 */
object QuantInst {

  // getrules l2 (\vx1 .. xn. p(x1,...,xn) --> (phi(x1,...,n) <--> phi'(x1,..,xn) )) = all vx1..xn. phi(x1,..xn) = phi'(x1,..,xn)
  // (\vx1.. xn. p(x1..xn) --> (phi(x1, xn) --> phi'(x1..tn)) )   = all vx1..xn. phi(x1,...,xn) --> phi(x1,...xn)
  // in rulelist
  def get_rules(preds: List[Op], rulelist: List[Seq]): (List[Expr], List[(Expr, Boolean)]) = {
    // Both accumulators are prepended to, so the results come out in reverse order of rulelist.
    @scala.annotation.tailrec
    def get_rules_h(easyeqs: List[Expr], easyprds: List[(Expr, Boolean)], rulelist: List[Seq], preds: List[Op]): (List[Expr], List[(Expr, Boolean)]) =
      if (rulelist.isEmpty) (easyeqs, easyprds)
      else {
        val rule = rulelist.head
        // Only rules with an empty antecedent are used; all others are skipped.
        if (rule.ant.isEmpty) {
          // Only the first succedent formula of a rule is looked at.
          val phi = rule.suc.head
          if (phi.eqp && !phi.term1.xovp && !phi.term2.xovp ||
            phi.negp && phi.fma.eqp) { //only do that if term is not too big
            // Rules with more than 8 symbols are dropped.
            if (phi.term_symno > 8) get_rules_h(easyeqs, easyprds, rulelist.tail, preds)
            else get_rules_h(phi.remnumexpr :: easyeqs, easyprds, rulelist.tail, preds)
          }
          else if (phi.predp || (phi.negp && phi.fma.predp)) {
            if (phi.term_symno > 8) get_rules_h(easyeqs, easyprds, rulelist.tail, preds)
            else {
              // The flag is true for plain or negated predicates and false for single-variable
              // equivalences.
              get_rules_h(easyeqs, (phi.remnumexpr, true) :: easyprds, rulelist.tail, preds)
            }
          }
          else if (phi.equivp && phi.allvars.length == 1) {
            val phi1 = phi.fma1
            // An equivalence is kept only if its left side is a predicate, or a negated predicate,
            // whose operation is in preds.
            if (((phi1.predp && phi1.fct.instopp && preds.contains(phi1.prd.rawop)) || (phi1.negp && phi1.fma.predp && preds.contains(phi1.fma.prd))) && phi.term_symno <= 8)
              get_rules_h(easyeqs, (phi.remnumexpr, false) :: easyprds, rulelist.tail, preds)

            else get_rules_h(easyeqs, easyprds, rulelist.tail, preds)
          }
          else get_rules_h(easyeqs, easyprds, rulelist.tail, preds)
        }
        else get_rules_h(easyeqs, easyprds, rulelist.tail, preds)

      }
    get_rules_h(List(), List(), rulelist, preds)
  }

  // get all used substitutions for formula from rule application list substinfo
  def get_used_substs(formula: Expr, substinfo: List[(Expr, List[List[Expr]])]): List[List[Expr]] =
    // A formula without an entry in substinfo gives the empty list.
    orl(find((pa: (Expr, List[List[Expr]])) => pa._1 == formula, substinfo)._2, List())

  // used_substlp substl used_substs takes a substlist and list of used substlists and returns true iff substl is member of used_substs
  // checks whether substitution created from candidate rule was already used (in list used_substs)
  @scala.annotation.tailrec
  def used_substlp(substl: Substlist, used_substs: List[Substlist]): Boolean =
    if (used_substs.isEmpty) false
    else {
      val used_subst = used_substs.head
      // Compares with equal_substlp rather than ==.
      if (substl.equal_substlp(used_subst)) true
      else used_substlp(substl, used_substs.tail)
    }

  // remove substitutionresult list from all stuff including substs from used_substs
  // removes candidate rules from rule list if a rule with identical substitution has already been used
  def remove_used_substs(substres_list: List[Substres], vars: List[Xov], used_substs: List[List[Expr]]): List[Substres] = {
    // The terms are put in the order of vars before they are compared with used_substs by ==.
    for (sr <- substres_list;
         subst: List[Expr] = get_ordered_terms(vars, sr.substreslist);
         if !used_substs.contains(subst)) yield sr
  }

  // remove substitutionresult list from all stuff including substs from used_substs
  def remove_used_insts(instres_list: List[Instres], vars: List[Xov], used_substs: List[List[Expr]]): List[Instres] = {
    for (instr <- instres_list;
         instt: List[Expr] = get_ordered_instterms(vars, instr.instreslist);
         if !used_substs.contains(instt)) yield instr
  }

  // from a list of possible substitutions, this chooses the one with the best result, i.e. whose
  // first not matched formula is the smallest (could be generalized)
  def chose_best_subst(substs: List[Substres]): Substres =
    // The list must be non-empty, and so must each notmatchedfmas. Ties keep the earlier element:
    // with sizes 3, 2, 2 the second one is chosen.
    if (substs.tail.isEmpty) substs.head
    else {
      val best_subst = chose_best_subst(substs.tail)
      if (best_subst.notmatchedfmas.head._2 < substs.head.notmatchedfmas.head._2) best_subst
      else substs.head
    }
  // from a list of possible instantiations, this chooses the one with the best result, i.e. whose
  // first not matched formula is the smallest (could be generalized)
  def chose_best_inst(insts: List[Instres]): Instres =
    if (insts.tail.isEmpty) insts.head
    else {
      val best_inst = chose_best_inst(insts.tail)
      if (best_inst.notmatchedfmas.head._2 < insts.head.notmatchedfmas.head._2) best_inst
      else insts.head
    }

  // keeps those substitutions for which the antecedent ant_list implies the instantiated less_fma
  // (checked with the simplifier); substitutions whose check fails are dropped
  def get_real_subst_h[A](substs: List[Substlist], less_fma: Expr, ant_list: List[Expr], simpstuff: Datasimpstuff, sysinfo: kiv.kivstate.Systeminfo, initialforwardinfo: Forwardsimpinfo, options: A): List[Substlist] =
    if (substs.isEmpty) List()
    else {
      val sulist: Substlist = substs.head
      val real_less_fma = less_fma.subst(sulist.suvarlist, sulist.sutermlist, false, false)

      orl(
        {
          // The antecedent list is turned into a sequent with an empty succedent.
          val lhs = kiv.proof.TreeConstrs.mkseq(ant_list, List())
          kiv.simplifier.PLSimplifier.testSeqImpliesPhi(lhs, real_less_fma, simpstuff, sysinfo.sysoptions, initialforwardinfo, false)
          // The substitutions that are kept stay in their input order.
          sulist :: get_real_subst_h(substs.tail, less_fma, ant_list, simpstuff, sysinfo, initialforwardinfo, options)
        },
        get_real_subst_h(substs.tail, less_fma, ant_list, simpstuff, sysinfo, initialforwardinfo, options))

    }

}
