package kiv.tl

import kiv.parser.Parse
import kiv.signature.GlobalSig._
import kiv.tl.Param.sparam_quant
import kiv.tl.Genrule._
import kiv.tl.OperatorFct._
import kiv.tl.ParprogsFct._
import kiv.tl.StrategyFct._
import kiv.util.Basicfuns._
import kiv.util.Hashval._

/**
 * These are rules and lemma strategies for the \<||nfb, \||nfb> and \<||nf parallel operators.
 * Each *0 value holds the lemma. The value without the 0 wraps it as a Tlrule or Strategy. The
 * ctxt variants restrict it to one argument position.
 */
object Nfpar {

   val   nfpar_nfilvlb_lem0 =
        prims_dnf(prims_lem("vl-nfilvlb lem",
                            kiv.parser.Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- $alpha1]
                -> [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- $alpha2] )""")))
  
   /**
    * Order matters here: downfun must run before the rule so that the rule sees the inner goal,
    * and upfun needs both the original state and the mt that downfun returned to rebuild the outer
    * goal. upfun runs only inside each continuation, so nothing is rebuilt for options that are
    * never chosen.
    */
   val  nfpar_nfilvlb_lem = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparlb,
     (rule: Tlrule[Tlseq, Tlseq]) => r_make("", state => {
       val (downstate, mt) = nfpar_nfilvlb_lem0.prims_downfun(state)
       val opts = rule.r_func(downstate)
       //if opts is empty, then rule failed
       if (opts.isEmpty) throw fail
       opts.map(opt => (opt._1, () => {
         {
           val rulestate = opt._2()
           val upstate =
             nfpar_nfilvlb_lem0.prims_upfun(state, mt, rulestate)
           upstate
         }
       }))
     }, hashval_vl_nfiparlb))
  
  /**
   * Prefix 3 goes with a lemma that changes the second process ($alpha after $tau2). If either the
   * lemma or this prefix changes, the other must change too.
   */
  val  nfpar_nfilvlb_ctxtlem = s_path_prefix(List(3), nfpar_nfilvlb_lem)
  /**
   * This must use the same prefix as the strategy above, or the primitive and the strategy would
   * address different positions.
   */
  val  nfpar_nfilvlb_ctxtprimlem = prims_path_prefix(List(3), nfpar_nfilvlb_lem0)
   
   val  nfpar_nfilvlb_dis0 =
        primr_mlem("vl-nfilvlb dis",
                   kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1 or $phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1]]
                or [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi2]]"""))
   // testfunc is evaluated when the option list is built, while appfunc is deferred in the thunk.
   // The rulearg from the test is handed to appfunc, so matching is not redone on application.
   // Exactly one option is ever returned.
   val  nfpar_nfilvlb_dis = new Tlrule(nfpar_nfilvlb_dis0.primr_hash, nfpar_nfilvlb_dis0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvlb_dis0.primr_testfunc(state)
                                                     (nfpar_nfilvlb_dis0.primr_name,
                                                      () => nfpar_nfilvlb_dis0.primr_appfunc(state, rulearg))::Nil}
                                        )
   // Position 3 matches the dis lemma, which splits the disjunction in the second process. For rb
   // and for l below, the disjunction is in the first process, so they use 1.
   val  nfpar_ctxt_nfilvlb_dis = r_path_starts_with(nfpar_nfilvlb_dis, 3)
		  
   val  nfpar_nfilvlb_ex0 =
        primr_pmlem("vl-nfilvlb ex",
                    kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi0]]""")  ,
                    sparam_quant(vlmv,phimv,Parse.parse_patexpr("[: $vl2 | $tau1 ::- $beta \\<||nfb $tau2 ::- [PL ex $vl. $phi]]"),vl0mv,phi0mv))
   val  nfpar_nfilvlb_ex = new Tlrule(nfpar_nfilvlb_ex0.primr_hash, nfpar_nfilvlb_ex0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvlb_ex0.primr_testfunc(state)
                                                     (nfpar_nfilvlb_ex0.primr_name,
                                                      () => nfpar_nfilvlb_ex0.primr_appfunc(state, rulearg))::Nil}
                                        )
   // A composition whose second process is already false is equivalent to false.
   val  nfpar_nfilvlb_false0 =
        primr_mlem("vl-nfilvlb false",
                   kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL false]]
            <-> false"""))
   val  nfpar_nfilvlb_false = new Tlrule(nfpar_nfilvlb_false0.primr_hash, nfpar_nfilvlb_false0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvlb_false0.primr_testfunc(state)
                                                     (nfpar_nfilvlb_false0.primr_name,
                                                      () => nfpar_nfilvlb_false0.primr_appfunc(state, rulearg))::Nil}
                                        )
   // When the second process can only be at last under this operator, the whole composition is
   // false.
   val  nfpar_nfilvlb_lst_h0 =
        primr_mlem("vl-nfilvlb lst",
                   kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, true, last)]]
            <-> false"""))
   val  nfpar_nfilvlb_lst_h = new Tlrule(nfpar_nfilvlb_lst_h0.primr_hash, nfpar_nfilvlb_lst_h0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvlb_lst_h0.primr_testfunc(state)
                                                     (nfpar_nfilvlb_lst_h0.primr_name,
                                                      () => nfpar_nfilvlb_lst_h0.primr_appfunc(state, rulearg))::Nil}
                                        )
   // This pulls one \X step out of the second process. The result continues as the unblocked
   // \||nf, with $phi0 conjoined to the remaining $phi. The parameter pattern is written against
   // the \||nf shape of the right-hand side, not the \<||nfb left-hand side.
   val  nfpar_nfilvlb_stp_h0 =
        primr_pmlem("vl-nfilvlb stp",
                    kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )""")  ,
                    par_ilv_stp_sparam(blckmv, taumv, phimv,
                              Parse.parse_patexpr("""[: $vl2 |    $tau1 ::- $beta
                                 \||nf $tau2 ::- [PL tl-dnf($tau,$blck, \X $phi)] ]"""),
                              vl0mv,tau0mv,phi0mv))
   val  nfpar_nfilvlb_stp_h = new Tlrule(nfpar_nfilvlb_stp_h0.primr_hash, nfpar_nfilvlb_stp_h0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvlb_stp_h0.primr_testfunc(state)
                                                     (nfpar_nfilvlb_stp_h0.primr_name,
                                                      () => nfpar_nfilvlb_stp_h0.primr_appfunc(state, rulearg))::Nil}
                                        )
  /**
   * This gives the same right-hand side as stp, with \X. That is why the parameter pattern passed
   * below is the same \X pattern as in stp.
   */
  val nfpar_nfilvlb_wstp_h0 = primr_pmlem("vl-nfilvlb wstp",
                                         kiv.parser.Parse.parse_patexpr(
                                         """    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )"""),
                                 par_ilv_stp_sparam(blckmv,taumv,phimv, 
                                           Parse.parse_patexpr(
                                           """[: $vl2 |    $tau1 ::- $beta
                                 \||nf $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] ]"""),
                                           vl0mv,tau0mv,phi0mv))
  val nfpar_nfilvlb_wstp_h = new Tlrule(nfpar_nfilvlb_wstp_h0.primr_hash, nfpar_nfilvlb_wstp_h0.primr_name,
                                         state => {val rulearg = nfpar_nfilvlb_wstp_h0.primr_testfunc(state);
                                                   (nfpar_nfilvlb_wstp_h0.primr_name,
                                                    () => nfpar_nfilvlb_wstp_h0.primr_appfunc(state, rulearg))::Nil})

  val nfpar_nfilvrb_lem0 =
       prims_dnf(prims_lem("vl-nfilvrb lem",   
                         kiv.parser.Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \||nfb> $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \||nfb> $tau2 ::- $beta] )""")))

  /**
   * This is the same wrapping as for vl-nfilvlb lem. The lemma here rewrites the first process
   * ($alpha next to $tau1), so the path prefix below is 1, not 3.
   */
  val nfpar_nfilvrb_lem = new Strategy(hashval_vl_nfiparrb,
                                               (rule : Tlrule[Tlseq,Tlseq]) => r_make("",
                                               state => { val (downstate, mt) = nfpar_nfilvrb_lem0.prims_downfun(state)
                                                          val opts = rule.r_func(downstate)
                                                          //if opts is empty, then rule failed
                                                          if (opts.isEmpty)
                                                             throw fail
                                                          else opts.map(opt => (opt._1, () => {val rulestate = opt._2()
                                                                                val upstate = nfpar_nfilvrb_lem0.prims_upfun(state,mt,rulestate)
                                                                                upstate
                                                                               }))},
                                                hashval_vl_nfiparrb))

  val nfpar_nfilvrb_ctxtlem = s_path_prefix(List(1),nfpar_nfilvrb_lem)
  val nfpar_nfilvrb_ctxtprimlem = prims_path_prefix(List(1),nfpar_nfilvrb_lem0)


  val nfpar_nfilvrb_dis0 = primr_mlem("vl-nfilvrb dis",
                                      kiv.parser.Parse.parse_patexpr(
                                      """    [: $vl2 | $tau1 ::- [PL $phi1 or $phi2] \||nfb> $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $phi1] \||nfb> $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $phi2] \||nfb> $tau2 ::- $beta]"""))
  val nfpar_nfilvrb_dis = new Tlrule(nfpar_nfilvrb_dis0.primr_hash, nfpar_nfilvrb_dis0.primr_name,
                                     state => { val rulearg =  nfpar_nfilvrb_dis0.primr_testfunc(state)
                                                (nfpar_nfilvrb_dis0.primr_name,
                                                 () => nfpar_nfilvrb_dis0.primr_appfunc(state, rulearg))::Nil})
  /**
   * Position 1 matches the rb dis lemma, which splits the disjunction in the first process.
   */
  val nfpar_ctxt_nfilvrb_dis = r_path_starts_with(nfpar_nfilvrb_dis, 1)

  val nfpar_nfilvrb_ex0 = primr_pmlem("vl-nfilvrb ex",
                                      kiv.parser.Parse.parse_patexpr(
                                      """    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \||nfb> $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \||nfb> $tau2 ::- $beta]""")  ,
                                      sparam_quant(vlmv,phimv,Parse.parse_patexpr("[: $vl2 | $tau1 ::- [PL ex $vl. $phi] \\||nfb> $tau2 ::- $beta]"),vl0mv,phi0mv))
  val nfpar_nfilvrb_ex = new Tlrule(nfpar_nfilvrb_ex0.primr_hash, nfpar_nfilvrb_ex0.primr_name,
				    state => { val rulearg =  nfpar_nfilvrb_ex0.primr_testfunc(state)
                                               (nfpar_nfilvrb_ex0.primr_name,
                                                () => nfpar_nfilvrb_ex0.primr_appfunc(state, rulearg))::Nil})

  val nfpar_nfilvrb_false0 = primr_mlem("vl-nfilvrb false",
                                        kiv.parser.Parse.parse_patexpr(
                                        """    [: $vl2 | $tau1 ::- [PL false] \||nfb> $tau2 ::- $beta]
            <-> false"""))
  val nfpar_nfilvrb_false = new Tlrule(nfpar_nfilvrb_false0.primr_hash, nfpar_nfilvrb_false0.primr_name,
                                       state => { val rulearg =  nfpar_nfilvrb_false0.primr_testfunc(state)
                                                  (nfpar_nfilvrb_false0.primr_name,
                                                   () => nfpar_nfilvrb_false0.primr_appfunc(state, rulearg))::Nil})
  /**
   * In this lemma and in stp and wstp below, the first process is written with $tau2 and the
   * second with $tau1. That is the reverse of dis, ex and false. Matching still follows argument
   * position within each lemma.
   */
  val nfpar_nfilvrb_lst_h0 = primr_mlem("vl-nfilvrb lst",
                                        kiv.parser.Parse.parse_patexpr(
                                        """    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, true, last)] \||nfb> $tau1 ::- $beta]
            <-> false"""))
  val nfpar_nfilvrb_lst_h = new Tlrule(nfpar_nfilvrb_lst_h0.primr_hash, nfpar_nfilvrb_lst_h0.primr_name,
                                       state => { val rulearg =  nfpar_nfilvrb_lst_h0.primr_testfunc(state)
                                                  (nfpar_nfilvrb_lst_h0.primr_name,
                                                   () => nfpar_nfilvrb_lst_h0.primr_appfunc(state, rulearg))::Nil})
  /**
   * This mirrors vl-nfilvlb stp for the first process. Its parameter pattern likewise uses the
   * \||nf form of the right-hand side.
   */
  val nfpar_nfilvrb_stp_h0 = primr_pmlem("vl-nfilvrb stp",
                                         kiv.parser.Parse.parse_patexpr(
                                         """    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] \||nfb> $tau1 ::- $beta]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau2 ::- [PL $phi0 and $phi] \||nf $tau1 ::- $beta] )"""),
                                        par_ilv_stp_sparam(blckmv,taumv,phimv,
                                                  Parse.parse_patexpr(
                                                  """[: $vl2 |    $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]
                                 \||nf $tau1 ::- $beta ]"""),
                                                  vl0mv,tau0mv,phi0mv))
  val nfpar_nfilvrb_stp_h = new Tlrule(nfpar_nfilvrb_stp_h0.primr_hash, nfpar_nfilvrb_stp_h0.primr_name,
                                       state => { val rulearg =  nfpar_nfilvrb_stp_h0.primr_testfunc(state)
                                                  (nfpar_nfilvrb_stp_h0.primr_name,
                                                   () => nfpar_nfilvrb_stp_h0.primr_appfunc(state, rulearg))::Nil})
  /**
   * This shares the right-hand side and the parameter pattern of vl-nfilvrb stp.
   */
  val nfpar_nfilvrb_wstp_h0 = primr_pmlem("vl-nfilvrb wstp",
                                         kiv.parser.Parse.parse_patexpr(
                                         """    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)] \||nfb> $tau1 ::- $beta]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau2 ::- [PL $phi0 and $phi] \||nf $tau1 ::- $beta] )"""),
                                 par_ilv_stp_sparam(blckmv,taumv,phimv,
                                           Parse.parse_patexpr(
                                           """[: $vl2 |    $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]
                                 \||nf $tau1 ::- $beta ]"""),
                                           vl0mv,tau0mv,phi0mv))

  val nfpar_nfilvrb_wstp_h = new Tlrule(nfpar_nfilvrb_wstp_h0.primr_hash,nfpar_nfilvrb_wstp_h0.primr_name,
                                         state => { val rulearg = nfpar_nfilvrb_wstp_h0.primr_testfunc(state)
                                                    (nfpar_nfilvrb_wstp_h0.primr_name,
                                                     () => nfpar_nfilvrb_wstp_h0.primr_appfunc(state,rulearg))::Nil})

  val nfpar_nfilvl_lem0 = prims_dnf(prims_lem("vl-nfilvl lem",
                                             kiv.parser.Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \<||nf $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \<||nf $tau2 ::- $beta] )""")))
  /**
   * This is the same wrapping as for vl-nfilvlb lem, applied to \<||nf with the rewritten formula
   * in the first process.
   */
  val  nfpar_nfilvl_lem = new Strategy(hashval_vl_nfiparl,
                                             (rule: Tlrule[Tlseq,Tlseq]) => r_make("",
                                             state => {val (downstate, mt) =  nfpar_nfilvl_lem0.prims_downfun(state)
                                                       val opts = rule.r_func(downstate)
                                                       //if opts is empty, then rule failed
                                                       if (opts.isEmpty)
                                                          throw fail
                                                       else opts.map (opt => (opt._1, () => {val rulestate = opt._2()
                                                                              val upstate = nfpar_nfilvl_lem0.prims_upfun(state,mt,rulestate)
                                                                              upstate}))},
                                              hashval_vl_nfiparl))
  
  val  nfpar_nfilvl_ctxtlem = s_path_prefix(List(1),nfpar_nfilvl_lem)
  val  nfpar_nfilvl_ctxtprimlem = prims_path_prefix(List(1),nfpar_nfilvl_lem0)

  val  nfpar_nfilvl_lem_20 = prims_dnf(prims_lem("vl-nfilvl lem 2",
                                                kiv.parser.Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau2 ::- $beta \<||nf $tau1 ::- $alpha1]
                -> [: $vl2 | $tau2 ::- $beta \<||nf $tau1 ::- $alpha2] )""")))

  /**
   * This is the same as vl-nfilvl lem, except that the rewritten formula sits in the second
   * process. That is why its path prefix is 3.
   */
  val  nfpar_nfilvl_lem_2 = new Strategy(hashval_vl_nfiparl,
                                               (rule: Tlrule[Tlseq, Tlseq]) => r_make("",
                                               state => {val (downstate, mt) = nfpar_nfilvl_lem_20.prims_downfun(state)
                                                         val opts = rule.r_func(downstate)
                                                         //if opts is empty, then rule failed
                                                         if (opts.isEmpty)
                                                            throw fail
                                                         else opts.map (opt => (opt._1, () => {val rulestate = opt._2()
                                                                                val upstate = nfpar_nfilvl_lem_20.prims_upfun(state,mt,rulestate)
                                                                                upstate}))},
                                                hashval_vl_nfiparl))
  
  val  nfpar_nfilvl_ctxtlem_2 = s_path_prefix(List(3),nfpar_nfilvl_lem_2)
  val  nfpar_nfilvl_ctxtprimlem_2 = prims_path_prefix(List(3),nfpar_nfilvl_lem_20)
   
   val  nfpar_nfilvl_dis0 =
        primr_mlem("vl-nfilvl dis",
                   kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $phi1 or $phi2] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $phi1] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $phi2] \<||nf $tau2 ::- $beta]"""))
   val  nfpar_nfilvl_dis = new Tlrule(nfpar_nfilvl_dis0.primr_hash, nfpar_nfilvl_dis0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvl_dis0.primr_testfunc(state)
                                                     (nfpar_nfilvl_dis0.primr_name,
                                                      () => nfpar_nfilvl_dis0.primr_appfunc(state, rulearg))::Nil}
                                        )
   // Position 1 matches the l dis lemma, where the disjunction is in the first process of \<||nf.
   val  nfpar_ctxt_nfilvl_dis = r_path_starts_with(nfpar_nfilvl_dis, 1)
		  
   val  nfpar_nfilvl_ex0 =
        primr_pmlem("vl-nfilvl ex",
                    kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \<||nf $tau2 ::- $beta] """)  ,
                    sparam_quant(vlmv,phimv,Parse.parse_patexpr("""[: $vl2 | $tau1 ::- [PL ex $vl. $phi] \<||nf $tau2 ::- $beta]"""),vl0mv,phi0mv))
   val  nfpar_nfilvl_ex = new Tlrule(nfpar_nfilvl_ex0.primr_hash, nfpar_nfilvl_ex0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvl_ex0.primr_testfunc(state)
                                                     (nfpar_nfilvl_ex0.primr_name,
                                                      () => nfpar_nfilvl_ex0.primr_appfunc(state, rulearg))::Nil}
                                        )
   val  nfpar_nfilvl_false0 =
        primr_mlem("vl-nfilvl false",
                   kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL false] \<||nf $tau2 ::- $beta]
            <-> false"""))
		        
}
