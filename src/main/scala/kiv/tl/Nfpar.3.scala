package kiv.tl

import kiv.parser.Parse._
import kiv.signature.GlobalSig
import kiv.util.Basicfuns._
import kiv.util.Hashval

object Nfpar {

  import Param._
  import StrategyFct._
  import Genrule._
  import OperatorFct._
  import PropSimp._

val nfpar_nfilv_lem_lbl10 = prims_lem("vl-nfilv lem lbl1",parsedvalue4899) 
val nfpar_nfilv_ctxtprimlem_lbl1 = 
     // Path List(0) places this lemma at the first position, while the lbl2 variants use List(2).
     prims_path_prefix(List(0), nfpar_nfilv_lem_lbl10)

private val parsedvalue4900 = parse_patexpr(
"""   \G ($Phi2 -> $Phi1)
           -> ([: $vl2 | $tau1 ::- $alpha \||nf $Phi1 ::- $beta] -> [: $vl2 | $tau1 ::- $alpha \||nf $Phi2 ::- $beta])""")
val nfpar_nfilv_lem_lbl20 = prims_lem("vl-nfilv lem lbl2",parsedvalue4900)

// runs the given rule below the lemma and maps each result back up through it
val nfpar_nfilv_lem_lbl2   = new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_nfipar,
         (rule: Tlrule[Tlseq, Tlseq]) => r_make("",
           (state: TLMT) => {val (downstate, mt) = nfpar_nfilv_lem_lbl20.prims_downfun(state)
                             // The inner rule sees the state produced by the lemma's down
                             // function, not the caller's state, so its results must be lifted
                             // back before use.
                             val opts = rule.r_func(downstate)
                             // An empty result list from the inner rule makes the whole strategy
                             // fail here, rather than returning no options.
                             if (opts.isEmpty) fail
                             // The lifting through prims_upfun is deferred inside each thunk, so
                             // only the option that is actually forced pays for it. The original
                             // state and mt are captured for that later call.
                             opts.map(opt => (opt._1, () => {val rulestate = opt._2()
                                                             nfpar_nfilv_lem_lbl20.prims_upfun(state, mt, rulestate)}))},
           Hashval.hashval_vl_nfipar))
/**
 * The strategy and the primitive lemma below share the prefix List(2), so both address the same
 * subterm position.
 */
val nfpar_nfilv_ctxtlem_lbl2 = s_path_prefix(List(2), nfpar_nfilv_lem_lbl2) 
val nfpar_nfilv_ctxtprimlem_lbl2 = prims_path_prefix(List(2), nfpar_nfilv_lem_lbl20) 

private val parsedvalue4901 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- $alpha \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- $alpha \||nf> $tau2 ::- $beta]""")
/**
 * The plain interleaving is split into exactly two cases, \<||nf and \||nf>, which become a
 * disjunction.
 */
val nfpar_nfilv0 = primr_mlem ("vl-nfilv", parsedvalue4901)

/**
 * primr_testfunc runs as soon as the rule is called, so a failed match surfaces before any option
 * exists. Only primr_appfunc waits inside the thunk. The rule always yields exactly one option,
 * named after the lemma.
 */
val nfpar_nfilv = new Tlrule(nfpar_nfilv0.primr_hash, nfpar_nfilv0.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv0.primr_testfunc(state)
                              List((nfpar_nfilv0.primr_name, () => nfpar_nfilv0.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4904 = parse_patexpr(
"""[: $vl2 | $alpha]""")
private val parsedvalue4903 = parse_patexpr(
"""[: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]""")
private val parsedvalue4902 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]
             <-> (ex $vl. \F $tau and [: $vl2 | $tau ∨ $tau1 ::- $alpha \||nf $tau2 ::- $beta])
                 or [: $vl2 | $beta ] and \G (not last and not blocked) and \E ex $vl1. [: $vl2 | $alpha]""")
