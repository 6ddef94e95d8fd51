/*
 * Builds rewrite rules for rely-guarantee box and diamond formulas whose program is a while loop,
 * a while* loop or a star iteration, each from a parsed equivalence pattern. Each pattern becomes
 * a primitive lemma via primr_pmlem or prop_primmlem_pre. Each lemma is then exposed twice: as a
 * Tlrule offering one named alternative that is applied lazily, and as a _fun method that applies
 * it at once. In both forms primr_testfunc runs first on the state, and its result is handed to
 * primr_appfunc, so the two calls must stay paired and in that order. The object's vals are
 * initialized in textual order, so each pattern must be declared above the lemma that reads it.
 */
package kiv.tl

import kiv.mvmatch.PatExpr
import kiv.parser.Parse
import kiv.signature.GlobalSig.{Excmv, bigphi0mv, bigphimv, eslmv, guarmv, invmv, phimv, relymv, vl2mv}
import kiv.tl.OperatorFct.primr_pmlem
import PropSimp.prop_primmlem_pre
import RGbasic.{sparam_exc_bxp_esl, sparam_exc_phi_esl}

object RGwhilepstar {
  // Rules for while and pstar operator.
  private val parsedvalue5122 : PatExpr =
    // Unfolds the loop once under $Exc. If $phi holds, a skip step is put before the body and the
    // loop; otherwise only skip remains. The same $Phi and $esl appear on both sides.
    Parse.parse_patexpr ("""    [: $vl2 | $Rely, $Guar, $INV, while $phi do $alpha] ($Phi; $esl)
            <-> $Exc(   $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $alpha; while $phi do $alpha] ($Phi; $esl)
                     or not $phi and [: $vl2 | $Rely, $Guar, $INV, skip] ($Phi; $esl))""")
  /**
   * The metavariables passed to sparam_exc_bxp_esl are ones bound on the pattern's left side, plus
   * $Exc, which appears only on the right side.
   */
  val excrg_box_whl0 = primr_pmlem ("rgbox whl",
    parsedvalue5122,
    sparam_exc_bxp_esl (vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))
  /**
   * The test function runs as soon as the rule is offered for a state. The thunk delays
   * primr_appfunc until the alternative is chosen, then reuses the rulearg computed here. The list
   * has exactly one entry.
   */
  val excrg_box_whl = new Tlrule[Tlseq, Tlseq] (excrg_box_whl0.primr_hash, excrg_box_whl0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = excrg_box_whl0.primr_testfunc (state)
      List((excrg_box_whl0.primr_name, () => excrg_box_whl0.primr_appfunc (state, rulearg)))
    })
  /**
   * Eager counterpart of excrg_box_whl: it tests and applies in one call and returns the rewritten
   * state directly.
   */
  def excrg_box_whl_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_whl0.primr_testfunc (state)
    val rulestate = excrg_box_whl0.primr_appfunc (state, rulearg)
    rulestate
  }

  private val parsedvalue5123 : PatExpr =
    Parse.parse_patexpr ("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, while $phi do $alpha \> ($Phi; $esl)
            <-> $Exc(   $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $alpha; while $phi do $alpha \> ($Phi; $esl)
                     or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> ($Phi; $esl))""")
  val excrg_dia_whl0 = primr_pmlem ("rgdia whl",
    parsedvalue5123,
    sparam_exc_bxp_esl (vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))
  val excrg_dia_whl = new Tlrule[Tlseq, Tlseq] (excrg_dia_whl0.primr_hash, excrg_dia_whl0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = excrg_dia_whl0.primr_testfunc (state)
      List((excrg_dia_whl0.primr_name, () => excrg_dia_whl0.primr_appfunc (state, rulearg)))
    })
  def excrg_dia_whl_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_whl0.primr_testfunc (state)
    val rulestate = excrg_dia_whl0.primr_appfunc (state, rulearg)
    rulestate
  }

  // Lemmas for while in the last state.

  private val parsedvalue5126 : PatExpr = Parse.parse_patexpr (
    """last -> ([: $vl2 | $Rely, $Guar, $INV, while $phi do $alpha] ($Phi; $esl) <-> true)""")
  /**
   * Uses prop_primmlem_pre with no sparam function. The pattern is an implication whose premise
   * last guards the rewrite of the whole box formula to true.
   */
  val excrg_box_last_whl0 = prop_primmlem_pre ("rgbox last while", parsedvalue5126)
  val excrg_box_last_whl = new Tlrule[Tlseq, Tlseq] (excrg_box_last_whl0.primr_hash, excrg_box_last_whl0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = excrg_box_last_whl0.primr_testfunc (state)
      List((excrg_box_last_whl0.primr_name, () => excrg_box_last_whl0.primr_appfunc (state, rulearg)))
    })
  def excrg_box_last_whl_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_last_whl0.primr_testfunc (state)
    val rulestate = excrg_box_last_whl0.primr_appfunc (state, rulearg)
    rulestate
  }

  private val parsedvalue5127 : PatExpr = Parse.parse_patexpr (
    """last ->(\<: $vl2 | $Rely, $Guar, $INV, $Run, while $phi do $alpha \> ($Phi; $esl) <-> true)""")
  val excrg_dia_last_whl0 = prop_primmlem_pre ("rgdia last while", parsedvalue5127)
  val excrg_dia_last_whl = new Tlrule[Tlseq, Tlseq] (excrg_dia_last_whl0.primr_hash, excrg_dia_last_whl0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = excrg_dia_last_whl0.primr_testfunc (state)
      List((excrg_dia_last_whl0.primr_name, () => excrg_dia_last_whl0.primr_appfunc (state, rulearg)))
    })
  def excrg_dia_last_whl_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_last_whl0.primr_testfunc (state)
    val rulestate = excrg_dia_last_whl0.primr_appfunc (state, rulearg)
    rulestate
  }


  // Rules for while* and for star (iterated sequential composition).

  private val parsedvalue5128 : PatExpr =
    // Unlike the plain while rule, the body runs as a single non-final step [PL not last and [:
    // $vl2 | $alpha]]. The exit branch requires last, not lastexc() and $Phi instead of continuing
    // with skip.
    Parse.parse_patexpr ("""    [: $vl2 | $Rely, $Guar, $INV, while* $phi do $alpha] ($Phi; $esl)
            <-> $Exc(   $phi and [: $vl2 | $Rely, $Guar, $INV, [PL not last and [: $vl2 | $alpha]]; while* $phi do $alpha] ($Phi; $esl)
                     or not $phi and last and not lastexc() and $Phi)""")
  val excrg_box_itlwhl0 = primr_pmlem ("rgbox itlwhl",
    parsedvalue5128,
    sparam_exc_bxp_esl (vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))
  val excrg_box_itlwhl = new Tlrule[Tlseq, Tlseq] (excrg_box_itlwhl0.primr_hash, excrg_box_itlwhl0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = excrg_box_itlwhl0.primr_testfunc (state)
      List((excrg_box_itlwhl0.primr_name, () => excrg_box_itlwhl0.primr_appfunc (state, rulearg)))
    })
  def excrg_box_itlwhl_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_itlwhl0.primr_testfunc (state)
    val rulestate = excrg_box_itlwhl0.primr_appfunc (state, rulearg)
    rulestate
  }

  private val parsedvalue5129 : PatExpr =
    // The diamond exit branch asks only for last and $Phi. It has no not lastexc() conjunct, in
    // contrast to the box variant excrg_box_itlwhl.
    Parse.parse_patexpr ("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, while* $phi do $alpha \> ($Phi; $esl)
            <-> $Exc(   $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL not last and [: $vl2 | $alpha]]; while* $phi do $alpha \> ($Phi; $esl)
                     or not $phi and last and $Phi)""")
  val excrg_dia_itlwhl0 = primr_pmlem ("rgdia itlwhl",
    parsedvalue5129,
    sparam_exc_bxp_esl (vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))
  val excrg_dia_itlwhl = new Tlrule[Tlseq, Tlseq] (excrg_dia_itlwhl0.primr_hash, excrg_dia_itlwhl0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = excrg_dia_itlwhl0.primr_testfunc (state)
      List((excrg_dia_itlwhl0.primr_name, () => excrg_dia_itlwhl0.primr_appfunc (state, rulearg)))
    })
  def excrg_dia_itlwhl_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_itlwhl0.primr_testfunc (state)
    val rulestate = excrg_dia_itlwhl0.primr_appfunc (state, rulearg)
    rulestate
  }

  private val parsedvalue5152 : PatExpr =
    // Splits off one iteration of $alpha that must not end the run, and adds a separate conjunct
    // for termination: if the run is last and not lastexc(), $Phi0 must hold. $Phi0 occurs only on
    // the right side.
    Parse.parse_patexpr ("""    [: $vl2 | $Rely, $Guar, $INV, {$alpha} star] ($Phi; $esl)
                <->    [: $vl2 | $Rely, $Guar, $INV, [PL [: $vl2 | $alpha] and not last]; {$alpha} star] ($Phi; $esl)
                    and (last and not lastexc() -> $Phi0)""")
  /**
   * sparam_exc_phi_esl is given $Phi, $esl and $Phi0, which covers the right-side $Phi0 that the
   * left side does not bind. The rely, guarantee and invariant metavariables are not passed here,
   * unlike in the while rules.
   */
  val excrg_box_pstar0 = primr_pmlem ("rgbox pstar",
    parsedvalue5152,
    sparam_exc_phi_esl (bigphimv, eslmv, bigphi0mv))
  val excrg_box_pstar = new Tlrule[Tlseq, Tlseq] (excrg_box_pstar0.primr_hash, excrg_box_pstar0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = excrg_box_pstar0.primr_testfunc (state)
      List((excrg_box_pstar0.primr_name, () => excrg_box_pstar0.primr_appfunc (state, rulearg)))
    })
  def excrg_box_pstar_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_pstar0.primr_testfunc (state)
    val rulestate = excrg_box_pstar0.primr_appfunc (state, rulearg)
    rulestate
  }

  private val parsedvalue5153 : PatExpr =
    // The diamond star form requires $Phi0 whenever last holds, without the lastexc() condition of
    // the box form.
    Parse.parse_patexpr ("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, {$alpha} star \> ($Phi; $esl)
                <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL [: $vl2 | $alpha] and not last]; {$alpha} star \> ($Phi; $esl)
                   and (last -> $Phi0)""")
  val excrg_dia_pstar0 = primr_pmlem ("rgdia pstar",
    parsedvalue5153,
    sparam_exc_phi_esl (bigphimv, eslmv, bigphi0mv))
  val excrg_dia_pstar = new Tlrule[Tlseq, Tlseq] (excrg_dia_pstar0.primr_hash, excrg_dia_pstar0.primr_name,
    (state : Tlstate[Tlseq]) => {
      val rulearg = excrg_dia_pstar0.primr_testfunc (state)
      List((excrg_dia_pstar0.primr_name, () => excrg_dia_pstar0.primr_appfunc (state, rulearg)))
    })
  /**
   * Like the other _fun methods, this applies the lemma at once and does not offer a named
   * alternative for selection.
   */
  def excrg_dia_pstar_fun (state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_pstar0.primr_testfunc (state)
    val rulestate = excrg_dia_pstar0.primr_appfunc (state, rulearg)
    rulestate
  }
}
