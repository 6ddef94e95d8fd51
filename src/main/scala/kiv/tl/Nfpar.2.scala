package kiv.tl

import kiv.parser.Parse
import kiv.signature.GlobalSig.{blck0mv, blckmv, false_op, phi0mv, phimv, tau0mv, tau3mv, taumv, true_op, vl0mv, vlmv}
import kiv.tl.Genrule.{r_make, r_path_starts_with}
import kiv.tl.Param._
import kiv.tl.ParprogsFct.par_ilv_stp_sparam
import kiv.tl.ParprogsFct.par_sparam_blockedp
import kiv.tl.StrategyFct.{prims_dnf, prims_lem, prims_path_prefix, s_path_prefix}
import kiv.util.Hashval.{hashval_vl_nfipar, hashval_vl_nfiparr}

object Nfpar {

val nfpar_nfilvl_false0 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvl false", parsedvalue4873)
/**
 * testfunc runs as soon as the rule is asked for its options, while appfunc waits in the thunk
 * until that option is taken. Every Tlrule in this object has this shape.
 */
val nfpar_nfilvl_false : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvl_false0.primr_hash, nfpar_nfilvl_false0.primr_name, state =>{val rulearg =
  nfpar_nfilvl_false0.primr_testfunc(state)
List((nfpar_nfilvl_false0.primr_name,() => nfpar_nfilvl_false0.primr_appfunc(state, rulearg)))})

private val parsedvalue4875 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, last)] \<||nf $tau2 ::- $beta]
             <-> tl-dnf($tau0 and true and $blck0, true, \W true) and [: $vl2 | $beta]""")

/**
 * sparam_stp checks $tau and $blck. sparam_last derives the $tau0 and $blck0 that appear on the
 * right-hand side.
 */
val nfpar_nfilvl_lst_h0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvl lst", parsedvalue4875,
                                                          sparam_and(sparam_stp(taumv,blckmv), sparam_last(taumv,blckmv,tau0mv,blck0mv)))
val nfpar_nfilvl_lst_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvl_lst_h0.primr_hash, nfpar_nfilvl_lst_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvl_lst_h0.primr_testfunc(state)
  List((nfpar_nfilvl_lst_h0.primr_name,() => nfpar_nfilvl_lst_h0.primr_appfunc(state, rulearg)))})

private val parsedvalue4876 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, last)] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta] """)

/**
 * Splits \W $phi into a last-state case and a next-step case. lst handles the first case, and the
 * \X case goes on to blck, stp or bstp.
 */
val nfpar_nfilvl_wstp_h0 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvl wstp", parsedvalue4876)
val nfpar_nfilvl_wstp_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvl_wstp_h0.primr_hash, nfpar_nfilvl_wstp_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvl_wstp_h0.primr_testfunc(state)
  List((nfpar_nfilvl_wstp_h0.primr_name,() => nfpar_nfilvl_wstp_h0.primr_appfunc(state, rulearg)))})

private val parsedvalue4877 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, true, \X $phi)] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, blocked, \X $phi)] \<||nf $tau2 ::- $beta] """)

/**
 * A blocking flag of true is split into not blocked and blocked. These cases are what stp and bstp
 * match.
 */
val nfpar_nfilvl_blck_h0 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvl blck", parsedvalue4877)
val nfpar_nfilvl_blck_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvl_blck_h0.primr_hash, nfpar_nfilvl_blck_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvl_blck_h0.primr_testfunc(state)
  List((nfpar_nfilvl_blck_h0.primr_name,() => nfpar_nfilvl_blck_h0.primr_appfunc(state, rulearg)))})

private val parsedvalue4878 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. tl-dnf(not $tau2 and $tau0, not blocked,
                                 \X [: $vl2 | $tau1 ::- [PL $phi0 and $phi] \||nf $tau2 ::- $beta] )""")
