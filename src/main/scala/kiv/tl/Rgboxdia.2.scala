package kiv.tl

import kiv.parser.Parse
import kiv.signature.GlobalSig
import OperatorFct.{primr_mlem, primr_pmlem}
import Param._

/**
 * Rewrite rules for rely-guarantee box ([: ... ]) and diamond (\<: ... \>) formulas whose program
 * is a [PL ...] formula. Each rule is a pair: a lemma built by primr_pmlem or primr_mlem from an
 * equivalence pattern, and a Tlrule wrapping that lemma under the same hash and name.
 */
object Rgboxdia {

/* <: VL | Rely, Guar, INV, Run, [PL ex Phi] :> phi <-> all j. <: VL | Rely, Guar, INV, Run, [PL Phi j] :> phi */

private val parsedvalue5037 = Parse.parse_patexpr("[: $vl2 | [PL $Rely]] and $Guar and $INV and $phi")
/**
 * The pattern strings are ordinary Scala literals, so "\\" reaches the parser as one backslash. A
 * single "\<", "\X", "\F" or "\W" is not a valid Scala escape and would not compile.
 */
private val parsedvalue5036 = Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi] \\> $phi <-> all $vl0. \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] \\> $phi")
/**
 * The quantified $vl and body $Phi on the left reappear as $vl0 and $Phi0 under "all" on the
 * right. sparam_quant gets these four metavariables in that order, together with the extra pattern
 * built just above.
 */
