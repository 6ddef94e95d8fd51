package kiv.tl

import kiv.parser.Parse
import kiv.signature.{GlobalSig, MVentry}

import kiv.tl.PropSimp._
object Rgboxdia {
/**
 * The patterns are parsed once, when Rgboxdia is first accessed. A syntax error in any of them
 * makes the whole object fail to initialize, not just that one rule. Triple quotes keep
 * backslashes literal, so \< and \G reach the parser unchanged.
 */
private val parsedvalue5112 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha else $beta] $Phi
                  <-> $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $alpha] $Phi or not $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $beta] $Phi""")
/**
 * Diamond form of the if rule. It carries the extra $Run component, and every dia pattern below
 * has one slot more than its box counterpart.
 */
private val parsedvalue5113 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, if $phi then $alpha else $beta \> $Phi
                  <-> $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $alpha \> $Phi or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $beta \> $Phi""")
/**
 * When last holds, the rg-box formula is rewritten to true. Because this rule is built with
 * prop_primmlem_pre rather than primr_mlem, last acts as a precondition of the lemma and is not
 * part of the matched equivalence.
 */
private val parsedvalue5116 = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha else $beta] $Phi <-> true)""")
private val parsedvalue5117 = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar,  $INV, $Run, if $phi then $alpha else $beta \> $Phi <-> true)""")
/**
 * Same case split as the if rule, but without the leading skip. The branch runs in the same step
 * as the test, which is the only difference from rgbox if.
 */
private val parsedvalue5118 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, if* $phi then $alpha else $beta] $Phi
                  <-> $phi and [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi or not $phi and [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi""")
private val parsedvalue5119 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, if* $phi then $alpha else $beta \> $Phi
                  <-> $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi""")
/**
 * Unfolds one iteration. The skip uses one step for the test, then $alpha runs and is followed by
 * the same loop again, so each application unfolds exactly once. The exit case is a single skip
 * step, not an immediate end.
 */
private val parsedvalue5122 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, while $phi do $alpha] $Phi
            <->    $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $alpha; while $phi do $alpha] $Phi
                or not $phi and [: $vl2 | $Rely, $Guar, $INV, skip] $Phi""")
private val parsedvalue5123 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, while $phi do $alpha \> $Phi
            <->    $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $alpha; while $phi do $alpha \> $Phi
                or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> $Phi""")
private val parsedvalue5126 = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, while $phi do $alpha] $Phi <-> true)""")
private val parsedvalue5127 = Parse.parse_patexpr("""last ->(\<: $vl2 | $Rely, $Guar, $INV, $Run, while $phi do $alpha \> $Phi <-> true)""")
/**
 * Unlike the while rule, the exit case needs no step: it requires last and $Phi directly. The
 * bracketed PL formula forces the first part to take at least one step (not last) and to behave as
 * $alpha.
 */
private val parsedvalue5128 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, while* $phi do $alpha] $Phi
            <->    $phi and [: $vl2 | $Rely, $Guar, $INV, [PL not last and [: $vl2 | $alpha]]; while* $phi do $alpha] $Phi
                or not $phi and last and $Phi""")
private val parsedvalue5129 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, while* $phi do $alpha \> $Phi
            <->    $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL not last and [: $vl2 | $alpha]]; while* $phi do $alpha \> $Phi
                or not $phi and last and $Phi""")
/**
 * let* binds the declarations without a step. $tau describes the initial values of the new
 * variables $vl, and \G $tau1 states a condition that holds throughout. $beta and $vl1 are the
 * body and frame after renaming.
 */
private val parsedvalue5132 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, let* $vdl in $alpha] $Phi
                             <-> all $vl. $tau and \G $tau1 -> [: $vl1 | $Rely, $Guar, $INV, $beta] $Phi""")
private val parsedvalue5134 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl in $alpha \> $Phi
                             <-> all $vl. $tau and \G $tau1 -> \<: $vl1 | $Rely, $Guar, $INV, $Run, $beta \> $Phi""")
/**
 * Same as let*, but the body is prefixed by skip, so binding the variables takes one step.
 */
private val parsedvalue4132 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, let $vdl in $alpha] $Phi
                             <-> all $vl. $tau and \G $tau1 -> [: $vl1 | $Rely, $Guar, $INV, skip;$beta] $Phi""")
