/*
 * Builds rewrite rules that unfold atomic statements and execute await statements inside
 * rely-guarantee box and diamond formulas. Each rule starts from a parsed equivalence pattern,
 * which primr_pmlem or prop_primpmlem_pre turns into a primitive rule together with a parameter
 * function for the pattern variables the left side does not bind. Each primitive rule is then
 * wrapped twice: as a Tlrule offering one named, deferred application, and as a function that
 * tests and applies at once.
 */
package kiv.tl

import kiv.parser.Parse
import kiv.signature.GlobalSig
import Param._
import RGbasic._

import ExcSeqprogs._
import OperatorFct._
import PropSimp._

/**
 * Object vals initialize in textual order, so each pattern val must stay above the rule built from
 * it; read any earlier, it would still be null.
 */
object RGatomic {

  // Unfolds an atomic statement in a rely-guarantee box.
 private val parsedvalue_rgbox_atomic = Parse.parse_patexpr(""" [: $vl2 | $Rely, $Guar, $INV, atomic $phi { $alpha } ] ($Phi0; $esl)
                                                     <-> [: $vl2 | $Rely, $Guar, $INV, if* $phi and \<| $beta \|> true then
                                                                                         choose* $vl with $psi in $parasg
                                                                                       else
                                                                                         pblocked; atomic $phi { $alpha } ] ($Phi0; $esl)""")

  // The right side turns atomic $phi { $alpha } into one step: if $phi holds and $beta can run, it
  // acts through choose* over $vl with $psi and $parasg, otherwise it takes a pblocked step and
  // remains the same atomic statement. $beta, $vl, $psi and $parasg do not occur on the left, so
  // sparam_exc_atomic receives their metavariables along with those of $vl2 and $alpha.
  val excprg_rgbox_atomic_ptl_rule = primr_pmlem("rgbox atomic", parsedvalue_rgbox_atomic,
                                                 sparam_exc_atomic(GlobalSig.vl2mv, GlobalSig.alphamv, GlobalSig.betamv,
                                                                   GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.parasgmv))

  // primr_testfunc runs as soon as the function is called, while primr_appfunc runs only when the
  // thunk is forced, reusing the captured test result instead of matching again.
  val excprg_rgbox_atomic_tl_rule = Tlrule(excprg_rgbox_atomic_ptl_rule.primr_hash, excprg_rgbox_atomic_ptl_rule.primr_name,
                              (state:Tlstate[Tlseq]) => {val rulearg = excprg_rgbox_atomic_ptl_rule.primr_testfunc(state);
                                                  // The list holds exactly one entry, the rule name
                                                  // paired with its deferred application.
                                                  List((excprg_rgbox_atomic_ptl_rule.primr_name,
                                                        () =>  excprg_rgbox_atomic_ptl_rule.primr_appfunc(state, rulearg)))})

  // Same test-then-apply sequence without deferral, returning the rewritten state directly to
  // callers that have already chosen this rule.
  def excprg_rgbox_atomic_fun(state:Tlstate[Tlseq]) = {val rulearg = excprg_rgbox_atomic_ptl_rule.primr_testfunc(state);
                                                val rulestate = excprg_rgbox_atomic_ptl_rule.primr_appfunc(state, rulearg); rulestate}


  // Unfolds an atomic statement in a rely-guarantee diamond.
 private val parsedvalue_rgdia_atomic = Parse.parse_patexpr(""" \<: $vl2 | $Rely, $Guar, $INV, $Run, atomic $phi { $alpha } \> ($Phi0; $esl)
                                                     <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, if* $phi and \<| $beta \|> true then
                                                                                                choose* $vl with $psi in $parasg
                                                                                              else
                                                                                                pblocked; atomic $phi { $alpha } \> ($Phi0; $esl)""")

 /**
  * Differs from the box version only by $Run between $INV and the program on both sides; the
  * parameter function is the same.
  */
 val excprg_rgdia_atomic_ptl_rule = primr_pmlem("rgdia atomic", parsedvalue_rgdia_atomic,
                                                 sparam_exc_atomic(GlobalSig.vl2mv, GlobalSig.alphamv, GlobalSig.betamv,
                                                                   GlobalSig.vlmv, GlobalSig.psimv, GlobalSig.parasgmv))

