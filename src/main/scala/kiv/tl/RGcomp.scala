/*
 * Defines rewrite lemmas for box ([: ... ]) and diamond (\<: ... \>) formulas with $Rely, $Guar
 * and $INV components whose program begins with a PL step written as tl-dnf($tau, $blck, X) and
 * followed by $beta. Each lemma replaces that formula by an equivalent one that handles the first
 * step and, where the run goes on, carries on with the remaining program. Each case is built the
 * same way: a pattern equivalence is parsed, turned into a lemma by primr_pmlem, primr_mlem or
 * prop_primmlem_pre, and wrapped in a Tlrule over Tlseq states, with a matching _fun method that
 * tests and applies in one call. The cases split on the third tl-dnf argument: last with or
 * without lastexc(), a next step into last, lastexc() or lastexc($op), a next step into a program
 * or an arbitrary $Phi0, and a weak step. Most cases come as a plain and a _dnf variant, and the
 * _dnf variant keeps its right-hand conditions in three-argument tl-dnf form.
 */
package kiv.tl

import kiv.tl.Param._
import kiv.tl.OperatorFct._
import kiv.tl.RGbasic._
import kiv.tl.PropSimp._
import kiv.signature.GlobalSig._
import kiv.mvmatch.PatExpr
import kiv.parser._

/**
 * All members are strict vals and defs, so every pattern is parsed and every lemma and rule is
 * built once, when the object is first initialised. Each rule and its _fun must point at the same
 * lemma val; otherwise the alternative offered by the rule and the direct call would rewrite
 * differently.
 */
object RGcomp {

  /******************************************************************************************************************
  * last and not lastexc
  *******************************************************************************************************************/

  private val excrgbox_lastnoexc_comp : PatExpr =
    // When the PL step ends with last and not lastexc(), the box becomes an implication: if $tau0
    // and $blck0 hold, the box over $beta alone must hold, with $Rely, $Guar and $INV unchanged.
    // The right side has no \X, so $beta is taken up at the current position rather than the next
    // one.
    Parse.parse_patexpr("""   [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta] ($Phi; $esl)
                                     <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")
    					
  /**
   * $tau0 and $blck0 occur only on the right-hand side, so matching the left cannot bind them. The
   * side parameter joins sparam_stp(taumv, blckmv) and sparam_last(taumv, blckmv, tau0mv, blck0mv)
   * with sparam_and, and that is where those bindings come from.
   */
  val excrg_box_lastnoexcdnf_comp_h10 = primr_pmlem("rgboxcomp lastnoexc", excrgbox_lastnoexc_comp, sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)));
  /**
   * The rule function runs the lemma's test on the state as soon as the rule is queried and closes
   * over the result. It returns a single alternative, named after the lemma, whose thunk calls the
   * apply function only when forced. The test therefore runs on every query, even when the
   * alternative is never taken.
   */
  val excrg_box_lastnoexcdnf_comp_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_lastnoexcdnf_comp_h10.primr_hash, excrg_box_lastnoexcdnf_comp_h10.primr_name,

    p => { val rulearg = excrg_box_lastnoexcdnf_comp_h10.primr_testfunc.apply(p)
    // The thunk captures both p and rulearg, so applying it later rewrites the very state the test
    // inspected, not whatever state is current then.
    List((excrg_box_lastnoexcdnf_comp_h10.primr_name, () => {excrg_box_lastnoexcdnf_comp_h10.primr_appfunc.apply(p, rulearg)}))    })

  /**
   * Direct form of the rule: it tests and applies back to back on one state and returns the
   * rewritten state, with no list of alternatives. Apply must get the argument the test computed
   * on that same state, which is why both calls take state.
   */
  def excrg_box_lastnoexcdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_lastnoexcdnf_comp_h10.primr_testfunc.apply(state)
    val rulestate = excrg_box_lastnoexcdnf_comp_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Diamond counterpart of the lemma above. It carries the extra $Run component, which passes
   * unchanged to the diamond over $beta on the right.
   */
  private val excrgdia_lastnoexc_comp : PatExpr =
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta \> ($Phi; $esl)
                            <-> ($tau0 and $blck0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))
                                           """)