private val parsedvalue4134 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, let $vdl in $alpha \> $Phi
                             <-> all $vl. $tau and \G $tau1 -> \<: $vl1 | $Rely, $Guar, $INV, $Run, skip;$beta \> $Phi""")
private val parsedvalue4216 = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, let $vdl in $alpha] $Phi <-> true)""")
private val parsedvalue3216 = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, let $vdl in $alpha \> $Phi <-> true)""")
/**
 * Two conjuncts: a let* that picks values satisfying $psi before running $alpha, and an
 * implication covering the case where no values satisfy $psi, in which $beta runs instead. Both
 * must be proved.
 */
private val parsedvalue5140 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, choose* $vl with $psi in $alpha ifnone $beta] $Phi
                       <->    [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $psi and [: $vl2 | $alpha]]] $Phi
                           and ((not ex $vl. $psi) -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)""")
private val parsedvalue5141 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $psi in $alpha ifnone $beta \> $Phi
                       <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $psi and [: $vl2 | $alpha]] \> $Phi
                           and ((not ex $vl. $psi) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi)""")
/**
 * Choose in front of a sequential composition. The let* replaces only the braced choose, and
 * $alpha2 stays after it.
 */
private val parsedvalue5142 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, {choose* $vl with $psi in $alpha ifnone $beta}; $alpha2] $Phi
                       <->    [: $vl2 | $Rely, $Guar, $INV, {let* $vdl0 in [PL $psi and [: $vl2 | $alpha]]}; $alpha2] $Phi
                           and ((not ex $vl. $psi) -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)""")
private val parsedvalue5144 = Parse.parse_patexpr("""     [: $vl2 | $Rely, $Guar, $INV, choose* $vl with $psi in $alpha] $Phi
        <-> [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $psi and [: $vl2 | $alpha]]] $Phi""")
/**
 * Without an ifnone branch, the diamond form adds ex $vl. $psi as a separate conjunct, so some
 * choice must exist. The box form (above) has no such conjunct.
 */
private val parsedvalue5145 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $psi in $alpha \> $Phi
                   <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $psi and [: $vl2 | $alpha]] \> $Phi
                       and ex $vl. $psi""")
/**
 * Non-starred choose: each branch gets a leading skip, so the choice itself takes one step. This
 * mirrors how let differs from let*.
 */
private val parsedvalue2140 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, choose $vl with $psi in $alpha ifnone $beta] $Phi
                       <->    [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]]] $Phi
                           and ((not ex $vl. $psi) -> [: $vl2 | $Rely, $Guar, $INV, skip;$beta] $Phi)""")
private val parsedvalue2141 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $psi in $alpha ifnone $beta \> $Phi
                       <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]] \> $Phi
                           and ((not ex $vl. $psi) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, skip;$beta \> $Phi)""")
private val parsedvalue2144 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, choose $vl with $psi in $alpha] $Phi
                   <->    [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]]] $Phi""")