  // Wrapped like the box atomic rule: test on call, application on forcing the thunk.
  val excprg_rgdia_atomic_tl_rule = Tlrule(excprg_rgdia_atomic_ptl_rule.primr_hash, excprg_rgdia_atomic_ptl_rule.primr_name,
                              (state:Tlstate[Tlseq]) => {val rulearg = excprg_rgdia_atomic_ptl_rule.primr_testfunc(state);
                                                  List((excprg_rgdia_atomic_ptl_rule.primr_name,
                                                        () =>  excprg_rgdia_atomic_ptl_rule.primr_appfunc(state, rulearg)))})

  // Immediate test and application of the diamond atomic rule.
  def excprg_rgdia_atomic_fun(state:Tlstate[Tlseq]) = {val rulearg = excprg_rgdia_atomic_ptl_rule.primr_testfunc(state);
                                                val rulestate = excprg_rgdia_atomic_ptl_rule.primr_appfunc(state, rulearg); rulestate}


// Executes an await statement in a rely-guarantee box.
private val parsedvalue5156 = Parse.parse_patexpr(
  """[: $vl2 | $Rely, $Guar, $INV, await $phi] ($Phi; $esl)
            <-> $Exc(    ($phi and last and not lastexc() -> $Phi)
                     and (   not $phi and $tau0 and not last and blocked
                          ->     $Guar and ($INV -> $INVp)
                             and (   $Rely and ($INV -> $INVd)
                                  -> \X [: $vl2 | $Rely, $Guar, $INV, await $phi] ($Phi; $esl))))""")

/**
 * Worked case: if $phi is false and the run is not last, the first conjunct holds vacuously and
 * the second demands a blocked step meeting $Guar and $INV -> $INVp, plus, when the environment
 * meets $Rely and $INV -> $INVd, the same box again after \X. $INVp, $INVd, $tau0 and $Exc appear
 * only on the right; sparam_seq chains their parameter functions.
 */
val excrg_box_awt0 = primr_pmlem("rgbox awt",parsedvalue5156,
                                        sparam_seq(sparam_and(sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),sparam_eqlist(GlobalSig.vl2mv,GlobalSig.tau0mv)),
                                                   sparam_exc_bxp_esl(GlobalSig.vl2mv, GlobalSig.phimv, GlobalSig.relymv,
                                                        GlobalSig.guarmv, GlobalSig.invmv, GlobalSig.eslmv, GlobalSig.Excmv)))

/**
 * The test result is captured in the closure, so the later application works on the same match.
 */
val excrg_box_awt = Tlrule(excrg_box_awt0.primr_hash, excrg_box_awt0.primr_name,
                              (state:Tlstate[Tlseq]) => {val rulearg = excrg_box_awt0.primr_testfunc(state);
                                                  List((excrg_box_awt0.primr_name,
                                                        () =>  excrg_box_awt0.primr_appfunc(state, rulearg)))})

  // Applies the box await rule immediately and returns the resulting state.
  def excrg_box_awt_fun(state:Tlstate[Tlseq]) = {val rulearg = excrg_box_awt0.primr_testfunc(state);
                                                val rulestate = excrg_box_awt0.primr_appfunc(state, rulearg); rulestate}


// Executes an await statement in a rely-guarantee diamond.
private val parsedvalue5157 = Parse.parse_patexpr(
  """\<: $vl2 | $Rely, $Guar, $INV, $Run, await $phi \> ($Phi; $esl)
            <-> $Exc(    ($phi and last and not lastexc() -> $Phi)
                     and (   not $phi and $tau0 and not last and blocked
                          ->    $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd)
                             -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, await $phi \> ($Phi; $esl))))""")

/**
 * As in the box await rule, the termination case needs phi and last together with the not
 * lastexc() condition.
 */