  /**
   * Same side parameter as the box lemma, so $tau0 and $blck0 are bound in the same way.
   */
  val excrg_dia_lastnoexcdnf_comp_h10 = primr_pmlem("rgdiacomp lastnoexc", excrgdia_lastnoexc_comp, sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)));

   // Same deferred shape as the box rule: the test runs now, and apply runs only when the returned
   // thunk is called.
   val excrg_dia_lastnoexcdnf_comp_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_lastnoexcdnf_comp_h10.primr_hash, excrg_dia_lastnoexcdnf_comp_h10.primr_name,
 
    p => { val rulearg = excrg_dia_lastnoexcdnf_comp_h10.primr_testfunc.apply(p)
    List((excrg_dia_lastnoexcdnf_comp_h10.primr_name, () => {excrg_dia_lastnoexcdnf_comp_h10.primr_appfunc.apply(p, rulearg)}))    })

  /**
   * Tests and applies the diamond lastnoexc lemma in one step and returns the resulting state.
   */
  def excrg_dia_lastnoexcdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_lastnoexcdnf_comp_h10.primr_testfunc.apply(state)
    val rulestate = excrg_dia_lastnoexcdnf_comp_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * In this variant the premise is written tl-dnf($tau0 and $blck0, true, \W true) instead of the
   * bare conjunction, so the result keeps the three-argument tl-dnf shape that the left side uses.
   * The conclusion is the same box over $beta as in the plain lemma.
   */
  private val excrgbox_lastnoexc_comp_dnf : PatExpr =
    Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta] ($Phi; $esl)
                         <-> (tl-dnf($tau0 and $blck0, true, \W true) -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")

  /**
   * The lemma name adds dnf, which keeps the alternative apart from the plain one in the rule's
   * list. The side parameter is identical, so $tau0 and $blck0 are bound as before.
   */
  val excrg_box_lastnoexcdnf_comp_h20 = primr_pmlem("rgboxcomp lastnoexc dnf", excrgbox_lastnoexc_comp_dnf, sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)));
  /**
   * Wraps the box dnf lemma like the other rules: the test runs eagerly, and apply is deferred to
   * the thunk.
   */
  val excrg_box_lastnoexcdnf_comp_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_lastnoexcdnf_comp_h20.primr_hash, excrg_box_lastnoexcdnf_comp_h20.primr_name,

  p => { val rulearg = excrg_box_lastnoexcdnf_comp_h20.primr_testfunc.apply(p)
    List((excrg_box_lastnoexcdnf_comp_h20.primr_name, () => {excrg_box_lastnoexcdnf_comp_h20.primr_appfunc.apply(p, rulearg)}))    })

  /**
   * Runs the box lastnoexc dnf lemma directly on the state.
   */
  def excrg_box_lastnoexcdnf_comp_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_lastnoexcdnf_comp_h20.primr_testfunc.apply(state)
    val rulestate = excrg_box_lastnoexcdnf_comp_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Diamond form of the dnf lemma. The premise is in tl-dnf form, and $Run is kept on the right.
   */
  private val excrgdia_lastnoexc_comp_dnf : PatExpr =
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last and not lastexc())]; $beta \> ($Phi; $esl)
                         <-> (tl-dnf($tau0 and $blck0, true, \W true) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))""")

  /**
   * Same side parameter as the other three lastnoexc lemmas.
   */
  val excrg_dia_lastnoexcdnf_comp_h20 = primr_pmlem("rgdiacomp lastnoexc dnf", excrgdia_lastnoexc_comp_dnf, sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)));

   // Rule for the diamond dnf lemma; the test runs when the rule is queried.
   val excrg_dia_lastnoexcdnf_comp_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_lastnoexcdnf_comp_h20.primr_hash, excrg_dia_lastnoexcdnf_comp_h20.primr_name,

    p => { val rulearg = excrg_dia_lastnoexcdnf_comp_h20.primr_testfunc.apply(p)
    List((excrg_dia_lastnoexcdnf_comp_h20.primr_name, () => {excrg_dia_lastnoexcdnf_comp_h20.primr_appfunc.apply(p, rulearg)}))    })

  /**
   * Direct call for the diamond lastnoexc dnf lemma.
   */
  def excrg_dia_lastnoexcdnf_comp_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_lastnoexcdnf_comp_h20.primr_testfunc.apply(state)
    val rulestate = excrg_dia_lastnoexcdnf_comp_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }
 
  /******************************************************************************************************************
  * last and lastexc
  *******************************************************************************************************************/

  private val excrgbox_last_comp : PatExpr = 
    // With third argument last alone, lastexc() is left open, so the conclusion under $tau0 and
    // $blck0 splits into two cases. Either the box over $beta holds, or the run stops right here
    // with last and lastexc() and $Phi0.
    Parse.parse_patexpr("""   [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)
                                     <-> ($tau0 and $blck0 ->
                                                  [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)
                                                  or last and lastexc() and $Phi0)""")
  /**
   * sparam_seq chains sparam_last, which yields $tau0 and $blck0, with sparam_exc_esl(eslmv,
   * bigphi0mv), which is given the $esl and $Phi0 variables. $Phi0 appears only on the right, so
   * its binding has to come from that second side parameter.
   */
  val excrg_box_lastdnf_comp_h10 = primr_pmlem("rgboxcomp last", excrgbox_last_comp,  sparam_and(sparam_stp(taumv, blckmv), sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_esl(eslmv, bigphi0mv))));
  /**
   * Wraps the box last lemma; the test, including both chained side parameters, runs when the rule
   * is queried.
   */
  val excrg_box_lastdnf_comp_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_lastdnf_comp_h10.primr_hash, excrg_box_lastdnf_comp_h10.primr_name,

  p => { val rulearg = excrg_box_lastdnf_comp_h10.primr_testfunc.apply(p)
        List((excrg_box_lastdnf_comp_h10.primr_name, () => {excrg_box_lastdnf_comp_h10.primr_appfunc.apply(p, rulearg)}))    })

  /**
   * Applies the box last lemma straight away; the test result feeds apply on the same state.
   */
  def excrg_box_lastdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_lastdnf_comp_h10.primr_testfunc.apply(state)
    val rulestate = excrg_box_lastdnf_comp_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Diamond version of the last split. The exceptional disjunct last and lastexc() and $Phi0 is
   * the same as in the box form.
   */
  private val excrgdia_last_comp : PatExpr = 
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \> ($Phi; $esl)
                                     <-> ($tau0 and $blck0 ->
                                           \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl)
                                           or last and lastexc() and $Phi0)""")

  /**
   * Same chained side parameters as the box last lemma.
   */
  val excrg_dia_lastdnf_comp_h10 = primr_pmlem("rgdiacomp last", excrgdia_last_comp,  sparam_and(sparam_stp(taumv, blckmv), sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_esl(eslmv, bigphi0mv))));
  /**
   * Rule for the diamond last lemma, built in the usual test-now, apply-later shape.
   */
  val excrg_dia_lastdnf_comp_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_lastdnf_comp_h10.primr_hash, excrg_dia_lastdnf_comp_h10.primr_name,

  p => { val rulearg = excrg_dia_lastdnf_comp_h10.primr_testfunc.apply(p)
    List((excrg_dia_lastdnf_comp_h10.primr_name, () => {excrg_dia_lastdnf_comp_h10.primr_appfunc.apply(p, rulearg)}))    })

  /**
   * Direct call for the diamond last lemma.
   */
  def excrg_dia_lastdnf_comp_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_lastdnf_comp_h10.primr_testfunc.apply(state)
    val rulestate = excrg_dia_lastdnf_comp_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Both conditions are put into tl-dnf form. The premise is written as in the lastnoexc dnf
   * lemma, and the exceptional end becomes tl-dnf(true, true, last and lastexc()) conjoined with
   * $Phi0.
   */
  private val excrgbox_last_comp_dnf : PatExpr = 
    Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)
                         <-> (tl-dnf($tau0 and $blck0, true, \W true) ->
                                ([: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)
                                or tl-dnf(true, true, last and lastexc()) and $Phi0))""")

  /**
   * Side parameters match the plain last lemma; only the pattern and the name differ.
   */
  val excrg_box_lastdnf_comp_h20 = primr_pmlem("rgboxcomp last dnf", excrgbox_last_comp_dnf,  sparam_and(sparam_stp(taumv, blckmv), sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_esl(eslmv, bigphi0mv))));
  /**
   * Rule for the box last dnf lemma.
   */
  val excrg_box_lastdnf_comp_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_lastdnf_comp_h20.primr_hash, excrg_box_lastdnf_comp_h20.primr_name,

  p => { val rulearg = excrg_box_lastdnf_comp_h20.primr_testfunc.apply(p)
        List((excrg_box_lastdnf_comp_h20.primr_name, () => {excrg_box_lastdnf_comp_h20.primr_appfunc.apply(p, rulearg)}))    })

  /**
   * Direct call for the box last dnf lemma.
   */
  def excrg_box_lastdnf_comp_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_lastdnf_comp_h20.primr_testfunc.apply(state)
    val rulestate = excrg_box_lastdnf_comp_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Diamond form of the last dnf split, with $Run carried over to the diamond over $beta.
   */
  private val excrgdia_last_comp_dnf : PatExpr = 
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \> ($Phi; $esl)
                         <-> (tl-dnf($tau0 and $blck0, true, \W true) ->
                                 \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl)
                                 or tl-dnf(true, true, last and lastexc()) and $Phi0)
                              """)

  /**
   * Same chained side parameters as the other last lemmas.
   */
  val excrg_dia_lastdnf_comp_h20 = primr_pmlem("rgdiacomp last dnf", excrgdia_last_comp_dnf,  sparam_and(sparam_stp(taumv, blckmv), sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_esl(eslmv, bigphi0mv))));
  /**
   * Rule for the diamond last dnf lemma.
   */
  val excrg_dia_lastdnf_comp_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_lastdnf_comp_h20.primr_hash, excrg_dia_lastdnf_comp_h20.primr_name,

  p => { val rulearg = excrg_dia_lastdnf_comp_h20.primr_testfunc.apply(p)
    List((excrg_dia_lastdnf_comp_h20.primr_name, () => {excrg_dia_lastdnf_comp_h20.primr_appfunc.apply(p, rulearg)}))    })

  /**
   * Direct call for the diamond last dnf lemma.
   */
  def excrg_dia_lastdnf_comp_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_lastdnf_comp_h20.primr_testfunc.apply(state)
    val rulestate = excrg_dia_lastdnf_comp_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /******************************************************************************************************************
  * step last and last exc
  *******************************************************************************************************************/

  private val excrgbox_steplastnoexc_comp : PatExpr =
    // The next step ends the PL part normally. The right side has two conjuncts. First, while this
    // step is not the last, $tau and $blck must establish $Guar and make $INV imply $INVp. Second,
    // if the step also meets $Guar and $Rely and $INV implies $INVd, then the box over $beta must
    // hold after \X.
    Parse.parse_patexpr(""" [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X (last and not lastexc()))]; $beta] ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")
  /**
   * $INVp and $INVd occur only on the right. sparam_exc_invpd is given the $INV, $INVp and $INVd
   * variables and supplies them. No $tau0 or $blck0 are needed, because $tau and $blck appear on
   * the right as they are.
   */
  val excrg_box_comp_step_no_lastexc_h10 = primr_pmlem("rgboxcomp steplastnoexc", excrgbox_steplastnoexc_comp, sparam_exc_invpd(invmv, invpmv, invdmv));
  /**
   * The rule's test includes the invariant side parameter; apply is deferred to the thunk.
   */
  val excrg_box_comp_step_no_lastexc_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_step_no_lastexc_h10.primr_hash,
    excrg_box_comp_step_no_lastexc_h10.primr_name,
    p => { val rulearg = excrg_box_comp_step_no_lastexc_h10.primr_testfunc.apply(p)
      List((excrg_box_comp_step_no_lastexc_h10.primr_name,
        () => {
          excrg_box_comp_step_no_lastexc_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the box steplastnoexc lemma.
   */
  def excrg_box_comp_step_no_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_step_no_lastexc_h10.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_step_no_lastexc_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Diamond form of the normal-end step lemma, with $Run passed to the diamond over $beta after
   * \X.
   */
  private val excrgdia_steplastnoexc_comp : PatExpr =
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X (last and not lastexc()))]; $beta \> ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))""")
  /**
   * Same invariant side parameter as the box form.
   */
  val excrg_dia_comp_step_no_lastexc_h10 = primr_pmlem("rgddiacomp steplastnoexc", excrgdia_steplastnoexc_comp, sparam_exc_invpd(invmv, invpmv, invdmv));
  /**
   * Rule for the diamond steplastnoexc lemma.
   */
  val excrg_dia_comp_step_no_lastexc_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_step_no_lastexc_h10.primr_hash,
    excrg_dia_comp_step_no_lastexc_h10.primr_name,
    p => { val rulearg = excrg_dia_comp_step_no_lastexc_h10.primr_testfunc.apply(p)
      List((excrg_dia_comp_step_no_lastexc_h10.primr_name,
        () => {
          excrg_dia_comp_step_no_lastexc_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the diamond steplastnoexc lemma.
   */
  def excrg_dia_comp_step_no_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_step_no_lastexc_h10.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_step_no_lastexc_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Where the plain lemma writes $tau and $blck and not last, this form writes tl-dnf($tau and
   * $blck, true, \X true). The \X conclusion is wrapped as tl-dnf(true, true, ...), while the
   * $Guar and $INV parts stay as plain formulas.
   */
  private val excrgbox_steplastnoexc_comp_dnf : PatExpr =
    Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X (last and not lastexc()))]; $beta] ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)))""")
  /**
   * Same invariant side parameter as the plain steplastnoexc lemma.
   */
  val excrg_box_comp_step_no_lastexc_h20 = primr_pmlem("rgboxcomp steplastnoexc dnf", excrgbox_steplastnoexc_comp_dnf, sparam_exc_invpd(invmv, invpmv, invdmv));
  /**
   * Rule for the box steplastnoexc dnf lemma.
   */
  val excrg_box_comp_step_no_lastexc_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_step_no_lastexc_h20.primr_hash,
    excrg_box_comp_step_no_lastexc_h20.primr_name,
    p => { val rulearg = excrg_box_comp_step_no_lastexc_h20.primr_testfunc.apply(p)
      List((excrg_box_comp_step_no_lastexc_h20.primr_name,
        () => {
          excrg_box_comp_step_no_lastexc_h20.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the box steplastnoexc dnf lemma.
   */
  def excrg_box_comp_step_no_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_step_no_lastexc_h20.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_step_no_lastexc_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Diamond dnf form of the normal-end step; its layout matches the box dnf form.
   */
  private val excrgdia_steplastnoexc_comp_dnf : PatExpr =
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X (last and not lastexc()))]; $beta \> ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl)))""")
  /**
   * Invariant bindings only; this lemma has no $Phi0.
   */
  val excrg_dia_comp_step_no_lastexc_h20 = primr_pmlem("rgdiacomp steplastnoexc dnf", excrgdia_steplastnoexc_comp_dnf, sparam_exc_invpd(invmv, invpmv, invdmv));
  /**
   * Rule for the diamond steplastnoexc dnf lemma.
   */
  val excrg_dia_comp_step_no_lastexc_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_step_no_lastexc_h20.primr_hash,
    excrg_dia_comp_step_no_lastexc_h20.primr_name,
    p => { val rulearg = excrg_dia_comp_step_no_lastexc_h20.primr_testfunc.apply(p)
      List((excrg_dia_comp_step_no_lastexc_h20.primr_name,
        () => {
          excrg_dia_comp_step_no_lastexc_h20.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the diamond steplastnoexc dnf lemma.
   */
  def excrg_dia_comp_step_no_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_step_no_lastexc_h20.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_step_no_lastexc_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Here the next step is the last one and ends with lastexc(), so the conclusion after \X is
   * lastexc() and $Phi0 rather than a box, and $beta drops out of the right side entirely. The
   * first conjunct, on $Guar and $INVp, is the same as in the normal-end lemma.
   */
  private val excrgbox_steplastexc_comp : PatExpr =
    Parse.parse_patexpr(""" [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X (last and lastexc()))]; $beta] ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X (lastexc() and $Phi0))""")
  /**
   * sparam_seq chains the invariant side parameter with sparam_exc_phi_esl, which is given the
   * $Phi, $esl and $Phi0 variables and so supplies the $Phi0 that occurs only on the right.
   */
  val excrg_box_comp_step_any_lastexc_h10 = primr_pmlem("rgboxcomp steplastexc", excrgbox_steplastexc_comp, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)));
  /**
   * Rule for the box steplastexc lemma; both side parameters are part of the eager test.
   */
  val excrg_box_comp_step_any_lastexc_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_step_any_lastexc_h10.primr_hash,
    excrg_box_comp_step_any_lastexc_h10.primr_name,
    p => { val rulearg = excrg_box_comp_step_any_lastexc_h10.primr_testfunc.apply(p)
      List((excrg_box_comp_step_any_lastexc_h10.primr_name,
        () => {
          excrg_box_comp_step_any_lastexc_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the box steplastexc lemma.
   */
  def excrg_box_comp_step_any_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_step_any_lastexc_h10.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_step_any_lastexc_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Diamond form of the exceptional-end step. The right side is identical to the box form, because
   * $beta and $Run both drop out.
   */
  private val excrgdiacomp_steplastexc : PatExpr =
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X (last and lastexc()))]; $beta \> ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X (lastexc() and $Phi0))""")
  /**
   * Same chained side parameters as the box steplastexc lemma.
   */
  val excrg_dia_comp_step_any_lastexc_h10 = primr_pmlem("rgdiacomp steplastexc", excrgdiacomp_steplastexc, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)));
  /**
   * Rule for the diamond steplastexc lemma.
   */
  val excrg_dia_comp_step_any_lastexc_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_step_any_lastexc_h10.primr_hash,
    excrg_dia_comp_step_any_lastexc_h10.primr_name,
    p => { val rulearg = excrg_dia_comp_step_any_lastexc_h10.primr_testfunc.apply(p)
      List((excrg_dia_comp_step_any_lastexc_h10.primr_name,
        () => {
          excrg_dia_comp_step_any_lastexc_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the diamond steplastexc lemma.
   */
  def excrg_dia_comp_step_any_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_step_any_lastexc_h10.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_step_any_lastexc_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * This form uses the same tl-dnf wrapping as the steplastnoexc dnf lemma, with tl-dnf(true,
   * true, \X (lastexc() and $Phi0)) as the conclusion.
   */
  private val excrgboxcomp_steplastexc_dnf : PatExpr =
    Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X (last and lastexc()))]; $beta] ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X (lastexc() and $Phi0)))""")
  /**
   * Side parameters as in the plain steplastexc lemma.
   */
  val excrg_box_comp_step_any_lastexc_h20 = primr_pmlem("rgboxcomp steplastexc dnf", excrgboxcomp_steplastexc_dnf, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)));
  /**
   * Rule for the box steplastexc dnf lemma.
   */
  val excrg_box_comp_step_any_lastexc_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_step_any_lastexc_h20.primr_hash,
    excrg_box_comp_step_any_lastexc_h20.primr_name,
    p => { val rulearg = excrg_box_comp_step_any_lastexc_h20.primr_testfunc.apply(p)
      List((excrg_box_comp_step_any_lastexc_h20.primr_name,
        () => {
          excrg_box_comp_step_any_lastexc_h20.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the box steplastexc dnf lemma.
   */
  def excrg_box_comp_step_any_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_step_any_lastexc_h20.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_step_any_lastexc_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Diamond dnf form of the exceptional-end step.
   */
  private val excrgdiacomp_steplastexc_dnf : PatExpr =
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X (last and lastexc()))]; $beta \> ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X (lastexc() and $Phi0)))""")
  /**
   * Same chained side parameters as the other steplastexc lemmas.
   */
  val excrg_dia_comp_step_any_lastexc_h20 = primr_pmlem("rgdiacomp steplastexc dnf", excrgdiacomp_steplastexc_dnf, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)));
  /**
   * Rule for the diamond steplastexc dnf lemma.
   */
  val excrg_dia_comp_step_any_lastexc_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_step_any_lastexc_h20.primr_hash,
    excrg_dia_comp_step_any_lastexc_h20.primr_name,
    p => { val rulearg = excrg_dia_comp_step_any_lastexc_h20.primr_testfunc.apply(p)
      List((excrg_dia_comp_step_any_lastexc_h20.primr_name,
        () => {
          excrg_dia_comp_step_any_lastexc_h20.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the diamond steplastexc dnf lemma.
   */
  def excrg_dia_comp_step_any_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_step_any_lastexc_h20.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_step_any_lastexc_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * For an exception carrying an operator, written lastexc($op), the conclusion after \X is $Phi0
   * alone, with no lastexc() conjunct. $op is matched on the left, and $beta does not appear on
   * the right.
   */
  private val excrgboxcomp_steplastexcop : PatExpr =
    Parse.parse_patexpr(""" [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))]; $beta] ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X $Phi0)""")
  /**
   * The second side parameter is sparam_exc_op_esl, which is given the $esl, $op and $Phi0
   * variables, so $op from the match is available when $Phi0 is bound.
   */
  val excrg_box_comp_step_op_lastexc_h10 = primr_pmlem("rgboxcomp steplastexcop", excrgboxcomp_steplastexcop, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_op_esl(eslmv, opmv, bigphi0mv)));
  /**
   * Rule for the box steplastexcop lemma.
   */
  val excrg_box_comp_step_op_lastexc_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_step_op_lastexc_h10.primr_hash,
    excrg_box_comp_step_op_lastexc_h10.primr_name,
    p => { val rulearg = excrg_box_comp_step_op_lastexc_h10.primr_testfunc.apply(p)
      List((excrg_box_comp_step_op_lastexc_h10.primr_name,
        () => {
          excrg_box_comp_step_op_lastexc_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the box steplastexcop lemma.
   */
  def excrg_box_comp_step_op_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_step_op_lastexc_h10.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_step_op_lastexc_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Diamond form of the operator-exception step, with the same right side as the box form.
   */
  private val excrgdiacomp_steplastexcop : PatExpr =
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))]; $beta \> ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X $Phi0)""")
  /**
   * Same side parameters as the box steplastexcop lemma.
   */
  val excrg_dia_comp_step_op_lastexc_h10 = primr_pmlem("rgdiacomp steplastexcop", excrgdiacomp_steplastexcop, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_op_esl(eslmv, opmv, bigphi0mv)));
  /**
   * Rule for the diamond steplastexcop lemma.
   */
  val excrg_dia_comp_step_op_lastexc_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_step_op_lastexc_h10.primr_hash,
    excrg_dia_comp_step_op_lastexc_h10.primr_name,
    p => { val rulearg = excrg_dia_comp_step_op_lastexc_h10.primr_testfunc.apply(p)
      List((excrg_dia_comp_step_op_lastexc_h10.primr_name,
        () => {
          excrg_dia_comp_step_op_lastexc_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the diamond steplastexcop lemma.
   */
  def excrg_dia_comp_step_op_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_step_op_lastexc_h10.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_step_op_lastexc_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * This form keeps the $Guar and $INVp part as a plain formula and wraps the premises as
   * tl-dnf($tau and $blck, true, \X true).
   */
  private val excrgboxcomp_steplastexcop_dnf : PatExpr =
    Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))]; $beta] ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X $Phi0))""")
  /**
   * Side parameters as in the plain steplastexcop lemma.
   */
  val excrg_box_comp_step_op_lastexc_h20 = primr_pmlem("rgboxcomp steplastexcop dnf", excrgboxcomp_steplastexcop_dnf, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_op_esl(eslmv, opmv, bigphi0mv)));
  /**
   * Rule for the box steplastexcop dnf lemma.
   */
  val excrg_box_comp_step_op_lastexc_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_step_op_lastexc_h20.primr_hash,
    excrg_box_comp_step_op_lastexc_h20.primr_name,
    p => { val rulearg = excrg_box_comp_step_op_lastexc_h20.primr_testfunc.apply(p)
      List((excrg_box_comp_step_op_lastexc_h20.primr_name,
        () => {
          excrg_box_comp_step_op_lastexc_h20.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the box steplastexcop dnf lemma.
   */
  def excrg_box_comp_step_op_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_step_op_lastexc_h20.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_step_op_lastexc_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val exrgboxcomp_steplast : PatExpr =
    // The next step ends the PL part with last, and lastexc() is left open. So after \X either the
    // box over $beta holds, or the run ends with last and lastexc() and $Phi0.
    Parse.parse_patexpr(""" [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X last)]; $beta] ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X ([: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl) or last and lastexc() and $Phi0))""")
  /**
   * Uses sparam_exc_phi_esl, as the steplastexc lemma does, to bind $Phi0 next to the invariant
   * bindings.
   */
  val excrg_box_comp_step_last_h10 = primr_pmlem("rgboxcomp steplast", exrgboxcomp_steplast, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)));
  /**
   * Rule for the box steplast lemma.
   */
  val excrg_box_comp_step_last_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_step_last_h10.primr_hash,
    excrg_box_comp_step_last_h10.primr_name,
    p => { val rulearg = excrg_box_comp_step_last_h10.primr_testfunc.apply(p)
      List((excrg_box_comp_step_last_h10.primr_name,
        () => {
          excrg_box_comp_step_last_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the box steplast lemma.
   */
  def excrg_box_comp_step_last_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_step_last_h10.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_step_last_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Diamond form of the open-ended step into last.
   */
  private val exrgdiacomp_steplast : PatExpr =
    Parse.parse_patexpr(""" \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X last)]; $beta \> ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X (\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl) or last and lastexc() and $Phi0))""")
  /**
   * Same chained side parameters as the box steplast lemma.
   */
  val excrg_dia_comp_step_last_h10 = primr_pmlem("rgdiacomp steplast", exrgdiacomp_steplast, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)));
  /**
   * Rule for the diamond steplast lemma.
   */
  val excrg_dia_comp_step_last_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_step_last_h10.primr_hash,
    excrg_dia_comp_step_last_h10.primr_name,
    p => { val rulearg = excrg_dia_comp_step_last_h10.primr_testfunc.apply(p)
      List((excrg_dia_comp_step_last_h10.primr_name,
        () => {
          excrg_dia_comp_step_last_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the diamond steplast lemma.
   */
  def excrg_dia_comp_step_last_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_step_last_h10.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_step_last_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val excrgboxcomp_steplast_dnf : PatExpr =
    // Unlike the plain steplast lemma, the first disjunct after \X here is guarded by not
    // lastexc(). The guarantee part is wrapped as tl-dnf(..., true, \W true), and $tau, $blck,
    // $Guar, $Rely and $INVd are folded into one tl-dnf premise.
    Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X last)]; $beta] ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \W true))
               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \X true)
                    -> tl-dnf(true, true,
                             \X (   not lastexc() and [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)
                                 or last and lastexc() and $Phi0)))""")
  /**
   * This lemma pairs the invariant side parameter with sparam_exc_esl, not with the
   * sparam_exc_phi_esl that the plain steplast lemma uses.
   */
  val excrg_box_comp_step_last_h20 = primr_pmlem("rgboxcomp steplast dnf", excrgboxcomp_steplast_dnf, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_esl(eslmv, bigphi0mv)));
  /**
   * Rule for the box steplast dnf lemma.
   */
  val excrg_box_comp_step_last_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_step_last_h20.primr_hash,
    excrg_box_comp_step_last_h20.primr_name,
    p => { val rulearg = excrg_box_comp_step_last_h20.primr_testfunc.apply(p)
      List((excrg_box_comp_step_last_h20.primr_name,
        () => {
          excrg_box_comp_step_last_h20.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the box steplast dnf lemma.
   */
  def excrg_box_comp_step_last_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_step_last_h20.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_step_last_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val excrgdiacomp_steplast_dnf : PatExpr =
    // Diamond form of the steplast dnf lemma, with the same not lastexc() guard and tl-dnf
    // wrapping.
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X last)]; $beta \> ($Phi; $esl)
           <->      (tl-dnf($tau and $blck, true, \X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \W true))
               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \X true)
                    -> tl-dnf(true, true,
                             \X (   not lastexc() and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl)
                                 or last and lastexc() and $Phi0)))""")
  /**
   * Same side parameters as the box steplast dnf lemma: invariant bindings plus sparam_exc_esl for
   * $Phi0.
   */
  val excrg_dia_comp_step_last_h20 = primr_pmlem("rgdia comp step last", excrgdiacomp_steplast_dnf, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_esl(eslmv, bigphi0mv)));
  /**
   * Rule for the diamond steplast dnf lemma.
   */
  val excrg_dia_comp_step_last_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_step_last_h20.primr_hash,
    excrg_dia_comp_step_last_h20.primr_name,
    p => { val rulearg = excrg_dia_comp_step_last_h20.primr_testfunc.apply(p)
      List((excrg_dia_comp_step_last_h20.primr_name,
        () => {
          excrg_dia_comp_step_last_h20.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the diamond steplast dnf lemma.
   */
  def excrg_dia_comp_step_last_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_step_last_h20.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_step_last_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val excrgdiacomp_steplastexcop_dnf : PatExpr =
    // Diamond counterpart of the operator-exception dnf lemma. Unlike the box form, it wraps the
    // guarantee part as tl-dnf(..., true, \W true) and folds $Guar, $Rely and $INVd into one
    // tl-dnf premise.
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))]; $beta \> ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> tl-dnf($Guar and ($INV -> $INVp),true, \W true))
               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \X true)
                    -> tl-dnf(true, true, \X $Phi0))""")
  /**
   * Same side parameters as the other steplastexcop lemmas.
   */
  val excrg_dia_comp_step_op_lastexc_h20 = primr_pmlem("rgdiacomp steplastexcop dnf", excrgdiacomp_steplastexcop_dnf, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_op_esl(eslmv, opmv, bigphi0mv)));
  /**
   * Rule for the diamond steplastexcop dnf lemma.
   */
  val excrg_dia_comp_step_op_lastexc_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_step_op_lastexc_h20.primr_hash,
    excrg_dia_comp_step_op_lastexc_h20.primr_name,
    p => { val rulearg = excrg_dia_comp_step_op_lastexc_h20.primr_testfunc.apply(p)
      List((excrg_dia_comp_step_op_lastexc_h20.primr_name,
        () => {
          excrg_dia_comp_step_op_lastexc_h20.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the diamond steplastexcop dnf lemma.
   */
  def excrg_dia_comp_step_op_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_step_op_lastexc_h20.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_step_op_lastexc_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val excrgboxcomp_stepprog : PatExpr =
    // When the step continues with a program [: $vl2 | $alpha], that program is put in front of
    // $beta at the next position. The right side therefore carries on with $alpha ; $beta under
    // the same $Rely, $Guar and $INV. Because $vl2 occurs twice on the left, the pattern matches
    // only when the inner program uses the same variable list as the outer one.
    Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X [: $vl2 | $alpha])]; $beta] ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X [: $vl2 | $Rely, $Guar, $INV, $alpha ; $beta] ($Phi; $esl))""")
  /**
   * Only the invariant variables need a side parameter; $alpha comes from the match.
   */
  val excrg_box_comp_stepprog_h10 = primr_pmlem("rgboxcomp stepprog", excrgboxcomp_stepprog, sparam_exc_invpd(invmv, invpmv, invdmv));
  /**
   * Rule for the box stepprog lemma.
   */
  val excrg_box_comp_stepprog_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_stepprog_h10.primr_hash,
    excrg_box_comp_stepprog_h10.primr_name,
    p => { val rulearg = excrg_box_comp_stepprog_h10.primr_testfunc.apply(p)
      List((excrg_box_comp_stepprog_h10.primr_name,
        () => {
          excrg_box_comp_stepprog_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the box stepprog lemma.
   */
  def excrg_box_comp_stepprog_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_stepprog_h10.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_stepprog_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /**
   * Diamond form: $alpha ; $beta goes on inside the diamond after \X, with $Run kept.
   */
  private val excrgdiacomp_stepprog : PatExpr =
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X [: $vl2 | $alpha])]; $beta \> ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ; $beta \> ($Phi; $esl))""")
  /**
   * Same invariant side parameter as the box stepprog lemma.
   */
  val excrg_dia_comp_stepprog_h10 = primr_pmlem("rgdiacomp stepprog", excrgdiacomp_stepprog, sparam_exc_invpd(invmv, invpmv, invdmv));
  /**
   * Rule for the diamond stepprog lemma.
   */
  val excrg_dia_comp_stepprog_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_stepprog_h10.primr_hash,
    excrg_dia_comp_stepprog_h10.primr_name,
    p => { val rulearg = excrg_dia_comp_stepprog_h10.primr_testfunc.apply(p)
      List((excrg_dia_comp_stepprog_h10.primr_name,
        () => {
          excrg_dia_comp_stepprog_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the diamond stepprog lemma.
   */
  def excrg_dia_comp_stepprog_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_stepprog_h10.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_stepprog_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val excrgboxcomp_stepprog_dnf : PatExpr =
    // This form wraps the guarantee part as tl-dnf(..., true, \W true), merges the step conditions
    // into one tl-dnf premise, and wraps the continued program as tl-dnf(true, true, \X ...).
    Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X [: $vl2 | $alpha])]; $beta] ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \W true))
               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \X true)
                    -> tl-dnf(true, true, \X [: $vl2 | $Rely, $Guar, $INV, $alpha ; $beta] ($Phi; $esl)))""")
  /**
   * Invariant bindings only, as in the plain stepprog lemma.
   */
  val excrg_box_comp_stepprog_h20 = primr_pmlem("rgboxcomp stepprog dnf", excrgboxcomp_stepprog_dnf, sparam_exc_invpd(invmv, invpmv, invdmv));
  /**
   * Rule for the box stepprog dnf lemma.
   */
  val excrg_box_comp_stepprog_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_stepprog_h20.primr_hash,
    excrg_box_comp_stepprog_h20.primr_name,
    p => { val rulearg = excrg_box_comp_stepprog_h20.primr_testfunc.apply(p)
      List((excrg_box_comp_stepprog_h20.primr_name,
        () => {
          excrg_box_comp_stepprog_h20.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the box stepprog dnf lemma.
   */
  def excrg_box_comp_stepprog_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_stepprog_h20.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_stepprog_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val excrgdiacomp_stepprog_dnf : PatExpr =
    // Diamond dnf form of the program step.
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X [: $vl2 | $alpha])]; $beta \> ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \W true))
               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \X true)
                    -> tl-dnf(true, true, \X \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha ; $beta \> ($Phi; $esl)))""")
  /**
   * Same invariant side parameter as the other stepprog lemmas.
   */
  val excrg_dia_comp_stepprog_h20 = primr_pmlem("rgdiacomp stepprog dnf", excrgdiacomp_stepprog_dnf, sparam_exc_invpd(invmv, invpmv, invdmv));
  /**
   * Rule for the diamond stepprog dnf lemma.
   */
  val excrg_dia_comp_stepprog_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_stepprog_h20.primr_hash,
    excrg_dia_comp_stepprog_h20.primr_name,
    p => { val rulearg = excrg_dia_comp_stepprog_h20.primr_testfunc.apply(p)
      List((excrg_dia_comp_stepprog_h20.primr_name,
        () => {
          excrg_dia_comp_stepprog_h20.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the diamond stepprog dnf lemma.
   */
  def excrg_dia_comp_stepprog_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_stepprog_h20.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_stepprog_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val exclast_rgboxcomp_step : PatExpr =
    // Under last, a box whose step is \X $Phi0 is equivalent to true. The pattern is an
    // implication with last as its premise, and every variable appears on the left, so no side
    // parameter is passed.
    Parse.parse_patexpr("""last -> (    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] ($Phi; $esl) <-> true)""")
  /**
   * prop_primmlem_pre takes only a name and the pattern; the guard last is part of the pattern
   * text.
   */
  val exclastrg_box_comp_step_h10 = prop_primmlem_pre("last rgboxcomp step", exclast_rgboxcomp_step)
  /**
   * Rule for the last box step lemma, in the same test-now, apply-later shape.
   */
  val exclastrg_box_comp_step_h1 = new Tlrule[Tlseq, Tlseq](exclastrg_box_comp_step_h10.primr_hash,
    exclastrg_box_comp_step_h10.primr_name,
    p => { val rulearg = exclastrg_box_comp_step_h10.primr_testfunc.apply(p)
      List((exclastrg_box_comp_step_h10.primr_name,
        () => {
          exclastrg_box_comp_step_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the last box step lemma.
   */
  def exclastrg_box_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = exclastrg_box_comp_step_h10.primr_testfunc.apply(state)
    val rulestate = exclastrg_box_comp_step_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val exclastrgdiacomp_step : PatExpr =
    // Diamond form: under last, the diamond with an \X step is likewise equivalent to true.
    Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> ($Phi; $esl) <-> true)""")
  /**
   * Built the same way as the box form, with no side parameter.
   */
  val exclastrg_dia_comp_step_h10 = prop_primmlem_pre("last rgdiacomp step", exclastrgdiacomp_step)
  /**
   * Rule for the last diamond step lemma.
   */
  val exclastrg_dia_comp_step_h1 = new Tlrule[Tlseq, Tlseq](exclastrg_dia_comp_step_h10.primr_hash,
    exclastrg_dia_comp_step_h10.primr_name,
    p => { val rulearg = exclastrg_dia_comp_step_h10.primr_testfunc.apply(p)
      List((exclastrg_dia_comp_step_h10.primr_name,
        () => {
          exclastrg_dia_comp_step_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the last diamond step lemma.
   */
  def exclastrg_dia_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = exclastrg_dia_comp_step_h10.primr_testfunc.apply(state)
    val rulestate = exclastrg_dia_comp_step_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val excrgboxcomp_step : PatExpr =
    // General step for any $Phi0 after \X. The rest of the step is kept as [PL $Phi0] in front of
    // $beta and checked at the next position, under the same two conjuncts on $Guar, $INVp, $Rely
    // and $INVd as the other step lemmas.
    Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ; $beta] ($Phi; $esl))""")
  /**
   * Invariant bindings only; $Phi0 is matched on the left here.
   */
  val excrg_box_comp_step_h10 = primr_pmlem("rgboxcomp step", excrgboxcomp_step, sparam_exc_invpd(invmv, invpmv, invdmv));
  /**
   * Rule for the general box step lemma.
   */
  val excrg_box_comp_step_h1 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_step_h10.primr_hash,
    excrg_box_comp_step_h10.primr_name,
    p => { val rulearg = excrg_box_comp_step_h10.primr_testfunc.apply(p)
      List((excrg_box_comp_step_h10.primr_name,
        () => {
          excrg_box_comp_step_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the general box step lemma.
   */
  def excrg_box_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_step_h10.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_step_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val excrgdiacomp_step : PatExpr =
    // Diamond form of the general step, with [PL $Phi0] ; $beta kept inside the diamond after \X.
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ; $beta \> ($Phi; $esl))""")
  /**
   * Same invariant side parameter as the box step lemma.
   */
  val excrg_dia_comp_step_h10 = primr_pmlem("rgdiacomp step", excrgdiacomp_step, sparam_exc_invpd(invmv, invpmv, invdmv));
  /**
   * Rule for the general diamond step lemma.
   */
  val excrg_dia_comp_step_h1 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_step_h10.primr_hash,
    excrg_dia_comp_step_h10.primr_name,
    p => { val rulearg = excrg_dia_comp_step_h10.primr_testfunc.apply(p)
      List((excrg_dia_comp_step_h10.primr_name,
        () => {
          excrg_dia_comp_step_h10.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the general diamond step lemma.
   */
  def excrg_dia_comp_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_step_h10.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_step_h10.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val excrgboxcomp_step_dnf : PatExpr =
    // This form of the general step uses the same tl-dnf layout as the stepprog dnf lemma, with
    // [PL $Phi0] ; $beta as the continued program.
    Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \W true))
               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \X true)
                    -> tl-dnf(true, true, \X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ; $beta] ($Phi; $esl)))""")
  /**
   * Invariant bindings only.
   */
  val excrg_box_comp_step_h20 = primr_pmlem("rgboxcomp step dnf", excrgboxcomp_step_dnf, sparam_exc_invpd(invmv, invpmv, invdmv));
  /**
   * Rule for the general box step dnf lemma.
   */
  val excrg_box_comp_step_h2 = new Tlrule[Tlseq, Tlseq](excrg_box_comp_step_h20.primr_hash,
    excrg_box_comp_step_h20.primr_name,
    p => { val rulearg = excrg_box_comp_step_h20.primr_testfunc.apply(p)
      List((excrg_box_comp_step_h20.primr_name,
        () => {
          excrg_box_comp_step_h20.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the general box step dnf lemma.
   */
  def excrg_box_comp_step_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_step_h20.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_step_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val excrgdiacomp_step_dnf : PatExpr =
    // Diamond dnf form of the general step.
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> tl-dnf($Guar and ($INV -> $INVp), true, \W true))
               and (   tl-dnf($tau and $blck and $Guar and $Rely and ($INV -> $INVd), true, \X true)
                    -> tl-dnf(true, true, \X \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ; $beta \> ($Phi; $esl)))""")
  /**
   * Same invariant side parameter as the other general step lemmas.
   */
  val excrg_dia_comp_step_h20 = primr_pmlem("rgdiacomp step dnf", excrgdiacomp_step_dnf, sparam_exc_invpd(invmv, invpmv, invdmv));
  /**
   * Rule for the general diamond step dnf lemma.
   */
  val excrg_dia_comp_step_h2 = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_step_h20.primr_hash,
    excrg_dia_comp_step_h20.primr_name,
    p => { val rulearg = excrg_dia_comp_step_h20.primr_testfunc.apply(p)
      List((excrg_dia_comp_step_h20.primr_name,
        () => {
          excrg_dia_comp_step_h20.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the general diamond step dnf lemma.
   */
  def excrg_dia_comp_step_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_step_h20.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_step_h20.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  /******************************************************************************************************************
  * w-step
  *******************************************************************************************************************/

  private val excrgboxcomp_wstep : PatExpr =
    // A weak-next step \W $Phi0 splits into two copies of the same box joined by and: one with
    // last and one with \X $Phi0 as the third argument. Each copy has the shape of a left side
    // above, so the last lemmas and the step lemmas can take over from here.
    Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \W $Phi0)]; $beta] ($Phi; $esl)
           <->    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)
               and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] ($Phi; $esl)""")
  /**
   * primr_mlem takes no side parameter, because every variable on the right already occurs on the
   * left.
   */
  val excrg_box_comp_wstep_h0 = primr_mlem("rgbox comp wstep", excrgboxcomp_wstep);
  /**
   * Rule for the box wstep lemma; the test runs when the rule is queried, and apply runs in the
   * thunk.
   */
  val excrg_box_comp_wstep_h = new Tlrule[Tlseq, Tlseq](excrg_box_comp_wstep_h0.primr_hash,
    excrg_box_comp_wstep_h0.primr_name,
    p => { val rulearg = excrg_box_comp_wstep_h0.primr_testfunc.apply(p)
      List((excrg_box_comp_wstep_h0.primr_name,
        () => {
          excrg_box_comp_wstep_h0.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the box wstep lemma; it returns the state with the box split into its two
   * copies.
   */
  def excrg_box_comp_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_wstep_h0.primr_testfunc.apply(state)
    val rulestate = excrg_box_comp_wstep_h0.primr_appfunc.apply(state, rulearg)
    rulestate
  }

  private val excrgdiacomp_wstep : PatExpr =
    // Diamond form of the weak-step split, with $Run kept in both copies.
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \W $Phi0)]; $beta \> ($Phi; $esl)
           <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \> ($Phi; $esl)
               and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> ($Phi; $esl)""")
  /**
   * Built without a side parameter, like the box wstep lemma.
   */
  val excrg_dia_comp_wstep_h0 = primr_mlem("rgdia comp wstep", excrgdiacomp_wstep);
  /**
   * Rule for the diamond wstep lemma.
   */
  val excrg_dia_comp_wstep_h = new Tlrule[Tlseq, Tlseq](excrg_dia_comp_wstep_h0.primr_hash,
    excrg_dia_comp_wstep_h0.primr_name,
    p => {val rulearg = excrg_dia_comp_wstep_h0.primr_testfunc.apply(p)
      List((excrg_dia_comp_wstep_h0.primr_name,
        () => {
          excrg_dia_comp_wstep_h0.primr_appfunc.apply(p, rulearg)
        }))});

  /**
   * Direct call for the diamond wstep lemma.
   */
  def excrg_dia_comp_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_wstep_h0.primr_testfunc.apply(state)
    val rulestate = excrg_dia_comp_wstep_h0.primr_appfunc.apply(state, rulearg)
    rulestate
  }
}
