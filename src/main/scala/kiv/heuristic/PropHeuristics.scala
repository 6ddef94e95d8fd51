/*
 * Picks the next rule for the KIV prover's propositional and quantifier heuristics from the shape
 * of the current sequent. Each `h_*` method either hands a rule name, an optional argument and a
 * heuristic label to `heu_switch`, or calls `fail` when nothing fits. `orl` combines alternatives
 * so that the first one that does not fail wins. Positions are 1-based `Fmapos` values with 0
 * meaning "not found". The `rotate` variants act only on the head of the antecedent or succedent,
 * and choose a rotate rule when the matching formula sits further down.
 */
package kiv.heuristic

import scala.annotation.tailrec
import kiv.expr._
import kiv.heuristic.HeuristicSwitch._
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint._
import kiv.proof._
import kiv.rule._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.ListFct._
import kiv.instantiation._
import kiv.rewrite._
import kiv.proof.TreeConstrs._
import Simpllist._
import Predlogic._

object PropHeuristics {

  
  
  
  
  /**********************************************************************
  DEFINITIONS OF OTHER TACTICS
  ***********************************************************************/


  def select_var_term (the_eq : Expr) : (Expr, Expr) = {
      
      val tau : Expr = the_eq.term1
      val sigma : Expr = the_eq.term2
      if (tau.xovp) {
        if (sigma.xovp)
          // Two identical variables give nothing to substitute, so the heuristic fails here.
          if (tau == sigma) fail else { (tau, sigma) }
        else 
          if (sigma.vars.contains(tau.asInstanceOf[Xov])) { (sigma,tau) }
          else { (tau,sigma) }
      } else
         if (sigma.xovp)
           if (tau.vars.contains (sigma.asInstanceOf[Xov])) { (tau,sigma) }
           else { (sigma,tau) }
         else
           if (tau.constp) { (sigma,tau) }
           else if (sigma.constp) { (tau, sigma) }
           else if (tau.subtermp (sigma)) { (sigma, tau) }
           else if (sigma.subtermp (tau)) { (tau, sigma) }
           else {
             val term_tau = tau.term_height
             val term_sigma = sigma.term_height
             if (term_tau > term_sigma) { (tau, sigma) }
             else if (term_sigma > term_tau) { (sigma, tau) }
             else {
                 // Both sides are read as applications through `fct` here. Only the lengths of
                 // their function types' argument lists are compared.
                 val vars_tau = tau.fct.typ.typelist.length
                 val vars_sigma = sigma.fct.typ.typelist.length
                 if (vars_tau > vars_sigma) {
                   (sigma, tau)
                 } else if (vars_sigma > vars_tau) {
                   (tau, sigma)
                 } else {
                   (tau, sigma)
                 }
             }
           }	   
     
  }
  