val rg_dia_ex0 = primr_pmlem("rgdia ex", parsedvalue5036,
	sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue5037, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
/**
 * Every Tlrule here has this shape. The test function runs as soon as the rule function is called
 * with a state. Only the application is deferred into the thunk. The result list always holds
 * exactly one alternative, named after the lemma.
 */
val rg_dia_ex = new Tlrule[Tlseq, Tlseq](rg_dia_ex0.primr_hash, rg_dia_ex0.primr_name, state => {
  // This call happens before the list is built, so whatever primr_testfunc does on a state the
  // rule does not fit happens here, not when the thunk is forced.
  val rulearg = rg_dia_ex0.primr_testfunc(state)
  List((rg_dia_ex0.primr_name, () => rg_dia_ex0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL ex Phi] ] phi <-> all j. [: VL | Rely, Guar, INV, [PL Phi j] ] phi */

private val parsedvalue5039 = Parse.parse_patexpr("[: $vl2 | [PL $Rely]] and $Guar and $INV and $phi")
private val parsedvalue5038 = Parse.parse_patexpr("[:     $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi]] $phi\n                               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]] $phi")
/**
 * This takes the same extra pattern as the diamond rule above. That pattern never mentions $Run,
 * since it is written with the box form.
 */
val rg_box_ex0 = primr_pmlem("rgbox ex", parsedvalue5038,
	sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue5039, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
val rg_box_ex = new Tlrule[Tlseq, Tlseq](rg_box_ex0.primr_hash, rg_box_ex0.primr_name, state => {
  val rulearg = rg_box_ex0.primr_testfunc(state)
  List((rg_box_ex0.primr_name, () => rg_box_ex0.primr_appfunc(state, rulearg)))
})

/*  <: VL | Rely, Guar, INV, Run, [PL ex Phi; beta] :> phi
     <-> all j. <: VL | Rely, Guar, INV, Run, [PL Phi j;beta] :> phi
*/

private val parsedvalue5041 = Parse.parse_patexpr("[: $vl2 | [PL $Rely];$beta] and $Guar and $INV and $phi")
/**
 * Only the head [PL ...] in front of "; $beta" is quantified. $beta stays outside the quantifier
 * on both sides.
 */
private val parsedvalue5040 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi]; $beta \\> $phi\n                 <-> all $vl0. \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0];$beta \\> $phi")
/**
 * The extra pattern carries "; $beta" inside the box, unlike the one for the plain ex rules.
 */
val rg_dia_comp_ex0 = primr_pmlem("rgdia comp ex", parsedvalue5040,
	sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue5041, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
val rg_dia_comp_ex = new Tlrule[Tlseq, Tlseq](rg_dia_comp_ex0.primr_hash, rg_dia_comp_ex0.primr_name, state => {
  val rulearg = rg_dia_comp_ex0.primr_testfunc(state)
  List((rg_dia_comp_ex0.primr_name, () => rg_dia_comp_ex0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL ex Phi;beta] ] phi <-> all j. [: VL | Rely, Guar, INV, [PL Phi j;beta] ] phi */

private val parsedvalue5043 = Parse.parse_patexpr("[: $vl2 | [PL $Rely];$beta] and $Guar and $INV and $phi")
private val parsedvalue5042 = Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi];$beta] $phi <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0];$beta] $phi")
val rg_box_comp_ex0 = primr_pmlem("rgbox comp ex", parsedvalue5042,
	sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue5043, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
val rg_box_comp_ex = new Tlrule[Tlseq, Tlseq](rg_box_comp_ex0.primr_hash, rg_box_comp_ex0.primr_name, state => {
  val rulearg = rg_box_comp_ex0.primr_testfunc(state)
  List((rg_box_comp_ex0.primr_name, () => rg_box_comp_ex0.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL tau] :> phi
     <-> (   tau -> ( (Rely and (INVp -> INVd)) -+-> (last :: Phi$ ; (Guar and (INV -> INVp))) )
	  and \F last)
*/

private val parsedvalue5044 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $tau] \\> $phi\n            <-> ($tau -> (($Rely and ($INVp -> $INVd)) -+-> (last :: $Phi; $Guar and ($INV -> $INVp))) and \\F last)")
/**
 * $INVp and $INVd occur only on the right side, so matching the left side cannot bind them.
 * sparam_invpd supplies their metavariables, and sparam_and adds sparam_tau for $tau. The diamond
 * form adds the conjunct "\F last", which the box form further down does not have.
 */
val rg_dia_tau0 = primr_pmlem("rgdia tau", parsedvalue5044,
	sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
		sparam_tau(GlobalSig.taumv)))
val rg_dia_tau = new Tlrule[Tlseq, Tlseq](rg_dia_tau0.primr_hash, rg_dia_tau0.primr_name, state => {
  val rulearg = rg_dia_tau0.primr_testfunc(state)
  List((rg_dia_tau0.primr_name, () => rg_dia_tau0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL tau] ] phi
     <-> ( tau -> ((Rely and (INVp -> INVd)) -+-> (last :: Phi$ ; (Guar and (INV -> INVp)))))
*/

private val parsedvalue5045 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $tau] ] $phi\n            <-> ($tau -> (($Rely and ($INVp -> $INVd)) -+-> (last :: $Phi; $Guar and ($INV -> $INVp))))")
/**
 * This is the same right side as the diamond rule, minus the "\F last" conjunct.
 */
val rg_box_tau0 = primr_pmlem("rgbox tau", parsedvalue5045,
	sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
		sparam_tau(GlobalSig.taumv)))
val rg_box_tau = new Tlrule[Tlseq, Tlseq](rg_box_tau0.primr_hash, rg_box_tau0.primr_name, state => {
  val rulearg = rg_box_tau0.primr_testfunc(state)
  List((rg_box_tau0.primr_name, () => rg_box_tau0.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL tau and Phi2] :> phi <-> (tau -> <: VL | Rely, Guar, INV, Run, [PL Phi2] :> phi) */

private val parsedvalue5046 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $tau and $Phi2] \\> $phi\n            <-> ($tau ->  \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] \\> $phi)")
/**
 * $tau must be the left operand of "and". The mirrored case, with $tau on the right, is con2. Both
 * need only sparam_tau, since no metavariable appears only on the right.
 */
val rg_dia_con10 = primr_pmlem("rgdia con1", parsedvalue5046, sparam_tau(GlobalSig.taumv))
val rg_dia_con1 = new Tlrule[Tlseq, Tlseq](rg_dia_con10.primr_hash, rg_dia_con10.primr_name, state => {
  val rulearg = rg_dia_con10.primr_testfunc(state)
  List((rg_dia_con10.primr_name, () => rg_dia_con10.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL Phi1 and tau] :> phi <-> (tau -> <: VL | Rely, Guar, INV, Run, [PL Phi1] :> phi) */

private val parsedvalue5047 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 and $tau] \\> $phi\n            <-> ($tau ->  \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] \\> $phi)")
/**
 * This is the mirror of con1: $tau is the right operand of "and", and $Phi1 is what remains inside
 * [PL ...].
 */
val rg_dia_con20 = primr_pmlem("rgdia con2", parsedvalue5047, sparam_tau(GlobalSig.taumv))
val rg_dia_con2 = new Tlrule[Tlseq, Tlseq](rg_dia_con20.primr_hash, rg_dia_con20.primr_name, state => {
  val rulearg = rg_dia_con20.primr_testfunc(state)
  List((rg_dia_con20.primr_name, () => rg_dia_con20.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL tau and Phi2] ] phi <-> (tau -> [: VL | Rely, Guar, INV, [PL Phi2] ] phi) */

private val parsedvalue5048 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $tau and $Phi2]] $phi\n            <-> ($tau ->   [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]] $phi)")
val rg_box_con10 = primr_pmlem("rgbox con1", parsedvalue5048, sparam_tau(GlobalSig.taumv))
val rg_box_con1 = new Tlrule[Tlseq, Tlseq](rg_box_con10.primr_hash, rg_box_con10.primr_name, state => {
  val rulearg = rg_box_con10.primr_testfunc(state)
  List((rg_box_con10.primr_name, () => rg_box_con10.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL Phi1 and tau] ] phi <-> (tau ->  [: VL | Rely, Guar, INV, [PL Phi1] ] phi) */

private val parsedvalue5049 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 and $tau]] $phi\n            <-> ($tau ->   [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]] $phi)")
/**
 * This is the box counterpart of rgdia con2, with $tau as the right operand.
 */
val rg_box_con20 = primr_pmlem("rgbox con2", parsedvalue5049, sparam_tau(GlobalSig.taumv))
val rg_box_con2 = new Tlrule[Tlseq, Tlseq](rg_box_con20.primr_hash, rg_box_con20.primr_name, state => {
  val rulearg = rg_box_con20.primr_testfunc(state)
  List((rg_box_con20.primr_name, () => rg_box_con20.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL last] :> Phi <-> (last -> Phi$) */

private val parsedvalue5054 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL last] \\> $Phi\n            <-> (last -> $Phi)")
/**
 * There is no sparam: every metavariable on the right ($Phi) is bound by the left side. Here the
 * post-formula is $Phi, not $phi.
 */
val rg_dia_last0 = primr_mlem("rgdia last", parsedvalue5054)
val rg_dia_last = new Tlrule[Tlseq, Tlseq](rg_dia_last0.primr_hash, rg_dia_last0.primr_name, state => {
  val rulearg = rg_dia_last0.primr_testfunc(state)
  List((rg_dia_last0.primr_name, () => rg_dia_last0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL last] ] Phi <-> (last -> Phi$) */

private val parsedvalue5055 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL last] ] $Phi\n            <-> (last -> $Phi)")
val rg_box_last0 = primr_mlem("rgbox last", parsedvalue5055)
val rg_box_last = new Tlrule[Tlseq, Tlseq](rg_box_last0.primr_hash, rg_box_last0.primr_name, state => {
  val rulearg = rg_box_last0.primr_testfunc(state)
  List((rg_box_last0.primr_name, () => rg_box_last0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL false] ] phi <-> true */

private val parsedvalue5066 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL false] ] $phi\n            <-> true")
/**
 * The right side is plain true. Rely, Guar, INV and the post-formula are all dropped.
 */
val rg_box_false0 = primr_mlem("rgbox false", parsedvalue5066)
val rg_box_false = new Tlrule[Tlseq, Tlseq](rg_box_false0.primr_hash, rg_box_false0.primr_name, state => {
  val rulearg = rg_box_false0.primr_testfunc(state)
  List((rg_box_false0.primr_name, () => rg_box_false0.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL false] :> phi <-> true */

private val parsedvalue5067 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false] \\> $phi\n            <-> true")
/**
 * The same holds for the diamond form: $Run is dropped as well.
 */
val rg_dia_false0 = primr_mlem("rgdia false", parsedvalue5067)
val rg_dia_false = new Tlrule[Tlseq, Tlseq](rg_dia_false0.primr_hash, rg_dia_false0.primr_name, state => {
  val rulearg = rg_dia_false0.primr_testfunc(state)
  List((rg_dia_false0.primr_name, () => rg_dia_false0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL false]; beta ] phi <-> true */

private val parsedvalue5068 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL false]; $beta ] $phi\n            <-> true")
/**
 * In the composed form, $beta is discarded too, because nothing after [PL false] survives.
 */
val rg_box_comp_false0 = primr_mlem("rgbox comp false", parsedvalue5068)
val rg_box_comp_false = new Tlrule[Tlseq, Tlseq](rg_box_comp_false0.primr_hash, rg_box_comp_false0.primr_name, state => {
  val rulearg = rg_box_comp_false0.primr_testfunc(state)
  List((rg_box_comp_false0.primr_name, () => rg_box_comp_false0.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL false]; beta :> phi <-> true */

private val parsedvalue5069 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false]; $beta \\> $phi\n            <-> true")
val rg_dia_comp_false0 = primr_mlem("rgdia comp false", parsedvalue5069)
val rg_dia_comp_false = new Tlrule[Tlseq, Tlseq](rg_dia_comp_false0.primr_hash, rg_dia_comp_false0.primr_name, state => {
  val rulearg = rg_dia_comp_false0.primr_testfunc(state)
  List((rg_dia_comp_false0.primr_name, () => rg_dia_comp_false0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL tl-dnf(tau, blck, last)]; beta] Phi
    <-> (tau0 and blck0 -> [: VL | Rely, Guar, INV, beta] Phi)
*/

private val parsedvalue5070 = Parse.parse_patexpr("   [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] $Phi\n                                     <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)")
/**
 * $tau0 and $blck0 occur only on the right side. sparam_last is the only parameter given them.
 * sparam_stp and sparam_last both receive $tau and $blck.
 */
val rg_box_lastdnf_comp_h10 = primr_pmlem("rgbox lastdnf comp", parsedvalue5070,
   sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), 
		sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
val rg_box_lastdnf_comp_h1 = new Tlrule[Tlseq, Tlseq](rg_box_lastdnf_comp_h10.primr_hash, rg_box_lastdnf_comp_h10.primr_name, state => {
  val rulearg = rg_box_lastdnf_comp_h10.primr_testfunc(state)
  List((rg_box_lastdnf_comp_h10.primr_name, () => rg_box_lastdnf_comp_h10.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL tl-dnf(tau, blck, last)]; beta :> Phi
    <-> (tau0 and blck0 -> <: VL | Rely, Guar, INV, Run, beta :> Phi)
*/

private val parsedvalue5071 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \\> $Phi\n                                     <-> ($tau0 and $blck0 -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi)")
/**
 * This is the diamond counterpart of the rule above. $Run is carried into the remaining program
 * $beta.
 */
val rg_dia_lastdnf_comp_h10 = primr_pmlem("rgdia lastdnf comp", parsedvalue5071,
   sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
         sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
val rg_dia_lastdnf_comp_h1 = new Tlrule[Tlseq, Tlseq](rg_dia_lastdnf_comp_h10.primr_hash, rg_dia_lastdnf_comp_h10.primr_name, state => {
  val rulearg = rg_dia_lastdnf_comp_h10.primr_testfunc(state)
  List((rg_dia_lastdnf_comp_h10.primr_name, () => rg_dia_lastdnf_comp_h10.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL tl-dnf(tau, blck, last)]; beta] Phi
    <-> (   tl-dnf(tau0 and blck0, true, \W true)
 	 -> [: VL | Rely, Guar, INV, beta] Phi)
*/

private val parsedvalue5072 = Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] $Phi\n                         <-> (tl-dnf($tau0 and $blck0, true, \\W true) -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)")
/**
 * This lemma has the same name as rg_box_lastdnf_comp_h10 and takes the same parameters. It
 * differs only in keeping the guard inside tl-dnf(..., true, \W true) instead of a bare
 * conjunction.
 */
val rg_box_lastdnf_comp_h20 = primr_pmlem("rgbox lastdnf comp", parsedvalue5072,
   sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), 
		sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
val rg_box_lastdnf_comp_h2 = new Tlrule[Tlseq, Tlseq](rg_box_lastdnf_comp_h20.primr_hash, rg_box_lastdnf_comp_h20.primr_name, state => {
  val rulearg = rg_box_lastdnf_comp_h20.primr_testfunc(state)
  List((rg_box_lastdnf_comp_h20.primr_name, () => rg_box_lastdnf_comp_h20.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL tl-dnf(tau, blck, last)]; beta :> Phi
    <-> (   tl-dnf(tau0 and blck0, true, \W true)
         -> <: VL | Rely, Guar, INV, Run, beta :> Phi)
*/

private val parsedvalue5073 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \\> $Phi\n                         <-> (tl-dnf($tau0 and $blck0, true, \\W true) -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi)")
/**
 * This has the same name and parameters as rg_dia_lastdnf_comp_h10. The guard is wrapped in
 * tl-dnf(..., true, \W true) here as well.
 */
val rg_dia_lastdnf_comp_h20 = primr_pmlem("rgdia lastdnf comp", parsedvalue5073,
   sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
   sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
val rg_dia_lastdnf_comp_h2 = new Tlrule[Tlseq, Tlseq](rg_dia_lastdnf_comp_h20.primr_hash, rg_dia_lastdnf_comp_h20.primr_name, state => {
  val rulearg = rg_dia_lastdnf_comp_h20.primr_testfunc(state)
  List((rg_dia_lastdnf_comp_h20.primr_name, () => rg_dia_lastdnf_comp_h20.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL tl-dnf(tau, blck, \X last)]; beta] Phi
        <-> ( tau and blck and not last -> Guar and (INV -> INVp) )
       and ( tau and blck and not last and Guar and Rely and (INV -> INVd)
             -> \X [: VL | Rely, Guar, INV, beta] Phi) */

private val parsedvalue5074 = Parse.parse_patexpr(" [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X last)]; $beta] $Phi\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and ($tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd) -> \\X [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)")
/**
 * The name "comp step last" has no rgbox/rgdia prefix, and the diamond rule below uses the same
 * name. The guarantee part holds for a non-last step. The continuation under \X assumes Guar, Rely
 * and INV -> INVd.
 */
val rg_box_comp_step_last_h10 = primr_pmlem("comp step last", parsedvalue5074,
   sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
val rg_box_comp_step_last_h1 = new Tlrule[Tlseq, Tlseq](rg_box_comp_step_last_h10.primr_hash, rg_box_comp_step_last_h10.primr_name, state => {
  val rulearg = rg_box_comp_step_last_h10.primr_testfunc(state)
  List((rg_box_comp_step_last_h10.primr_name, () => rg_box_comp_step_last_h10.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL tl-dnf(tau, blck, \X last)]; beta :> Phi
        <-> ( tau and blck and not last -> Guar and (INV -> INVp) )
       and ( tau and blck and not last and Guar and Rely and (INV -> INVd)
            -> \X <: VL | Rely, Guar, INV, Run, beta :> Phi ) */

private val parsedvalue5075 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X last)]; $beta \\> $Phi\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and ($tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd) -> \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi)")
/**
 * This is the diamond form of the step-last rule. Once the [PL ...] part ends with \X last, only
 * $beta remains after the step.
 */
val rg_dia_comp_step_last_h10 = primr_pmlem("comp step last", parsedvalue5075,
   sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
val rg_dia_comp_step_last_h1 = new Tlrule[Tlseq, Tlseq](rg_dia_comp_step_last_h10.primr_hash, rg_dia_comp_step_last_h10.primr_name, state => {
  val rulearg = rg_dia_comp_step_last_h10.primr_testfunc(state)
  List((rg_dia_comp_step_last_h10.primr_name, () => rg_dia_comp_step_last_h10.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL tl-dnf(tau, blck, \X last)]; beta] Phi
       <->     (tl-dnf(tau and blck, true, \X true) -> Guar and (INV -> INVp))
           and (   tl-dnf(tau and blck, true, \X true) and Guar and Rely and (INV -> INVd)
                -> tl-dnf(true, true, \X [: VL | Rely, Guar, INV, beta] Phi))
*/

private val parsedvalue5076 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X last)]; $beta] $Phi\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> tl-dnf(true, true, \\X [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi))")
/**
 * "not last" from h1 becomes tl-dnf($tau and $blck, true, \X true). The continuation is wrapped in
 * tl-dnf(true, true, \X ...) instead of a bare \X.
 */
val rg_box_comp_step_last_h20 = primr_pmlem("rgbox comp step last", parsedvalue5076,
   sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
val rg_box_comp_step_last_h2 = new Tlrule[Tlseq, Tlseq](rg_box_comp_step_last_h20.primr_hash, rg_box_comp_step_last_h20.primr_name, state => {
  val rulearg = rg_box_comp_step_last_h20.primr_testfunc(state)
  List((rg_box_comp_step_last_h20.primr_name, () => rg_box_comp_step_last_h20.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL tl-dnf(tau, blck, \X last)]; beta :> Phi
       <->     (tl-dnf(tau and blck, true, \X true) -> Guar and (INV -> INVp))
           and (   tl-dnf(tau and blck, true, \X true) and Guar and Rely and (INV -> INVd)
                -> tl-dnf(true, true, \X <: VL | Rely, Guar, INV, Run, beta :> Phi))
*/

private val parsedvalue5077 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X last)]; $beta \\> $Phi\n           <->     (tl-dnf($tau and $blck, true, \\X true) -> $Guar and ($INV -> $INVp))\n               and (   tl-dnf($tau and $blck, true, \\X true) and $Guar and $Rely and ($INV -> $INVd)\n                    -> tl-dnf(true, true, \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi))")
/**
 * This is the diamond counterpart of rg_box_comp_step_last_h2, with the same tl-dnf wrapping of
 * guard and continuation.
 */
val rg_dia_comp_step_last_h20 = primr_pmlem("rgdia comp step last", parsedvalue5077,
   sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
val rg_dia_comp_step_last_h2 = new Tlrule[Tlseq, Tlseq](rg_dia_comp_step_last_h20.primr_hash, rg_dia_comp_step_last_h20.primr_name, state => {
  val rulearg = rg_dia_comp_step_last_h20.primr_testfunc(state)
  List((rg_dia_comp_step_last_h20.primr_name, () => rg_dia_comp_step_last_h20.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL tl-dnf(tau, blck, \X Phi0)]; beta] Phi
        <-> ( tau and blck and not last -> Guar and (INV -> INVp) )
       and ( tau and blck and not last and Guar and Rely and (INV -> INVd)
             -> \X [: VL | Rely, Guar, INV, [PL Phi0] ; beta] Phi) */

private val parsedvalue5078 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta] $Phi\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n                                 -> \\X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ; $beta] $Phi)")
/**
 * Unlike the step-last rules, the rest of the [PL ...] part survives: [PL $Phi0] stays in front of
 * $beta under \X. $INVp and $INVd again come only from sparam_invpd.
 */
val rg_box_comp_step_h10 = primr_pmlem("rgbox comp step", parsedvalue5078,
   sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
val rg_box_comp_step_h1 = new Tlrule[Tlseq, Tlseq](rg_box_comp_step_h10.primr_hash, rg_box_comp_step_h10.primr_name, state => {
  val rulearg = rg_box_comp_step_h10.primr_testfunc(state)
  List((rg_box_comp_step_h10.primr_name, () => rg_box_comp_step_h10.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL tl-dnf(tau, blck, \X Phi0)]; beta :> Phi
        <-> ( tau and blck and not last -> Guar and (INV -> INVp) )
       and ( tau and blck and not last and Guar and Rely and (INV -> INVd)
            -> \X <: VL | Rely, Guar, INV, Run, [PL Phi0] ; beta :> Phi) */

private val parsedvalue5079 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \\X $Phi0)]; $beta \\> $Phi\n                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))\n                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)\n                                 -> \\X \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ; $beta \\> $Phi)")
/**
 * This is the diamond form of rgbox comp step. $Run is kept in the program under \X.
 */
val rg_dia_comp_step_h10 = primr_pmlem("rgdia comp step", parsedvalue5079,
   sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
val rg_dia_comp_step_h1 = new Tlrule[Tlseq, Tlseq](rg_dia_comp_step_h10.primr_hash, rg_dia_comp_step_h10.primr_name, state => {
  val rulearg = rg_dia_comp_step_h10.primr_testfunc(state)
  List((rg_dia_comp_step_h10.primr_name, () => rg_dia_comp_step_h10.primr_appfunc(state, rulearg)))
})

}
