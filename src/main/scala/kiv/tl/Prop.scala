package kiv.tl

import kiv.parser.Parse
import kiv.mvmatch.PatExpr
import kiv.signature.GlobalSig
import kiv.tl.OperatorFct.primr_pmlem
import kiv.tl.Param.{sparam_and, sparam_lst, sparam_stp}
import kiv.tl.PropSimp.simpn_not
import kiv.tl.StrategyFct.s_apply

object Prop {

	/**
	 * These are shared post-normalisers that combine a normalisation lemma with simpn_not. The
	 * negation rules below use them, the dnf one for results in dnf and the cnf one for results in
	 * cnf.
	 */
	val prop_neg_norm_dnf : Tlrule[Tlseq,Tlseq] = s_apply(Normalisation.norm_dnf_lem_3,simpn_not)
	val prop_neg_norm_cnf : Tlrule[Tlseq,Tlseq] = s_apply(Normalisation.norm_cnf_lem_3,simpn_not)

	// negation
	private val parsedvalue4303: PatExpr = Parse.parse_patexpr("""    not tl-dnf($tau, true, last)
             <-> tl-cnf(not $tau, false, not last)""")
	/**
	 * The last form has its second slot fixed to true, so only $tau is a parameter, which is why
	 * sparam_lst takes just taumv. After negation, true becomes false and last becomes not last.
	 */
	val prop_neg_last_dnf0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("negation last dnf",parsedvalue4303,sparam_lst(GlobalSig.taumv))
	/**
	 * Each wrapper runs primr_testfunc as soon as the rule is tried on state0, but defers
	 * primr_appfunc inside the thunk. The thunk reuses the rulearg from that test instead of
	 * recomputing it. A rule that can apply yields exactly one (name, thunk) pair. All the
	 * wrappers below have this shape and only change which primitive rule they delegate to.
	 */
	val prop_neg_last_dnf = new Tlrule[Tlseq,Tlseq](prop_neg_last_dnf0.primr_hash,prop_neg_last_dnf0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_neg_last_dnf0.primr_testfunc(state0)
	  		List((prop_neg_last_dnf0.primr_name,() => prop_neg_last_dnf0.primr_appfunc(state0,rulearg)))}
	  )

	private val parsedvalue4304: PatExpr = Parse.parse_patexpr("""    not tl-dnf($tau, $blck, \X $Phi)
             <-> tl-cnf(not $tau, not $blck, \W not $Phi)""")
	/**
	 * Negation swaps every slot: the state formula is negated, $blck becomes not $blck, and \X
	 * becomes \W over not $Phi. sparam_stp gets both $tau and $blck because neither is fixed by
	 * the pattern.
	 */
	val prop_neg_step_dnf_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("negation step dnf",parsedvalue4304,sparam_stp(GlobalSig.taumv,GlobalSig.blckmv))
	val prop_neg_step_dnf_h = new Tlrule[Tlseq,Tlseq](prop_neg_step_dnf_h0.primr_hash,prop_neg_step_dnf_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_neg_step_dnf_h0.primr_testfunc(state0)
	  		List((prop_neg_step_dnf_h0.primr_name,() => prop_neg_step_dnf_h0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * Negating a tl-dnf produces a tl-cnf, so this rule is combined with the cnf normaliser. If
	 * you swap in prop_neg_norm_dnf, the result is tidied as the wrong normal form.
	 */
	val prop_neg_step_dnf = OperatorFct.r_post2(prop_neg_step_dnf_h, prop_neg_norm_cnf)

	private val parsedvalue4305: PatExpr = Parse.parse_patexpr("""    not tl-dnf($tau, $blck, \W $Phi)
             <-> tl-cnf(not $tau, not $blck, \X not $Phi)""")
	/**
	 * This is the \W counterpart of the rule above. Here \W turns into \X, so the two step rules
	 * must stay paired.
	 */
	val prop_neg_wstep_dnf_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("negation wstep dnf",parsedvalue4305,sparam_stp(GlobalSig.taumv,GlobalSig.blckmv))
	val prop_neg_wstep_dnf_h = new Tlrule[Tlseq,Tlseq](prop_neg_wstep_dnf_h0.primr_hash,prop_neg_wstep_dnf_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_neg_wstep_dnf_h0.primr_testfunc(state0)
	  		List((prop_neg_wstep_dnf_h0.primr_name,() => prop_neg_wstep_dnf_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_neg_wstep_dnf = OperatorFct.r_post2(prop_neg_wstep_dnf_h, prop_neg_norm_cnf)

	private val parsedvalue4306: PatExpr = Parse.parse_patexpr("""    not tl-cnf($tau, false,  not last)
             <-> tl-dnf(not $tau, true, last)""")
	/**
	 * This is the inverse of the negation last dnf rule. It matches only the exact cnf shape with
	 * false and not last, which is what that rule produces.
	 */
	val prop_neg_last_cnf0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("negation last cnf",parsedvalue4306,sparam_lst(GlobalSig.taumv))
	val prop_neg_last_cnf = new Tlrule[Tlseq,Tlseq](prop_neg_last_cnf0.primr_hash,prop_neg_last_cnf0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_neg_last_cnf0.primr_testfunc(state0)
	  		List((prop_neg_last_cnf0.primr_name,() => prop_neg_last_cnf0.primr_appfunc(state0,rulearg)))}
	  )

	private val parsedvalue4307: PatExpr = Parse.parse_patexpr("""    not tl-cnf($tau, $blck, \W $Phi)
             <-> tl-dnf(not $tau, not $blck, \X not $Phi)""")
	/**
	 * In cnf the weak form \W turns into \X in dnf. This is the reverse direction of the negation
	 * wstep dnf rule.
	 */
	val prop_neg_step_cnf_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("negation step cnf",parsedvalue4307,sparam_stp(GlobalSig.taumv,GlobalSig.blckmv))
	val prop_neg_step_cnf_h = new Tlrule[Tlseq,Tlseq](prop_neg_step_cnf_h0.primr_hash,prop_neg_step_cnf_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_neg_step_cnf_h0.primr_testfunc(state0)
	  		List((prop_neg_step_cnf_h0.primr_name,() => prop_neg_step_cnf_h0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * This is the mirror of the dnf case. Negating a tl-cnf yields a tl-dnf, so it is combined
	 * with the dnf normaliser.
	 */
	val prop_neg_step_cnf = OperatorFct.r_post2(prop_neg_step_cnf_h, prop_neg_norm_dnf)

	private val parsedvalue4308: PatExpr = Parse.parse_patexpr("""    not tl-cnf($tau, $blck, \X $Phi)
             <-> tl-dnf(not $tau, not $blck, \W not $Phi)""")
	/**
	 * Under negation, \X in cnf turns into \W in dnf.
	 */
	val prop_neg_wstep_cnf_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("negation wstep cnf",parsedvalue4308,sparam_stp(GlobalSig.taumv,GlobalSig.blckmv))
	val prop_neg_wstep_cnf_h = new Tlrule[Tlseq,Tlseq](prop_neg_wstep_cnf_h0.primr_hash,prop_neg_wstep_cnf_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_neg_wstep_cnf_h0.primr_testfunc(state0)
	  		List((prop_neg_wstep_cnf_h0.primr_name,() => prop_neg_wstep_cnf_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_neg_wstep_cnf = OperatorFct.r_post2(prop_neg_wstep_cnf_h, prop_neg_norm_dnf)

	// splitting of negated disjunctions and conjunctions
	private val parsedvalue4310: PatExpr = Parse.parse_patexpr("$Phi1 or $Phi2")
	/**
	 * This is De Morgan for a negated disjunction: the result is a conjunction of the negated
	 * parts.
	 */
	private val parsedvalue4309: PatExpr = Parse.parse_patexpr("not ($Phi1 or $Phi2) <-> not $Phi1 and not $Phi2")
	val prop_not_split_dis = new Tlrule[Tlseq,Tlseq](prop_not_split_dis0.primr_hash,prop_not_split_dis0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_not_split_dis0.primr_testfunc(state0)
	  		List((prop_not_split_dis0.primr_name,() => prop_not_split_dis0.primr_appfunc(state0,rulearg)))}
	  )
	private val parsedvalue4312: PatExpr = Parse.parse_patexpr("$Phi1 and $Phi2")
	/**
	 * This is De Morgan for a negated conjunction: the result is a disjunction of the negated
	 * parts.
	 */
	private val parsedvalue4311: PatExpr = Parse.parse_patexpr("not ($Phi1 and $Phi2) <-> not $Phi1 or not $Phi2")
	val prop_not_split_con = new Tlrule[Tlseq,Tlseq](prop_not_split_con0.primr_hash,prop_not_split_con0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_not_split_con0.primr_testfunc(state0)
	  		List((prop_not_split_con0.primr_name,() => prop_not_split_con0.primr_appfunc(state0,rulearg)))}
	  )

	// conjunction
	private val parsedvalue4313: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, last)
                 and tl-dnf($tau2, true, last)
             <-> tl-dnf($tau1 and $tau2, true, last)""")
	/**
	 * When both operands are last forms with true as the second slot, the state formulas are
	 * simply conjoined.
	 */
	val prop_conjunction_ll_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ll",parsedvalue4313,(sparam_and(sparam_lst(GlobalSig.tau1mv),sparam_lst(GlobalSig.tau2mv))))
	val prop_conjunction_ll_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ll_h0.primr_hash,prop_conjunction_ll_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_ll_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ll_h0.primr_name,() => prop_conjunction_ll_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_ll = OperatorFct.r_post2(prop_conjunction_ll_h, prop_con_norm_dnf)
	private val parsedvalue4314: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, last)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> false""")
	/**
	 * A last form conjoined with an \X form rewrites to false, so no normaliser is attached. Only
	 * \X is covered here. The \W case with last is handled by the conjunction lt rule and keeps a
	 * result.
	 */
	val prop_conjunction_ls0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ls",parsedvalue4314,(sparam_and(sparam_lst(GlobalSig.tau1mv),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ls = new Tlrule[Tlseq,Tlseq](prop_conjunction_ls0.primr_hash,prop_conjunction_ls0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_ls0.primr_testfunc(state0)
	  		List((prop_conjunction_ls0.primr_name,() => prop_conjunction_ls0.primr_appfunc(state0,rulearg)))}
	  )
	private val parsedvalue4315: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck1, \X $Phi1)
                 and tl-dnf($tau2, true, last)
             <-> false""")
	/**
	 * This is the same contradiction as conjunction ls with the operands reversed. Both orders
	 * need their own pattern because matching is by position.
	 */
	val prop_conjunction_sl0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction sl",parsedvalue4315,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv),sparam_lst(GlobalSig.tau2mv))))
	val prop_conjunction_sl = new Tlrule[Tlseq,Tlseq](prop_conjunction_sl0.primr_hash,prop_conjunction_sl0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_sl0.primr_testfunc(state0)
	  		List((prop_conjunction_sl0.primr_name,() => prop_conjunction_sl0.primr_appfunc(state0,rulearg)))}
	  )
	private val parsedvalue4316: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck2, \X $Phi1)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                        $blck2, \X ($Phi1 and $Phi2))""")
	/**
	 * The pattern uses $blck2 in both operands, so it matches only when their second slots are
	 * identical. The shared value is kept once and not added to the state formula.
	 */
	val prop_conjunction_ss_equ_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ss equ",parsedvalue4316,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ss_equ_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ss_equ_h0.primr_hash,prop_conjunction_ss_equ_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_ss_equ_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ss_equ_h0.primr_name,() => prop_conjunction_ss_equ_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_ss_equ = OperatorFct.r_post2(prop_conjunction_ss_equ_h, prop_con_norm_dnf)
	private val parsedvalue4317: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, \X $Phi1)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                        $blck2, \X ($Phi1 and $Phi2))""")
	/**
	 * When the first operand's second slot is true, the second operand's $blck2 can be kept as is,
	 * with nothing added to the state formula.
	 */
	val prop_conjunction_ss_rev_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ss rev",parsedvalue4317,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ss_rev_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ss_rev_h0.primr_hash,prop_conjunction_ss_rev_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_ss_rev_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ss_rev_h0.primr_name,() => prop_conjunction_ss_rev_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_ss_rev = OperatorFct.r_post2(prop_conjunction_ss_rev_h, prop_con_norm_dnf)
	private val parsedvalue4318: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck1, \X $Phi1)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> tl-dnf($tau1 and $tau2 and $blck2,
                        $blck1, \X ($Phi1 and $Phi2))""")
	/**
	 * This is the general step/step case. $blck2 is moved into the state formula and $blck1 stays
	 * in the second slot. For example, tl-dnf(a, b1, \X p) and tl-dnf(c, b2, \X q) give tl-dnf(a
	 * and c and b2, b1, \X (p and q)).
	 */
	val prop_conjunction_ss_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ss",parsedvalue4318,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ss_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ss_h0.primr_hash,prop_conjunction_ss_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_ss_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ss_h0.primr_name,() => prop_conjunction_ss_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_ss = OperatorFct.r_post2(prop_conjunction_ss_h, prop_con_norm_dnf)
	private val parsedvalue4319: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck2, \W $Phi1)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                     $blck2, \W ($Phi1 and $Phi2))""")
	/**
	 * This is the \W/\W version of conjunction ss equ. Both operands share $blck2 and the result
	 * stays \W.
	 */
	val prop_conjunction_tt_equ_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction tt equ",parsedvalue4319,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_tt_equ_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_tt_equ_h0.primr_hash,prop_conjunction_tt_equ_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_tt_equ_h0.primr_testfunc(state0)
	  		List((prop_conjunction_tt_equ_h0.primr_name,() => prop_conjunction_tt_equ_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_tt_equ = OperatorFct.r_post2(prop_conjunction_tt_equ_h, prop_con_norm_dnf)
	private val parsedvalue4320: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, \W $Phi1)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                     $blck2, \W ($Phi1 and $Phi2))""")
	/**
	 * This is the \W/\W version of conjunction ss rev, where the first operand's second slot is
	 * true.
	 */
	val prop_conjunction_tt_rev_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction tt rev",parsedvalue4320,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_tt_rev_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_tt_rev_h0.primr_hash,prop_conjunction_tt_rev_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_tt_rev_h0.primr_testfunc(state0)
	  		List((prop_conjunction_tt_rev_h0.primr_name,() => prop_conjunction_tt_rev_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_tt_rev = OperatorFct.r_post2(prop_conjunction_tt_rev_h, prop_con_norm_dnf)
	private val parsedvalue4321: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck1, \W $Phi1)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2 and $blck2,
                     $blck1, \W ($Phi1 and $Phi2))""")
	/**
	 * This is the \W/\W version of the general rule. $blck2 goes into the state formula, $blck1 is
	 * kept, and the result stays \W.
	 */
	val prop_conjunction_tt_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction tt",parsedvalue4321,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_tt_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_tt_h0.primr_hash,prop_conjunction_tt_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_tt_h0.primr_testfunc(state0)
	  		List((prop_conjunction_tt_h0.primr_name,() => prop_conjunction_tt_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_tt = OperatorFct.r_post2(prop_conjunction_tt_h, prop_con_norm_dnf)
	private val parsedvalue4322: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck1, \W $Phi1)
                 and tl-dnf($tau2, true, last)
             <-> tl-dnf($tau1 and $tau2, $blck1, last)""")
	/**
	 * With \W, last stays possible, so the conjunction keeps last and the first operand's $blck1.
	 * Unlike the step/step cases, the result is passed to norm_dnf_normalize.
	 */
	val prop_conjunction_tl_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction tl",parsedvalue4322,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_lst(GlobalSig.tau2mv))))
	val prop_conjunction_tl_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_tl_h0.primr_hash,prop_conjunction_tl_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_tl_h0.primr_testfunc(state0)
	  		List((prop_conjunction_tl_h0.primr_name,() => prop_conjunction_tl_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_tl = OperatorFct.r_post2(prop_conjunction_tl_h, Normalisation.norm_dnf_normalize)
	private val parsedvalue4323: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, last)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2, $blck2, last)""")
	/**
	 * This mirrors conjunction tl. The result takes $blck2 from the \W operand, and the first
	 * operand's second slot is true.
	 */
	val prop_conjunction_lt_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction lt",parsedvalue4323,(sparam_and(sparam_lst(GlobalSig.tau1mv),sparam_stp(GlobalSig.tau2mv,GlobalSig.true_op))))
	val prop_conjunction_lt_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_lt_h0.primr_hash,prop_conjunction_lt_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_lt_h0.primr_testfunc(state0)
	  		List((prop_conjunction_lt_h0.primr_name,() => prop_conjunction_lt_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_lt = OperatorFct.r_post2(prop_conjunction_lt_h, Normalisation.norm_dnf_normalize)
	private val parsedvalue4324: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck2, \W $Phi1)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                     $blck2, \X ($Phi1 and $Phi2))""")
	/**
	 * When \W is conjoined with \X, the result takes \X. The equ, rev and general variants follow
	 * the same three cases as the step/step rules.
	 */
	val prop_conjunction_ts_equ_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ts equ",parsedvalue4324,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ts_equ_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ts_equ_h0.primr_hash,prop_conjunction_ts_equ_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_ts_equ_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ts_equ_h0.primr_name,() => prop_conjunction_ts_equ_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_ts_equ = OperatorFct.r_post2(prop_conjunction_ts_equ_h, prop_con_norm_dnf)
	private val parsedvalue4325: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, \W $Phi1)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                     $blck2, \X ($Phi1 and $Phi2))""")
	val prop_conjunction_ts_rev_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ts rev",parsedvalue4325,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ts_rev_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ts_rev_h0.primr_hash,prop_conjunction_ts_rev_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_ts_rev_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ts_rev_h0.primr_name,() => prop_conjunction_ts_rev_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_ts_rev = OperatorFct.r_post2(prop_conjunction_ts_rev_h, prop_con_norm_dnf)
	private val parsedvalue4326: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck1, \W $Phi1)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> tl-dnf($tau1 and $tau2 and $blck2,
                     $blck1, \X ($Phi1 and $Phi2))""")
	val prop_conjunction_ts_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ts",parsedvalue4326,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ts_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ts_h0.primr_hash,prop_conjunction_ts_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_ts_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ts_h0.primr_name,() => prop_conjunction_ts_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_ts = OperatorFct.r_post2(prop_conjunction_ts_h, prop_con_norm_dnf)
	private val parsedvalue4327: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck2, \X $Phi1)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                        $blck2, \X ($Phi1 and $Phi2))""")
	/**
	 * This is the \X/\W order of the mixed case. The result is again \X, and the same three
	 * variants exist.
	 */
	val prop_conjunction_st_equ_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction st equ",parsedvalue4327,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_st_equ_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_st_equ_h0.primr_hash,prop_conjunction_st_equ_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_st_equ_h0.primr_testfunc(state0)
	  		List((prop_conjunction_st_equ_h0.primr_name,() => prop_conjunction_st_equ_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_st_equ = OperatorFct.r_post2(prop_conjunction_st_equ_h, prop_con_norm_dnf)
	private val parsedvalue4328: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, \X $Phi1)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                        $blck2, \X ($Phi1 and $Phi2))""")
	val prop_conjunction_st_rev_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction st rev",parsedvalue4328,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_st_rev_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_st_rev_h0.primr_hash,prop_conjunction_st_rev_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_st_rev_h0.primr_testfunc(state0)
	  		List((prop_conjunction_st_rev_h0.primr_name,() => prop_conjunction_st_rev_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_st_rev = OperatorFct.r_post2(prop_conjunction_st_rev_h, prop_con_norm_dnf)
	private val parsedvalue4329: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck1, \X $Phi1)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2 and $blck2,
                        $blck1, \X ($Phi1 and $Phi2))""")
	val prop_conjunction_st_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction st",parsedvalue4329,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_st_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_st_h0.primr_hash,prop_conjunction_st_h0.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_conjunction_st_h0.primr_testfunc(state0)
	  		List((prop_conjunction_st_h0.primr_name,() => prop_conjunction_st_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_st = OperatorFct.r_post2(prop_conjunction_st_h, prop_con_norm_dnf)

	// Splitting Rules
	// (F1|F2)&F3 <-> F1&F3 | F2&F3
	private val parsedvalue4331: PatExpr = Parse.parse_patexpr("$Phi1 or $Phi2")
	/**
	 * The disjunction is on the left of the conjunction, so it is distributed with $Psi kept on
	 * the right in both branches.
	 */
	private val parsedvalue4330: PatExpr = Parse.parse_patexpr("($Phi1 or $Phi2) and $Psi <-> $Phi1 and $Psi or $Phi2 and $Psi")
	val prop_con_split_1 = new Tlrule[Tlseq,Tlseq](prop_con_split_10.primr_hash,prop_con_split_10.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_con_split_10.primr_testfunc(state0)
	  		List((prop_con_split_10.primr_name,() => prop_con_split_10.primr_appfunc(state0,rulearg)))}
	  )

	// F3&(F1|F2) <-> F3&F1 | F3&F2
	private val parsedvalue4333: PatExpr = Parse.parse_patexpr("$Phi1 or $Phi2")
	/**
	 * This is the mirror case, with the disjunction on the right. $Psi stays on the left in both
	 * branches, so operand order is preserved.
	 */
	private val parsedvalue4332: PatExpr = Parse.parse_patexpr("$Psi and ($Phi1 or $Phi2) <-> $Psi and $Phi1 or $Psi and $Phi2")
	val prop_con_split_2 = new Tlrule[Tlseq,Tlseq](prop_con_split_20.primr_hash,prop_con_split_20.primr_name, {
	  	(state0:Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]) =>
	  		val rulearg = prop_con_split_20.primr_testfunc(state0)
	  		List((prop_con_split_20.primr_name,() => prop_con_split_20.primr_appfunc(state0,rulearg)))}
	  )

	// $Phi1&$Phi2 <-> $Phi1 & $Phi2
	private val parsedvalue4334: PatExpr = Parse.parse_patexpr("$Phi1 and $Phi2 <-> $Phi1 and $Phi2")
	/**
	 * The lemma is a plain identity. Unlike the rules above, it is built with primr_mlem and no
	 * parameter function, and then wrapped by Genrule.primr_cnfp.
	 */
	val prop_con_split0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = Genrule.primr_cnfp(OperatorFct.primr_mlem("con split",parsedvalue4334))

}