  /**
   * Collects the antecedent equations and fails if there are none. Equations with a variable side
   * that does not occur in the other side are moved to the front so they are tried first. For
   * example, with ant [a = f(b), x = g(y)], x = g(y) is tried before a = f(b).
   */
  def h_subst_equation (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	   	  			    
      val ants = seq.ant
      val eqs : List[Expr] = ants.filter ((x: Expr) => x.eqp)
      if (eqs.isEmpty) { fail }
      else {
	      val sucs = seq.suc
	      val (var_eqs, rest_eqs) = eqs.partition(
	      	              (phi : Expr) =>
	      	                (phi.term1.xovp && !(phi.term2.vars.contains(phi.term1.asInstanceOf[Xov]))) || 
	      	                (phi.term2.xovp && !(phi.term1.vars.contains(phi.term2.asInstanceOf[Xov]))))
	      val all_eqs = var_eqs ::: rest_eqs
	      // The original antecedent and succedent are passed along unchanged, so every candidate
	      // is tested against the full sequent.
	      h_subst_equation_try (all_eqs, ants, sucs, seq, goalinfo, devinfo)}	    	    
      
  }
  
  
  /**
   * Tries the equations in order and applies the first one whose substitution actually changes the
   * other formulas. It fails when the list runs out.
   */
  @tailrec
  def h_subst_equation_try (all_eqs : List[Expr], ants : List[Expr], sucs : List[Expr], seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	    if (all_eqs.isEmpty) { fail }
	    else {
	    	val the_eq = all_eqs.head
	    	// One copy of the equation itself is removed before substituting, so it is not
	    	// rewritten into a trivial identity. The succedent is appended so both sides are
	    	// checked in one list.
	    	val rest_fmas = (Primitive.remove_equal_once (the_eq, ants)) ::: sucs
	    	val vt = select_var_term (the_eq)
	    	val new_fmas = SubstitutionFct.subst_term_not_in_prog (rest_fmas, vt._1, vt._2,
	    	                              null_acilist)._1
	    	// An unchanged formula list means this equation is useless here, so the next one is
	    	// tried.
	    	if (new_fmas == rest_fmas) { h_subst_equation_try (all_eqs.tail, ants, sucs, seq, goalinfo, devinfo) }
	    	else {
	    		// dropp holds only when the eliminated side is a variable that is no longer free
	    		// anywhere after substitution.
	    		val dropp = vt._1.xovp && !(FreeVars.free_exprlist (new_fmas).contains (vt._1.asInstanceOf[Xov]))
	    		// rotatep records that select_var_term swapped the equation's sides.
	    		val rotatep = !(vt._1 == the_eq.term1)
	    		// indexOf finds the first equal antecedent formula. Adding 1 turns it into the
	    		// 1-based position used by Fmapos.
	    		val pos = ants.indexOf(the_eq) + 1
	    		val arg = Inserteqarg (Fmapos(Leftloc, pos), rotatep, dropp, Nil)
	    		heu_switch ("subst equation", Some(arg), Some(Oktestres), "subst equation", seq, goalinfo, devinfo)}
        }
  }
    
  
  /**
   * Builds a rule name such as "implication left" from the connective of the formula at a 1-based
   * position. It fails for formulas that are not a conjunction, disjunction, implication,
   * equivalence or negation.
   */
  def rulename_for_pos (fpos : Fmapos, seq : Seq) : String = {
	  val leftp = fpos.theloc.leftlocp
	  val pos = fpos.thepos
	  val phi = if (leftp) seq.ant(pos - 1) else seq.suc(pos - 1)
	  val ru = if (phi.conp) { "conjunction" }
	  else if (phi.disp) { "disjunction" }
	  else if (phi.impp) { "implication" }
	  else if (phi.equivp) { "equivalence" }
	  else if (phi.negp) { "negation" }
	  else fail
	  lformat("~A ~A" , ru, if (leftp) "left" else "right")
  }
  
  
  /**
   * Finds the first formula whose rule splits the goal. It looks for a disjunction, implication or
   * equivalence in the antecedent first, then a conjunction or equivalence in the succedent, and
   * fails if there is none.
   */
  def get_first_propsplit (seq : Seq) : Fmapos = {
		  
      val pos = Primitive.position_test ((x: Expr) => x.disp||x.impp||x.equivp, seq.ant)
      if (pos == 0) {
        val pos1 = Primitive.position_test ((x: Expr) => x.conp||x.equivp, seq.suc)
        if (pos1 == 0) { fail }
        else { Fmapos(Rightloc, pos1) }
      } else { Fmapos(Leftloc, pos) }
  }

  /**
   * Applies the splitting rule chosen by get_first_propsplit at its exact position, so no rotation
   * is needed.
   */
  def h_prop_split (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      val pos = get_first_propsplit (seq)
      val rule_name = rulename_for_pos (pos, seq)
      heu_switch (rule_name, Some(Fmaposarg(pos)), None, "prop split", seq, goalinfo, devinfo)	  
  }

    
  /**
   * Gathers the atomic formulas on each side and looks for a compound formula in which one of them
   * occurs. Antecedent atoms are tried before succedent atoms. The rule name comes from the found
   * position's connective.
   */
  def h_basic_smart_case_distinction (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      val ants : List[Expr]  = seq.ant
      val sucs : List[Expr] = seq.suc
      val antats : List[Expr] = ants.filter ((x: Expr) => x.atfmap)
      val sucats : List[Expr] = sucs.filter ((x: Expr) => x.atfmap)
      val pos = orl(find_a_smart_cased_pos(antats, true, ants, sucs),
    		  		find_a_smart_cased_pos(sucats, false, ants, sucs))
      val rule_name = rulename_for_pos (pos, seq)
      heu_switch (rule_name, Some(Fmaposarg(pos)), None, "smart basic case distinction", seq, goalinfo, devinfo)  
  }

  
  /* find_a_smart_cased_pos returns the first position in the list ats where a case
  distinction would be reasonable.
  - if antep, the atoms are from the antecedent, else from the succedent.
  - ants and sucs are the sequent */

  def find_a_smart_cased_pos (ats : List[Expr], antep : Boolean, ants : List[Expr], sucs : List[Expr]) : Fmapos = {
    if (ats.isEmpty) { fail }
    else {
      // Both sequent walks start their counters at 1, matching the 1-based positions expected by
      // rulename_for_pos.
      orl (if (antep) find_smart_ant_cased_pos (ats.head, ants, 1, sucs, 1)
        	else find_smart_suc_cased_pos (ats.head, ants, 1, sucs, 1),
          find_a_smart_cased_pos (ats.tail, antep, ants, sucs))}
  }
  