private val parsedvalue4879 = Parse.parse_patexpr("""$tau1 and ($tau2 -> [: $vl2 | $beta])""")
/**
 * false_op selects the unblocked step, and the bstp rules pass true_op. This parameter binds the
 * $vl0, $tau0 and $phi0 used on the right-hand side. The formula argument must stay in step with
 * the left-side pattern: $tau1 and ($tau2 -> [: $vl2 | $beta]).
 */
val nfpar_nfilvl_stp_h0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvl stp", parsedvalue4878,
                                                               par_ilv_stp_sparam(false_op, taumv, phimv, parsedvalue4879,
                                                                                   vl0mv, tau0mv, phi0mv))
val nfpar_nfilvl_stp_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvl_stp_h0.primr_hash, nfpar_nfilvl_stp_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvl_stp_h0.primr_testfunc(state)
  List((nfpar_nfilvl_stp_h0.primr_name,() => nfpar_nfilvl_stp_h0.primr_appfunc(state, rulearg)))})

private val parsedvalue4880 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. $tau0 and [: $vl2 | $tau1 ::- [PL $phi0 and $phi] \<||nfb $tau2 ::- $beta] """)
private val parsedvalue4881 = Parse.parse_patexpr("""$tau1 and ($tau2 -> [: $vl2 | $beta])""")
/**
 * blockedp checks $blck first. The stutter parameter binds $tau3 and the step parameter reads it,
 * so the two are chained with sparam_seq rather than joined with sparam_and.
 */
val nfpar_nfilvl_bstp_h0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvl bstp", parsedvalue4880,
                                                                sparam_and(par_sparam_blockedp(blckmv),
                                                                           sparam_seq(sparam_stutter(taumv,true_op,tau3mv,true_op),
                                                                                      par_ilv_stp_sparam(true_op,tau3mv,phimv,parsedvalue4881,
                                                                                                         vl0mv,tau0mv,phi0mv))))
val nfpar_nfilvl_bstp_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvl_bstp_h0.primr_hash, nfpar_nfilvl_bstp_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvl_bstp_h0.primr_testfunc(state)
  List((nfpar_nfilvl_bstp_h0.primr_name,() => nfpar_nfilvl_bstp_h0.primr_appfunc(state, rulearg)))})

private val parsedvalue4882 = Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- $alpha1]
                -> [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- $alpha2] )""")

  // The nfilvr lemmas are wrapped in prims_dnf, while the nfilv lemmas near the end use prims_lem
  // alone.
  val nfpar_nfilvr_lem0 = prims_dnf(prims_lem("vl-nfilvr lem", parsedvalue4882))


  // Runs a rule inside the lemma's context. prims_downfun maps the outer state down and returns
  // mt, and the inner rule runs on the lowered state. Each option is lifted back by prims_upfun
  // with the original state and that same mt. Lifting happens only when the option's thunk is
  // forced, so unchosen options cost nothing.
  val nfpar_nfilvr_lem = Strategy[Tlseq,Tlseq](hashval_vl_nfiparr,
                                               rule => r_make("", state =>
                                               { val (downstate, mt) = nfpar_nfilvr_lem0.prims_downfun(state)
                                               val opts = rule.r_func(downstate)
                                               // If the inner rule offers no options, the strategy
                                               // throws fail instead of returning an empty list.
                                               if (opts.isEmpty) throw kiv.util.Basicfuns.fail else
                                               opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                               val upstate = nfpar_nfilvr_lem0.prims_upfun(state,mt,rulestate)
                                                                               upstate}))
                                               }, hashval_vl_nfiparr))
  // Index 3 must point at the component this lemma rewrites, the right program holding $alpha1.
  // The strategy and the prim variant on the next line must use the same path.
  val nfpar_nfilvr_ctxtlem = s_path_prefix(List(3),nfpar_nfilvr_lem)
  val nfpar_nfilvr_ctxtprimlem = prims_path_prefix(List(3),nfpar_nfilvr_lem0)

