/*
 * Simplifies a structured sequent (formulas sorted into equations, predicates, others and
 * dynamic-logic formulas, for antecedent and succedent) to a fixpoint, and records which rewrite
 * rules it applied. The object splits raw formula lists into such sequents by breaking up
 * connectives and quantifiers, with or without per-formula Fmainfo0 data. The SimpUsedEnv instance
 * keeps the state shared by every step: the used-rule list and its counter, the simplified flag,
 * the formulas already forwarded and the dropped equations. simplifyStructseqWithFmainfos runs one
 * round: an axiom test, then variable-equation substitution, rewriting, term-equation substitution
 * and forward reasoning. It repeats the round while any step sets simplified. AC matching reads
 * and writes the rule counters through Acmatch, so each such call is wrapped in an init/get pair.
 */
package kiv.simplifier

import kiv.congruence.{Congruence, ConstantsMap}
import kiv.expr.ExceptionSpecification
import kiv.expr.{All, Boxe, Diae, Ex, Expr, Sdiae, Xov}
import kiv.expr.{PExpr, InstOp, SubstTermExpr}
import kiv.expr.Acmatch
import kiv.expr.Exprfuns
import kiv.expr.FormulaPattern._
import kiv.expr.SubstTerm
import kiv.proof.{Fmainfo, Fmainfo0, Goalinfo, Seq}
import kiv.gui.DialogFct
import kiv.printer.Prettyprint._
import kiv.rewrite.Rewriting
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Primitive._
import kiv.util.Basicfuns.{print_error_anyfail, print_error_fail}
import kiv.util.{SimpOverflow, Typeerror}

////////////////////////////////////////
// SimpUsedEnv 
////////////////////////////////////////
/**
 * All parts of the environment changed during simplification.
 * Modifications are written back with writeback().
 */

/**
 * usedrules: to record applied rules for result display.
 * withCC: flag if congruence closure is employed for simplification.
 * ccUtils: container for congruence utilities, such as precomputed data.
 */