  /* find_smart_ant_cased_pos (at, ants, ano, sucs, sno) tries to find a position in the sequent
  where a case distinction on the atom at can be applied. It first walks through the antecedent
  by consecutively picking up the head of ants, then through the succedent by proceeding with
  the tail of sucs; the position counters ano and sno are incremented at each step. */

  @tailrec
  def find_smart_ant_cased_pos(at: Expr, ants: List[Expr], ano: Int, sucs: List[Expr], sno: Int): Fmapos = {
    // Once the antecedent is exhausted, ano stays fixed and the succedent is scanned with sno.
    if (ants.isEmpty)
      if (sucs.isEmpty)
        fail
      else {
        val phi = sucs.head
        // In the succedent, a conjunction with the antecedent atom as a conjunct qualifies.
        // `return` leaves this tail-recursive call directly with that position.
        if (phi.conp && (at == phi.fma1 || at == phi.fma2))
          return Fmapos(Rightloc, sno);
        if (phi.equivp && (at == phi.fma1 || at == phi.fma2 ||
          (phi.fma1.negp && at == phi.fma1.fma) || (phi.fma2.negp && at == phi.fma2.fma)))
          return Fmapos(Rightloc, sno)
        find_smart_ant_cased_pos(at, ants, ano, sucs.tail, sno + 1)
      }
    else {
      val phi = ants.head
      // Antecedent matches: an implication whose premise is the atom or whose conclusion is its
      // negation, a disjunction with the atom's negation as a disjunct, or an equivalence with the
      // atom or its negation on either side. Example: ant [p, p -> q] with at = p skips p and
      // returns Fmapos(Leftloc, 2).
      if (phi.impp && (at == phi.fma1 || (phi.fma2.negp && at == phi.fma2.fma))) Fmapos(Leftloc, ano)
      else if (phi.disp && ((phi.fma1.negp && at == phi.fma1.fma) ||
        (phi.fma2.negp && at == phi.fma2.fma))) Fmapos(Leftloc, ano)
      else if (phi.equivp && (at == phi.fma1 || at == phi.fma2 ||
        (phi.fma1.negp && at == phi.fma1.fma) || (phi.fma2.negp && at == phi.fma2.fma))) Fmapos(Leftloc, ano)
      else find_smart_ant_cased_pos(at, ants.tail, ano + 1, sucs, sno)
    }
  }
  
  /**
   * Mirrors find_smart_ant_cased_pos for an atom taken from the succedent. Here the matching
   * polarities are reversed: in the antecedent, an implication with the negated atom as premise or
   * the atom as conclusion, or a disjunction containing the atom. In the succedent, a conjunction
   * with the negated atom as a conjunct. Equivalences match either polarity on both sides.
   */
  @tailrec
  def find_smart_suc_cased_pos(at: Expr, ants: List[Expr], ano: Int, sucs: List[Expr], sno: Int): Fmapos = {
    if (ants.isEmpty) {
      if (sucs.isEmpty) fail
      else {
        val phi = sucs.head
        // Succedent conjunctions match here only through a negated conjunct.
        if (phi.conp && ((phi.fma1.negp && at == phi.fma1.fma) ||
          (phi.fma2.negp && at == phi.fma2.fma))) Fmapos(Rightloc, sno)
        else if (phi.equivp && (at == phi.fma1 || at == phi.fma2 ||
          (phi.fma1.negp && at == phi.fma1.fma) || (phi.fma2.negp && at == phi.fma2.fma))) Fmapos(Rightloc, sno)
        else find_smart_suc_cased_pos(at, ants, ano, sucs.tail, sno + 1)
      }
    } else {
      val phi = ants.head
      // Antecedent implications and disjunctions match the positive atom, apart from a negated
      // premise.
      if (phi.impp && ((phi.fma1.negp && at == phi.fma1.fma) ||
        at == phi.fma2)) Fmapos(Leftloc, ano)
      else if (phi.disp && (at == phi.fma1 || at == phi.fma2)) Fmapos(Leftloc, ano)
      else if (phi.equivp && (at == phi.fma1 || at == phi.fma2 ||
        (phi.fma1.negp && at == phi.fma1.fma) || (phi.fma2.negp && at == phi.fma2.fma))) Fmapos(Leftloc, ano)
      else find_smart_suc_cased_pos(at, ants.tail, ano + 1, sucs, sno)
    }
  }