/**
 * $vl, $tau and $vl1 occur only on the right-hand side of the lemma, so they have to come from the
 * parameter functions. The marker works on the plain nfilv pattern for $vl and $tau, and
 * quantify_freeflex works on [: $vl2 | $alpha] for $vl1.
 */
val nfpar_nfilv_live_10 = primr_pmlem ("vl-nfilv live 1", parsedvalue4902,
         sparam_and(sparam_marker(parsedvalue4903, GlobalSig.vlmv, GlobalSig.taumv),
                    sparam_quantify_freeflex(parsedvalue4904, GlobalSig.vl1mv)) ) 

val nfpar_nfilv_live_1 = new Tlrule(nfpar_nfilv_live_10.primr_hash, nfpar_nfilv_live_10.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_live_10.primr_testfunc(state)
                              List((nfpar_nfilv_live_10.primr_name, () => nfpar_nfilv_live_10.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4907 = parse_patexpr(
"""[: $vl2 | $beta]""")
private val parsedvalue4906 = parse_patexpr(
"""[: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]""")
private val parsedvalue4905 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]
             <-> (ex $vl. \F $tau and [: $vl2 |  $tau1 ::- $alpha \||nf $tau ∨ $tau2 ::- $beta])
                  or [: $vl2 | $alpha] and \G (not last and not blocked) and \E ex $vl1. [: $vl2 | $beta]""")
/**
 * This mirrors live 1 with the components swapped. $tau is disjoined onto $tau2, and the \E part
 * ranges over $beta, which is why the freeflex pattern is [: $vl2 | $beta].
 */
val nfpar_nfilv_live_20 = primr_pmlem ("vl-nfilv live 2", parsedvalue4905,
         sparam_and(sparam_marker(parsedvalue4906, GlobalSig.vlmv, GlobalSig.taumv),
                    sparam_quantify_freeflex(parsedvalue4907, GlobalSig.vl1mv)) ) 

val nfpar_nfilv_live_2 = new Tlrule(nfpar_nfilv_live_20.primr_hash, nfpar_nfilv_live_20.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_live_20.primr_testfunc(state)
                              List((nfpar_nfilv_live_20.primr_name, () => nfpar_nfilv_live_20.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4909 = parse_patprog(
"""[PL $chi]""")
private val parsedvalue4908 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- [PL $chi] \||nf $tau2 ::- $beta]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau1 ::-  [PL ($tau until $phi) and $psi]
                                        \||nf $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]]""")
/**
 * ev 1 also requires [PL $chi] to be nonblocking. Without that check the same equivalence is
 * available only through newev 1.
 */
val nfpar_nfilv_ev_10 = primr_pmlem ("vl-nfilv ev 1", parsedvalue4908,
    sparam_and(sparam_nonblocking(parsedvalue4909),
               sparam_nfilv_ev(GlobalSig.chimv, GlobalSig.vlmv, GlobalSig.tau3mv, GlobalSig.taumv, GlobalSig.tau0mv, GlobalSig.phimv, GlobalSig.psimv)))

val nfpar_nfilv_ev_1 = new Tlrule(nfpar_nfilv_ev_10.primr_hash, nfpar_nfilv_ev_10.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_ev_10.primr_testfunc(state)
                              List((nfpar_nfilv_ev_10.primr_name, () => nfpar_nfilv_ev_10.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4912 = parse_patprog(
"""[PL $chi]""")
private val parsedvalue4911 = parse_patexpr(
"""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $chi]]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]
                                        \||nf $tau1 ::-  [PL ($tau until $phi) and $psi]]""")
val nfpar_nfilv_ev_20 = primr_pmlem ("vl-nfilv ev 2", parsedvalue4911,
    sparam_and(sparam_nonblocking(parsedvalue4912),
               sparam_nfilv_ev(GlobalSig.chimv, GlobalSig.vlmv, GlobalSig.tau3mv, GlobalSig.taumv, GlobalSig.tau0mv, GlobalSig.phimv, GlobalSig.psimv)))

val nfpar_nfilv_ev_2 = new Tlrule(nfpar_nfilv_ev_20.primr_hash, nfpar_nfilv_ev_20.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_ev_20.primr_testfunc(state)
                              List((nfpar_nfilv_ev_20.primr_name, () => nfpar_nfilv_ev_20.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4914 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- [PL $chi] \||nf $tau2 ::- $beta]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau1 ::-  [PL ($tau until $phi) and $psi]
                                        \||nf $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]]""")
/**
 * This uses the same lemma text as vl-nfilv ev 1, but without the nonblocking check and with
 * sparam_nfilv_newev. The different rule name keeps the two apart.
 */
val nfpar_nfilv_newev_10 = primr_pmlem ("nfilv ev 1", parsedvalue4914,
               sparam_nfilv_newev(GlobalSig.chimv, GlobalSig.vlmv, GlobalSig.tau3mv, GlobalSig.taumv, GlobalSig.tau0mv, GlobalSig.phimv, GlobalSig.psimv)) 

val nfpar_nfilv_newev_1 = new Tlrule(nfpar_nfilv_newev_10.primr_hash, nfpar_nfilv_newev_10.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_newev_10.primr_testfunc(state)
                              List((nfpar_nfilv_newev_10.primr_name, () => nfpar_nfilv_newev_10.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4916 = parse_patexpr(
"""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $chi]]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]
                                        \||nf $tau1 ::-  [PL ($tau until $phi) and $psi]]""")
val nfpar_nfilv_newev_20 = primr_pmlem ("nfilv ev 2", parsedvalue4916,
               sparam_nfilv_newev(GlobalSig.chimv, GlobalSig.vlmv, GlobalSig.tau3mv, GlobalSig.taumv, GlobalSig.tau0mv, GlobalSig.phimv, GlobalSig.psimv)) 

val nfpar_nfilv_newev_2 = new Tlrule(nfpar_nfilv_newev_20.primr_hash, nfpar_nfilv_newev_20.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_newev_20.primr_testfunc(state)
                              List((nfpar_nfilv_newev_20.primr_name, () => nfpar_nfilv_newev_20.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4918 = parse_patexpr(
"""[: $vl2 | $tau1 ::- [PL false] \||nf $tau2 ::- $beta] <-> false""")
/**
 * A [PL false] left component makes the whole interleaving false, whatever $tau1, $tau2 and $beta
 * are.
 */
val nfpar_nfilv_false_10 = primr_mlem ("vl-nfilv false 1", parsedvalue4918) 

val nfpar_nfilv_false_1 = new Tlrule(nfpar_nfilv_false_10.primr_hash, nfpar_nfilv_false_10.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_false_10.primr_testfunc(state)
                              List((nfpar_nfilv_false_10.primr_name, () => nfpar_nfilv_false_10.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4919 = parse_patexpr(
"""[: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- [PL false]] <-> false""")
/**
 * This is the mirror of false 1, with [PL false] in the right component.
 */
val nfpar_nfilv_false_20 = primr_mlem ("vl-nfilv false 2", parsedvalue4919) 

val nfpar_nfilv_false_2 = new Tlrule(nfpar_nfilv_false_20.primr_hash, nfpar_nfilv_false_20.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_false_20.primr_testfunc(state)
                              List((nfpar_nfilv_false_20.primr_name, () => nfpar_nfilv_false_20.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4920 = parse_patexpr(
"""[: $vl2 | [PL true] \||nf [PL true]] <-> true""")
/**
 * Both components being [PL true] reduces the interleaving to true, with no condition on $vl2.
 */
val nfpar_nfilv_true0 = primr_mlem ("vl-nfilv true", parsedvalue4920) 
val nfpar_nfilv_true = new Tlrule(nfpar_nfilv_true0.primr_hash, nfpar_nfilv_true0.primr_name,
                     (state: TLMT) => {val rulearg = nfpar_nfilv_true0.primr_testfunc(state)
                                          List((nfpar_nfilv_true0.primr_name, () => nfpar_nfilv_true0.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4921 = parse_patexpr(
"""    [: $vl2 | false ::- [PL true] \||nf false ::- false ::- [PL true] \||nf false ::- $beta]
            <-> [: $vl2 | false ::- [PL true] \||nf false ::- $beta]""")
val nfpar_nfilv_true_20 = primr_mlem ("vl-nfilv true 2", parsedvalue4921) 

val nfpar_nfilv_true_2 = new Tlrule(nfpar_nfilv_true_20.primr_hash, nfpar_nfilv_true_20.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_true_20.primr_testfunc(state)
                              List((nfpar_nfilv_true_20.primr_name, () => nfpar_nfilv_true_20.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4922 = parse_patexpr(
"""[: $vl2 | false ::- $alpha \||nf false ::- [PL true]] <-> [: $vl2 | false ::- [PL true] \||nf false ::- $alpha]""")
val nfpar_nfilv_true_com = new Tlrule(nfpar_nfilv_true_com0.primr_hash, nfpar_nfilv_true_com0.primr_name,
                         (state: TLMT) => {val rulearg = nfpar_nfilv_true_com0.primr_testfunc(state)
                                              List((nfpar_nfilv_true_com0.primr_name, () => nfpar_nfilv_true_com0.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4923 = parse_patexpr(
"""[: $vl2 | $tau1 ::- [PL last] \||nf $tau2 ::- $beta] <-> [: $vl2 | $beta]""")
/**
 * Once the left component is [PL last], only [: $vl2 | $beta] remains, and $tau1 and $tau2 are
 * dropped.
 */
val nfpar_nfilv_last_10 = primr_mlem ("vl-nfilv last 1", parsedvalue4923) 
val nfpar_nfilv_last_1 = new Tlrule(nfpar_nfilv_last_10.primr_hash, nfpar_nfilv_last_10.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_last_10.primr_testfunc(state)
                              List((nfpar_nfilv_last_10.primr_name, () => nfpar_nfilv_last_10.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4924 = parse_patexpr(
"""[: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL last]] <-> [: $vl2 | $beta]""")
/**
 * This is the mirror of last 1. The surviving program is the one written first.
 */
val nfpar_nfilv_last_20 = primr_mlem ("vl-nfilv last 2", parsedvalue4924) 

val nfpar_nfilv_last_2 = new Tlrule(nfpar_nfilv_last_20.primr_hash, nfpar_nfilv_last_20.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_last_20.primr_testfunc(state)
                              List((nfpar_nfilv_last_20.primr_name, () => nfpar_nfilv_last_20.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4926 = parse_patexpr(
"""$tau1 and ($tau2 -> [: $vl2 | $beta])""")
private val parsedvalue4925 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \||nf $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \||nf $tau2 ::- $beta]""")
/**
 * $vl0 and $phi0 occur only on the right-hand side, so sparam_quant produces them from $vl and
 * $phi using the auxiliary pattern $tau1 and ($tau2 -> [: $vl2 | $beta]).
 */