case class SimpUsedEnv(var usedrules: List[Csimprule], var usedrulno: Int, var alreadyforwarded: List[Expr],
var rulesprinted: Boolean, var simplified: Boolean, var first_round: Boolean, var dropeqs : List[Expr],
val selvt : Selvarterm, val withCC: Boolean, val ccUtils: CCUtils) {

  /**
   * Copies the changeable fields back from a saved env, so work done on a separate SimpUsedEnv
   * carries over to this one. rulesprinted is not copied. simplified becomes true if either the
   * saved env or save_simplified says so. Example: saved simplified = false with save_simplified =
   * true gives true.
   */
  def writeback(save_usedenv : SimpUsedEnv, save_simplified : Boolean = false) = {
    usedrules = save_usedenv.usedrules
    usedrulno = save_usedenv.usedrulno
    alreadyforwarded = save_usedenv.alreadyforwarded
    simplified = save_usedenv.simplified || save_simplified
    first_round = save_usedenv.first_round
    dropeqs = save_usedenv.dropeqs
  }

  /**
   * Records one applied rule for the result display. It returns true while the counter is below
   * simp_max_used. Once the limit is hit it sets rulesprinted, prints the rules used so far with
   * their counts and throws SimpOverflow, so it never returns false.
   */
  def pushur(ur: Csimprule): Boolean = {
    if (GlobalSimpOpts.simp_debugging)
      System.err.println("Pushing " + xpp(ur.thecsimpseq) +
        (ur match {case _:Csimpnamedseqwithfeature | _:Csimpseqwithfeature => " with flags " + ur.thefeature
                   case _:Csimpforward => " forward"
                   case _ => ""}))
    if (GlobalSimpOpts.simp_debugging)
      System.err.println("on " + xpp(usedrules));
    // Example: with simp_max_used = 1000 and usedrulno = 999, the rule is pushed and the counter
    // becomes 1000. The next call takes the else branch and throws.
    if ((usedrulno: Int) < GlobalSimpOpts.simp_max_used) {
      usedrules = ur :: usedrules; usedrulno = usedrulno+1;
      true }
    else { rulesprinted = true;
           // Counts how often each rule occurs by grouping equal rules, then sorts descending by
           // count, so the most frequent rules are printed first.
           val rulesWithOccurence : List[(Csimprule,Int)] = usedrules.groupBy(identity).transform({case (k,v) => v.size}).toList.sortBy(_._2).reverse
           val rulesPrinted = rulesWithOccurence.map({case (rule, occurences) => occurences + "x " + xpp(rule) + "\n"}).mkString
           println("Warning: More than " + GlobalSimpOpts.simp_max_used + " simplifier rules applied.\n" +
             "Ignoring possible application of " + xpp(ur) + "\n" +
             "Used rules are:\n" + rulesPrinted);
           // rulesprinted is set before the throw, so any code that later looks at it can tell
           // that the limit was hit.
           throw SimpOverflow }
  }

  /**
   * Same effect as setSimplified. The steps below call it to mark that the current round changed
   * something, which makes simplifyStructseqWithFmainfos run another round.
   */
  def simplified_success(): Unit = {simplified = true}
  def setSimplified() = {
    simplified = true
  }
  /**
 * @return Converts sequent to structured sequent.
 */
  def seqToStructseq(seq : Seq, DLp : Boolean) : Option[Structseq] =
       // The sequent's own variables serve both as pattern variables and as forbidden variables,
       // so fresh names from quantifier elimination avoid them. Unlike the other converters, this
       // one updates simplified.
       convert_topfmalist_strseq(seq.ant, seq.suc, seq.vars, seq.vars, DLp)

 /**
 * @return Converts two lists of formulas to a structured sequent
 */
  def antSucFmasToStructseq(antfmali : List[Expr], sucfmali : List[Expr], pat_vars : List[Xov],
                            bad_vars : List[Xov], DLp : Boolean) : Option[Structseq] =
    // Quantifiers are eliminated (el_quantp = true), but the returned simplified flag is
    // discarded, so this conversion never marks the env as simplified.
    SimpUsedEnv.antSucFmasToStructseqRec(antfmali, sucfmali, true, DLp, pat_vars, bad_vars, Structseq.empty_strseq)._1

  /**
   * Same conversion as the one above, except that a conversion which broke up any formula also
   * sets this env's simplified flag.
   */
  def convert_topfmalist_strseq(ant_fmas : List[Expr], suc_fmas : List[Expr], free : List[Xov], bad : List[Xov], DLp : Boolean) : Option[Structseq] = {
    val (structseq, wasSimplified) = SimpUsedEnv.antSucFmasToStructseqRec(ant_fmas, suc_fmas, true, DLp, free, bad, Structseq.empty_strseq)
    if(wasSimplified)
      simplified = true
    structseq
}

  /**
   * Passes el_quantp = false, so quantified formulas stay whole and are sorted into others or dls.
   * No variables are reserved.
   */
  def antSucFmasToStructseq (ant_fmas: List[Expr], suc_fmas: List[Expr], DLp: Boolean) : Option[Structseq] =
    SimpUsedEnv.antSucFmasToStructseqRec (ant_fmas, suc_fmas, false, DLp, Nil, Nil, Structseq.empty_strseq)._1

  /**
   * Pairs each formula with its Fmainfo and splits the pairs into a structured sequent. The
   * Fmainfo lists must match the formula lists in length, or a Typeerror is thrown.
   */
  def seqToStructseqWithFmainfos(seq: Seq, ginfo : Goalinfo, donotclosep: Boolean, el_quantp: Boolean, preferseqvarsp : Boolean = true)
  : Option[StructseqWithFmainfos] = {
    if (seq.ant.length != ginfo.antfmainfos.length)
      throw Typeerror(List("Not the right number of antfmainfos in seqToStructseqWithFmainfos"))
    if (seq.suc.length != ginfo.sucfmainfos.length)
      throw Typeerror(List("Not the right number of sucfmainfos in seqToStructseqWithFmainfos"))
    val seqvars: List[Xov] = seq.vars
    val antfmas0 = seq.ant.zip(ginfo.antfmainfos)
    // With indhypp set, the last antecedent formula is kept out of the splitting (init). Example:
    // ant [a, b, ih] splits only a and b.
    val (optResStructseq, wasSimplified) = SimpUsedEnv.antSucFmasToStructseqWithFmainfosRec(
      if (ginfo.indhypp) antfmas0.init else antfmas0,
      seq.suc.zip(ginfo.sucfmainfos), el_quantp, true, seqvars, seqvars, donotclosep,
      preferseqvarsp)
    if(wasSimplified)
      simplified = true
    // The held-back last formula is appended unchanged to antdls. This happens only when the split
    // did not close the sequent.
    if (ginfo.indhypp && optResStructseq.nonEmpty) {
      val res = optResStructseq.get
      Some(res.setAntdls(res.antdls :+ antfmas0.last))
    } else
      optResStructseq
  }

  def antSucFmasWithFmainfosToStructseqWithFmainfos(antfmali: List[(Expr, Fmainfo0)], sucfmali: List[(Expr, Fmainfo0)],
                                                    pat_vars: List[Xov], bad_vars: List[Xov], DLp: Boolean, donotclosep: Boolean = false)
  : Option[StructseqWithFmainfos] =
    // Keeps the caller's pattern and forbidden variables and eliminates quantifiers. The
    // simplified flag is discarded here as well.
    SimpUsedEnv.antSucFmasToStructseqWithFmainfosRec(antfmali, sucfmali, true, DLp, pat_vars, bad_vars, donotclosep)._1

  def antSucFmasWithFmainfosToStructseqWithFmainfosDLp(ant_fmas: List[(Expr, Fmainfo0)], suc_fmas: List[(Expr, Fmainfo0)],
                                                       DLp: Boolean )
  : Option[StructseqWithFmainfos] =
    // No quantifier elimination and no reserved variables. Closing formulas (False in the
    // antecedent, True in the succedent) close the sequent because donotclosep is false.
    SimpUsedEnv.antSucFmasToStructseqWithFmainfosRec(ant_fmas, suc_fmas, false, DLp, Nil, Nil, false)._1

  /**
   * Builds the sequent after x was replaced by tau. If x was a boolean variable standing as a
   * formula, tau now takes its place. Example: x boolean in the antecedent and tau = p(y) gives
   * p(y) split back into the antecedent. drop is only passed through.
   */
  def substVareqComputeStructseq(res_ant_eqs : List[Expr], res_ant_preds : List[Expr], res_ant_others : List[Expr],
                                 res_ant_dls : List[Expr], res_suc_eqs : List[Expr], res_suc_preds : List[Expr],
                                 res_suc_others : List[Expr], res_suc_dls : List[Expr], tau : Expr,
                                 bool_in_antp : Boolean, bool_in_sucp : Boolean, drop : Boolean)
  : (Option[Structseq], Boolean) = {
    val strseq1 = Structseq(res_ant_eqs,res_ant_preds,res_ant_others,res_ant_dls,res_suc_eqs,res_suc_preds,res_suc_others,res_suc_dls)
    // tau is converted with the sequent's variables as pattern and forbidden variables, then
    // merged with the substituted lists through okstrseq_union.
    var strseq = if (bool_in_antp) Structseq.okstrseq_union(antSucFmasToStructseq(List(tau), List(), strseq1.vars, strseq1.allvars, false), Some(strseq1))
                 else Some(strseq1)
    strseq = if (bool_in_sucp) Structseq.okstrseq_union(antSucFmasToStructseq(List(), List(tau), strseq1.vars, strseq1.allvars, false), strseq) else strseq
    (strseq, drop)
  }

  /**
   * When x is still free in some DL formula (drop false), this tries to replace it by the variable
   * x1 that find_x1 returns for tau. The new DL formulas are kept only if that removes every free
   * x, and then drop becomes true. Otherwise the original DL lists and drop are used.
   */
  def substVareqInStructseqDropCheck(res_ant_eqs : List[Expr], res_ant_preds : List[Expr], res_ant_others : List[Expr],
                                     res_ant_dls : List[Expr], res_suc_eqs : List[Expr], res_suc_preds : List[Expr],
                                     res_suc_others : List[Expr], res_suc_dls : List[Expr], strseq : Structseq, x : Xov,
                                     tau : Expr, bool_in_antp : Boolean, bool_in_sucp : Boolean, drop : Boolean)
  : (Option[Structseq], Boolean) = {
    if (!drop)
      strseq.find_x1(tau) match {
        case None =>
          substVareqComputeStructseq(res_ant_eqs, res_ant_preds, res_ant_others,
            res_ant_dls, res_suc_eqs, res_suc_preds,
            res_suc_others, res_suc_dls, tau,
            bool_in_antp, bool_in_sucp, drop)
        case Some(x1) =>
          if (GlobalSimpOpts.simp_debuginseq) println(lformat("insert-one-equation-var: x1 loop = ~A~%", x1))
          val xres_ant_dls = res_ant_dls.map(phi => phi.special_subst(x, x1, false, true))
          val xres_suc_dls = res_suc_dls.map(phi => phi.special_subst(x, x1, false, true))
          // drop1 is true exactly when x is free in none of the rewritten antecedent or succedent
          // DL formulas.
          val drop1 = !(xres_ant_dls.exists(phi => phi.free.contains(x)) || xres_suc_dls.exists(phi => phi.free.contains(x)))
          if (drop1) substVareqComputeStructseq(res_ant_eqs, res_ant_preds, res_ant_others,
                                                xres_ant_dls, res_suc_eqs, res_suc_preds, res_suc_others,
                                                xres_suc_dls, tau, bool_in_antp, bool_in_sucp, drop1)
          else substVareqComputeStructseq(res_ant_eqs, res_ant_preds, res_ant_others,
                                          res_ant_dls, res_suc_eqs, res_suc_preds,
                                          res_suc_others, res_suc_dls, tau,
                                          bool_in_antp, bool_in_sucp, drop)
      }
    else substVareqComputeStructseq(res_ant_eqs, res_ant_preds, res_ant_others,
                                    res_ant_dls, res_suc_eqs, res_suc_preds,
                                    res_suc_others, res_suc_dls, tau,
                                    bool_in_antp, bool_in_sucp, drop)
  }

  /**
   * A lambda tau can turn entries of the eq or pred lists into formulas that are no longer
   * equations or predicates. Those entries are taken out, split again, and merged with the entries
   * that still fit, before the drop check runs.
   */
  def substVarlambdaeqInStructseq(res_ant_eqs : List[Expr], res_ant_preds : List[Expr], res_ant_others : List[Expr],
                                  res_ant_dls : List[Expr], res_suc_eqs : List[Expr], res_suc_preds : List[Expr],
                                  res_suc_others : List[Expr], res_suc_dls : List[Expr], strseq : Structseq, x : Xov,
                                  tau : Expr, bool_in_antp : Boolean, bool_in_sucp : Boolean, drop : Boolean)
  : (Option[Structseq], Boolean) = {
    val (good_anteqs1, wrong_anteqs1) = res_ant_eqs.partition(p => p.eqtermp)
    val (good_antpreds1, wrong_antpreds1) = res_ant_preds.partition(phi => phi.predtermp)
    val (good_suceqs1, wrong_suceqs1) = res_suc_eqs.partition(p => p.eqtermp)
    val (good_sucpreds1, wrong_sucpreds1) = res_suc_preds.partition(phi => phi.predtermp)
    val wrong_ant = wrong_anteqs1 ::: wrong_antpreds1
    val wrong_suc = wrong_suceqs1 ::: wrong_sucpreds1
    if (wrong_ant.isEmpty && wrong_suc.isEmpty)
      substVareqInStructseqDropCheck(res_ant_eqs, res_ant_preds, res_ant_others,
                                     res_ant_dls, res_suc_eqs, res_suc_preds,
                                     res_suc_others, res_suc_dls, strseq, x,
                                     tau, bool_in_antp, bool_in_sucp, drop)
    else {
      // The entries that no longer fit are re-split without quantifier elimination and merged with
      // the entries that stayed in place.
      val corrected_strseq = Structseq.okstrseq_union(antSucFmasToStructseq(wrong_ant, wrong_suc, false),
        Some(Structseq(good_anteqs1, good_antpreds1, res_ant_others, res_ant_dls,
                       good_suceqs1, good_sucpreds1, res_suc_others, res_suc_dls)))
      corrected_strseq match  {
        // A None here means the re-split closed the sequent. It is returned with drop false.
        case None => (corrected_strseq, false)
        case Some(cs) =>
          substVareqInStructseqDropCheck(cs.anteqs, cs.antpreds, cs.antothers, cs.antdls,
                                         cs.suceqs, cs.sucpreds, cs.sucothers, cs.sucdls,
                                         strseq, x, tau, bool_in_antp, bool_in_sucp, drop)
      }
    }
  }

  /**
   * Replaces variable x by tau in every list of the sequent. The result pairs the new sequent
   * (None if it closed) with drop, which says whether the equation defining x may be discarded.
   */
  def substVareqInStructseq(strseq : Structseq, x : Xov, tau : Expr) : (Option[Structseq], Boolean) = {
    var ant_eqs = strseq.anteqs
    // A boolean x that itself appears in anteqs is removed before substitution and put back later
    // as tau by substVareqComputeStructseq.
    val bool_in_antp = (x.typ == GlobalSig.bool_type) && ant_eqs.contains(x)
    //If x is boolean, we remove it to ignore it during substitution
    ant_eqs = if (bool_in_antp) remove(x,ant_eqs) else ant_eqs
    val res_ant_eqs = simplifyaux.substitute_eqlist(List(x), List(tau), ant_eqs)

    var suc_eqs = strseq.suceqs
    val bool_in_sucp = (x.typ == GlobalSig.bool_type) && suc_eqs.contains(x)
    suc_eqs = if (bool_in_sucp) remove(x,suc_eqs) else suc_eqs
    val res_suc_eqs = simplifyaux.substitute_eqlist(List(x), List(tau), suc_eqs)
    val res_ant_preds = simplifyaux.tlsubstitute_fmalist(List(x), List(tau), strseq.antpreds)
    val res_ant_others = simplifyaux.tlsubstitute_fmalist(List(x), List(tau), strseq.antothers)
    val res_suc_preds = simplifyaux.tlsubstitute_fmalist(List(x), List(tau), strseq.sucpreds)
    val res_suc_others = simplifyaux.tlsubstitute_fmalist(List(x), List(tau), strseq.sucothers)
    // DL formulas are changed only through special_subst, so x may remain free in them. drop below
    // checks for that.
    val res_ant_dls = strseq.antdls.map(phi => phi.special_subst(x, tau, false, true))
    val res_suc_dls = strseq.sucdls.map(phi => phi.special_subst(x, tau, false, true))
    // Example: if some antecedent DL formula still has x free after substitution, drop is false.
    val drop = !(res_ant_dls.exists(phi => phi.free.contains(x)) || res_suc_dls.exists(phi => phi.free.contains(x)))
    if(tau.lambdap)
      substVarlambdaeqInStructseq(res_ant_eqs, res_ant_preds, res_ant_others,
                                  res_ant_dls, res_suc_eqs, res_suc_preds,
                                  res_suc_others, res_suc_dls, strseq, x,
                                  tau, bool_in_antp, bool_in_sucp, drop)
    else
       substVareqInStructseqDropCheck(res_ant_eqs, res_ant_preds, res_ant_others,
                                      res_ant_dls, res_suc_eqs, res_suc_preds,
                                      res_suc_others, res_suc_dls, strseq, x,
                                      tau, bool_in_antp, bool_in_sucp, drop)
  }

  /**
   * Folds the antecedent variable equations of eq_list into strseq one at a time. Each equation is
   * taken out, x and tau are chosen against the rest, x is substituted everywhere, and the
   * equation is put back. The result is None if a substitution closed the sequent.
   */
  final def substAllVarEqsInStructseq(strseq : Structseq, eq_list : List[Expr], level : Int) : Option[Structseq] = eq_list match {
    case Nil => Some(strseq)
    case equ :: eqRest => {
      val n_strseq = strseq.delAnteq(equ)
      // The variable and term are selected against the sequent without the equation itself, so the
      // equation cannot count as an occurrence of its own variable.
      val x_tau_res = equ.select_var_term_easy(Some(n_strseq))
      x_tau_res match {
        // No usable variable: the equation stays in strseq untouched and the next one is tried.
        case None => substAllVarEqsInStructseq(strseq, eqRest, level)
        case Some((x_var, tau)) => {
          val okins_strseq = SimpUsedEnv.this.substVareqInStructseq(n_strseq, x_var, tau)._1
          okins_strseq match {
            case None => None
            case Some(ins_strseq) => {
              // done uses structural inequality. Under the debug flag, a result that differs
              // structurally but is set-equal is reported as an error.
              val done = n_strseq != ins_strseq
              if (GlobalSimpOpts.simp_debuginseq) { //paranoia check
                val done2 = !n_strseq.strseq_equal(ins_strseq)
                if (!done2 && done) print_error_fail("insert-eq-var: set-equal but not equal")
              }
              if (GlobalSimpOpts.simp_debuginseq) println(lformat("insert-eq-var: insert-one-equation-var: done = ~A, drop? = ~A~%", done, false))
              if (GlobalSimpOpts.simp_debuginseq && done) println(lformat("insert-eq-var: insert-one-equation-var got ~A[eq:~A], returned ~A~%", n_strseq.zpp, x_tau_res, ins_strseq.zpp))
              if (done) {
                // The equation itself is put back. This version ignores the drop flag, so it never
                // discards equations.
                val new_strseq = ins_strseq.pushAnteq(equ)
                // The remaining equations get the same substitution, and copies of the current
                // equation are removed, so later selections see tau instead of x.
                val new_eq_list = simplifyaux.substitute_eqlist(List(x_var), List(tau), eqRest.filterNot(p => p == equ))
                substAllVarEqsInStructseq(new_strseq, new_eq_list, level)
              } else substAllVarEqsInStructseq(strseq, eqRest, level)
            }
          }
        }
      }
    }
  }

  /**
   * Counterpart of substVareqComputeStructseq for pairs. tau re-enters the antecedent and/or
   * succedent with the equation's Fmainfo0, split against the sequent's variables.
   */
  def substVareqComputeStructseqWithFmainfos(res_strseq : StructseqWithFmainfos, tau : Expr, finfo : Fmainfo0,
                                             bool_in_antp : Boolean, bool_in_sucp : Boolean, drop : Boolean)
  : (Option[StructseqWithFmainfos], Boolean) = {
    var strseq: Option[StructseqWithFmainfos] =
      if (bool_in_antp) {
        val addstrseq = SimpUsedEnv.this.antSucFmasWithFmainfosToStructseqWithFmainfos(List((tau, finfo)), List(), res_strseq.vars, res_strseq.allvars, false, donotclosep = false)
        StructseqWithFmainfos.oknewstrseq_union(addstrseq, Some(res_strseq))
      }
      else Some(res_strseq)
    strseq = if (bool_in_sucp) StructseqWithFmainfos.oknewstrseq_union(SimpUsedEnv.this.antSucFmasWithFmainfosToStructseqWithFmainfos(List(), List((tau, finfo)), res_strseq.vars, res_strseq.allvars, false, donotclosep = false), strseq) else strseq
    (strseq, drop)
  }

  /**
   * Counterpart of substVareqInStructseqDropCheck for pairs. When x stays free in a DL formula, it
   * tries replacing x by x1 from find_x1. The rewritten DL formulas are re-zipped with their
   * unchanged Fmainfo0 parts, and these are used only if that removes every free x.
   */
  def substVareqInStructseqWithFmainfosDropCheck(res_structseq : StructseqWithFmainfos, strseq : StructseqWithFmainfos,
                                                 x : Xov, tau : Expr, finfo : Fmainfo0, bool_in_antp : Boolean,
                                                 bool_in_sucp : Boolean, drop : Boolean)
  : (Option[StructseqWithFmainfos], Boolean) = {
    if (!drop)
      strseq.find_x1(tau) match {
        case None =>
          substVareqComputeStructseqWithFmainfos(res_structseq, tau, finfo, bool_in_antp, bool_in_sucp, drop)
        case Some(x1) => {
          if (GlobalSimpOpts.simp_debuginseq)
            println(lformat("insert-one-equation-var: x1 loop = ~A~%", x1))
          val xres_ant_dls0 = fsts(res_structseq.antdls).map(phi => phi.special_subst(x, x1, false, true))
          val xres_suc_dls0 = fsts(res_structseq.sucdls).map(phi => phi.special_subst(x, x1, false, true))
          val drop1 = !(xres_ant_dls0.exists(phi => phi.free.contains(x))
            || xres_suc_dls0.exists(phi => phi.free.contains(x)))
          if (drop1) {
            val xres_ant_dls = xres_ant_dls0.zip(snds(res_structseq.antdls))
            val xres_suc_dls = xres_suc_dls0.zip(snds(res_structseq.sucdls))
            substVareqComputeStructseqWithFmainfos(res_structseq.copy(antdls = xres_ant_dls, sucdls = xres_suc_dls), tau, finfo,
              bool_in_antp, bool_in_sucp, drop1)
          }
          else //Drop is false
            substVareqComputeStructseqWithFmainfos(res_structseq, tau, finfo, bool_in_antp, bool_in_sucp, drop)
        }
      }
    else
      substVareqComputeStructseqWithFmainfos(res_structseq, tau, finfo, bool_in_antp, bool_in_sucp, drop)
  }

  /**
   * Counterpart of substVarlambdaeqInStructseq for pairs. Entries that stopped being equations or
   * predicates are re-split, keeping their Fmainfo0, and merged with the rest before the drop
   * check.
   */
  def substVarlambdaeqInStructseqWithFmainfos(res_strseq : StructseqWithFmainfos, strseq : StructseqWithFmainfos,
                                              x : Xov, tau : Expr, finfo : Fmainfo0, bool_in_antp : Boolean,
                                              bool_in_sucp : Boolean, drop : Boolean)
  : (Option[StructseqWithFmainfos], Boolean) = {
    val (good_anteqs1, wrong_anteqs1) = res_strseq.anteqs.partition(p => p._1.eqtermp)
    val (good_antpreds1, wrong_antpreds1) = res_strseq.antpreds.partition(p => p._1.predtermp)
    val (good_suceqs1, wrong_suceqs1) = res_strseq.suceqs.partition(p => p._1.eqtermp)
    val (good_sucpreds1, wrong_sucpreds1) = res_strseq.sucpreds.partition(p => p._1.predtermp)
    val wrong_ant = wrong_anteqs1 ::: wrong_antpreds1
    val wrong_suc = wrong_suceqs1 ::: wrong_sucpreds1
    if (wrong_ant.isEmpty && wrong_suc.isEmpty) //everything 0k
      substVareqInStructseqWithFmainfosDropCheck(res_strseq, strseq, x, tau, finfo, bool_in_antp, bool_in_sucp, drop)
    else {
      val corr_strseq1 = SimpUsedEnv.this.antSucFmasWithFmainfosToStructseqWithFmainfosDLp(wrong_ant, wrong_suc, false)
      val corr_strseq2 = res_strseq.copy(anteqs = good_anteqs1, antpreds = good_antpreds1, suceqs = good_suceqs1, sucpreds = good_sucpreds1)
      val corrected_strseq = StructseqWithFmainfos.oknewstrseq_union(corr_strseq1, Some(corr_strseq2))
      corrected_strseq match  {
        case None => (corrected_strseq, false)
        case Some(cs) => {
          substVareqInStructseqWithFmainfosDropCheck(cs, strseq, x, tau, finfo, bool_in_antp, bool_in_sucp, drop)
        }
      }
    }
  }

  /**
   * Substitution for sequents with Fmainfo0. Every list is substituted on the formulas alone and
   * then zipped back with the original Fmainfo0 parts, so each list keeps its length and order.
   */
  def substVareqInStructseqWithFmainfos(strseq : StructseqWithFmainfos, x : Xov, tau : Expr, finfo : Fmainfo0)
  : (Option[StructseqWithFmainfos], Boolean) = {
    var ant_eqs = strseq.anteqfmas
    val bool_in_antp = (x.typ == GlobalSig.bool_type) && ant_eqs.contains(x)
    //If x is boolean, we remove it to ignore it during substitution
    ant_eqs = if (bool_in_antp) remove(x,ant_eqs) else ant_eqs
    val res_ant_eqs0 = simplifyaux.substitute_eqlist(List(x), List(tau), ant_eqs)
    // Zipping relies on substitute_eqlist returning one result per input in the same order. When
    // the boolean x was removed, the Fmainfo list has one more element, and zip stops at the
    // shorter list.
    val res_ant_eqs: List[(Expr, Fmainfo0)] = res_ant_eqs0.zip(snds(strseq.anteqs))

    var suc_eqs = strseq.suceqfmas
    val bool_in_sucp = (x.typ == GlobalSig.bool_type) && suc_eqs.contains(x)
    suc_eqs = if (bool_in_sucp) remove(x,suc_eqs) else suc_eqs
    val res_suc_eqs0 = simplifyaux.substitute_eqlist(List(x), List(tau), suc_eqs)
    val res_suc_eqs: List[(Expr, Fmainfo0)] = res_suc_eqs0.zip(snds(strseq.suceqs))

    val res_ant_preds0 = simplifyaux.tlsubstitute_fmalist(List(x), List(tau), strseq.antpredfmas)
    val res_ant_preds: List[(Expr, Fmainfo0)] = res_ant_preds0.zip(snds(strseq.antpreds))
    val res_ant_others0 = simplifyaux.tlsubstitute_fmalist(List(x), List(tau), strseq.antotherfmas)
    val res_ant_others: List[(Expr, Fmainfo0)] = res_ant_others0.zip(snds(strseq.antothers))

    val res_suc_preds0 = simplifyaux.tlsubstitute_fmalist(List(x), List(tau), strseq.sucpredfmas)
    val res_suc_preds: List[(Expr, Fmainfo0)] = res_suc_preds0.zip(snds(strseq.sucpreds))
    val res_suc_others0 = simplifyaux.tlsubstitute_fmalist(List(x), List(tau), strseq.sucotherfmas)
    val res_suc_others: List[(Expr, Fmainfo0)] = res_suc_others0.zip(snds(strseq.sucothers))

    val res_ant_dls0 = strseq.antdlfmas.map(phi => phi.special_subst(x, tau, false, true))
    val res_ant_dls = res_ant_dls0.zip(snds(strseq.antdls))

    val res_suc_dls0 = strseq.sucdlfmas.map(phi => phi.special_subst(x, tau, false, true))
    val res_suc_dls = res_suc_dls0.zip(snds(strseq.sucdls))

    // Same criterion as the plain version: the equation may be dropped only if x is free in no
    // substituted DL formula.
    val drop = !(res_ant_dls0.exists(phi => phi.free.contains(x)) || res_suc_dls0.exists(phi => phi.free.contains(x)))

    val res_strseq = StructseqWithFmainfos(res_ant_eqs, res_ant_preds, res_ant_others, res_ant_dls, res_suc_eqs, res_suc_preds, res_suc_others, res_suc_dls)

    if(tau.lambdap)
      substVarlambdaeqInStructseqWithFmainfos(res_strseq, strseq, x, tau, finfo, bool_in_antp, bool_in_sucp, drop)
    else
       substVareqInStructseqWithFmainfosDropCheck(res_strseq, strseq, x, tau, finfo, bool_in_antp, bool_in_sucp, drop)
  }

  /**
   * Like substAllVarEqsInStructseq, but a droppable equation is really discarded. Each discard is
   * recorded in dropeqs, and any applied substitution sets the simplified flag.
   */
  final def substAllVareqsInStructseqWithFmainfosRec(strseq : StructseqWithFmainfos, eq_list : List[(Expr,Fmainfo0)])
  : Option[StructseqWithFmainfos] = eq_list match {
    case Nil => Some(strseq)
    case (equfinfo :: eqRest) => {
      val equ = equfinfo._1
      val finfo = equfinfo._2
      val n_strseq = strseq.delAnteq(equfinfo)
      // newselect_var_term_easy chooses x and tau against the sequent without this equation.
      val x_tau_res =  equ.newselect_var_term_easy(Some(n_strseq))
      x_tau_res match {
        case None => substAllVareqsInStructseqWithFmainfosRec(strseq, eqRest)
        case Some((x_var,tau)) => {
          val (okins_strseq,dropped) = substVareqInStructseqWithFmainfos(n_strseq, x_var, tau, finfo)
          okins_strseq match {
            case None => None
            case Some(ins_strseq) => {
              val done = n_strseq != ins_strseq
              if (GlobalSimpOpts.simp_debuginseq) { //paranoia check
                val done2 = ! n_strseq.structseqWithFmainfos_equal(ins_strseq)
                if (!done2 && done) print_error_fail("subst-eq-var: set-equal but not equal")
              }
              if (GlobalSimpOpts.simp_debuginseq) println(lformat("insert-eq-var: insert-one-equation-var: done = ~A, drop? = ~A~%", done, dropped))
              if (GlobalSimpOpts.simp_debuginseq && done) println(lformat("insert-eq-var: insert-one-equation-var got ~A[eq:~A], returned ~A~%", n_strseq.zpp, x_tau_res, ins_strseq.zpp))
              // A dropped equation counts as progress even if the sequent is otherwise unchanged,
              // because the equation itself has disappeared.
              if (done || dropped) {
                val new_strseq = if (dropped) {
                  // Formulas already forwarded that mention the eliminated variable are forgotten,
                  // so forwarding can consider them again in their substituted form.
                  alreadyforwarded = alreadyforwarded.filterNot(p => p.free.contains(x_var))
                  ins_strseq //equation dropped
                }
                else
                  ins_strseq.pushAnteq(equfinfo)
                // Copies of the handled equation are removed. The rest are substituted and
                // re-zipped with their Fmainfo0.
                val rem_eq_list = eqRest.filterNot(p => p._1 == equ)
                val new_eq_list0 = simplifyaux.substitute_eqlist(List(x_var), List(tau), fsts(rem_eq_list))
                val new_eq_list = new_eq_list0.zip(snds(rem_eq_list))
                // Records x = tau so that callers get the equation back through the dropeqs part
                // of the result.
                if (dropped) dropeqs = Eq(x_var,tau) :: dropeqs
                simplified_success
                if (GlobalSimpOpts.simp_debuginseq) println(lformat("1simplified [inseq: ~A = ~A] ~A ~2%to ~2%~A~3%", x_var, tau, strseq.zpp, new_strseq.zpp))
                substAllVareqsInStructseqWithFmainfosRec(new_strseq, new_eq_list)
              } else substAllVareqsInStructseqWithFmainfosRec(strseq, eqRest)
            }
          }
        }
      }
    }
  }

  /**
  * @param strseq A structured sequent
  * @return the structured sequent with the variable equations of the antecedent substituted,
  * None if it was closed.
  */
  def substAllVarEqsInStructseqWithFmainfos(strseq : StructseqWithFmainfos)
  : Option[StructseqWithFmainfos] = {
    // Keeps the flag from before the call for the debug check below.
    val old_simpp = simplified
    val new_strseq = substAllVareqsInStructseqWithFmainfosRec(strseq, strseq.anteqs)
    // contains compares with equality. An unchanged result returns the original object. In debug
    // mode, a simplified flag that was newly set without any change is reported.
    if(new_strseq.contains(strseq)) {
      if (GlobalSimpOpts.simp_debuginseq && !old_simpp && simplified)
        print_error_anyfail("subst-eq-var-all: simplified, done nothing")
      return Some(strseq)
    }
    //Something was simplified
    if (GlobalSimpOpts.simp_debuginseq) println(lformat("insert-eq-var: simplified ~A~%to~%~A~3%",
                 strseq.zpp, if(new_strseq.isEmpty) "Closed" else new_strseq.get.zpp))
    new_strseq
  }

  /**
  * @param phi An expression in which phi is used to simplify the expression
  * @param eqlist A list of equations
  * @return null if nothing can be done, the simplified expression if something can be done
  */
  def insert_eq_fma(phi: Expr, eqlist : List[Expr], env_dlprogp: Boolean): Expr = {
    // Applies each equation of eqlist to phi in order. A variable equation uses special_subst_hh.
    // A term equation such as f(x) = tau uses subst_trm, with the AC-matching rule counters routed
    // through Acmatch so the rules it used are recorded.
    val phi0 = eqlist.foldLeft(phi)((phi1, equ) =>
      (equ select_var_term selvt) match {
        case None => phi1
        case Some((x,tau)) =>
          if(x.xovp)
            phi1.special_subst_hh(List(x.asInstanceOf[Xov]), List(tau), false, true)
          else { /*eq is of the kind f(x) = tau */
            Acmatch.init_acmatch(usedrules, usedrulno)
            SubstTerm.allowSubstTermInProg(env_dlprogp)
            val res = phi1.subst_trm(x, tau)
            val (us, ur) = Acmatch.get_acmatch_usedrules
            usedrules = us; usedrulno = ur;
            res
          }
      })
    // Returns null when nothing changed, or when the result has more leading assignments than phi.
    // In both cases phi should stay as it is. Example: equations that leave phi equal to phi0 give
    // null.
    if(phi == phi0 || Exprfuns.count_leading_asgs(phi0) > Exprfuns.count_leading_asgs(phi)) null
    else phi0
  }

  /**
   * Same procedure as insert_eq_fma, applied to a program expression instead of a formula.
   */
  def insert_eq_pfma(phi: PExpr, eqlist : List[Expr], env_dlprogp: Boolean): PExpr = {
    val phi0 = eqlist.foldLeft(phi)((phi1, equ) =>
      (equ select_var_term selvt) match {
        case None => phi1
        case Some((x,tau)) =>
          if(x.xovp)
            phi1.special_subst_hh_pexpr(List(x.asInstanceOf[Xov]), List(tau), false, true)
          else { /*eq is of the kind f(x) = tau */
            Acmatch.init_acmatch(usedrules, usedrulno)
            SubstTerm.allowSubstTermInProg(env_dlprogp)
            val res = phi1.subst_trm(x, tau)
            val (us, ur) = Acmatch.get_acmatch_usedrules
            usedrules = us; usedrulno = ur;
            res
          }
      })
    if(phi == phi0 || Exprfuns.count_leading_asgs(phi0) > Exprfuns.count_leading_asgs(phi)) null
    else phi0
  }

  /**
   * Replaces term x by tau in every formula and leaves the Fmainfo0 parts untouched. Substituting
   * terms inside programs is allowed, and the rules used during matching are written back.
   */
  def subst_term_fmafilist(x : Expr, tau : Expr, fmafili : List[(Expr,Fmainfo0)])
  : List[(Expr,Fmainfo0)] = {
    Acmatch.init_acmatch(usedrules, usedrulno)
    SubstTerm.allowSubstTermInProg(true)
    val res = fmafili.map(phifi => (phifi._1.asInstanceOf[SubstTermExpr].subst_trm(x, tau),phifi._2))
    val (us, ur) = Acmatch.get_acmatch_usedrules
    usedrules = us; usedrulno = ur;
    res
  }

  /**
  * @param strseq0 A structural sequent
  * @return an equivalent structural sequent [maybe]
  */
   def substAllTermEqsInStructseqWithFmainfos(strseq0 : StructseqWithFmainfos)
  : StructseqWithFmainfos = {
    // With congruence closure active, term equations are handled there, so this step returns its
    // input unchanged.
    if(withCC) return strseq0
    /*Substitutes the antecedent equations whose left side is a non-variable term into the sequent*/
     var todoanteqs : List[(Expr,Fmainfo0)] = strseq0.anteqs
     var doneanteqs : List[(Expr,Fmainfo0)] = List()
     var antpreds : List[(Expr,Fmainfo0)] = strseq0.antpreds
     var antothers: List[(Expr,Fmainfo0)] = strseq0.antothers
     var antdls : List[(Expr,Fmainfo0)] = strseq0.antdls
     var suceqs : List[(Expr,Fmainfo0)] = strseq0.suceqs
     var sucpreds : List[(Expr,Fmainfo0)] = strseq0.sucpreds
     var sucothers : List[(Expr,Fmainfo0)] = strseq0.sucothers
     var sucdls : List[(Expr,Fmainfo0)] = strseq0.sucdls
     // Worklist over the antecedent equations. Each is removed before it is applied, so it is
     // never rewritten by itself. The substitution also reaches equations still waiting and those
     // already handled.
     while (todoanteqs.nonEmpty) {
       val equfi = todoanteqs.head
       val equ1 = equfi._1
       todoanteqs = todoanteqs.tail
       equ1.select_var_term(selvt) match {
         case None => doneanteqs = doneanteqs :+ equfi
         case Some((x, tau)) => {
           // Only a proper compound term x (not a variable, operator or numeral) is substituted.
           // Example: f(a) = b turns a waiting equation f(a) = c into b = c.
           if (!x.xovp && !x.opp && !x.numeralp && x.termp) {
             todoanteqs = subst_term_fmafilist(x, tau, todoanteqs)
             doneanteqs = subst_term_fmafilist(x, tau, doneanteqs)
             antpreds = subst_term_fmafilist(x, tau, antpreds)
             antothers = subst_term_fmafilist(x, tau, antothers)
             // DL formulas are rewritten only when x and tau have the same delta value. Otherwise
             // they keep x.
             antdls = if(x.delta != tau.delta) antdls else subst_term_fmafilist(x, tau, antdls)
             suceqs = subst_term_fmafilist(x, tau, suceqs)
             sucpreds = subst_term_fmafilist(x, tau, sucpreds)
             sucothers = subst_term_fmafilist(x, tau, sucothers)
             sucdls = if(x.delta != tau.delta) sucdls else subst_term_fmafilist(x, tau, sucdls)
             // An equivalence can turn eq or pred entries into general formulas. Those entries are
             // collected here so they can be sorted again.
             if (equ1.equivp) {
               val xant1a = todoanteqs.filterNot(p => p._1.eqtermp)
               val xant1b = doneanteqs.filterNot(p => p._1.eqtermp)
               val xant2 = antpreds.filterNot(p => p._1.predtermp)
               val xsuc1 = suceqs.filterNot(p => p._1.eqtermp)
               val xsuc2 = sucpreds.filterNot(p => p._1.predtermp)
               val allxant = xant1a ::: xant1b ::: xant2
               val allxsuc = xsuc1 ::: xsuc2
               if (allxant.isEmpty && allxsuc.isEmpty) {
                 /*equ is fully substituted, keeping*/
                 doneanteqs = doneanteqs :+ equfi
               } else {
                 /*simplifing an equivalence, removing and replacing*/
                 todoanteqs = detdifference(todoanteqs, xant1a)
                 doneanteqs = detdifference(doneanteqs, xant1b)
                 doneanteqs = doneanteqs :+ equfi
                 antpreds = detdifference(antpreds, xant2)
                 suceqs = detdifference(suceqs, xsuc1)
                 sucpreds = detdifference(sucpreds, xsuc2)
                 // Negated entries change sides without their negation. Example: not q in the
                 // antecedent becomes q in the succedent. All moved entries are then sorted into
                 // eqs, preds or others.
                 val (xnegant, xant1) = allxant.partition(p => p._1.negp)
                 val (xnegsuc, xsuc3) = allxsuc.partition(p => p._1.negp)
                 val addant = xant1 ::: xnegsuc.map(p => (p._1.fma, p._2))
                 val addsuc = xsuc3 ::: xnegant.map(p => (p._1.fma, p._2))
                 val (addanteqs, antrest) = addant.partition(p => p._1.eqtermp)
                 val (addantpreds, addantothers) = antrest.partition(p => p._1.predtermp)
                 val (addsuceqs, sucrest) = addsuc.partition(p => p._1.eqtermp)
                 val (addsucpreds, addsucothers) = sucrest.partition(p => p._1.predtermp)
                 doneanteqs = addanteqs ::: doneanteqs
                 antpreds = addantpreds ::: antpreds
                 antothers = addantothers ::: antothers
                 suceqs = addsuceqs ::: suceqs
                 sucpreds = addsucpreds ::: sucpreds
                 sucothers = addsucothers ::: sucothers
               }
             } else /* An equation (not just a formula), add it to the result*/
               doneanteqs = doneanteqs :+ equfi
           } else /*x is a variable, an operator, a numeral or no term*/
             doneanteqs = doneanteqs :+ equfi
         }
       }
     }
     val strseq = StructseqWithFmainfos(doneanteqs, antpreds, antothers, antdls, suceqs, sucpreds, sucothers, sucdls)
     // Structural equality means nothing changed, and the input object is returned. Otherwise the
     // change is marked, and a result that is set-equal but reordered is reported as a failed
     // check.
     if (strseq == strseq0) strseq0
     else {
     simplified_success
       if (strseq.structseqWithFmainfos_equal(strseq0)) //paranoia check
         print_error_fail("subst-eq-term-all: test failed.")
       strseq
     }
   }

  /**
  * @param strseq The Structured sequent to be simplified
  * @param nofailp Do we allow failure
  * @return Some(simplified structured sequent) if we could simplify anything, else None..
  */
  final def simplifyStructseqWithFmainfos(strseq :StructseqWithFmainfos, indhypp : Boolean, nofailp : Boolean):
      Option[(Boolean, Option[StructseqWithFmainfos], List[Csimprule], List[Expr], List[Expr])] = {
    // Resets the flag so that it reflects only this round. The recursive call below relies on that
    // to detect a fixpoint.
    simplified = false
    if(GlobalSimpOpts.simp_debug_success|| GlobalSimpOpts.simp_debug_fail)
      println(lformat("simplifyStructseq (top): (nofail? = ~A) called with ~A~%~%", (if(nofailp) "T" else "F"), strseq.zpp))

    // An axiom closes the sequent. The inner None in the result means closed.
    if (axiom_test_strseq(strseq.toStructseq)) return Some((rulesprinted, None, usedrules, alreadyforwarded, dropeqs))

    if(GlobalSimpOpts.simp_debuginseq) println(lformat("simplifyStructseq (top): before substAllVarEqs (top) simplified is ~A~%", simplified))

    // First phase: substitute the variable equations of the antecedent.
    val okStrSeq1 = SimpUsedEnv.this.substAllVarEqsInStructseqWithFmainfos(strseq)
    // After a rule overflow, every phase returns at once with the sequent reached so far.
    if(rulesprinted) return Some((rulesprinted, okStrSeq1, usedrules, alreadyforwarded, dropeqs))

    // Rewrites all formulas in a fresh environment. The pair yields the new sequent and an
    // optional congruence used later by forwarding. A sequent that is already closed gives (None,
    // None).
    val (okStrSeq2, cc) = okStrSeq1.map{
      strSeq1 =>
        if(GlobalSimpOpts.simp_debug_success|| GlobalSimpOpts.simp_debug_fail)
          println(lformat("simplified? = ~A after substAllVarEqs (top)~%simplified to~%~A~%", (if(simplified) "T" else "F"), strSeq1.zpp))

        val context = SimpAllEnvWithFmainfos.init_newsimpallenv(strSeq1, this, true, indhypp)
        context.rewriteAllFmasInStructseqWithFmainfos
    }.getOrElse((None, None))
    if(rulesprinted) return Some((rulesprinted, okStrSeq2, usedrules, alreadyforwarded, dropeqs))

    if(GlobalSimpOpts.simp_debug_success|| GlobalSimpOpts.simp_debug_fail)
      println(lformat("simplified? = ~A after rewriteAllFmas (top)~%~%", (if(simplified) "T" else "F")))

    val okStrSeq3 = okStrSeq2.map(strSeq2 => {
            val strSeq3 = SimpUsedEnv.this.substAllTermEqsInStructseqWithFmainfos(strSeq2)
            if(GlobalSimpOpts.simp_debug_success|| GlobalSimpOpts.simp_debug_fail)
              println(lformat("simplified? = ~A after substTermEqs (top)~%~%", (if(simplified) lformat("T with result ~A ", strSeq3.zpp) else "F")))
            strSeq3
          })
    if(rulesprinted) return Some((rulesprinted, okStrSeq3, usedrules, alreadyforwarded, dropeqs))

    // Forwarding results are nested: None means nothing new, so strSeq3 is kept. Some(None) closes
    // the sequent. Some(Some(s)) is the extended sequent.
    val okStrSeq4 = okStrSeq3.flatMap((strSeq3) => {
          val strSeq4a = SimpUsedEnv.this.forwardStructseqWithFmainfos(strSeq3, cc)
          val strSeq41 =
            if (strSeq4a.isEmpty)
              Some(strSeq3)
            else{
              simplified_success
              strSeq4a.get
            }

            if(GlobalSimpOpts.simp_debug_success || GlobalSimpOpts.simp_debug_fail)
              println(lformat("simplified? = ~A after forward (top)~%~%", (if(simplified) "T" else "F")))
          strSeq41
        })
    if(rulesprinted) return Some((rulesprinted, okStrSeq4, usedrules, alreadyforwarded, dropeqs))

    okStrSeq4 match {
      case None => Some((rulesprinted, None, usedrules, alreadyforwarded, dropeqs))

      case Some(strSeq4) =>
          // The first round always runs once more, then rounds repeat while any phase sets
          // simplified. Recursive calls pass nofailp = true, so only a top-level call that changes
          // nothing can return None.
          if (simplified || first_round) {
                                          first_round = false;
                                          SimpUsedEnv.this.simplifyStructseqWithFmainfos(strSeq4, indhypp, nofailp = true)
                                         }
          else
            // None means "nothing simplified" and is only allowed when the caller accepts failure.
            // Example: top call with nofailp = false, first_round false and no change gives None.
            if(nofailp)
              Some((rulesprinted, okStrSeq4, usedrules, alreadyforwarded, dropeqs))
            else None
    }
  }

  /**
   * Builds the expansion environment for one forward step: forward mode, exhaustive, quantifier
   * elimination on, sharing this env's counters.
   */
  def expenvForForwarding(rm_strseq: Structseq, antp: Boolean, cc: Option[Congruence], level: Int): SimpExpEnv = {
      SimpExpEnv(rm_strseq, antp, fwp = true, exhaustive = true, el_quantp = true, level, this, cc = cc)
  }

  /**
   * Returns the first new formula that forward reasoning derives, or null. It tries antecedent
   * equations, then antecedent predicates, succedent equations and succedent predicates. Each
   * formula is forwarded against the sequent without itself.
   */
  def forwardOneFormula(strseq : Structseq, cc : Option[Congruence], level : Int) : Expr = {
    val resanteq = simplifyaux.mapFirstNonNull((phi : Expr) => if (!phi.eqp) null else {
      // (a boolean variable stands here as itself, one of the succedent as its negation: no equation)
      val t1 = phi.term1
      val so = t1.typ
      val t2 = phi.term2
      val rm_strseq = strseq.delAnteq(phi)
      Rewriting.call_fwsort_symmetric(so, expenvForForwarding(rm_strseq, antp = true, cc, level), t1, t2)
    }, strseq.anteqs)

    if(resanteq != null) resanteq
    else {
      val resantprd =
        simplifyaux.mapFirstNonNull((phi : Expr) => {
      // flatten_fw_term yields the head symbol followed by its arguments. Only an operator head
      // can trigger a forward rule.
      val prd_ts = phi.flatten_fw_term(List())
      val prd = prd_ts.head
      if(prd.opp) {
        val rm_strseq = strseq.del_antpred(phi)
        Rewriting.call_fwprd(prd.asInstanceOf[InstOp], expenvForForwarding(rm_strseq, antp = true, cc, level), prd_ts.tail)
      }
      else null
    }, strseq.antpreds)

      if(resantprd != null) resantprd
      else {
        // Succedent equations are forwarded with antp = false. Unlike the antecedent, there is no
        // eqp filter here.
        val ressuceq =
          simplifyaux.mapFirstNonNull((phi: Expr) => {
        val t1 = phi.term1
        val so = t1.typ
        val t2 = phi.term2
        val rm_strseq = strseq.del_suceq(phi)
        Rewriting.call_fwsort_symmetric(so, expenvForForwarding(rm_strseq, antp = false, cc, level), t1, t2)
      }, strseq.suceqs)
        if(ressuceq != null) ressuceq
        else
          simplifyaux.mapFirstNonNull((phi : Expr) => {
        val prd_ts = phi.flatten_fw_term(List())
        val prd = prd_ts.head
        if(prd.opp) { val rm_strseq = strseq.del_sucpred(phi)
                      Rewriting.call_fwprd(prd.asInstanceOf[InstOp],
                                           expenvForForwarding(rm_strseq, antp = false, cc, level),
                                           prd_ts.tail)
                    }
        else null
      }, strseq.sucpreds)
      }
    }
  }

  /**
   * Calls forwardOneFormula on the same sequent until it returns null, collecting the results
   * newest first. A user interrupt is checked between rounds.
   */
  final def forwardAllFormulas(strseq : Structseq, cc: Option[Congruence], newfws: List[Expr], level: Int) : List[Expr] = {
    val newfw = forwardOneFormula(strseq, cc, level)
    DialogFct.checkInterrupted
    if (newfw == null) newfws
    else forwardAllFormulas(strseq, cc, newfw :: newfws, level)
  }

  /**
   * Forwards at level 2. The result is None if nothing was derived, Some(None) if the derived
   * formulas close the sequent, otherwise the union with strseq together with the part that was
   * derived.
   */
  def forwardStructseq(strseq: Structseq, cc : Option[Congruence]): Option[Option[(Structseq, Structseq)]] = {
    val newfws: List[Expr] = forwardAllFormulas(strseq, cc, List(), 2)
    if (newfws.isEmpty) None
    else {
      val okstrseq = antSucFmasToStructseq(newfws, List(), false)
      Some(if (okstrseq.isEmpty) None else
        Some((okstrseq.get.asInstanceOf[SimplifyAuxStructseq].strseq_union(strseq), okstrseq.get)))
    }
  }

  /**
   * Forwards at level 1. The derived formulas enter the antecedent with a default Fmainfo and are
   * merged into newstrseq. The nesting of the result is the same as in forwardStructseq.
   */
  def forwardStructseqWithFmainfos(newstrseq: StructseqWithFmainfos, cc : Option[Congruence])
  : Option[Option[StructseqWithFmainfos]] = {
   val strseq = newstrseq.toStructseq
   val newfws: List[Expr] = forwardAllFormulas(strseq, cc, List(),1)
   if (newfws.isEmpty) None else {
      val oknewstrseq = SimpUsedEnv.this.antSucFmasWithFmainfosToStructseqWithFmainfosDLp(newfws.map((_, Fmainfo.default_fmainfo(true))), List(), true)
      Some(if (oknewstrseq.isEmpty) None else
        Some(oknewstrseq.get.asInstanceOf[SimplifyAuxStructseqWithFmainfos].structseqWithFmainfos_union(newstrseq)))
    }
  }

  /**
  Tries to close a structural sequent structseq by a weak test
  @param strseq Structural sequent to be closed
  @return true if strseq is an axiom, false otherwise
  */
  def tryToCloseStructseqWeak(strseq : Structseq) : Boolean = axiom_test_strseq(strseq)

  /*auxiliary stuff for AC_normalisation*/

  def equal_mod_ac_test (t1 : Expr, t2 : Expr) : Boolean = {
    // Rule usage from AC matching is written back only when the terms are equal. The rules tried
    // in a failed match are not recorded.
    Acmatch.init_acmatch(usedrules, usedrulno);
    val res = t1.eql_mod_ac(t2)
      if(res) {val (us, ur) = Acmatch.get_acmatch_usedrules;
               usedrules = us; usedrulno = ur}
    res}

  def equal_mod_ac_restricted_test (t1 : Expr, t2 : Expr, noacfctsym : Expr) : Boolean = {
    // Same as equal_mod_ac_test, with noacfctsym passed on to restrict the matching.
    Acmatch.init_acmatch(usedrules, usedrulno);
    val res = t1.eql_mod_ac_restricted(t2, noacfctsym)
    if (res) {
      val (us, ur) = Acmatch.get_acmatch_usedrules;
      usedrules = us; usedrulno = ur }
    res }

  def axiom_test_strseq (strseq : Structseq) : Boolean = {
    // Unlike the equality tests, this writes back the used rules whatever the result.
    Acmatch.init_acmatch(usedrules, usedrulno);
    val res = strseq.axiom_test_strseq
    val (us, ur) = Acmatch.get_acmatch_usedrules;
    usedrules = us; usedrulno = ur;
    res }

  /**
   * Splits a program composition at the top of a diamond, strong diamond or box into nested
   * modalities. Other formulas are returned as they are.
   */
  def normalize_comp (phi : Expr,topp : Boolean) : Expr =
    phi match {
      case dia:Diae => make_dia (dia.prog, dia.fma, phi,topp, dia.exceptions)
      case sdia:Sdiae => make_sdia(sdia.prog,sdia.fma,phi,topp, sdia.exceptions)
      case box:Boxe => make_box(box.prog,box.fma,phi,topp, box.exceptions)
      case _ => phi }

  /**
   * Returns aphi unchanged unless the program is a composition. If it is, split_comp yields two
   * parts that become nested diamonds with the same exceptions. Only a top-level split marks the
   * round as simplified.
   */
  def make_dia (alpha:PExpr, phi:Expr, aphi:Expr, topp:Boolean, exceptions : List[ExceptionSpecification]) : Expr =
	 if (alpha.compp)
	   {if (topp) simplified_success
    val (alpha1,alpha2) = alpha.prog1.split_comp(alpha.prog2)
    Diae(alpha1, Diae(alpha2, phi, exceptions),exceptions) }
	 else aphi

  /**
   * Box version of make_dia. The two program parts become nested boxes.
   */
  def make_box (alpha:PExpr,phi:Expr,aphi:Expr,topp:Boolean, exceptions : List[ExceptionSpecification]) : Expr =
	 if (alpha.compp)
	   {if (topp) simplified_success
    val (alpha1,alpha2) = alpha.prog1.split_comp(alpha.prog2)
    Boxe(alpha1, Boxe(alpha2, phi, exceptions), exceptions)}
	 else aphi

  /**
   * Strong-diamond version of make_dia.
   */
  def make_sdia (alpha: PExpr, phi:Expr, aphi:Expr, topp:Boolean, exceptions : List[ExceptionSpecification]) : Expr =
	 if (alpha.compp)
	   {if (topp) simplified_success
    val (alpha1,alpha2) = alpha.prog1.split_comp(alpha.prog2)
    Sdiae(alpha1, Sdiae(alpha2, phi, exceptions),exceptions) }
	 else aphi
}//end of SimpUsedEnv Class