  /**
   * Runs the four closing-rule tests in a fixed order: axiom, false left, true right, reflexivity
   * right. It applies the first rule whose test returns an ok result, and fails if none do.
   */
  def h_axiom (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      if (PredRules.axiom_test(seq, goalinfo, devinfo).oktestresp) { heu_switch ("axiom", None, None, "axiom", seq, goalinfo, devinfo) }
      else if (PredRules.false_left_test(seq, goalinfo, devinfo).oktestresp) { heu_switch ("false left", None, None, "axiom", seq, goalinfo, devinfo) }
      else if (PredRules.true_right_test(seq, goalinfo, devinfo).oktestresp) { heu_switch ("true right", None, None, "axiom", seq, goalinfo, devinfo) }
      else if (PredRules.refl_right_test(seq, goalinfo, devinfo).oktestresp) { heu_switch ("reflexivity right", None, None, "axiom", seq, goalinfo, devinfo) }
      else { fail }	  
  }

  
  /**
   * Finds the first formula whose rule does not split the goal: a negation or conjunction in the
   * antecedent, otherwise a negation, disjunction or implication in the succedent. The antecedent
   * is searched first.
   */
  def get_first_propsimp (seq : Seq) : Fmapos = {
	  
      val pos = Primitive.position_test ((x: Expr) => x.negp||x.conp, seq.ant)
      if (pos == 0) {
        val pos1 = Primitive.position_test ((x: Expr) => x.negp||x.disp||x.impp, seq.suc)
        if (pos1 == 0) { fail }
        else { Fmapos(Rightloc, pos1) }
      } else { Fmapos(Leftloc, pos) }	  
  }

  def h_prop_simplification (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      val pos = get_first_propsimp (seq)
      val rule_name = rulename_for_pos (pos,seq)
      heu_switch (rule_name, Some(Fmaposarg(pos)), None, "prop simplification", seq, goalinfo, devinfo)	  
  }

    
  /**
   * Two alternatives joined by orl. The first closes on false in the antecedent, and the second
   * works from the head of the succedent. Each branch acts only on head formulas, and it picks a
   * rotate rule when the closing formula sits further down.
   */
  def h_close_axiom (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      orl (if (seq.ant.isEmpty) { fail }
            else if (seq.ant.head.falsep) {
              // false at the head of the antecedent closes the goal directly.
              heu_switch ("false left axiom", Some(Emptyarg), Some(Oktestres), "close axiom", seq, goalinfo, devinfo)}
            else if (seq.ant.tail.exists ((x: Expr) => x.falsep)) {
              heu_switch ("rotate left", Some(Emptyarg), Some(Oktestres), "close axiom", seq, goalinfo, devinfo)}
            else { fail },
          	
            if (seq.suc.isEmpty) { fail }
            else {
              val phi = seq.suc.head
              // An axiom is recognised here only when the two heads are equal. Matches elsewhere
              // lead to the rotate cases below.
              if (!(seq.ant.isEmpty) && phi == seq.ant.head) {
                heu_switch ("axiom", Some(Emptyarg), Some(Oktestres), "close axiom", seq, goalinfo, devinfo)}
              else if (phi.eqp && phi.term1 == phi.term2) {
                heu_switch ("reflexivity axiom", Some(Emptyarg), Some(Oktestres), "close axiom", seq, goalinfo, devinfo)}
              else if (phi.truep) {
                heu_switch ("true right axiom", Some(Emptyarg), Some(Oktestres), "close axiom", seq, goalinfo, devinfo)}
              else if (!(seq.ant.isEmpty) && seq.ant.tail.contains (phi)) {
                heu_switch ("rotate left", Some(Emptyarg), Some(Oktestres), "close axiom", seq, goalinfo, devinfo)}
              else if (seq.suc.tail.exists ((psi: Expr) => psi.eqp && psi.term1 == psi.term2)) {
                heu_switch ("rotate right", Some(Emptyarg), Some(Oktestres), "close axiom", seq, goalinfo, devinfo)}
              else if (seq.suc.tail.exists ((x: Expr) => x.truep)) {
                heu_switch ("rotate right", Some(Emptyarg), Some(Oktestres), "close axiom", seq, goalinfo, devinfo)}
              else if (! (Primitive.disjoint (seq.ant, seq.suc.tail))) {
                heu_switch ("rotate right", Some(Emptyarg), Some(Oktestres), "close axiom", seq, goalinfo, devinfo)}
              else { fail }	  
          }
      )
  }

  
  
  /**
   * Applies a non-branching right rule to the head of the succedent (disjunction, implication,
   * negation). If only a later formula qualifies, it chooses "rotate right", and it fails
   * otherwise.
   */
  def h_propnonsplit_suc (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      if (seq.suc.isEmpty) { fail }
      else {
        val phi = seq.suc.head
        if (phi.disp) {
          heu_switch ("disjunction right", Some(Emptyarg), Some(Oktestres), "prop nonsplit rotate", seq, goalinfo, devinfo)}
        else if (phi.impp) {
          heu_switch ("implication right", Some(Emptyarg), Some(Oktestres), "prop nonsplit rotate", seq, goalinfo, devinfo)}
        else if (phi.negp) {
          heu_switch ("negation right", Some(Emptyarg), Some(Oktestres), "prop nonsplit rotate", seq, goalinfo, devinfo)}
        else if (seq.suc.tail.exists ((psi: Expr) => psi.disp||psi.negp||psi.impp)) {
          heu_switch ("rotate right", Some(Emptyarg), Some(Oktestres), "prop nonsplit rotate", seq, goalinfo, devinfo)}
        else { fail }
      }
  }
  