private val parsedvalue4883 = Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \||nf> $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \||nf> $tau2 ::- $beta] )""")

  val nfpar_nfilvr_lem_20 = prims_dnf(prims_lem("vl-nfilvr lem 2", parsedvalue4883))


  val nfpar_nfilvr_lem_2 = Strategy[Tlseq,Tlseq](hashval_vl_nfiparr,
                                                 rule => r_make("", state =>
                                                 { val (downstate, mt) = nfpar_nfilvr_lem_20.prims_downfun(state)
                                                 val opts = rule.r_func(downstate)
                                                 if (opts.isEmpty) throw kiv.util.Basicfuns.fail else
                                                 opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                 val upstate = nfpar_nfilvr_lem_20.prims_upfun(state,mt,rulestate)
                                                                                 upstate}))
                                                 }, hashval_vl_nfiparr))
  // Index 1 is the left program, where this lemma rewrites $alpha1.
  val nfpar_nfilvr_ctxtlem_2 = s_path_prefix(List(1),nfpar_nfilvr_lem_2)
  val nfpar_nfilvr_ctxtprimlem_2 = prims_path_prefix(List(1),nfpar_nfilvr_lem_20)


private val parsedvalue4884 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1 or $phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi2]]""")

  val nfpar_nfilvr_dis0 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvr dis", parsedvalue4884)

val nfpar_nfilvr_dis : Tlrule[Tlseq,Tlseq] = Tlrule(
  nfpar_nfilvr_dis0.primr_hash,nfpar_nfilvr_dis0.primr_name, state =>
    {val rulearg = nfpar_nfilvr_dis0.primr_testfunc(state)
    List((nfpar_nfilvr_dis0.primr_name, () => nfpar_nfilvr_dis0.primr_appfunc(state, rulearg)))})
/**
 * Limits the disjunction split to path position 3, the right program that holds [PL $phi1 or
 * $phi2] in the pattern.
 */
val nfpar_ctxt_nfilvr_dis = r_path_starts_with(nfpar_nfilvr_dis, 3)

private val parsedvalue4885 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi0]]""")
private val parsedvalue4886 = Parse.parse_patexpr("""($tau1 -> [: $vl2 | $beta]) and $tau2""")

/**
 * sparam_quant takes $vl and $phi and binds the $vl0 and $phi0 on the right-hand side. It also
 * receives the same side formula as the right stp rule.
 */
val nfpar_nfilvr_ex0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvr ex", parsedvalue4885,
                                                            sparam_quant(vlmv,phimv,parsedvalue4886,vl0mv,phi0mv))
val nfpar_nfilvr_ex : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_ex0.primr_hash, nfpar_nfilvr_ex0.primr_name, state => {val rulearg =
  nfpar_nfilvr_ex0.primr_testfunc(state)
List((nfpar_nfilvr_ex0.primr_name,() => nfpar_nfilvr_ex0.primr_appfunc(state, rulearg)))})

/**
 * A right program of [PL false] turns the whole interleaving into false, with no side parameters.
 */
private val parsedvalue4887 = Parse.parse_patexpr("""[: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL false]] <-> false""")
val nfpar_nfilvr_false0 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvr false", parsedvalue4887)
val nfpar_nfilvr_false : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_false0.primr_hash, nfpar_nfilvr_false0.primr_name, state => {val rulearg =
  nfpar_nfilvr_false0.primr_testfunc(state)
List((nfpar_nfilvr_false0.primr_name,() => nfpar_nfilvr_false0.primr_appfunc(state, rulearg)))})

private val parsedvalue4889 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, last)]]
             <-> tl-dnf($tau0 and $blck0, true, \W true) and [: $vl2 | $beta]""")

/**
 * Same parameters as vl-nfilvl lst, with the pattern on the right program.
 */
val nfpar_nfilvr_lst_h0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvr lst", parsedvalue4889,
                                                          sparam_and(sparam_stp(taumv,blckmv), sparam_last(taumv,blckmv,tau0mv,blck0mv)))