object SimpUsedEnv {
     
       /**
        * A fresh env: no used rules, counter 0, nothing simplified or dropped, and a new empty
        * congruence cache.
        */
       def emptySimpUsedEnv(alreadyforwarded : List[Expr], firstroundp : Boolean, selvt : Selvarterm, withCC : Boolean) : SimpUsedEnv =
        SimpUsedEnv(List(), 0, alreadyforwarded, false, false, firstroundp, Nil, selvt, withCC, CCUtils(scala.collection.mutable.Map.empty, ConstantsMap.empty))

    def convertAntSucfmasToStructseq(ant_fmas : List[Expr], suc_fmas : List[Expr], DLp : Boolean, withCC : Boolean)
      : Option[Structseq] =
  // A throwaway env is enough here, because this conversion only delegates to the object and keeps
  // no state.
  emptySimpUsedEnv(Nil, true, Selvarterm(Nil,Nil), withCC).antSucFmasToStructseq(ant_fmas, suc_fmas, DLp)

  /**
   * Splits formulas into a structured sequent. Conjunctions and negations in the antecedent are
   * broken up, as are disjunctions, implications and negations in the succedent. Quantifiers are
   * eliminated when el_quantp is set. The result is None when the sequent closes, paired with
   * whether any formula was broken up.
   */
  def antSucFmasToStructseqRec(ant_fmas : List[Expr], suc_fmas : List[Expr], el_quantp : Boolean, DLp : Boolean,
                               pat_vars : List[Xov], bad_vars : List[Xov], new_strseq : Structseq)
  : (Option[Structseq], Boolean) = {
    var antfmas = ant_fmas
    var sucfmas = suc_fmas
    // Builds into a copy, since the d-prefixed calls below change strseq in place.
    val strseq = new_strseq.copy()
    var patvars = pat_vars
    var badvars = bad_vars
    var simplified = false

    // recant and recsuc call each other through the shared vars. recsuc runs only once antfmas is
    // empty, and when it moves a formula to the antecedent, recant handles it and then comes back
    // to recsuc.
    def recant : Option[Structseq] = antfmas match {
      case Nil => recsuc
      case phi1 :: antrest => {
        antfmas = antrest
        phi1 match {
          case True() => {simplified = true; recant}
          // False in the antecedent closes the sequent, so the remaining formulas are not looked
          // at.
          case False() => {simplified = true; None}
          case Eqterm(_) => {
            strseq.dadjoinAnteq(phi1)
            recant
          }
          case Predterm(_) => {
            strseq.dadjoinAntpred(phi1)
            recant
          }
          case Neg(fma) => {
            simplified = true
            sucfmas = fma :: sucfmas
            recant
          }
          case Con(fma1, fma2) => {
            simplified = true
            // Both conjuncts are pushed in front, so fma2 is handled before fma1.
            antfmas = fma2 :: fma1 :: antfmas
            recant
          }
          // Replaces the bound variables by fresh ones that avoid phi's variables, the pattern
          // variables and the forbidden variables. The new names are reserved so later
          // eliminations cannot reuse them. Example: ex x. p(x) with x reserved becomes p of a new
          // variable.
          case Ex(vl, fma) if el_quantp => {
            simplified = true
            val phivars = phi1.vars
            val pats = detunion_eq(phivars, patvars)
            val forbs = detunion_eq(phivars, badvars)
            val newvars = DefNewSig.new_xov_list(vl, pats, forbs, true, true)
            val new_phi = fma.replace(vl, newvars, true) 
            antfmas = new_phi :: antfmas
            patvars = newvars ::: patvars
            badvars = newvars ::: badvars
            recant
          }
          case phi1 => {
            // With DLp set, formulas that are not plain predicate-logic formulas go into the DL
            // list. Everything else goes into others.
            if(DLp && !phi1.plfmap) strseq.dset_antdl_plus(phi1)
            else                    strseq.dset_antother_plus(phi1)
            recant
          }
        }
      }
    }

    def recsuc: Option[Structseq] = sucfmas match {
      case Nil => Some(strseq)
      case phi1 :: sucrest => {
        sucfmas = sucrest
        phi1 match {
          // True in the succedent closes the sequent.
          case True() => {simplified = true; None}
          case False() => { simplified = true; recsuc}
          // A boolean variable in the succedent is stored in the antecedent as its negation.
          case Xov(_ ,_ ,_ ) => {
            simplified = true
            strseq.dadjoinAnteq(Neg(phi1))
            recsuc
          }
          case Neg(fma) => {
            simplified = true
            // antfmas is empty whenever recsuc runs, so replacing it with the single formula loses
            // nothing.
            antfmas = List(fma)
            recant
          }
          case Eqterm(_) => {
            strseq.dset_suceq_plus(phi1)
            recsuc
          }
          case Predterm(_) => {
            strseq.dset_sucpred_plus(phi1)
            recsuc
          }
          case Dis(fma1, fma2) => {
            simplified = true
            sucfmas = fma2 :: fma1 :: sucfmas
            recsuc
          }
          // An implication in the succedent puts its premise into the antecedent and keeps its
          // conclusion in the succedent.
          case Imp(fma1, fma2) => {
            simplified = true
            antfmas = List(fma1)
            sucfmas = fma2 :: sucfmas
            recant
          }
          case All(vl, fma) if el_quantp => {
            simplified = true
            val phivars = phi1.vars
            val pats = detunion_eq(phivars, patvars)
            val forbs = detunion_eq(phivars, badvars)
            val newvars = DefNewSig.new_xov_list(vl, pats, forbs, true, true) 
            val new_phi = fma.replace(vl, newvars, true)
            patvars = newvars ::: patvars
            badvars = newvars ::: badvars
            sucfmas = new_phi :: sucfmas
            recsuc
          }
          case phi1 => {
            if(DLp && !phi1.plfmap) strseq.dset_sucdl_plus(phi1)
            else strseq.dset_sucother_plus(phi1)
            recsuc
         }
        }
      }
    }
    val res = recant
    (res, simplified)
  }