  /**
   * Antecedent counterpart of h_propnonsplit_suc: it handles a conjunction or negation at the
   * head, otherwise picks "rotate left" if one appears later.
   */
  def h_propnonsplit_ant (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      if (seq.ant.isEmpty) { fail }
      else {
        val phi = seq.ant.head
        if (phi.conp) {
          heu_switch ("conjunction left", Some(Emptyarg), Some(Oktestres), "prop nonsplit rotate", seq, goalinfo, devinfo)}
        else if (phi.negp) {
          heu_switch ("negation left", Some(Emptyarg), Some(Oktestres), "prop nonsplit rotate", seq, goalinfo, devinfo)}
        else if (seq.ant.tail.exists ((psi: Expr) => psi.conp||psi.negp)) {
          heu_switch ("rotate left", Some(Emptyarg), Some(Oktestres), "prop nonsplit rotate", seq, goalinfo, devinfo)}
        else { fail }
      }
  }
  
    // Fails for the main goal or when basic rules are switched off. Otherwise it tries the
    // antecedent before the succedent.
    def h_rotate_propnonsplit (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    	
      val goaltype = goalinfo.goaltype
      if (goaltype == Maingoaltype || !devinfo.devinfosysinfo.sysoptions.usebasicrulesp) fail
      else orl (h_propnonsplit_ant (seq, goalinfo, devinfo),
       		    h_propnonsplit_suc (seq, goalinfo, devinfo))
  }  
  
  /**
   * Applies conjunction or equivalence right to the head of the succedent, or chooses "rotate
   * right" when such a formula appears later.
   */
  def h_propsplit_suc (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      if (seq.suc.isEmpty) { fail }
      else {
        val phi = seq.suc.head
        if (phi.conp) {
          heu_switch ("conjunction right", Some(Emptyarg), Some(Oktestres), "prop split rotate", seq, goalinfo, devinfo)}
        else if (phi.equivp) {
          heu_switch ("equivalence right", Some(Emptyarg), Some(Oktestres), "prop split rotate", seq, goalinfo, devinfo)}
        else if (seq.suc.tail.exists ((x: Expr) => x.conp||x.equivp)) {
          heu_switch ("rotate right", Some(Emptyarg), Some(Oktestres), "prop split rotate", seq, goalinfo, devinfo)}
        else { fail }
    }
      
  }
  
  
  /**
   * Applies disjunction, implication or equivalence left to the head of the antecedent, or chooses
   * "rotate left" when one appears later.
   */
  def h_propsplit_ant (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      if (seq.ant.isEmpty) { fail }
      else {
        val phi = seq.ant.head
        if (phi.disp) {
          heu_switch ("disjunction left", Some(Emptyarg), Some(Oktestres), "prop split rotate", seq, goalinfo, devinfo)}
        else if (phi.impp) {
          heu_switch ("implication left", Some(Emptyarg), Some(Oktestres), "prop split rotate", seq, goalinfo, devinfo)}
        else if (phi.equivp) {
          heu_switch ("equivalence left", Some(Emptyarg), Some(Oktestres), "prop split rotate", seq, goalinfo, devinfo)}
        else if (seq.ant.tail.exists ((psi: Expr) => psi.disp||psi.impp||psi.equivp)) {
          heu_switch ("rotate left", Some(Emptyarg), Some(Oktestres), "prop split rotate", seq, goalinfo, devinfo)}
        else { fail }
      }
  }
  
  /**
   * Same guards as h_rotate_propnonsplit, but this one tries the succedent before the antecedent.
   */
  def h_rotate_propsplit (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    	val devinfosysinfo = devinfo.devinfosysinfo
		val options = devinfosysinfo.sysoptions
		val goaltype = goalinfo.goaltype
		if (goaltype == Maingoaltype || !options.usebasicrulesp) fail
		else orl (h_propsplit_suc (seq, goalinfo, devinfo),
      			   h_propsplit_ant (seq, goalinfo, devinfo))

  }  
  
  
  /**
   * Picks the first existential in the antecedent for "exists left". Only if there is none does it
   * look for the first universal in the succedent for "all right". indexWhere + 1 maps "not found"
   * (-1) to 0 and otherwise gives a 1-based position.
   */
  def h_anyquantdiscard (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      val pos1 = seq.ant.indexWhere ((x: Expr) => x.exp) + 1
      val pos2 = if (pos1 == 0) seq.suc.indexWhere ((x: Expr) => x.allp) + 1 else 0
      val pos = if (pos1 == 0) {         
    		  if (pos2 == 0) { fail }
    		  else Fmapos(Rightloc, pos2)
      }
      else Fmapos(Leftloc, pos1)
      // The rule name is derived from the same pos1 test that chose the side, so name and position
      // always agree.
      val rule = if (pos1 == 0) "all right" else "exists left"
      heu_switch (rule, Some(Fmaposarg(pos)), Some (Oktestres), "discard quantifier", seq, goalinfo, devinfo)	  
  }