val nfpar_nfilvr_lst_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_lst_h0.primr_hash, nfpar_nfilvr_lst_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvr_lst_h0.primr_testfunc(state)
  List((nfpar_nfilvr_lst_h0.primr_name,() => nfpar_nfilvr_lst_h0.primr_appfunc(state, rulearg)))})

private val parsedvalue4890 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, last)]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] """)

/**
 * Right-program counterpart of the \W split, feeding lst and blck 1.
 */
val nfpar_nfilvr_wstp_h0 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvr wstp", parsedvalue4890)
val nfpar_nfilvr_wstp_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_wstp_h0.primr_hash, nfpar_nfilvr_wstp_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvr_wstp_h0.primr_testfunc(state)
  List((nfpar_nfilvr_wstp_h0.primr_name,() => nfpar_nfilvr_wstp_h0.primr_appfunc(state, rulearg)))})

private val parsedvalue4891 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, true, \X $phi)]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, blocked, \X $phi)]] """)

/**
 * Right-program split of the true flag into the cases stp and bstp expect.
 */
val nfpar_nfilvr_blck_h_10 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvr blck 1", parsedvalue4891)
val nfpar_nfilvr_blck_h_1 : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_blck_h_10.primr_hash, nfpar_nfilvr_blck_h_10.primr_name, state => {val rulearg =
  nfpar_nfilvr_blck_h_10.primr_testfunc(state)
List((nfpar_nfilvr_blck_h_10.primr_name,() => nfpar_nfilvr_blck_h_10.primr_appfunc(state, rulearg)))})

private val parsedvalue4893 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
             <-> ex $vl0. tl-dnf(not $tau1 and $tau0, not blocked,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )""")
private val parsedvalue4894 = Parse.parse_patexpr("""($tau1 -> [: $vl2 | $beta]) and $tau2""")

/**
 * Mirror of vl-nfilvr stp for the right program. The formula argument is swapped accordingly to
 * ($tau1 -> [: $vl2 | $beta]) and $tau2.
 */
val nfpar_nfilvr_stp_h0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvr stp", parsedvalue4893,
                                                               par_ilv_stp_sparam(false_op, taumv, phimv, parsedvalue4894,
                                                                                   vl0mv, tau0mv, phi0mv))
val nfpar_nfilvr_stp_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_stp_h0.primr_hash, nfpar_nfilvr_stp_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvr_stp_h0.primr_testfunc(state)
  List((nfpar_nfilvr_stp_h0.primr_name,() => nfpar_nfilvr_stp_h0.primr_appfunc(state, rulearg)))})

private val parsedvalue4895 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
             <-> ex $vl0. $tau0 and [: $vl2 | $tau1 ::- $beta \||nfb> $tau2 ::- [PL $phi0 and $phi]]""")
private val parsedvalue4896 = Parse.parse_patexpr("""($tau1 -> [: $vl2 | $beta]) and $tau2""")
/**
 * Same chain as the left bstp rule: the stutter yields $tau3 before the blocked step uses it.
 */
val nfpar_nfilvr_bstp_h0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvr bstp", parsedvalue4895,
                                                                sparam_and(par_sparam_blockedp(blckmv),
                                                                           sparam_seq(sparam_stutter(taumv,true_op,tau3mv,true_op),
                                                                                      par_ilv_stp_sparam(true_op,tau3mv,phimv,parsedvalue4896,
                                                                                                         vl0mv,tau0mv,phi0mv))))
val nfpar_nfilvr_bstp_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_bstp_h0.primr_hash, nfpar_nfilvr_bstp_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvr_bstp_h0.primr_testfunc(state)
  List((nfpar_nfilvr_bstp_h0.primr_name,() => nfpar_nfilvr_bstp_h0.primr_appfunc(state, rulearg)))})



  //---------------------------------------------------------------------------------------------------------------
  //vl-nfilv