  /**
   * Same splitting as antSucFmasToStructseqRec, carried out on pairs. Every formula split off a
   * pair inherits that pair's Fmainfo0. With donotclosep, a closing formula is kept as an other
   * entry instead of returning None.
   */
  def antSucFmasToStructseqWithFmainfosRec(antfmas : List[(Expr,Fmainfo0)], sucfmas : List[(Expr,Fmainfo0)], el_quantp : Boolean,
                                           DLp : Boolean, pats : List[Xov],
                                           bads : List[Xov], donotclosep : Boolean, preferseqvarsp : Boolean = true)
  : (Option[StructseqWithFmainfos], Boolean) =  {
    // Building starts from a fresh copy of the empty sequent, because the dadjoin calls change it
    // in place.
    val new_strseq = Structseq.empty_newstrseq.copy() //guarantee that this is an own copy
    var simplified = false
    var ant_fmas = antfmas
    var suc_fmas = sucfmas
    var patvars = pats
    var badvars = bads
    def recant2 : Option[StructseqWithFmainfos] = ant_fmas match {
      case Nil => recsuc2
      case (phi, finfo)::restant => {
        ant_fmas = restant
        phi match {
          case True() => {simplified = true; recant2}
          case False() => { simplified = true;
            // With donotclosep, False stays in the antecedent as a visible formula instead of
            // closing the sequent.
            if(donotclosep) {
              new_strseq.dadjoinAntother(phi,finfo)
              recant2
            } else { None  }
          }
          case Eqterm(_) => {
            new_strseq.dadjoinAnteq(phi, finfo)
            recant2
          }
          case Predterm(_) => {
            new_strseq.dadjoinAntpred(phi, finfo)
            recant2
          }
          case Neg(fma) => {
            simplified = true
            suc_fmas = (fma,finfo) :: suc_fmas
            recant2
          }
          case Con(fma1, fma2) => {
            simplified = true
            ant_fmas = (fma2, finfo) :: (fma1, finfo) :: ant_fmas
            recant2
          }
          case Ex(vl, fma) if el_quantp => {
            simplified = true
            val phivars = phi.vars
            val pv = detunion_eq(phivars,patvars)
            val bv = detunion_eq(phivars,badvars)
            // preferseqvarsp is passed to the fresh-variable generator, unlike the plain version,
            // which always passes true.
            val newvars = DefNewSig.new_xov_list(vl,pv,bv, true, preferseqvarsp)
            val new_phi = fma.replace(vl,newvars,true)
            ant_fmas = (new_phi, finfo) :: ant_fmas
            patvars = newvars ::: patvars
            badvars = newvars ::: badvars
            recant2
          }
          case phi => {
              if(DLp && !phi.plfmap) {
                // DL formulas are appended at the end, so they keep their input order.
                new_strseq.dadjoinAntdlatEnd(phi, finfo)
              } else  {
                new_strseq.dadjoinAntother(phi, finfo)
              }
            recant2
          }
        }

      }
    }

    def recsuc2 : Option[StructseqWithFmainfos] = suc_fmas match {
      case Nil => Some(new_strseq)
      case (phi,finfo)::restsuc => {
        suc_fmas = restsuc
        phi match {
          case True() => {simplified = true;
            // Counterpart of the False case: with donotclosep, True is kept in the succedent
            // instead of closing the sequent.
            if(donotclosep) {
              new_strseq.dadjoinSucother(phi,finfo)
              recsuc2
            } else {  None }}
          case False() => { simplified = true; recsuc2 }
          case Xov(_,_,_) => {
            simplified = true
            new_strseq.dadjoinAnteq(Neg(phi),finfo)
            recsuc2
          }
          case Neg(fma) => {
              simplified = true
              // As in recsuc, the antecedent worklist is empty here, so overwriting it is enough.
              ant_fmas = List((fma,finfo))
              recant2
          }
          case Eqterm(_) => {
            new_strseq.dadjoinSuceq(phi, finfo)
            recsuc2
          }
          case Predterm(_) => {
            new_strseq.dadjoinSucpred(phi, finfo)
            recsuc2
          }
          case Dis(fma1, fma2) => {
            simplified = true
            suc_fmas = (fma2, finfo) :: (fma1, finfo) :: suc_fmas
            recsuc2
          }
          case Imp(fma1, fma2) => {
            simplified = true
            ant_fmas = List((fma1,finfo))
            suc_fmas = (fma2, finfo) :: suc_fmas
            recant2
          }
          case All(vl, fma) if el_quantp => {
            simplified = true
            val phivars = phi.vars
            val pv = detunion_eq(phivars, patvars)
            val bv = detunion_eq(phivars, badvars)
            val newvars = DefNewSig.new_xov_list(vl, pv, bv, true, preferseqvarsp)
            val new_phi = fma.replace(vl, newvars, true)
            suc_fmas = (new_phi, finfo) :: suc_fmas
            patvars = newvars ::: patvars
            badvars = newvars ::: badvars
            recsuc2
          }
          case phi => {
              if(DLp && !phi.plfmap) new_strseq.dadjoinSucdlAtEnd(phi,finfo)
              else new_strseq.dadjoinSucother(phi,finfo)
            recsuc2
          }
        }
      }
    }
    // Antecedent formulas are handled first, then succedent formulas. Moves between the two sides
    // are handled through the shared worklists.
    val res = recant2
    (res, simplified)
  }

}//end of SimpUsedEnv object