  /**
   * Handles only a succedent head universal, passing position 1 explicitly, or asks for a right
   * rotation when a universal appears later.
   */
  def h_quantdiscard_suc (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      if (seq.suc.isEmpty) { fail }
      else {
        val phi = seq.suc.head
        if (phi.allp) {
          heu_switch ("all right", Some(Fmaposarg(Fmapos(Rightloc,1))), Some(Oktestres), "quant discard", seq, goalinfo, devinfo)}
        else if (seq.suc.tail.exists ((x: Expr) => x.allp)) {
          heu_switch ("rotate right", Some(Emptyarg), Some(Oktestres), "quant discard", seq, goalinfo, devinfo)}
        else { fail }
      }
  }
  
  
  /**
   * Antecedent counterpart for existentials, using position 1 on the left.
   */
  def h_quantdiscard_ant (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      if (seq.ant.isEmpty) { fail }
      else {
        val phi = seq.ant.head
        if (phi.exp) {
          heu_switch ("exists left", Some(Fmaposarg(Fmapos(Leftloc,1))), Some(Oktestres), "quant discard", seq, goalinfo, devinfo)}
        else if (seq.ant.tail.exists ((x: Expr) => x.exp)) {
          heu_switch ("rotate left", Some(Emptyarg), Some(Oktestres), "quant discard", seq, goalinfo, devinfo)}
        else { fail }
      }
  }

  
  /**
   * Fails for the main goal or without basic rules. It tries the antecedent before the succedent.
   */
  def h_quantdiscard (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo): Devinfo = {
	    val devinfosysinfo = devinfo.devinfosysinfo
	    val options = devinfosysinfo.sysoptions
	    val goaltype = goalinfo.goaltype
	    if (goaltype == Maingoaltype || !options.usebasicrulesp) fail
	    else orl (h_quantdiscard_ant (seq, goalinfo, devinfo),
	    		   h_quantdiscard_suc (seq, goalinfo, devinfo))
  }
  
    
  /**
   * Targets succedent existentials whose variable list does not have exactly one element, so they
   * can be split. Single-variable ones are left to the quantifier instantiation heuristics.
   */
  def h_quantsplit_suc (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      if (seq.suc.isEmpty) { fail }
      else {
        val phi = seq.suc.head
        if (phi.exp && 1 != phi.vl.length) {
          heu_switch ("exists right split", Some(Emptyarg), Some(Oktestres), "quant split", seq, goalinfo, devinfo)}
        else if (seq.suc.tail.exists ((psi: Expr) => psi.exp && 1 != psi.vl.length)) {
          heu_switch ("rotate right", Some(Emptyarg), Some(Oktestres), "quant split", seq, goalinfo, devinfo)}
        else { fail }
      }
  }

  
  /**
   * Same for antecedent universals with a variable list whose length is not one.
   */
  def h_quantsplit_ant (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	  
      if (seq.ant.isEmpty) { fail }
      else {
        val phi = seq.ant.head
        if (phi.allp && 1 != phi.vl.length) {
          heu_switch ("all left split", Some(Emptyarg), Some(Oktestres), "quant split", seq, goalinfo, devinfo)}
        else if (seq.ant.tail.exists ((psi: Expr) => psi.allp && 1 != psi.vl.length)) {
          heu_switch ("rotate left", Some(Emptyarg), Some(Oktestres), "quant split", seq, goalinfo, devinfo)}
        else { fail }
      }
  }
  
  
  /**
   * Guards as in h_quantdiscard. The antecedent is tried first.
   */
  def h_quantsplit (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	    val devinfosysinfo = devinfo.devinfosysinfo
	    val options = devinfosysinfo.sysoptions
	    val goaltype = goalinfo.goaltype
	    if (goaltype == Maingoaltype || !options.usebasicrulesp) fail
	    else orl (h_quantsplit_ant (seq, goalinfo, devinfo),
	    		   h_quantsplit_suc (seq, goalinfo, devinfo)) 
  }

  
  /**
   * Computes new instantiation candidates for one quantified formula. The instance lists already
   * recorded for phi in locheuinfo contribute their heads, or Nil if phi has no entry. The
   * candidate check runs on the sequent with phi moved to the front of its side. Terms already
   * recorded are then removed from the candidates.
   */
  def comp_insts (phi : Expr, seq : Seq,
                 locheuinfo : List[(Expr, List[List[Expr]])]) : List[Expr] = {
    	
       val oldtaus = orl (assocsnd(phi, locheuinfo).map(x => x.head),
    		   			  {Nil})
       val newtaus = if (phi.allp) gall_l_check (mkseq(phi::(Primitive.remove_equal_once(phi, seq.ant)), seq.suc))
                     else gex_r_check (mkseq(seq.ant, phi::(Primitive.remove_equal_once(phi, seq.suc))))
       Primitive.detdifference(newtaus._2, oldtaus)	   
  }

  
   // Prefers the first candidate that is not a variable. If all are variables, it compares the
   // digits in their printed forms, and a head without digits is kept at once. Callers pass a
   // non-empty list, since taus.head is read.
   def thebest_var (taus: List[Expr]) : Expr = {
	   
       orl (Primitive.find((tau: Expr) => !tau.xovp,taus),
            {
	              val seltaunumstring = StringFct.keep_chars (lformat("~A", taus.head), "0123456789")
	              if (seltaunumstring == "") taus.head
	              else thebest_h (taus.head, seltaunumstring, taus.tail)}
	    )
  }
   