val nfpar_nfilv_ex_10 = primr_pmlem ("vl-nfilv ex 1", parsedvalue4925,
           sparam_quant(GlobalSig.vlmv, GlobalSig.phimv, parsedvalue4926, GlobalSig.vl0mv, GlobalSig.phi0mv)) 

val nfpar_nfilv_ex_1 = new Tlrule(nfpar_nfilv_ex_10.primr_hash, nfpar_nfilv_ex_10.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_ex_10.primr_testfunc(state)
                              List((nfpar_nfilv_ex_10.primr_name, () => nfpar_nfilv_ex_10.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4928 = parse_patexpr(
"""($tau2 -> [: $vl2 | $beta]) and $tau1""")
private val parsedvalue4927 = parse_patexpr(
"""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $phi0]]""")
/**
 * The auxiliary pattern swaps its conjunct order to match the swapped operands of ex 2.
 */
val nfpar_nfilv_ex_20 = primr_pmlem ("vl-nfilv ex 2", parsedvalue4927,
           sparam_quant(GlobalSig.vlmv, GlobalSig.phimv, parsedvalue4928, GlobalSig.vl0mv, GlobalSig.phi0mv)) 

val nfpar_nfilv_ex_2 = new Tlrule(nfpar_nfilv_ex_20.primr_hash, nfpar_nfilv_ex_20.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_ex_20.primr_testfunc(state)
                              List((nfpar_nfilv_ex_20.primr_name, () => nfpar_nfilv_ex_20.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4930 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- [PL $Phi1 or $Phi2] \||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $Phi1] \||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $Phi2] \||nf $tau2 ::- $beta] """)
val nfpar_nfilv_dis_10 = primr_mlem ("vl-nfilv dis 1", parsedvalue4930) 

val nfpar_nfilv_dis_1 = new Tlrule(nfpar_nfilv_dis_10.primr_hash, nfpar_nfilv_dis_10.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_dis_10.primr_testfunc(state)
                              List((nfpar_nfilv_dis_10.primr_name, () => nfpar_nfilv_dis_10.primr_appfunc(state, rulearg)))}) 

/**
 * Restricts dis 1 to paths whose first index is 1. dis 2 uses 3 for the disjunction on the other
 * operand.
 */
val nfpar_ctxt_nfilv_dis_1 = r_path_starts_with(nfpar_nfilv_dis_1, 1) 

private val parsedvalue4931 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi1 or $Phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi1]]
                or [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi2]] """)
val nfpar_nfilv_dis_20 = primr_mlem ("vl-nfilv dis 2", parsedvalue4931) 

val nfpar_nfilv_dis_2 = new Tlrule(nfpar_nfilv_dis_20.primr_hash, nfpar_nfilv_dis_20.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_dis_20.primr_testfunc(state)
                              List((nfpar_nfilv_dis_20.primr_name, () => nfpar_nfilv_dis_20.primr_appfunc(state, rulearg)))}) 

val nfpar_ctxt_nfilv_dis_2 = r_path_starts_with(nfpar_nfilv_dis_2, 3) 

private val parsedvalue4932 = parse_patexpr(
"""not $phi -> (    [: $vl2 | { await $phi; $alpha } \||nf $beta]
                                <-> [: $vl2 | { await $phi; $alpha } \||nf> $beta] )""")
/**
 * The lemma applies only under the premise not $phi. It turns the free interleaving into the
 * \||nf> form when the left side waits on a false await guard.
 */
val nfpar_nfilv_blck_10 = prop_primmlem_pre("vl-nfilv blck 1", parsedvalue4932)

val nfpar_nfilv_blck_1 = new Tlrule(nfpar_nfilv_blck_10.primr_hash, nfpar_nfilv_blck_10.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_blck_10.primr_testfunc(state)
                              List((nfpar_nfilv_blck_10.primr_name, () => nfpar_nfilv_blck_10.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4933 = parse_patexpr(
"""not $phi -> (    [: $vl2 | $beta \||nf { await $phi; $alpha }]
                                <-> [: $vl2 | $beta \<||nf { await $phi; $alpha }] )""")
/**
 * This is the mirror of blck 1. The await is on the right, and the result is the \<||nf form.
 */
val nfpar_nfilv_blck_20 = prop_primmlem_pre("vl-nfilv blck 2", parsedvalue4933)

val nfpar_nfilv_blck_2 = new Tlrule(nfpar_nfilv_blck_20.primr_hash, nfpar_nfilv_blck_20.primr_name,
         (state: TLMT) => {val rulearg = nfpar_nfilv_blck_20.primr_testfunc(state)
                              List((nfpar_nfilv_blck_20.primr_name, () => nfpar_nfilv_blck_20.primr_appfunc(state, rulearg)))}) 

private val parsedvalue4934 = parse_patexpr(
"""    [: $vl2 | $alpha1 \||nf $alpha2]
            <-> [: $vl2 | $alpha2 \||nf $alpha1]""")
/**
 * This swaps the two operands of \||nf with no side condition.
 */
val nfpar_nfilv_com0 = primr_mlem ("vl-nfilv com", parsedvalue4934) 

}