private val parsedvalue2145 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $psi in $alpha \> $Phi
                   <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]] \> $Phi
                       and ex $vl. $psi""")
val rg_dia_last_abort: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_last_abort0.primr_hash,
                                                          rg_dia_last_abort0.primr_name,state => {val rulearg = rg_dia_last_abort0.primr_testfunc.apply(state);
                                                                                                  List((rg_dia_last_abort0.primr_name,() => rg_dia_last_abort0.primr_appfunc.apply(state,rulearg)))})
/**
 * Rule objects are vals of this object and are built in textual order. Each Primtlrule must stay
 * above the wrapper that reads it: a forward reference inside an object sees null during
 * initialization.
 */
val rg_box_if0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_mlem("rgbox if", parsedvalue5112)
/**
 * Applicability is tested eagerly: testfunc runs as soon as the rule is offered a state, and its
 * result is computed once and kept. Only the apply step is deferred, in a thunk paired with the
 * rule name, so nothing is rewritten until that thunk is forced. The list always has exactly one
 * entry. Every wrapper below repeats this shape for its own Primtlrule.
 */
val rg_box_if: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_if0.primr_hash,
                                                  rg_box_if0.primr_name,state => {val rulearg = rg_box_if0.primr_testfunc.apply(state);
                                                                                  List((rg_box_if0.primr_name,() => rg_box_if0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_if0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_mlem("rgdia if", parsedvalue5113)
val rg_dia_if: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_if0.primr_hash,
                                                  rg_dia_if0.primr_name,state => {val rulearg = rg_dia_if0.primr_testfunc.apply(state);
                                                                                  List((rg_dia_if0.primr_name,() => rg_dia_if0.primr_appfunc.apply(state,rulearg)))})
val rg_box_last_if0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 // Guarded by last, like the other last rules: the rule only fires when last can be established,
 // and then the formula becomes true.
 prop_primmlem_pre("rgbox last if", parsedvalue5116)
val rg_box_last_if: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_last_if0.primr_hash,
                                                       rg_box_last_if0.primr_name,state => {val rulearg = rg_box_last_if0.primr_testfunc.apply(state);
                                                                                            List((rg_box_last_if0.primr_name,() => rg_box_last_if0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_last_if0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 prop_primmlem_pre("rgdia last if", parsedvalue5117)
val rg_dia_last_if: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_last_if0.primr_hash,
                                                       rg_dia_last_if0.primr_name,state => {val rulearg = rg_dia_last_if0.primr_testfunc.apply(state);
                                                                                            List((rg_dia_last_if0.primr_name,() => rg_dia_last_if0.primr_appfunc.apply(state,rulearg)))})
val rg_box_itlif0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_mlem("rgbox itlif", parsedvalue5118)
val rg_box_itlif: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_itlif0.primr_hash,
                                                     rg_box_itlif0.primr_name,state => {val rulearg = rg_box_itlif0.primr_testfunc.apply(state);
                                                                                        List((rg_box_itlif0.primr_name,() => rg_box_itlif0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_itlif0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_mlem("rgdia itlif", parsedvalue5119)
val rg_dia_itlif: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_itlif0.primr_hash,
                                                     rg_dia_itlif0.primr_name,state => {val rulearg = rg_dia_itlif0.primr_testfunc.apply(state);
                                                                                        List((rg_dia_itlif0.primr_name,() => rg_dia_itlif0.primr_appfunc.apply(state,rulearg)))})
val rg_box_whl0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_mlem("rgbox whl",parsedvalue5122)
val rg_box_whl: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_whl0.primr_hash,
                                                   rg_box_whl0.primr_name,state => {val rulearg = rg_box_whl0.primr_testfunc.apply(state);
                                                                                    List((rg_box_whl0.primr_name,() => rg_box_whl0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_whl0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_mlem("rgdia whl", parsedvalue5123)
val rg_dia_whl: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_whl0.primr_hash,
                                                   rg_dia_whl0.primr_name,state => {val rulearg = rg_dia_whl0.primr_testfunc.apply(state);
                                                                                    List((rg_dia_whl0.primr_name,() => rg_dia_whl0.primr_appfunc.apply(state,rulearg)))})
val rg_box_last_whl0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 prop_primmlem_pre("rgbox last while", parsedvalue5126)
val rg_box_last_whl: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_last_whl0.primr_hash,
                                                        rg_box_last_whl0.primr_name,state => {val rulearg = rg_box_last_whl0.primr_testfunc.apply(state);
                                                                                              List((rg_box_last_whl0.primr_name,() => rg_box_last_whl0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_last_whl0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 prop_primmlem_pre("rgdia last while", parsedvalue5127)
val rg_dia_last_whl: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_last_whl0.primr_hash,
                                                        rg_dia_last_whl0.primr_name,state => {val rulearg = rg_dia_last_whl0.primr_testfunc.apply(state);
                                                                                              List((rg_dia_last_whl0.primr_name,() => rg_dia_last_whl0.primr_appfunc.apply(state,rulearg)))})
val rg_box_itlwhl0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_mlem("rgbox itlwhl", parsedvalue5128)
val rg_box_itlwhl: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_itlwhl0.primr_hash,
                                                      rg_box_itlwhl0.primr_name,state => {val rulearg = rg_box_itlwhl0.primr_testfunc.apply(state);
                                                                                          List((rg_box_itlwhl0.primr_name,() => rg_box_itlwhl0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_itlwhl0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_mlem("rgdia itlwhl", parsedvalue5129)
val rg_dia_itlwhl: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_itlwhl0.primr_hash,
                                                      rg_dia_itlwhl0.primr_name,state => {val rulearg = rg_dia_itlwhl0.primr_testfunc.apply(state);
                                                                                          List((rg_dia_itlwhl0.primr_name,() => rg_dia_itlwhl0.primr_appfunc.apply(state,rulearg)))})
val rg_box_itllet0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 // The right-hand side uses $vl, $tau, $vl1, $beta and $tau1, which do not occur on the left and
 // so cannot come from matching. The third argument computes them from the matched let. The same
 // metavariable list is passed to all four let rules, so a pattern that renames one of these
 // variables must also change the list.
 OperatorFct.primr_pmlem("rgbox let*", parsedvalue5132, Seqprogs.sparam_anylet (GlobalSig.vdlmv,GlobalSig.vl2mv,GlobalSig.alphamv,GlobalSig.vlmv,GlobalSig.taumv,GlobalSig.vl1mv,GlobalSig.betamv,GlobalSig.tau1mv))
val rg_box_itllet: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_itllet0.primr_hash,
                                                     rg_box_itllet0.primr_name,state => {val rulearg = rg_box_itllet0.primr_testfunc.apply(state);
                                                                                         List((rg_box_itllet0.primr_name,() => rg_box_itllet0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_itllet0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_pmlem("rgdia let*", parsedvalue5134, Seqprogs.sparam_anylet (GlobalSig.vdlmv,GlobalSig.vl2mv,GlobalSig.alphamv,GlobalSig.vlmv,GlobalSig.taumv,GlobalSig.vl1mv,GlobalSig.betamv,GlobalSig.tau1mv))
val rg_dia_itllet: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_itllet0.primr_hash,
                                                     rg_dia_itllet0.primr_name,state => {val rulearg = rg_dia_itllet0.primr_testfunc.apply(state);
                                                                                         List((rg_dia_itllet0.primr_name,() => rg_dia_itllet0.primr_appfunc.apply(state,rulearg)))})
val rg_box_let0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_pmlem("rgbox let", parsedvalue4132, Seqprogs.sparam_anylet (GlobalSig.vdlmv,GlobalSig.vl2mv,GlobalSig.alphamv,GlobalSig.vlmv,GlobalSig.taumv,GlobalSig.vl1mv,GlobalSig.betamv,GlobalSig.tau1mv))
val rg_box_let: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_let0.primr_hash,
                                                  rg_box_let0.primr_name,state => {val rulearg = rg_box_let0.primr_testfunc.apply(state);
                                                                                   List((rg_box_let0.primr_name,() => rg_box_let0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_let0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_pmlem("rgdia let", parsedvalue4134, Seqprogs.sparam_anylet (GlobalSig.vdlmv,GlobalSig.vl2mv,GlobalSig.alphamv,GlobalSig.vlmv,GlobalSig.taumv,GlobalSig.vl1mv,GlobalSig.betamv,GlobalSig.tau1mv))
val rg_dia_let: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_let0.primr_hash,
                                                  rg_dia_let0.primr_name,state => {val rulearg = rg_dia_let0.primr_testfunc.apply(state);
                                                                                   List((rg_dia_let0.primr_name,() => rg_dia_let0.primr_appfunc.apply(state,rulearg)))})
val rg_box_last_let0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 prop_primmlem_pre("rgbox last let", parsedvalue4216)
val rg_box_last_let: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_last_let0.primr_hash,
                                                       rg_box_last_let0.primr_name,state => {val rulearg = rg_box_last_let0.primr_testfunc.apply(state);
                                                                                             List((rg_box_last_let0.primr_name,() => rg_box_last_let0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_last_let0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 prop_primmlem_pre("rgbox last let", parsedvalue3216)
val rg_dia_last_let: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_last_let0.primr_hash,
                                                       rg_dia_last_let0.primr_name,state => {val rulearg = rg_dia_last_let0.primr_testfunc.apply(state);
                                                                                             List((rg_dia_last_let0.primr_name,() => rg_dia_last_let0.primr_appfunc.apply(state,rulearg)))})
val rg_box_fullitlchs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 // $vdl0 appears only on the right-hand side. Param.mksparam_app builds it from the $vl bound by
 // matching, via prg_chs_app, so the let* sees a declaration list derived from the choose
 // variables.
 OperatorFct.primr_pmlem("rgbox choose", parsedvalue5140, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
val rg_box_fullitlchs: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_fullitlchs0.primr_hash,
                                                         rg_box_fullitlchs0.primr_name,state => {val rulearg = rg_box_fullitlchs0.primr_testfunc.apply(state);
                                                                                                 List((rg_box_fullitlchs0.primr_name,() => rg_box_fullitlchs0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_fullitlchs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_pmlem("rgdia choose", parsedvalue5141, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
val rg_dia_fullitlchs: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_fullitlchs0.primr_hash,
                                                         rg_dia_fullitlchs0.primr_name,state => {val rulearg = rg_dia_fullitlchs0.primr_testfunc.apply(state);
                                                                                                 List((rg_dia_fullitlchs0.primr_name,() => rg_dia_fullitlchs0.primr_appfunc.apply(state,rulearg)))})
val rg_box_fullitlchs_comp0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_pmlem("rgbox choose comp", parsedvalue5142, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
val rg_box_fullitlchs_comp: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_fullitlchs_comp0.primr_hash,
                                                              rg_box_fullitlchs_comp0.primr_name,state => {val rulearg = rg_box_fullitlchs_comp0.primr_testfunc.apply(state);
                                                                                                           List((rg_box_fullitlchs_comp0.primr_name,() => rg_box_fullitlchs_comp0.primr_appfunc.apply(state,rulearg)))})
val rg_box_itlchs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_pmlem("rgbox choose", parsedvalue5144, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
val rg_box_itlchs: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_itlchs0.primr_hash,
                                                     rg_box_itlchs0.primr_name,state => {val rulearg = rg_box_itlchs0.primr_testfunc.apply(state);
                                                                                         List((rg_box_itlchs0.primr_name,() => rg_box_itlchs0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_itlchs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_pmlem("rgdia choose", parsedvalue5145, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
val rg_dia_itlchs: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_itlchs0.primr_hash,
                                                     rg_dia_itlchs0.primr_name,state => {val rulearg = rg_dia_itlchs0.primr_testfunc.apply(state);
                                                                                         List((rg_dia_itlchs0.primr_name,() => rg_dia_itlchs0.primr_appfunc.apply(state,rulearg)))})
val rg_box_fullchs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_pmlem("rgbox choose", parsedvalue2140, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
val rg_box_fullchs: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_fullchs0.primr_hash,
                                                      rg_box_fullchs0.primr_name,state => {val rulearg = rg_box_fullchs0.primr_testfunc.apply(state);
                                                                                           List((rg_box_fullchs0.primr_name,() => rg_box_fullchs0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_fullchs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_pmlem("rgdia choose", parsedvalue2141, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
val rg_dia_fullchs: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_dia_fullchs0.primr_hash,
                                                      rg_dia_fullchs0.primr_name,state => {val rulearg = rg_dia_fullchs0.primr_testfunc.apply(state);
                                                                                           List((rg_dia_fullchs0.primr_name,() => rg_dia_fullchs0.primr_appfunc.apply(state,rulearg)))})
val rg_box_chs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_pmlem("rgbox choose", parsedvalue2144, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
val rg_box_chs: Tlrule[Tlseq,Tlseq] = new Tlrule(rg_box_chs0.primr_hash,
                                                  rg_box_chs0.primr_name,state => {val rulearg = rg_box_chs0.primr_testfunc.apply(state);
                                                                                   List((rg_box_chs0.primr_name,() => rg_box_chs0.primr_appfunc.apply(state,rulearg)))})
val rg_dia_chs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Int]])] =
 OperatorFct.primr_pmlem("rgdia choose", parsedvalue2145, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
}