  /**
   * Scans the remaining terms and keeps the one with the fewest digits, breaking ties by the
   * smaller digit string. Example: [x12, x3, y5] starts with "12", switches to x3 ("3" is
   * shorter), and keeps x3 because "5" is not below "3". A term with no digits beats all others.
   */
  @tailrec
  def thebest_h [A](seltau : A, seltaunumstring : String, taus : List[A]) : A = {
		  
      if (taus.isEmpty) seltau
      else {
        val newnumstring = StringFct.keep_chars (lformat("~A", taus.head), "0123456789")
        if (newnumstring.length < seltaunumstring.length || 
            newnumstring.length == seltaunumstring.length && newnumstring < seltaunumstring) {
          if (seltaunumstring == "") taus.head
          else thebest_h (taus.head, newnumstring, taus.tail)}
        else thebest_h (seltau, seltaunumstring, taus.tail)
      }
	  
  }
  
  /**
   * Instantiates a one-variable universal at the antecedent head with the best new term. Otherwise
   * it rotates left if a later one-variable universal still has new candidates. comp_insts is
   * re-run for each later formula in that check.
   */
  def h_quantinst_ant (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo,
                      locheuinfo : List[(Expr, List[List[Expr]])]) : Devinfo = {
    
      if (seq.ant.isEmpty) { fail }
      else {
        val phi = seq.ant.head
        val taus = if (phi.allp && 1 == phi.vl.length) comp_insts(phi, seq,
                   locheuinfo) else Nil
        if (!taus.isEmpty)
          heu_switch ("all left onevar", Some(Termarg(thebest_var (taus))), Some(Oktestres),
                      "quant inst", seq, goalinfo, devinfo)
        else if (seq.ant.tail.exists ((psi: Expr) =>psi.allp && 1 == psi.vl.length &&
                                !(comp_insts(psi, seq, locheuinfo).isEmpty)))
          heu_switch ("rotate left", Some(Emptyarg), Some(Oktestres),
                      "quant inst", seq, goalinfo, devinfo)
        else { fail }
      }
  }

  /**
   * Succedent mirror of h_quantinst_ant, using one-variable existentials and "exists right
   * onevar".
   */
  def h_quantinst_suc (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo,
                      locheuinfo : List[(Expr, List[List[Expr]])]) : Devinfo = {
    
      if (seq.suc.isEmpty) { fail }
      else {
        val phi = seq.suc.head
        val taus = if (phi.exp && 1 == phi.vl.length) comp_insts (phi, seq,
                   locheuinfo) else Nil
        if (!(taus.isEmpty))
          heu_switch ("exists right onevar", Some(Termarg(thebest_var(taus))), Some(Oktestres),
          "quant inst", seq, goalinfo, devinfo)
        
        else if (seq.suc.tail.exists ((psi: Expr) => psi.exp && 1 == psi.vl.length &&
                                !(comp_insts(psi, seq, locheuinfo).isEmpty)))
          heu_switch ("rotate right", Some(Emptyarg), Some(Oktestres), "quant inst", seq, goalinfo, devinfo)
        
        else { fail }
      }
  }
  