val excrg_dia_awt0 = primr_pmlem("rgdia awt",parsedvalue5157,
                                        sparam_seq(sparam_and(sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),sparam_eqlist(GlobalSig.vl2mv,GlobalSig.tau0mv)),
                                                   sparam_exc_bxp_esl(GlobalSig.vl2mv, GlobalSig.phimv, GlobalSig.relymv,
                                                        GlobalSig.guarmv, GlobalSig.invmv, GlobalSig.eslmv, GlobalSig.Excmv)))

/**
 * Built exactly like the box await wrapper.
 */
val excrg_dia_awt = Tlrule(excrg_dia_awt0.primr_hash, excrg_dia_awt0.primr_name,
                              (state:Tlstate[Tlseq]) => {val rulearg = excrg_dia_awt0.primr_testfunc(state);
                                                  List((excrg_dia_awt0.primr_name,
                                                        () =>  excrg_dia_awt0.primr_appfunc(state, rulearg)))})

  def excrg_dia_awt_fun(state:Tlstate[Tlseq]) = {val rulearg = excrg_dia_awt0.primr_testfunc(state);
                                                val rulestate = excrg_dia_awt0.primr_appfunc(state, rulearg); rulestate}


// An await statement in a rely-guarantee box in the last state.
private val parsedvalue5160 = Parse.parse_patexpr(
  """last -> ([: $vl2 | $Rely, $Guar, $INV, await $phi] ($Phi; $esl) <-> ($chi and $phi -> $Phi))""")

/**
 * Built with prop_primpmlem_pre, and its equivalence holds only under last: there the box reduces
 * to $chi and $phi implying $Phi, dropping $Rely, $Guar, $INV and $esl. $chi is absent from the
 * left side; sparam_exc_bxp_delta receives the metavariables of $phi and $chi.
 */
val excrg_box_last_awt0 = prop_primpmlem_pre("rgbox last await",parsedvalue5160,
                                        sparam_exc_bxp_delta(GlobalSig.phimv, GlobalSig.chimv))

/**
 * Same eager test and deferred application as the other wrappers.
 */
val excrg_box_last_awt = Tlrule(excrg_box_last_awt0.primr_hash, excrg_box_last_awt0.primr_name,
                              (state:Tlstate[Tlseq]) => {val rulearg = excrg_box_last_awt0.primr_testfunc(state);
                                                  List((excrg_box_last_awt0.primr_name,
                                                        () =>  excrg_box_last_awt0.primr_appfunc(state, rulearg)))})

  // Direct application of the last-state box await rule.
  def excrg_box_last_awt_fun(state:Tlstate[Tlseq]) = {val rulearg = excrg_box_last_awt0.primr_testfunc(state);
                                                val rulestate = excrg_box_last_awt0.primr_appfunc(state, rulearg); rulestate}


// An await statement in a rely-guarantee diamond in the last state.
private val parsedvalue5161 = Parse.parse_patexpr(
  """last ->(\<: $vl2 | $Rely, $Guar, $INV, $Run, await $phi \> ($Phi; $esl) <-> ($chi and $phi -> $Phi))""")

/**
 * With $Run it reduces to the same right side as the box rule, so in a last state box and diamond
 * await yield the same formula.
 */
val excrg_dia_last_awt0 = prop_primpmlem_pre("rgdia last await",parsedvalue5161,
                                        sparam_exc_bxp_delta(GlobalSig.phimv, GlobalSig.chimv))

val excrg_dia_last_awt = Tlrule(excrg_dia_last_awt0.primr_hash, excrg_dia_last_awt0.primr_name,
                              (state:Tlstate[Tlseq]) => {val rulearg = excrg_dia_last_awt0.primr_testfunc(state);
                                                  List((excrg_dia_last_awt0.primr_name,
                                                        () =>  excrg_dia_last_awt0.primr_appfunc(state, rulearg)))})

  // Direct application of the last-state diamond await rule.
  def excrg_dia_last_awt_fun(state:Tlstate[Tlseq]) = {val rulearg = excrg_dia_last_awt0.primr_testfunc(state);
                                                val rulestate = excrg_dia_last_awt0.primr_appfunc(state, rulearg); rulestate}

}