private val parsedvalue4897 = Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> ([: $vl2 | $tau1 ::- $alpha1 \||nf $tau2 ::- $beta] -> [: $vl2 | $tau1 ::- $alpha2 \||nf $tau2 ::- $beta])""")

  val nfpar_nfilv_lem_10 = prims_lem("vl-nfilv lem 1", parsedvalue4897)

  // Left-program lemmas use hashval_vl_nfipar, and the nfilvr strategies use hashval_vl_nfiparr.
  // The Strategy and its inner r_make must carry the same hash.
  val nfpar_nfilv_lem_1 = Strategy[Tlseq,Tlseq](hashval_vl_nfipar,
                                                rule => r_make("", state =>
                                                { val (downstate, mt) = nfpar_nfilv_lem_10.prims_downfun(state)
                                                val opts = rule.r_func(downstate)
                                                if (opts.isEmpty) throw kiv.util.Basicfuns.fail else
                                                opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                val upstate = nfpar_nfilv_lem_10.prims_upfun(state,mt,rulestate)
                                                                                upstate}))
                                                }, hashval_vl_nfipar))
  // Index 1 matches the left program $alpha1 of the lemma. nfpar_nfilv_ctxtlem_2 uses 3 for the
  // right program.
  val nfpar_nfilv_ctxtlem_1 = s_path_prefix(List(1),nfpar_nfilv_lem_1)
  val nfpar_nfilv_ctxtprimlem_1 = prims_path_prefix(List(1),nfpar_nfilv_lem_10)

private val parsedvalue4898 = Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> ([: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- $alpha1] -> [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- $alpha2])""")

  val nfpar_nfilv_lem_20 = prims_lem("vl-nfilv lem 2", parsedvalue4898)

  val nfpar_nfilv_lem_2 = Strategy[Tlseq,Tlseq](hashval_vl_nfipar,
                                                rule => r_make("", state =>
                                                { val (downstate, mt) = nfpar_nfilv_lem_20.prims_downfun(state)
                                                val opts = rule.r_func(downstate)
                                                if (opts.isEmpty) throw kiv.util.Basicfuns.fail else
                                                opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                val upstate = nfpar_nfilv_lem_20.prims_upfun(state,mt,rulestate)
                                                                                upstate}))
                                                }, hashval_vl_nfipar))
  val nfpar_nfilv_ctxtlem_2 = s_path_prefix(List(3),nfpar_nfilv_lem_2)
  val nfpar_nfilv_ctxtprimlem_2 = prims_path_prefix(List(3),nfpar_nfilv_lem_20)

private val parsedvalue4899 = Parse.parse_patexpr("""   \G ($Phi2 -> $Phi1)
           -> ([: $vl2 | $Phi1 ::- $alpha \||nf $tau2 ::- $beta] -> [: $vl2 | $Phi2 ::- $alpha \||nf $tau2 ::- $beta])""")

  val nfpar_nfilv_lem_lbl10 = prims_lem("vl-nfilv lem lbl1", parsedvalue4899)

  val nfpar_nfilv_lem_lbl1 = Strategy[Tlseq,Tlseq](hashval_vl_nfipar,
                                                   rule => r_make("", state =>
                                                   { val (downstate, mt) = nfpar_nfilv_lem_lbl10.prims_downfun(state)
                                                   val opts = rule.r_func(downstate)
                                                   if (opts.isEmpty) throw kiv.util.Basicfuns.fail else
                                                   opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                   val upstate = nfpar_nfilv_lem_lbl10.prims_upfun(state,mt,rulestate)
                                                                                   upstate}))
                                                   }, hashval_vl_nfipar))
  // Index 0 is the left label $Phi1. The lemma replaces it by $Phi2 only under \G ($Phi2 ->
  // $Phi1), so a label can only be strengthened this way.
  val nfpar_nfilv_ctxtlem_lbl1 = s_path_prefix(List(0),nfpar_nfilv_lem_lbl1)

}