  /**
   * Like h_quantinst_ant, but only candidates that also occur in vs count. It fails at once when
   * vs is empty.
   */
  def h_quantinst_ant_restr (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo,
                              locheuinfo : List[(Expr, List[List[Expr]])],	
                              vs : List[Expr]) : Devinfo = {
    
      if (seq.ant.isEmpty || vs.isEmpty) { fail }
      else {
        val phi = seq.ant.head
        val taus = if (phi.allp && 1 == phi.vl.length)
                   Primitive.detintersection (vs, comp_insts(phi, seq, locheuinfo)) else Nil
        if (!(taus.isEmpty))
          heu_switch ("all left onevar", Some(Termarg(thebest_var(taus))), Some(Oktestres),
                      "quant inst", seq, goalinfo, devinfo)
        else if (seq.ant.tail.exists ((psi: Expr) =>psi.allp && 1 == psi.vl.length &&
        						!(Primitive.disjoint(vs, comp_insts (psi, seq, locheuinfo)))))
          heu_switch ("rotate left", Some(Emptyarg), Some(Oktestres), "quant inst", seq, goalinfo, devinfo) 
        
        else { fail }
      }
  }

  /**
   * Succedent version of the restricted search. The intersection keeps the order of comp_insts'
   * result here, while the antecedent version keeps the order of vs.
   */
  def h_quantinst_suc_restr (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo,
                              locheuinfo : List[(Expr, List[List[Expr]])],
                              vs : List[Expr]) : Devinfo = {
    
      if (seq.suc.isEmpty || vs.isEmpty) { fail }
      else {
        val phi = seq.suc.head
        val taus = if (phi.exp && 1 == phi.vl.length) Primitive.detintersection (comp_insts (phi, seq,
                   locheuinfo), vs) else Nil
        if (!(taus.isEmpty))
          heu_switch ("exists right onevar", Some(Termarg(thebest_var(taus))), Some(Oktestres),
          "quant inst", seq, goalinfo, devinfo)
         
         else if (seq.suc.tail.exists ((psi: Expr) =>psi.exp && 1 == psi.vl.length &&
                                !(Primitive.disjoint(vs, comp_insts(psi, seq, locheuinfo)))))
           heu_switch ("rotate right", Some(Emptyarg), Some(Oktestres), "quant inst", seq, goalinfo, devinfo)
         
         else { fail }
      }
  }

  
  /**
   * Tries instantiations in order of preference: first only terms already used in recorded
   * instances, then the sequent's free variables, then any new candidate. Within each level, the
   * preferant flag decides whether the antecedent or succedent goes first.
   */
  def h_quantinst (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
	    val devinfosysinfo = devinfo.devinfosysinfo
	    val options = devinfosysinfo.sysoptions
	    val goaltype = goalinfo.goaltype
	    if (goaltype == Maingoaltype || !options.usebasicrulesp) fail
	    else {
	      // The preferant flag defaults to true, and the recorded quantifier info defaults to Nil,
	      // when the goal has no such entry.
	      val preferantp = orl({goalinfo.get_goal_heuristic_info("preferant").theflag},
		                 true)
	      val locheuinfo = orl (goalinfo.get_goal_heuristic_info("quantinst").thelquantinfo,
                          Nil)
	      // oldvars is the union of the first recorded instance list of every formula in
	      // locheuinfo.
	      val oldvars = locheuinfo.foldLeft (Nil : List[Expr]) ((vs : List[Expr], x : (Expr, List[List[Expr]])) =>
	                          Primitive.detunion(vs, x._2.head))
	      val freev = seq.free
	      if (preferantp)
	    	  orl (h_quantinst_ant_restr (seq, goalinfo, devinfo, locheuinfo, oldvars),
                 	h_quantinst_suc_restr (seq, goalinfo, devinfo, locheuinfo, oldvars),
                 	h_quantinst_ant_restr (seq, goalinfo, devinfo, locheuinfo, freev),
                 	h_quantinst_suc_restr (seq, goalinfo, devinfo, locheuinfo, freev),
                 	h_quantinst_ant (seq, goalinfo, devinfo, locheuinfo),
                 	h_quantinst_suc (seq, goalinfo, devinfo, locheuinfo))
	      else orl (h_quantinst_suc_restr (seq, goalinfo, devinfo, locheuinfo, oldvars),
                 	 h_quantinst_ant_restr (seq, goalinfo, devinfo, locheuinfo, oldvars),
                 	 h_quantinst_suc_restr (seq, goalinfo, devinfo, locheuinfo, freev),
                 	 h_quantinst_ant_restr (seq, goalinfo, devinfo, locheuinfo, freev),
                 	 h_quantinst_suc (seq, goalinfo, devinfo, locheuinfo),
                 	 h_quantinst_ant (seq, goalinfo, devinfo, locheuinfo))	                 	 
	
    } 
  }

    
}
