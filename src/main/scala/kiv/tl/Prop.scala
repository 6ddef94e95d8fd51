/*
 * Builds a library of propositional rewrite rules over the temporal forms tl-dnf and tl-cnf, each
 * one starting from a lemma pattern parsed out of text. A pattern goes through primr_pmlem or
 * primr_mlem, with an optional side parameter or guard, and becomes a primitive rule. That
 * primitive is wrapped in a Tlrule whose single alternative runs the test at once and defers the
 * rewrite in a thunk; many rules then get a normalising step attached with r_post2. Rules are
 * grouped into Hashval-keyed lists for negation, conjunction, disjunction and implication, and
 * each list has a twin made of _fun methods that run the same primitives directly from state to
 * state. Several rules read lazy vals defined further down, so the order of the plain vals matters
 * while the object initialises.
 */
package kiv.tl

import kiv.parser.Parse
import kiv.mvmatch.PatExpr
import kiv.signature.GlobalSig
import kiv.tl.OperatorFct.primr_pmlem
import kiv.tl.Param.{sparam_and, sparam_lst, sparam_stp}
import kiv.tl.PropSimp.simpn_not
import kiv.tl.StrategyFct.s_apply
import kiv.tl.Normalisation._
import kiv.tl.PropSimp._
import kiv.tl.OperatorFct._
import kiv.tl.StrategyFct._
import kiv.tl.Genrule._
import kiv.tl.Param._
import kiv.tl.PropBasic._
import kiv.util.Hashval
import kiv.util.Basicfuns._
import kiv.parser.Parse.parse_patexpr
import kiv.expr.Expr
import kiv.tl.Atom._
import PropBasic._
import OperatorFct._
import StrategyFct._
import Genrule._

/**
 * Holds only vals and rule-building defs. Every val is computed once, in textual order, when the
 * object is first accessed, except the lazy vals, which are computed when first read.
 */
object Prop {

	/**
	 * Normaliser that the cnf-to-dnf negation rules (step cnf, wstep cnf) run afterwards. It
	 * applies norm_dnf_lem_3 with simpn_not as the inner rule. The inner rule is handed over as a
	 * thunk, so simpn_not is read only when that thunk is called.
	 */
	val prop_neg_norm_dnf : Tlrule[Tlseq,Tlseq] = s_apply_lazy(Normalisation.norm_dnf_lem_3, () => simpn_not)
	/**
	 * Cnf counterpart of prop_neg_norm_dnf. It is used after the dnf-to-cnf negation step rules
	 * and after implication tl, whose results carry a freshly negated block argument.
	 */
	val prop_neg_norm_cnf : Tlrule[Tlseq,Tlseq] = s_apply_lazy(Normalisation.norm_cnf_lem_3, () => simpn_not)

	// negation
	private val parsedvalue4303: PatExpr = Parse.parse_patexpr("""    not tl-dnf($tau, true, last)
             <-> tl-cnf(not $tau, false, not last)""")
	/**
	 * The third type argument is the rule-argument type: primr_testfunc yields a Function0
	 * producing a Tlstate over a HashMap from MVentry to values, and primr_appfunc consumes that
	 * value. The side parameter covers only $tau, because the block and tail of the pattern are
	 * the literals true and last. Example: not tl-dnf(p, true, last) becomes tl-cnf(not p, false,
	 * not last).
	 */
	val prop_neg_last_dnf0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("negation last dnf",parsedvalue4303,sparam_lst(GlobalSig.taumv))
	/**
	 * Lifts the primitive into a Tlrule with the same hash and name. Its function returns a
	 * one-element list of (name, thunk): the test is evaluated when the rule is offered a state,
	 * and the rewrite is run only when a caller forces the thunk.
	 */
	val prop_neg_last_dnf = new Tlrule[Tlseq,Tlseq](prop_neg_last_dnf0.primr_hash,prop_neg_last_dnf0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		// Evaluated eagerly. Whatever primr_testfunc does with a goal that does not fit the
	  		// pattern therefore happens while the alternatives are being listed, before any thunk
	  		// is forced.
	  		val rulearg = prop_neg_last_dnf0.primr_testfunc(state0)
	  		// The thunk closes over state0 and rulearg. Forcing it later applies the rule to
	  		// exactly the state that was tested, with the match result computed there.
	  		List((prop_neg_last_dnf0.primr_name,() => prop_neg_last_dnf0.primr_appfunc(state0,rulearg)))}
	  )

	/**
	 * Negating a dnf step form turns it into a cnf form: $tau and $blck are each negated, and the
	 * strong step \X becomes \W over not $Phi. Example: not tl-dnf(a, b, \X q) becomes tl-cnf(not
	 * a, not b, \W not q).
	 */
	private val parsedvalue4304: PatExpr = Parse.parse_patexpr("""    not tl-dnf($tau, $blck, \X $Phi)
             <-> tl-cnf(not $tau, not $blck, \W not $Phi)""")
	/**
	 * sparam_stp names both the $tau and the $blck metavariables, since this pattern leaves both
	 * open, whereas the last-form patterns fix the block to a literal.
	 */
	val prop_neg_step_dnf_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("negation step dnf",parsedvalue4304,sparam_stp(GlobalSig.taumv,GlobalSig.blckmv))
	/**
	 * The _h suffix marks the bare rewrite; the exported prop_neg_step_dnf below adds the
	 * normalising step.
	 */
	val prop_neg_step_dnf_h = new Tlrule[Tlseq,Tlseq](prop_neg_step_dnf_h0.primr_hash,prop_neg_step_dnf_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		// Same eager-test, lazy-apply split as the other wrappers in this object.
	  		val rulearg = prop_neg_step_dnf_h0.primr_testfunc(state0)
	  		List((prop_neg_step_dnf_h0.primr_name,() => prop_neg_step_dnf_h0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * r_post2 follows the bare rewrite with prop_neg_norm_cnf, because the result is a tl-cnf
	 * whose $tau and $blck both start with a new not. prop_neg_step_dnf_fun builds the same pair
	 * from function forms, and the two must change together.
	 */
	val prop_neg_step_dnf = OperatorFct.r_post2(prop_neg_step_dnf_h, prop_neg_norm_cnf)

	/**
	 * Weak-step counterpart: \W becomes \X over the negated body, and tau and block are negated as
	 * before. Example: not tl-dnf(a, b, \W q) becomes tl-cnf(not a, not b, \X not q).
	 */
	private val parsedvalue4305: PatExpr = Parse.parse_patexpr("""    not tl-dnf($tau, $blck, \W $Phi)
             <-> tl-cnf(not $tau, not $blck, \X not $Phi)""")
	/**
	 * Uses the same side parameter as the strong-step rule, because the pattern leaves the same
	 * two metavariables open.
	 */
	val prop_neg_wstep_dnf_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("negation wstep dnf",parsedvalue4305,sparam_stp(GlobalSig.taumv,GlobalSig.blckmv))
	val prop_neg_wstep_dnf_h = new Tlrule[Tlseq,Tlseq](prop_neg_wstep_dnf_h0.primr_hash,prop_neg_wstep_dnf_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_neg_wstep_dnf_h0.primr_testfunc(state0)
	  		List((prop_neg_wstep_dnf_h0.primr_name,() => prop_neg_wstep_dnf_h0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * Paired with prop_neg_norm_cnf, like the strong-step case, since its output is also a cnf
	 * with negated arguments.
	 */
	val prop_neg_wstep_dnf = OperatorFct.r_post2(prop_neg_wstep_dnf_h, prop_neg_norm_cnf)

	/**
	 * Inverse direction of negation last dnf: the cnf last-form with block false and tail not last
	 * goes back to a dnf with block true and tail last. Example: not tl-cnf(p, false, not last)
	 * becomes tl-dnf(not p, true, last).
	 */
	private val parsedvalue4306: PatExpr = Parse.parse_patexpr("""    not tl-cnf($tau, false,  not last)
             <-> tl-dnf(not $tau, true, last)""")
	/**
	 * There is no r_post2 wrapper here. prop_complex_simps lists this bare rule directly under the
	 * negation hash.
	 */
	val prop_neg_last_cnf0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("negation last cnf",parsedvalue4306,sparam_lst(GlobalSig.taumv))
	val prop_neg_last_cnf = new Tlrule[Tlseq,Tlseq](prop_neg_last_cnf0.primr_hash,prop_neg_last_cnf0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_neg_last_cnf0.primr_testfunc(state0)
	  		List((prop_neg_last_cnf0.primr_name,() => prop_neg_last_cnf0.primr_appfunc(state0,rulearg)))}
	  )

	/**
	 * Negating a cnf weak-step form yields a dnf strong-step form. Example: not tl-cnf(a, b, \W q)
	 * becomes tl-dnf(not a, not b, \X not q).
	 */
	private val parsedvalue4307: PatExpr = Parse.parse_patexpr("""    not tl-cnf($tau, $blck, \W $Phi)
             <-> tl-dnf(not $tau, not $blck, \X not $Phi)""")
	/**
	 * Side parameter covers $tau and $blck, matching the metavariables left open in the pattern.
	 */
	val prop_neg_step_cnf_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("negation step cnf",parsedvalue4307,sparam_stp(GlobalSig.taumv,GlobalSig.blckmv))
	val prop_neg_step_cnf_h = new Tlrule[Tlseq,Tlseq](prop_neg_step_cnf_h0.primr_hash,prop_neg_step_cnf_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_neg_step_cnf_h0.primr_testfunc(state0)
	  		List((prop_neg_step_cnf_h0.primr_name,() => prop_neg_step_cnf_h0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * The result is a dnf, so the post step is the dnf normaliser prop_neg_norm_dnf rather than
	 * the cnf one used by the dnf-to-cnf rules.
	 */
	val prop_neg_step_cnf = OperatorFct.r_post2(prop_neg_step_cnf_h, prop_neg_norm_dnf)

	/**
	 * Mirror of the previous lemma for the strong step: not tl-cnf(a, b, \X q) becomes tl-dnf(not
	 * a, not b, \W not q).
	 */
	private val parsedvalue4308: PatExpr = Parse.parse_patexpr("""    not tl-cnf($tau, $blck, \X $Phi)
             <-> tl-dnf(not $tau, not $blck, \W not $Phi)""")
	/**
	 * Same parameter shape as negation step cnf.
	 */
	val prop_neg_wstep_cnf_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("negation wstep cnf",parsedvalue4308,sparam_stp(GlobalSig.taumv,GlobalSig.blckmv))
	val prop_neg_wstep_cnf_h = new Tlrule[Tlseq,Tlseq](prop_neg_wstep_cnf_h0.primr_hash,prop_neg_wstep_cnf_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_neg_wstep_cnf_h0.primr_testfunc(state0)
	  		List((prop_neg_wstep_cnf_h0.primr_name,() => prop_neg_wstep_cnf_h0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * Also normalised as a dnf, through prop_neg_norm_dnf.
	 */
	val prop_neg_wstep_cnf = OperatorFct.r_post2(prop_neg_wstep_cnf_h, prop_neg_norm_dnf)

	// splitting of negated disjunctions and conjunctions
	private val parsedvalue4310: PatExpr = Parse.parse_patexpr("$Phi1 or $Phi2")
	/**
	 * Lemma for not split dis. The disjunction pattern just above is the guard pattern. Both must
	 * be assigned before prop_not_split_dis is built: building it forces the lazy
	 * prop_not_split_dis0, which reads them, and a val not yet reached would still be null at that
	 * moment.
	 */
	private val parsedvalue4309: PatExpr = Parse.parse_patexpr("not ($Phi1 or $Phi2) <-> not $Phi1 and not $Phi2")
	/**
	 * Reading prop_not_split_dis0.primr_hash here forces that lazy val, which is declared near the
	 * end of the object. Example: not (p or q) becomes not p and not q, provided the disjunction
	 * passes the guard !tl_taup.
	 */
	val prop_not_split_dis = new Tlrule[Tlseq,Tlseq](prop_not_split_dis0.primr_hash,prop_not_split_dis0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		// The guard from mksparam_tst takes part in the test, so it is evaluated here, before
	  		// the thunk exists.
	  		val rulearg = prop_not_split_dis0.primr_testfunc(state0)
	  		List((prop_not_split_dis0.primr_name,() => prop_not_split_dis0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * Guard pattern for not split con; it must be set before prop_not_split_con forces
	 * prop_not_split_con0.
	 */
	private val parsedvalue4312: PatExpr = Parse.parse_patexpr("$Phi1 and $Phi2")
	/**
	 * De Morgan for conjunctions: not (p and q) becomes not p or not q.
	 */
	private val parsedvalue4311: PatExpr = Parse.parse_patexpr("not ($Phi1 and $Phi2) <-> not $Phi1 or not $Phi2")
	/**
	 * Forces the lazy prop_not_split_con0, which wraps the primitive in primr_dnfp, whereas the
	 * disjunction case uses primr_cnfp.
	 */
	val prop_not_split_con = new Tlrule[Tlseq,Tlseq](prop_not_split_con0.primr_hash,prop_not_split_con0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_not_split_con0.primr_testfunc(state0)
	  		List((prop_not_split_con0.primr_name,() => prop_not_split_con0.primr_appfunc(state0,rulearg)))}
	  )

	// conjunction
	private val parsedvalue4313: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, last)
                 and tl-dnf($tau2, true, last)
             <-> tl-dnf($tau1 and $tau2, true, last)""")
	/**
	 * Two dnf last-forms conjoin into one last-form, with their $tau parts conjoined and block
	 * true. sparam_and joins one sparam_lst per conjunct. Example: tl-dnf(a, true, last) and
	 * tl-dnf(b, true, last) becomes tl-dnf(a and b, true, last).
	 */
	val prop_conjunction_ll_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ll",parsedvalue4313,(sparam_and(sparam_lst(GlobalSig.tau1mv),sparam_lst(GlobalSig.tau2mv))))
	/**
	 * Bare rewrite; the public prop_conjunction_ll adds normalisation.
	 */
	val prop_conjunction_ll_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ll_h0.primr_hash,prop_conjunction_ll_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_ll_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ll_h0.primr_name,() => prop_conjunction_ll_h0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * prop_con_norm_dnf is a lazy val declared further down, so using it here forces it during
	 * initialisation. Inside it, the plain val prop_con_norm_blck, which is assigned later, is
	 * reached only through a thunk.
	 */
	val prop_conjunction_ll = OperatorFct.r_post2(prop_conjunction_ll_h, prop_con_norm_dnf)
	/**
	 * A last-form conjoined with a strong-step form is rewritten straight to false. In ls the
	 * last-form comes first.
	 */
	private val parsedvalue4314: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, last)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> false""")
	/**
	 * The side parameter pairs sparam_lst for the first conjunct with sparam_stp, covering $tau2
	 * and $blck2, for the second.
	 */
	val prop_conjunction_ls0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ls",parsedvalue4314,(sparam_and(sparam_lst(GlobalSig.tau1mv),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	/**
	 * No post step: the result is the literal false.
	 */
	val prop_conjunction_ls = new Tlrule[Tlseq,Tlseq](prop_conjunction_ls0.primr_hash,prop_conjunction_ls0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_ls0.primr_testfunc(state0)
	  		List((prop_conjunction_ls0.primr_name,() => prop_conjunction_ls0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * Mirror of ls with the strong-step form first; the pair again rewrites to false.
	 */
	private val parsedvalue4315: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck1, \X $Phi1)
                 and tl-dnf($tau2, true, last)
             <-> false""")
	/**
	 * Parameter order follows the conjunct order: sparam_stp for the first conjunct, sparam_lst
	 * for the second.
	 */
	val prop_conjunction_sl0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction sl",parsedvalue4315,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv),sparam_lst(GlobalSig.tau2mv))))
	val prop_conjunction_sl = new Tlrule[Tlseq,Tlseq](prop_conjunction_sl0.primr_hash,prop_conjunction_sl0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_sl0.primr_testfunc(state0)
	  		List((prop_conjunction_sl0.primr_name,() => prop_conjunction_sl0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * Same-block case: $blck2 appears in both conjuncts, so the pattern matches only when the two
	 * blocks are the same expression. The block is kept and the \X bodies are conjoined. Example:
	 * tl-dnf(a, b, \X p) and tl-dnf(c, b, \X q) gives tl-dnf(a and c, b, \X (p and q)).
	 */
	private val parsedvalue4316: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck2, \X $Phi1)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                        $blck2, \X ($Phi1 and $Phi2))""")
	/**
	 * The first sparam_stp takes GlobalSig.true_op where the general form takes blck1mv, because
	 * this pattern has no $blck1. The same parameter list is used by ss rev and by the tt, ts and
	 * st equ/rev rules.
	 */
	val prop_conjunction_ss_equ_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ss equ",parsedvalue4316,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ss_equ_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ss_equ_h0.primr_hash,prop_conjunction_ss_equ_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_ss_equ_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ss_equ_h0.primr_name,() => prop_conjunction_ss_equ_h0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * All three strong-step conjunction rules (equ, rev, general) share prop_con_norm_dnf as their
	 * post step.
	 */
	val prop_conjunction_ss_equ = OperatorFct.r_post2(prop_conjunction_ss_equ_h, prop_con_norm_dnf)
	/**
	 * First block is the literal true. The result keeps $blck2 and does not add it to the tau
	 * part. Example: tl-dnf(a, true, \X p) and tl-dnf(c, b, \X q) gives tl-dnf(a and c, b, \X (p
	 * and q)).
	 */
	private val parsedvalue4317: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, \X $Phi1)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                        $blck2, \X ($Phi1 and $Phi2))""")
	val prop_conjunction_ss_rev_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ss rev",parsedvalue4317,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ss_rev_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ss_rev_h0.primr_hash,prop_conjunction_ss_rev_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_ss_rev_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ss_rev_h0.primr_name,() => prop_conjunction_ss_rev_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_ss_rev = OperatorFct.r_post2(prop_conjunction_ss_rev_h, prop_con_norm_dnf)
	/**
	 * General strong-step case: $blck2 is moved into the tau conjunction and $blck1 becomes the
	 * block. Example: tl-dnf(a, b1, \X p) and tl-dnf(c, b2, \X q) gives tl-dnf(a and c and b2, b1,
	 * \X (p and q)). Compared with the equ and rev forms, the result carries the extra conjunct
	 * $blck2.
	 */
	private val parsedvalue4318: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck1, \X $Phi1)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> tl-dnf($tau1 and $tau2 and $blck2,
                        $blck1, \X ($Phi1 and $Phi2))""")
	/**
	 * Only this general ss form is listed in prop_complex_simps; the equ and rev variants are
	 * reached through prop_conjunction_dnf.
	 */
	val prop_conjunction_ss_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ss",parsedvalue4318,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ss_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ss_h0.primr_hash,prop_conjunction_ss_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_ss_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ss_h0.primr_name,() => prop_conjunction_ss_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_ss = OperatorFct.r_post2(prop_conjunction_ss_h, prop_con_norm_dnf)
	/**
	 * Weak-step version of ss equ: two \W forms with the same block merge into one \W form over
	 * the conjoined bodies. Example: tl-dnf(a, b, \W p) and tl-dnf(c, b, \W q) gives tl-dnf(a and
	 * c, b, \W (p and q)).
	 */
	private val parsedvalue4319: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck2, \W $Phi1)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                     $blck2, \W ($Phi1 and $Phi2))""")
	val prop_conjunction_tt_equ_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction tt equ",parsedvalue4319,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_tt_equ_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_tt_equ_h0.primr_hash,prop_conjunction_tt_equ_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_tt_equ_h0.primr_testfunc(state0)
	  		List((prop_conjunction_tt_equ_h0.primr_name,() => prop_conjunction_tt_equ_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_tt_equ = OperatorFct.r_post2(prop_conjunction_tt_equ_h, prop_con_norm_dnf)
	/**
	 * Weak-step version of ss rev: the first block is true, the result takes $blck2 and keeps \W.
	 */
	private val parsedvalue4320: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, \W $Phi1)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                     $blck2, \W ($Phi1 and $Phi2))""")
	val prop_conjunction_tt_rev_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction tt rev",parsedvalue4320,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_tt_rev_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_tt_rev_h0.primr_hash,prop_conjunction_tt_rev_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_tt_rev_h0.primr_testfunc(state0)
	  		List((prop_conjunction_tt_rev_h0.primr_name,() => prop_conjunction_tt_rev_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_tt_rev = OperatorFct.r_post2(prop_conjunction_tt_rev_h, prop_con_norm_dnf)
	/**
	 * General weak-step conjunction. Example: tl-dnf(a, b1, \W p) and tl-dnf(c, b2, \W q) gives
	 * tl-dnf(a and c and b2, b1, \W (p and q)).
	 */
	private val parsedvalue4321: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck1, \W $Phi1)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2 and $blck2,
                     $blck1, \W ($Phi1 and $Phi2))""")
	val prop_conjunction_tt_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction tt",parsedvalue4321,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_tt_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_tt_h0.primr_hash,prop_conjunction_tt_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_tt_h0.primr_testfunc(state0)
	  		List((prop_conjunction_tt_h0.primr_name,() => prop_conjunction_tt_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_tt = OperatorFct.r_post2(prop_conjunction_tt_h, prop_con_norm_dnf)
	/**
	 * A \W form conjoined with a last-form becomes a last-form; the block comes from the \W side
	 * and its body $Phi1 is dropped. Example: tl-dnf(a, b, \W p) and tl-dnf(c, true, last) gives
	 * tl-dnf(a and c, b, last).
	 */
	private val parsedvalue4322: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck1, \W $Phi1)
                 and tl-dnf($tau2, true, last)
             <-> tl-dnf($tau1 and $tau2, $blck1, last)""")
	/**
	 * The first sparam_stp takes true_op instead of blck1mv, even though the pattern names $blck1;
	 * the second conjunct uses sparam_lst.
	 */
	val prop_conjunction_tl_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction tl",parsedvalue4322,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_lst(GlobalSig.tau2mv))))
	val prop_conjunction_tl_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_tl_h0.primr_hash,prop_conjunction_tl_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_tl_h0.primr_testfunc(state0)
	  		List((prop_conjunction_tl_h0.primr_name,() => prop_conjunction_tl_h0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * Unlike the step-step conjunctions, this rule ends with norm_dnf_normalize directly, without
	 * the prop_con_norm_dnf lemma steps.
	 */
	val prop_conjunction_tl = OperatorFct.r_post2(prop_conjunction_tl_h, Normalisation.norm_dnf_normalize)
	/**
	 * Mirror of tl with the last-form first: tl-dnf(a, true, last) and tl-dnf(c, b, \W q) gives
	 * tl-dnf(a and c, b, last).
	 */
	private val parsedvalue4323: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, last)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2, $blck2, last)""")
	val prop_conjunction_lt_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction lt",parsedvalue4323,(sparam_and(sparam_lst(GlobalSig.tau1mv),sparam_stp(GlobalSig.tau2mv,GlobalSig.true_op))))
	val prop_conjunction_lt_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_lt_h0.primr_hash,prop_conjunction_lt_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_lt_h0.primr_testfunc(state0)
	  		List((prop_conjunction_lt_h0.primr_name,() => prop_conjunction_lt_h0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * Same post step as tl: norm_dnf_normalize.
	 */
	val prop_conjunction_lt = OperatorFct.r_post2(prop_conjunction_lt_h, Normalisation.norm_dnf_normalize)
	/**
	 * Mixed weak and strong steps with the same block: the result uses \X. Example: tl-dnf(a, b,
	 * \W p) and tl-dnf(c, b, \X q) gives tl-dnf(a and c, b, \X (p and q)).
	 */
	private val parsedvalue4324: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck2, \W $Phi1)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                     $blck2, \X ($Phi1 and $Phi2))""")
	val prop_conjunction_ts_equ_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ts equ",parsedvalue4324,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ts_equ_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ts_equ_h0.primr_hash,prop_conjunction_ts_equ_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_ts_equ_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ts_equ_h0.primr_name,() => prop_conjunction_ts_equ_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_ts_equ = OperatorFct.r_post2(prop_conjunction_ts_equ_h, prop_con_norm_dnf)
	/**
	 * Mixed case with the first block true; the result keeps $blck2 and uses \X.
	 */
	private val parsedvalue4325: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, \W $Phi1)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                     $blck2, \X ($Phi1 and $Phi2))""")
	val prop_conjunction_ts_rev_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ts rev",parsedvalue4325,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ts_rev_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ts_rev_h0.primr_hash,prop_conjunction_ts_rev_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_ts_rev_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ts_rev_h0.primr_name,() => prop_conjunction_ts_rev_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_ts_rev = OperatorFct.r_post2(prop_conjunction_ts_rev_h, prop_con_norm_dnf)
	/**
	 * General weak-then-strong conjunction: $blck2 joins the tau conjunction, $blck1 is the block,
	 * and the step is \X.
	 */
	private val parsedvalue4326: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck1, \W $Phi1)
                 and tl-dnf($tau2, $blck2, \X $Phi2)
             <-> tl-dnf($tau1 and $tau2 and $blck2,
                     $blck1, \X ($Phi1 and $Phi2))""")
	val prop_conjunction_ts_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction ts",parsedvalue4326,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_ts_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_ts_h0.primr_hash,prop_conjunction_ts_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_ts_h0.primr_testfunc(state0)
	  		List((prop_conjunction_ts_h0.primr_name,() => prop_conjunction_ts_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_ts = OperatorFct.r_post2(prop_conjunction_ts_h, prop_con_norm_dnf)
	/**
	 * Strong-then-weak with the same block; again the result uses \X. Example: tl-dnf(a, b, \X p)
	 * and tl-dnf(c, b, \W q) gives tl-dnf(a and c, b, \X (p and q)).
	 */
	private val parsedvalue4327: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck2, \X $Phi1)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                        $blck2, \X ($Phi1 and $Phi2))""")
	val prop_conjunction_st_equ_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction st equ",parsedvalue4327,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_st_equ_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_st_equ_h0.primr_hash,prop_conjunction_st_equ_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_st_equ_h0.primr_testfunc(state0)
	  		List((prop_conjunction_st_equ_h0.primr_name,() => prop_conjunction_st_equ_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_st_equ = OperatorFct.r_post2(prop_conjunction_st_equ_h, prop_con_norm_dnf)
	/**
	 * Strong-then-weak with the first block true.
	 */
	private val parsedvalue4328: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, true, \X $Phi1)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2,
                        $blck2, \X ($Phi1 and $Phi2))""")
	val prop_conjunction_st_rev_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction st rev",parsedvalue4328,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_st_rev_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_st_rev_h0.primr_hash,prop_conjunction_st_rev_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_st_rev_h0.primr_testfunc(state0)
	  		List((prop_conjunction_st_rev_h0.primr_name,() => prop_conjunction_st_rev_h0.primr_appfunc(state0,rulearg)))}
	  )
	val prop_conjunction_st_rev = OperatorFct.r_post2(prop_conjunction_st_rev_h, prop_con_norm_dnf)
	/**
	 * General strong-then-weak case, built like ts but with the step kinds of the two conjuncts
	 * swapped.
	 */
	private val parsedvalue4329: PatExpr = Parse.parse_patexpr("""        tl-dnf($tau1, $blck1, \X $Phi1)
                 and tl-dnf($tau2, $blck2, \W $Phi2)
             <-> tl-dnf($tau1 and $tau2 and $blck2,
                        $blck1, \X ($Phi1 and $Phi2))""")
	val prop_conjunction_st_h0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = primr_pmlem("conjunction st",parsedvalue4329,(sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv),sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv))))
	val prop_conjunction_st_h = new Tlrule[Tlseq,Tlseq](prop_conjunction_st_h0.primr_hash,prop_conjunction_st_h0.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_conjunction_st_h0.primr_testfunc(state0)
	  		List((prop_conjunction_st_h0.primr_name,() => prop_conjunction_st_h0.primr_appfunc(state0,rulearg)))}
	  )
	/**
	 * The last of the nine general conjunction rules that prop_complex_simps registers under
	 * hashval_con.
	 */
	val prop_conjunction_st = OperatorFct.r_post2(prop_conjunction_st_h, prop_con_norm_dnf)

	// Splitting Rules
	// (F1|F2)&F3 <-> F1&F3 | F2&F3
	private val parsedvalue4331: PatExpr = Parse.parse_patexpr("$Phi1 or $Phi2")
	/**
	 * Distributes a conjunction over a left disjunction: (p or q) and r becomes p and r or q and
	 * r. The guard pattern defined just above is read by the lazy prop_con_split_10.
	 */
	private val parsedvalue4330: PatExpr = Parse.parse_patexpr("($Phi1 or $Phi2) and $Psi <-> $Phi1 and $Psi or $Phi2 and $Psi")
	/**
	 * Forces the lazy prop_con_split_10, which needs both parsed values above to be set already.
	 */
	val prop_con_split_1 = new Tlrule[Tlseq,Tlseq](prop_con_split_10.primr_hash,prop_con_split_10.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_con_split_10.primr_testfunc(state0)
	  		List((prop_con_split_10.primr_name,() => prop_con_split_10.primr_appfunc(state0,rulearg)))}
	  )

	// F3&(F1|F2) <-> F3&F1 | F3&F2
	private val parsedvalue4333: PatExpr = Parse.parse_patexpr("$Phi1 or $Phi2")
	/**
	 * Right-hand counterpart: r and (p or q) becomes r and p or r and q, guarded on the
	 * disjunction by !tl_taup.
	 */
	private val parsedvalue4332: PatExpr = Parse.parse_patexpr("$Psi and ($Phi1 or $Phi2) <-> $Psi and $Phi1 or $Psi and $Phi2")
	/**
	 * Forces prop_con_split_20; its primitive is wrapped in primr_dnfp, like con split 1.
	 */
	val prop_con_split_2 = new Tlrule[Tlseq,Tlseq](prop_con_split_20.primr_hash,prop_con_split_20.primr_name, {
	  	(state0:Tlstate[Tlseq]) =>
	  		val rulearg = prop_con_split_20.primr_testfunc(state0)
	  		List((prop_con_split_20.primr_name,() => prop_con_split_20.primr_appfunc(state0,rulearg)))}
	  )

	// $Phi1&$Phi2 <-> $Phi1 & $Phi2
	private val parsedvalue4334: PatExpr = Parse.parse_patexpr("$Phi1 and $Phi2 <-> $Phi1 and $Phi2")
	/**
	 * The two sides of this lemma are identical, so the rewrite leaves the conjunction as it is;
	 * what the rule adds comes from the primr_cnfp wrapper around the plain lemma primitive.
	 */
	val prop_con_split0:Primtlrule[Tlseq, Tlseq, Function0[Tlstate[scala.collection.mutable.HashMap[kiv.signature.MVentry, Any]]]] = Genrule.primr_cnfp(OperatorFct.primr_mlem("con split",parsedvalue4334))

   // One-line form of the same Tlrule wrapping: test now, apply inside the thunk.
   val prop_con_split = new Tlrule[Tlseq, Tlseq](prop_con_split0.primr_hash, prop_con_split0.primr_name, state => {val rulearg = prop_con_split0.primr_testfunc(state); List((prop_con_split0.primr_name, () => prop_con_split0.primr_appfunc(state, rulearg)))})

   // Cnf dual of conjunction ll: two last-forms with block false and tail not last merge into one.
   // Example: tl-cnf(a, false, not last) or tl-cnf(b, false, not last) becomes tl-cnf(a or b,
   // false, not last).
   val prop_disjunction_ll_h0 = primr_pmlem("disjunction ll",
                                            parse_patexpr("""       tl-cnf($tau1, false, not last)
                 or tl-cnf($tau2, false, not last)
             <-> tl-cnf($tau1 or $tau2, false, not last)"""),
                                                             sparam_and(sparam_lst(GlobalSig.tau1mv), sparam_lst(GlobalSig.tau2mv)))
   // Bare rewrite; the public rule adds the cnf normaliser.
   val prop_disjunction_ll_h = new Tlrule[Tlseq, Tlseq](prop_disjunction_ll_h0.primr_hash, prop_disjunction_ll_h0.primr_name, state => {val rulearg = prop_disjunction_ll_h0.primr_testfunc(state); List((prop_disjunction_ll_h0.primr_name, () => prop_disjunction_ll_h0.primr_appfunc(state, rulearg)))})

   // prop_dis_norm_cnf is a lazy val declared further down and is forced here.
   val prop_disjunction_ll = r_post2(prop_disjunction_ll_h, prop_dis_norm_cnf)

   // A cnf last-form or-ed with a \W form is rewritten to true, the dual of the conjunction ls
   // rule that yields false.
   val prop_disjunction_ls0 = primr_pmlem("disjunction ls",
                                          parse_patexpr("""       tl-cnf($tau1, false, not last)
                 or tl-cnf($tau2, $blck2, \W $Phi2)
             <-> true"""),
                                                             sparam_and(sparam_lst(GlobalSig.tau1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   // No post step: the result is the literal true.
   val prop_disjunction_ls = new Tlrule[Tlseq, Tlseq](prop_disjunction_ls0.primr_hash, prop_disjunction_ls0.primr_name, state => {val rulearg = prop_disjunction_ls0.primr_testfunc(state); List((prop_disjunction_ls0.primr_name, () => prop_disjunction_ls0.primr_appfunc(state, rulearg)))})

   // Mirror of ls with the \W form first; it also yields true.
   val prop_disjunction_sl0 = primr_pmlem("disjunction sl",
                                          parse_patexpr("""       tl-cnf($tau1, $blck1, \W $Phi1)
                 or tl-cnf($tau2, false, not last)
             <-> true"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_lst(GlobalSig.tau2mv)))
   val prop_disjunction_sl = new Tlrule[Tlseq, Tlseq](prop_disjunction_sl0.primr_hash, prop_disjunction_sl0.primr_name, state => {val rulearg = prop_disjunction_sl0.primr_testfunc(state); List((prop_disjunction_sl0.primr_name, () => prop_disjunction_sl0.primr_appfunc(state, rulearg)))})

   // Disjunction of two \W forms; there are no equ or rev variants for disjunction. Example:
   // tl-cnf(a, b1, \W p) or tl-cnf(c, b2, \W q) gives tl-cnf(a or c or b2, b1, \W (p or q)).
   val prop_disjunction_ss_h0 = primr_pmlem("disjunction ss",
                                            parse_patexpr("""       tl-cnf($tau1, $blck1, \W $Phi1)
                 or tl-cnf($tau2, $blck2, \W $Phi2)
             <-> tl-cnf($tau1 or $tau2 or $blck2,
                        $blck1, \W ($Phi1 or $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_disjunction_ss_h = new Tlrule[Tlseq, Tlseq](prop_disjunction_ss_h0.primr_hash, prop_disjunction_ss_h0.primr_name, state => {val rulearg = prop_disjunction_ss_h0.primr_testfunc(state); List((prop_disjunction_ss_h0.primr_name, () => prop_disjunction_ss_h0.primr_appfunc(state, rulearg)))})

   // Shares prop_dis_norm_cnf with ll, tt, ts and st.
   val prop_disjunction_ss = r_post2(prop_disjunction_ss_h, prop_dis_norm_cnf)

   // Disjunction of two \X forms, built like ss with \X throughout: $blck2 joins the tau
   // disjunction and $blck1 becomes the block.
   val prop_disjunction_tt_h0 = primr_pmlem("disjunction tt",
                                            parse_patexpr("""       tl-cnf($tau1, $blck1, \X $Phi1)
                 or tl-cnf($tau2, $blck2, \X $Phi2)
             <-> tl-cnf($tau1 or $tau2 or $blck2,
                     $blck1, \X ($Phi1 or $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_disjunction_tt_h = new Tlrule[Tlseq, Tlseq](prop_disjunction_tt_h0.primr_hash, prop_disjunction_tt_h0.primr_name, state => {val rulearg = prop_disjunction_tt_h0.primr_testfunc(state); List((prop_disjunction_tt_h0.primr_name, () => prop_disjunction_tt_h0.primr_appfunc(state, rulearg)))})

   val prop_disjunction_tt = r_post2(prop_disjunction_tt_h, prop_dis_norm_cnf)

   // A \X form or-ed with a last-form gives a cnf last-form whose block is $blck1. Example:
   // tl-cnf(a, b, \X p) or tl-cnf(c, false, not last) gives tl-cnf(a or c, b, not last).
   val prop_disjunction_tl_h0 = primr_pmlem("disjunction tl",
                                            parse_patexpr("""       tl-cnf($tau1, $blck1, \X $Phi1)
                 or tl-cnf($tau2, false, not last)
             <-> tl-cnf($tau1 or $tau2, $blck1, not last)"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.false_op), sparam_lst(GlobalSig.tau2mv)))
   val prop_disjunction_tl_h = new Tlrule[Tlseq, Tlseq](prop_disjunction_tl_h0.primr_hash, prop_disjunction_tl_h0.primr_name, state => {val rulearg = prop_disjunction_tl_h0.primr_testfunc(state); List((prop_disjunction_tl_h0.primr_name, () => prop_disjunction_tl_h0.primr_appfunc(state, rulearg)))})

   // Ends with norm_cnf_normalize, the cnf mirror of the post step on conjunction tl.
   val prop_disjunction_tl = r_post2(prop_disjunction_tl_h, norm_cnf_normalize)

   // Mirror of tl with the last-form first; the block comes from the \X side.
   val prop_disjunction_lt_h0 = primr_pmlem("disjunction lt",
                                            parse_patexpr("""       tl-cnf($tau1, false, not last)
                 or tl-cnf($tau2, $blck2, \X $Phi2)
             <-> tl-cnf($tau1 or $tau2, $blck2, not last)"""),
                                                             sparam_and(sparam_lst(GlobalSig.tau1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.false_op)))
   val prop_disjunction_lt_h = new Tlrule[Tlseq, Tlseq](prop_disjunction_lt_h0.primr_hash, prop_disjunction_lt_h0.primr_name, state => {val rulearg = prop_disjunction_lt_h0.primr_testfunc(state); List((prop_disjunction_lt_h0.primr_name, () => prop_disjunction_lt_h0.primr_appfunc(state, rulearg)))})

   // Same post step as disjunction tl.
   val prop_disjunction_lt = r_post2(prop_disjunction_lt_h, norm_cnf_normalize)

   // \X or-ed with \W gives \W, the reverse of conjunction ts, which gives \X. Example: tl-cnf(a,
   // b1, \X p) or tl-cnf(c, b2, \W q) gives tl-cnf(a or c or b2, b1, \W (p or q)).
   val prop_disjunction_ts_h0 = primr_pmlem("disjunction ts",
                                            parse_patexpr("""       tl-cnf($tau1, $blck1, \X $Phi1)
                 or tl-cnf($tau2, $blck2, \W $Phi2)
             <-> tl-cnf($tau1 or $tau2 or $blck2,
                     $blck1, \W ($Phi1 or $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_disjunction_ts_h = new Tlrule[Tlseq, Tlseq](prop_disjunction_ts_h0.primr_hash, prop_disjunction_ts_h0.primr_name, state => {val rulearg = prop_disjunction_ts_h0.primr_testfunc(state); List((prop_disjunction_ts_h0.primr_name, () => prop_disjunction_ts_h0.primr_appfunc(state, rulearg)))})

   val prop_disjunction_ts = r_post2(prop_disjunction_ts_h, prop_dis_norm_cnf)

   // \W or-ed with \X also yields \W.
   val prop_disjunction_st_h0 = primr_pmlem("disjunction st",
                                            parse_patexpr("""       tl-cnf($tau1, $blck1, \W $Phi1)
                 or tl-cnf($tau2, $blck2, \X $Phi2)
             <-> tl-cnf($tau1 or $tau2 or $blck2,
                     $blck1, \W ($Phi1 or $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_disjunction_st_h = new Tlrule[Tlseq, Tlseq](prop_disjunction_st_h0.primr_hash, prop_disjunction_st_h0.primr_name, state => {val rulearg = prop_disjunction_st_h0.primr_testfunc(state); List((prop_disjunction_st_h0.primr_name, () => prop_disjunction_st_h0.primr_appfunc(state, rulearg)))})

   val prop_disjunction_st = r_post2(prop_disjunction_st_h, prop_dis_norm_cnf)

   // Guard pattern for dis split 1; it must be set before prop_dis_split_1 forces the lazy
   // prop_dis_split_10.
   private val parsedvalue4345 = parse_patexpr("$Phi1 and $Phi2")
   // Distributes a disjunction over a left conjunction: p and q or r becomes (p or r) and (q or
   // r).
   private val parsedvalue4344 = parse_patexpr("$Phi1 and $Phi2 or $Psi <-> ($Phi1 or $Psi) and ($Phi2 or $Psi)")

   // Forces the lazy prop_dis_split_10, which wraps its primitive in primr_cnfp.
   val prop_dis_split_1 = new Tlrule[Tlseq, Tlseq](prop_dis_split_10.primr_hash, prop_dis_split_10.primr_name, state => {val rulearg = prop_dis_split_10.primr_testfunc(state); List((prop_dis_split_10.primr_name, () => prop_dis_split_10.primr_appfunc(state, rulearg)))})

   private val parsedvalue4347 = parse_patexpr("$Phi1 and $Phi2")
   // Right-hand form: r or p and q becomes (r or p) and (r or q).
   private val parsedvalue4346 = parse_patexpr("$Psi or $Phi1 and $Phi2 <-> ($Psi or $Phi1) and ($Psi or $Phi2)")

   // Forces prop_dis_split_20; the guard !tl_taup applies to the conjunction.
   val prop_dis_split_2 = new Tlrule[Tlseq, Tlseq](prop_dis_split_20.primr_hash, prop_dis_split_20.primr_name, state => {val rulearg = prop_dis_split_20.primr_testfunc(state); List((prop_dis_split_20.primr_name, () => prop_dis_split_20.primr_appfunc(state, rulearg)))})

   // Identity lemma, as with con split, but wrapped with primr_dnfp instead of primr_cnfp.
   val prop_dis_split0 = primr_dnfp(primr_mlem("dis split", parse_patexpr("$Phi1 or $Phi2 <-> $Phi1 or $Phi2")))
   val prop_dis_split = new Tlrule[Tlseq, Tlseq](prop_dis_split0.primr_hash, prop_dis_split0.primr_name, state => {val rulearg = prop_dis_split0.primr_testfunc(state); List((prop_dis_split0.primr_name, () => prop_dis_split0.primr_appfunc(state, rulearg)))})

   // Inner rule that prop_imp_norm_cnf runs through norm_cnf_lem_3. r_try2 combines two steps:
   // simpn_not applied through prop_dis_lem_1, then prop_dis_norm. The thunk delays reading
   // simpn_not.
   val prop_imp_norm_blck = r_try2(s_apply_lazy(prop_dis_lem_1, () => simpn_not), prop_dis_norm)

   // Implication from a dnf last-form to a cnf last-form becomes one cnf last-form. Example:
   // tl-dnf(a, true, last) -> tl-cnf(b, false, not last) becomes tl-cnf(a -> b, false, not last).
   val prop_implication_ll_h0 = primr_pmlem("implication ll",
                                            parse_patexpr("""       tl-dnf($tau1, true,  last)
                 -> tl-cnf($tau2, false, not last)
             <-> tl-cnf($tau1 -> $tau2, false, not last)"""),
                                                             sparam_and(sparam_lst(GlobalSig.tau1mv), sparam_lst(GlobalSig.tau2mv)))
   val prop_implication_ll_h = new Tlrule[Tlseq, Tlseq](prop_implication_ll_h0.primr_hash, prop_implication_ll_h0.primr_name, state => {val rulearg = prop_implication_ll_h0.primr_testfunc(state); List((prop_implication_ll_h0.primr_name, () => prop_implication_ll_h0.primr_appfunc(state, rulearg)))})

   // prop_imp_norm_cnf is lazy and is forced here; its reference to prop_imp_norm_blck sits inside
   // a thunk.
   val prop_implication_ll = r_post2(prop_implication_ll_h, prop_imp_norm_cnf)

   // A last-form antecedent with a \W consequent is rewritten to true.
   val prop_implication_ls0 = primr_pmlem("implication ls",
                                          parse_patexpr("""       tl-dnf($tau1, true, last)
                 -> tl-cnf($tau2, $blck2, \W $Phi2)
             <-> true"""),
                                                             sparam_and(sparam_lst(GlobalSig.tau1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_implication_ls = new Tlrule[Tlseq, Tlseq](prop_implication_ls0.primr_hash, prop_implication_ls0.primr_name, state => {val rulearg = prop_implication_ls0.primr_testfunc(state); List((prop_implication_ls0.primr_name, () => prop_implication_ls0.primr_appfunc(state, rulearg)))})

   // A \X antecedent with a last-form consequent is rewritten to true.
   val prop_implication_sl0 = primr_pmlem("implication sl",
                                          parse_patexpr("""       tl-dnf($tau1, $blck1, \X $Phi1)
                 -> tl-cnf($tau2, false, not last)
             <-> true"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_lst(GlobalSig.tau2mv)))
   val prop_implication_sl = new Tlrule[Tlseq, Tlseq](prop_implication_sl0.primr_hash, prop_implication_sl0.primr_name, state => {val rulearg = prop_implication_sl0.primr_testfunc(state); List((prop_implication_sl0.primr_name, () => prop_implication_sl0.primr_appfunc(state, rulearg)))})

   // A strong-step antecedent and a weak-step consequent: the block is $blck2 and the tau part
   // gains the disjunct not $blck1. Example: tl-dnf(a, b1, \X p) -> tl-cnf(c, b2, \W q) gives
   // tl-cnf((a -> c) or not b1, b2, \W (p -> q)).
   val prop_implication_ss_h0 = primr_pmlem("implication ss",
                                            parse_patexpr("""       tl-dnf($tau1, $blck1, \X $Phi1)
                 -> tl-cnf($tau2, $blck2, \W $Phi2)
             <-> tl-cnf(($tau1 -> $tau2)  or not $blck1, $blck2, \W ($Phi1 -> $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_implication_ss_h = new Tlrule[Tlseq, Tlseq](prop_implication_ss_h0.primr_hash, prop_implication_ss_h0.primr_name, state => {val rulearg = prop_implication_ss_h0.primr_testfunc(state); List((prop_implication_ss_h0.primr_name, () => prop_implication_ss_h0.primr_appfunc(state, rulearg)))})

   // Post step prop_imp_norm_cnf, shared by ll, ss, tt, ts and st.
   val prop_implication_ss = r_post2(prop_implication_ss_h, prop_imp_norm_cnf)

   // \W antecedent with \X consequent yields \X; the tau part again gains or not $blck1.
   val prop_implication_tt_h0 = primr_pmlem("implication tt",
                                            parse_patexpr("""       tl-dnf($tau1, $blck1, \W $Phi1)
                 -> tl-cnf($tau2, $blck2, \X $Phi2)
             <-> tl-cnf(($tau1 -> $tau2)  or not $blck1, $blck2, \X ($Phi1 -> $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_implication_tt_h = new Tlrule[Tlseq, Tlseq](prop_implication_tt_h0.primr_hash, prop_implication_tt_h0.primr_name, state => {val rulearg = prop_implication_tt_h0.primr_testfunc(state); List((prop_implication_tt_h0.primr_name, () => prop_implication_tt_h0.primr_appfunc(state, rulearg)))})

   val prop_implication_tt = r_post2(prop_implication_tt_h, prop_imp_norm_cnf)

   // \W antecedent with a last consequent: the result's block is not $blck1. Example: tl-dnf(a, b,
   // \W p) -> tl-cnf(c, false, not last) gives tl-cnf(a -> c, not b, not last).
   val prop_implication_tl_h0 = primr_pmlem("implication tl",
                                            parse_patexpr("""       tl-dnf($tau1, $blck1, \W $Phi1)
                 -> tl-cnf($tau2, false, not last)
             <-> tl-cnf($tau1 -> $tau2, not $blck1, not last)"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.true_op), sparam_lst(GlobalSig.tau2mv)))
   val prop_implication_tl_h = new Tlrule[Tlseq, Tlseq](prop_implication_tl_h0.primr_hash, prop_implication_tl_h0.primr_name, state => {val rulearg = prop_implication_tl_h0.primr_testfunc(state); List((prop_implication_tl_h0.primr_name, () => prop_implication_tl_h0.primr_appfunc(state, rulearg)))})

   // The only implication rule that ends with prop_neg_norm_cnf, which handles the not in front of
   // the block.
   val prop_implication_tl = r_post2(prop_implication_tl_h, prop_neg_norm_cnf)

   // Last antecedent with a \X consequent: the consequent's block is kept and the tail becomes not
   // last.
   val prop_implication_lt_h0 = primr_pmlem("implication lt",
                                            parse_patexpr("""       tl-dnf($tau1, true, last)
                 -> tl-cnf($tau2, $blck2, \X $Phi2)
             <-> tl-cnf($tau1 -> $tau2, $blck2, not last)"""),
                                                             sparam_and(sparam_lst(GlobalSig.tau1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.false_op)))
   val prop_implication_lt_h = new Tlrule[Tlseq, Tlseq](prop_implication_lt_h0.primr_hash, prop_implication_lt_h0.primr_name, state => {val rulearg = prop_implication_lt_h0.primr_testfunc(state); List((prop_implication_lt_h0.primr_name, () => prop_implication_lt_h0.primr_appfunc(state, rulearg)))})

   // Ends with norm_cnf_normalize rather than prop_imp_norm_cnf.
   val prop_implication_lt = r_post2(prop_implication_lt_h, norm_cnf_normalize)

   // \W antecedent with \W consequent yields \W over $Phi1 -> $Phi2.
   val prop_implication_ts_h0 = primr_pmlem("implication ts",
                                            parse_patexpr("""       tl-dnf($tau1, $blck1, \W $Phi1)
                 -> tl-cnf($tau2, $blck2, \W $Phi2)
             <-> tl-cnf(($tau1 -> $tau2) or not $blck1, $blck2, \W ($Phi1 -> $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_implication_ts_h = new Tlrule[Tlseq, Tlseq](prop_implication_ts_h0.primr_hash, prop_implication_ts_h0.primr_name, state => {val rulearg = prop_implication_ts_h0.primr_testfunc(state); List((prop_implication_ts_h0.primr_name, () => prop_implication_ts_h0.primr_appfunc(state, rulearg)))})

   val prop_implication_ts = r_post2(prop_implication_ts_h, prop_imp_norm_cnf)

   // \X antecedent with \X consequent; as written, the pattern produces a \W form.
   val prop_implication_st_h0 = primr_pmlem("implication st",
                                            parse_patexpr("""       tl-dnf($tau1, $blck1, \X $Phi1)
                 -> tl-cnf($tau2, $blck2, \X $Phi2)
             <-> tl-cnf(($tau1 -> $tau2) or  not $blck1, $blck2, \W ($Phi1 -> $Phi2))"""),
                                                             sparam_and(sparam_stp(GlobalSig.tau1mv,GlobalSig.blck1mv), sparam_stp(GlobalSig.tau2mv,GlobalSig.blck2mv)))
   val prop_implication_st_h = new Tlrule[Tlseq, Tlseq](prop_implication_st_h0.primr_hash, prop_implication_st_h0.primr_name, state => {val rulearg = prop_implication_st_h0.primr_testfunc(state); List((prop_implication_st_h0.primr_name, () => prop_implication_st_h0.primr_appfunc(state, rulearg)))})

   val prop_implication_st = r_post2(prop_implication_st_h, prop_imp_norm_cnf)

   // Guard pattern for imp split 1; it is read when prop_imp_split_1 forces the lazy
   // prop_imp_split_10.
   private val parsedvalue4359 = parse_patexpr("$Phi1 or $Phi2")
   // A disjunctive antecedent splits into a conjunction: p or q -> r becomes (p -> r) and (q ->
   // r).
   private val parsedvalue4358 = parse_patexpr("$Phi1 or $Phi2 -> $Psi <-> ($Phi1 -> $Psi) and ($Phi2 -> $Psi)")

   // Forces prop_imp_split_10, wrapped with primr_cnfp.
   val prop_imp_split_1 = new Tlrule[Tlseq, Tlseq](prop_imp_split_10.primr_hash, prop_imp_split_10.primr_name, state => {val rulearg = prop_imp_split_10.primr_testfunc(state); List((prop_imp_split_10.primr_name, () => prop_imp_split_10.primr_appfunc(state, rulearg)))})

   private val parsedvalue4361 = parse_patexpr("$Psi1 and $Psi2")
   // A conjunctive consequent splits: p -> r and s becomes (p -> r) and (p -> s).
   private val parsedvalue4360 = parse_patexpr("$Phi -> $Psi1 and $Psi2 <-> ($Phi -> $Psi1) and ($Phi -> $Psi2)")

   // Forces prop_imp_split_20, also wrapped with primr_cnfp.
   val prop_imp_split_2 = new Tlrule[Tlseq, Tlseq](prop_imp_split_20.primr_hash, prop_imp_split_20.primr_name, state => {val rulearg = prop_imp_split_20.primr_testfunc(state); List((prop_imp_split_20.primr_name, () => prop_imp_split_20.primr_appfunc(state, rulearg)))})

   private val parsedvalue4363 = parse_patexpr("$Phi -> $Psi")
   // Plain implication elimination: p -> r becomes not p or r, guarded on the whole implication by
   // !tl_taup.
   private val parsedvalue4362 = parse_patexpr("$Phi -> $Psi <-> not $Phi or $Psi")

   // Forces prop_imp_split_new0, which has no cnfp or dnfp wrapper of its own.
   val prop_imp_split_new = new Tlrule[Tlseq, Tlseq](prop_imp_split_new0.primr_hash, prop_imp_split_new0.primr_name, state => {val rulearg = prop_imp_split_new0.primr_testfunc(state); List((prop_imp_split_new0.primr_name, () => prop_imp_split_new0.primr_appfunc(state, rulearg)))})

   // Variant that keeps the antecedent in the second disjunct: p -> r becomes not p or p and r.
   private val parsedvalue4364 = parse_patexpr("$Phi -> $Psi <-> not $Phi or $Phi and $Psi")

   // Its primitive prop_imp_split_new_20 uses the same rule name, "imp dnf", as
   // prop_imp_split_new0.
   val prop_imp_split_new_2 = new Tlrule[Tlseq, Tlseq](prop_imp_split_new_20.primr_hash, prop_imp_split_new_20.primr_name, state => {val rulearg = prop_imp_split_new_20.primr_testfunc(state); List((prop_imp_split_new_20.primr_name, () => prop_imp_split_new_20.primr_appfunc(state, rulearg)))})

   // r_or2 lists the variant with p and r first and the plain form second; r_dnfp wraps the pair
   // as a whole.
   val prop_imp_split = r_dnfp(r_or2(prop_imp_split_new_2, prop_imp_split_new))

   // prims_lem turns this implication into a strategy primitive with prims_downfun and
   // prims_upfun. It states that two ites whose conditions are equivalent and whose branches are
   // the same are related by implication.
   val prop_ite_lem_10 = prims_lem("ite lem 1", parse_patexpr("($Phi1 <-> $Phi2) -> (($Phi1 :: $Psi1 ; $Psi2) -> ($Phi2 :: $Psi1 ; $Psi2))"))
   // applies the lemma, runs the rule on the reduced goal and lifts every result back
   val prop_ite_lem_1 = new Strategy[Tlseq, Tlseq](Hashval.hashval_ite, rule => r_make("", state => {
     // mt is whatever prims_downfun returns besides the new state. It is kept so that prims_upfun
     // can rebuild the result against the original state.
     val (downstate, mt) = prop_ite_lem_10.prims_downfun(state)
     // The inner rule sees only downstate; the number of alternatives it offers decides how many
     // the strategy offers.
     val opts = rule.r_func(downstate)
     // When the inner rule offers nothing, the strategy calls fail rather than returning an empty
     // list.
     if (opts.isEmpty) fail
     // Each alternative keeps its name. Lifting through prims_upfun happens inside the new thunk,
     // so neither the inner rewrite nor the lift runs until that alternative is chosen.
     opts.map(opt => (opt._1, () => { val rulestate = opt._2(); val upstate = prop_ite_lem_10.prims_upfun(state, mt, rulestate); upstate }))
   }, Hashval.hashval_ite))
   // The prefix List(1, 0) is paired with lemma 1 here and again in prop_ite_ctxtlem_1_fun; the
   // two must stay equal.
   val prop_ite_ctxtlem_1 = s_path_prefix(List(1, 0), prop_ite_lem_1)

   // Lemma for the then-branch: if under $Psi1 the formula $Phi1 implies $Phi2, then the ite with
   // $Phi1 as its then-branch implies the one with $Phi2.
   val prop_ite_lem_20 = prims_lem("ite lem 2", parse_patexpr("($Psi1 -> ($Phi1 -> $Phi2)) -> (($Psi1 :: $Phi1 ; $Psi) -> ($Psi1 :: $Phi2 ; $Psi))"))
   // Same down, inner rule, up structure as prop_ite_lem_1, built on lemma 2.
   val prop_ite_lem_2 = new Strategy[Tlseq, Tlseq](Hashval.hashval_ite, rule => r_make("", state => {
     val (downstate, mt) = prop_ite_lem_20.prims_downfun(state)
     val opts = rule.r_func(downstate)
     if (opts.isEmpty) fail
     opts.map(opt => (opt._1, () => { val rulestate = opt._2(); val upstate = prop_ite_lem_20.prims_upfun(state, mt, rulestate); upstate }))
   }, Hashval.hashval_ite))
   // Uses the prefix List(2, 0); prop_ite_ctxtlem_2_fun uses the same prefix.
   val prop_ite_ctxtlem_2 = s_path_prefix(List(2, 0), prop_ite_lem_2)

   // Lemma for the else-branch, with the assumption not $Psi1 in place of $Psi1.
   val prop_ite_lem_30 = prims_lem("ite lem 3", parse_patexpr("(not $Psi1 -> ($Phi1 -> $Phi2)) -> (($Psi1 :: $Psi2 ; $Phi1) -> ($Psi1 :: $Psi2 ; $Phi2))"))
   // Same structure again, built on lemma 3.
   val prop_ite_lem_3 = new Strategy[Tlseq, Tlseq](Hashval.hashval_ite, rule => r_make("", state => {
     val (downstate, mt) = prop_ite_lem_30.prims_downfun(state)
     val opts = rule.r_func(downstate)
     if (opts.isEmpty) fail
     opts.map(opt => (opt._1, () => { val rulestate = opt._2(); val upstate = prop_ite_lem_30.prims_upfun(state, mt, rulestate); upstate }))
   }, Hashval.hashval_ite))
   // Uses the prefix List(3, 0), matching prop_ite_ctxtlem_3_fun.
   val prop_ite_ctxtlem_3 = s_path_prefix(List(3, 0), prop_ite_lem_3)

   // An ite whose condition is the literal true reduces to its then-branch: (true :: a; b) becomes
   // a.
   val prop_ite_true_10 = primr_mlem("ite true 1", parse_patexpr("(true :: $Psi1; $Psi2) <-> $Psi1"))
   // Wrapped like the other primitives; prop_ite_posneg offers it after the condition has been
   // simplified.
   val prop_ite_true_1 = new Tlrule[Tlseq, Tlseq](prop_ite_true_10.primr_hash, prop_ite_true_10.primr_name, state => {val rulearg = prop_ite_true_10.primr_testfunc(state); List((prop_ite_true_10.primr_name, () => prop_ite_true_10.primr_appfunc(state, rulearg)))})

  // Lazy because prop_not_split_dis, built higher up, reads it during initialisation. Computing it
  // then needs only parsedvalue4309 and parsedvalue4310, which are assigned before that point.
  lazy val prop_not_split_dis0 =
    // The guard pairs the disjunction pattern with the test !tl_taup, and the resulting primitive
    // is wrapped with primr_cnfp.
    primr_cnfp(primr_pmlem("not split dis",
                           parsedvalue4309,
                           mksparam_tst(parsedvalue4310, ((phi: Expr) => (!phi.tl_taup)))))
  // Conjunction counterpart of prop_not_split_dis0, wrapped with primr_dnfp and read early by
  // prop_not_split_con.
  lazy val prop_not_split_con0 =
    primr_dnfp(primr_pmlem("not split con",
                           parsedvalue4311,
                           mksparam_tst(parsedvalue4312, ((phi: Expr) => (!phi.tl_taup)))))

  // A plain val, read by prop_con_norm_dnf only through a thunk. It tries the rules in
  // prop_con_norms, but only on expressions for which conp holds.
  val prop_con_norm_blck =
    r_or_testexpr((x: Expr) => x.conp, prop_con_norms)

  // Runs three lemma steps under the test is_dnfexpr: prop_simplify through norm_dnf_lem_1,
  // prop_con_norm_blck through norm_dnf_lem_3 and prop_simplify through norm_dnf_lem_4. It then
  // finishes with norm_dnf_normalize. It is lazy because the conjunction rules above force it
  // first.
  lazy val prop_con_norm_dnf =
    r_post2(r_try_testexpr((x: Expr) => is_dnfexpr(x),
                           List(s_apply_lazy(norm_dnf_lem_1, () => prop_simplify),
                                s_apply_lazy(norm_dnf_lem_3, () => prop_con_norm_blck),
                                s_apply_lazy(norm_dnf_lem_4, () => prop_simplify))),
            norm_dnf_normalize)
    
  // Collects all 17 conjunction rules under the name "con dnf", with each equ and rev form placed
  // before its general form. It is offered only when conp holds for the expression.
  val prop_conjunction_dnf =
    r_set_name("con dnf",
               r_or_testexpr((x: Expr) => x.conp,
                             List(prop_conjunction_ll, prop_conjunction_ls, prop_conjunction_sl,
                                  prop_conjunction_ss_equ, prop_conjunction_ss_rev, prop_conjunction_ss,
                                  prop_conjunction_tt_equ, prop_conjunction_tt_rev, prop_conjunction_tt,
                                  prop_conjunction_tl, prop_conjunction_lt,
                                  prop_conjunction_ts_equ, prop_conjunction_ts_rev, prop_conjunction_ts,
                                  prop_conjunction_st_equ, prop_conjunction_st_rev, prop_conjunction_st)))

  // Lazy so that prop_con_split_1, built higher up, can force it; the guard checks the disjunction
  // with !tl_taup.
  lazy val prop_con_split_10 =
    primr_dnfp(primr_pmlem( "con split 1",
                            parsedvalue4330,
                            mksparam_tst(parsedvalue4331, ((phi: Expr) => (!phi.tl_taup)))))
  // Same as con split 1 for the right-hand form, read early by prop_con_split_2.
  lazy val prop_con_split_20 =
    primr_dnfp(primr_pmlem("con split 2",
                           parsedvalue4332,
                           mksparam_tst(parsedvalue4333, ((phi: Expr) => (!phi.tl_taup)))))

  // Cnf counterpart of prop_con_norm_dnf: the test is is_cnfexpr, the norm_cnf lemmas are used,
  // prop_dis_norm fills the lem_3 slot and norm_cnf_normalize ends it.
  lazy val prop_dis_norm_cnf =
    r_post2(r_try_testexpr((x: Expr) => is_cnfexpr(x),
                           List(s_apply_lazy(norm_cnf_lem_1, () => prop_simplify),
                                s_apply_lazy(norm_cnf_lem_3, () => prop_dis_norm),
                                s_apply_lazy(norm_cnf_lem_4, () => prop_simplify))),
            norm_cnf_normalize)

  // Offers the nine disjunction rules when disp holds. Unlike prop_conjunction_dnf, it gets no
  // r_set_name.
  val prop_disjunction_cnf =
    r_or_testexpr((x: Expr) => x.disp, List(prop_disjunction_ll, prop_disjunction_ls, prop_disjunction_sl,
                                            prop_disjunction_ss,
                                            prop_disjunction_tt, prop_disjunction_tl, prop_disjunction_lt,
                                            prop_disjunction_ts,
                                            prop_disjunction_st))

  // Lazy because prop_dis_split_1, built higher up, reads it first; the guard checks the
  // conjunction.
  lazy val prop_dis_split_10 =
    primr_cnfp(primr_pmlem("dis split 1",
                           parsedvalue4344,
                           mksparam_tst(parsedvalue4345, ((phi: Expr) => (!phi.tl_taup)))))
  // Right-hand counterpart, read early by prop_dis_split_2.
  lazy val prop_dis_split_20 =
    primr_cnfp(primr_pmlem("dis split 2",
                           parsedvalue4346,
                           mksparam_tst(parsedvalue4347, ((phi: Expr) => (!phi.tl_taup)))))

  // Like prop_dis_norm_cnf, except that the lem_3 slot runs prop_imp_norm_blck. Across the four
  // normalisers, only this slot differs: simpn_not, prop_con_norm_blck, prop_dis_norm,
  // prop_imp_norm_blck.
  lazy val prop_imp_norm_cnf =
    r_post2(r_try_testexpr((x: Expr) => is_cnfexpr(x),
                           List(s_apply_lazy(norm_cnf_lem_1, () => prop_simplify),
                                s_apply_lazy(norm_cnf_lem_3, () => prop_imp_norm_blck),
                                s_apply_lazy(norm_cnf_lem_4, () => prop_simplify))),
            norm_cnf_normalize)

  // Guarded on the disjunctive antecedent and wrapped with primr_cnfp; read early by
  // prop_imp_split_1.
  lazy val prop_imp_split_10 =
    primr_cnfp(primr_pmlem("imp split 1",
                           parsedvalue4358,
                           mksparam_tst(parsedvalue4359, ((phi: Expr) => (!phi.tl_taup)))))
  // Guarded on the conjunctive consequent, wrapped with primr_cnfp, read early by
  // prop_imp_split_2.
  lazy val prop_imp_split_20 =
    primr_cnfp(primr_pmlem("imp split 2",
                           parsedvalue4360,
                           mksparam_tst(parsedvalue4361, ((phi: Expr) => (!phi.tl_taup)))))
  // No cnfp or dnfp wrapper here; prop_imp_split adds r_dnfp around the rule form.
  lazy val prop_imp_split_new0 =
    primr_pmlem("imp dnf",
                parsedvalue4362,
                mksparam_tst(parsedvalue4363, ((phi: Expr) => (!phi.tl_taup))))
  // The guard is split: sparam_tau applies to $Phi and the !tl_taup test only to $Psi, unlike the
  // plain form, which tests the whole implication.
  lazy val prop_imp_split_new_20 =
    primr_pmlem("imp dnf",
                parsedvalue4364,
                sparam_and(sparam_tau(GlobalSig.bigphimv),
                           mksparam_tst(GlobalSig.bigpsimv, ((phi: Expr) => (!phi.tl_taup)))))

  // An ite whose condition is the literal false reduces to its else-branch: (false :: a; b)
  // becomes b.
  private val parsedvalue4369: PatExpr = Parse.parse_patexpr("(false :: $Psi1; $Psi2) <-> $Psi2")
  // Plain lemma primitive without a side parameter.
  val prop_ite_false_10 =
    primr_mlem("ite false 1", parsedvalue4369)
  // the primitive rule as a Tlrule with one result that is applied on demand
  val prop_ite_false_1: Tlrule[Tlseq, Tlseq] =
    // Offered together with prop_ite_true_1 in prop_ite_posneg.
    new Tlrule[Tlseq, Tlseq](prop_ite_false_10.primr_hash, prop_ite_false_10.primr_name,
                             (state: Tlstate[Tlseq]) => {
                               // Tested eagerly; only the rewrite waits in the thunk.
                               val rulearg = prop_ite_false_10.primr_testfunc(state)
                               List((prop_ite_false_10.primr_name,
                                     () => prop_ite_false_10.primr_appfunc(state, rulearg)))
                             })
  // Expands an ite into a disjunction: (c :: a; b) becomes c and a or not c and b.
  private val parsedvalue4370: PatExpr =
    Parse.parse_patexpr("($Phi :: $Psi1; $Psi2) <-> $Phi and $Psi1 or not $Phi and $Psi2")
  // Plain lemma primitive; nothing in this object wraps it with cnfp or dnfp.
  val prop_ite_to_dis0 =
    primr_mlem("ite to dis", parsedvalue4370)
  // Standard one-alternative wrapper around prop_ite_to_dis0.
  val prop_ite_to_dis: Tlrule[Tlseq, Tlseq] =
    new Tlrule[Tlseq, Tlseq](prop_ite_to_dis0.primr_hash, prop_ite_to_dis0.primr_name,
                             (state: Tlstate[Tlseq]) => {
                               val rulearg = prop_ite_to_dis0.primr_testfunc(state)
                               List((prop_ite_to_dis0.primr_name,
                                     () => prop_ite_to_dis0.primr_appfunc(state, rulearg)))
                             })
  // Expands an ite into a conjunction of implications: (c :: a; b) becomes (c -> a) and (not c ->
  // b).
  private val parsedvalue4371: PatExpr =
    Parse.parse_patexpr("($Phi :: $Psi1; $Psi2) <-> ($Phi -> $Psi1) and (not $Phi -> $Psi2)")
  // Plain lemma primitive.
  val prop_ite_to_con0 =
    primr_mlem("ite to con", parsedvalue4371)
  // Standard one-alternative wrapper around prop_ite_to_con0.
  val prop_ite_to_con: Tlrule[Tlseq, Tlseq] =
    new Tlrule[Tlseq, Tlseq](prop_ite_to_con0.primr_hash, prop_ite_to_con0.primr_name,
                             (state: Tlstate[Tlseq]) => {
                               val rulearg = prop_ite_to_con0.primr_testfunc(state)
                               List((prop_ite_to_con0.primr_name,
                                     () => prop_ite_to_con0.primr_appfunc(state, rulearg)))
                             })
  // Inside ite lemma 1, runs atom_tau_condp followed by prop_simplifier_ext, and then offers ite
  // true 1 or ite false 1. If the simplification turns the condition into true, (true :: a; b)
  // then becomes a. The hash is set to hashval_ite.
  val prop_ite_posneg =
    r_set_hash(Hashval.hashval_ite,
               r_pre2(s_apply(prop_ite_lem_1, r_seq2(atom_tau_condp, prop_simplifier_ext)),
                      r_or2(prop_ite_true_1, prop_ite_false_1)))

  // Traverses a conjunction with prop_con_traverse and applies prop_con_false where the traversal
  // lands.
  val prop_cons_false = s_traverse(prop_con_traverse, prop_con_false)

  // Either the negation or the implication rule from PropBasic that handles a false antecedent.
  val prop_ant_false   = r_or2(prop_not_false, prop_imp_false_1)
  // First runs prop_cons_false under whichever of prop_not_lem or prop_imp_lem_1 applies, then
  // closes with prop_ant_false.
  val prop_false_l     = r_seq2(prop_ant_lem(prop_cons_false), prop_ant_false) 

  // Disjunction counterpart of prop_cons_false, using prop_dis_traverse and prop_dis_true.
  val prop_diss_true   = s_traverse(prop_dis_traverse, prop_dis_true)

  // Both sides are the literal true, so the lemma matches only that literal and leaves it
  // unchanged.
  private val parsedvalue4372: PatExpr = Parse.parse_patexpr("true <-> true")
  // Plain lemma primitive for the literal true.
  val prop_truep0 = primr_mlem("truep", parsedvalue4372)
  // Tlrule form of prop_truep0; prop_truep_fun applies the same primitive directly.
  val prop_truep: Tlrule[Tlseq, Tlseq] =
    new Tlrule[Tlseq, Tlseq](prop_truep0.primr_hash, prop_truep0.primr_name,
                             (state: Tlstate[Tlseq]) => {
                               val rulearg = prop_truep0.primr_testfunc(state)
                               List((prop_truep0.primr_name,
                                     () => prop_truep0.primr_appfunc(state, rulearg)))
                             })

  // Accepts either a literal true or the implication case from prop_imp_true_2.
  val prop_suc_true    = r_or2(prop_truep, prop_imp_true_2)
  // prop_suc_lem runs prop_diss_true under prop_imp_lem_2 through s_opt, then prop_suc_true
  // follows.
  val prop_true_r      = r_seq2(prop_suc_lem(prop_diss_true), prop_suc_true)

  // Four case rules, each renamed. prop_imp_split_new appears here on its own as well as inside
  // prop_imp_split.
  val prop_complex_case = r_set_name("con split cases", prop_con_split) ::
                          r_set_name("dis split cases", prop_dis_split) ::
                          r_set_name("imp split cases", prop_imp_split) ::
                          r_set_name("imp split",       prop_imp_split_new) :: Nil

  // Registers 33 rules: six negation, nine conjunction, nine disjunction and nine implication,
  // each under its connective's hash. Only the general conjunction forms are listed; the equ and
  // rev variants are absent.
  val prop_complex_simps =
    List(r_to_nhr(Hashval.hashval_not, "negation last dnf", prop_neg_last_dnf),
         r_to_nhr(Hashval.hashval_not, "negation step dnf", prop_neg_step_dnf),
         r_to_nhr(Hashval.hashval_not, "negation wstep dnf", prop_neg_wstep_dnf),
         r_to_nhr(Hashval.hashval_not, "negation last cnf", prop_neg_last_cnf),
         r_to_nhr(Hashval.hashval_not, "negation step cnf", prop_neg_step_cnf),
         r_to_nhr(Hashval.hashval_not, "negation wstep cnf", prop_neg_wstep_cnf),
         r_to_nhr(Hashval.hashval_con, "conjunction ll", prop_conjunction_ll),
         r_to_nhr(Hashval.hashval_con, "conjunction ls", prop_conjunction_ls),
         r_to_nhr(Hashval.hashval_con, "conjunction sl", prop_conjunction_sl),
         r_to_nhr(Hashval.hashval_con, "conjunction ss", prop_conjunction_ss),
         r_to_nhr(Hashval.hashval_con, "conjunction tt", prop_conjunction_tt),
         r_to_nhr(Hashval.hashval_con, "conjunction tl", prop_conjunction_tl),
         r_to_nhr(Hashval.hashval_con, "conjunction lt", prop_conjunction_lt),
         r_to_nhr(Hashval.hashval_con, "conjunction ts", prop_conjunction_ts),
         r_to_nhr(Hashval.hashval_con, "conjunction st", prop_conjunction_st),
         r_to_nhr(Hashval.hashval_dis, "disjunction ll", prop_disjunction_ll),
         r_to_nhr(Hashval.hashval_dis, "disjunction ls", prop_disjunction_ls),
         r_to_nhr(Hashval.hashval_dis, "disjunction sl", prop_disjunction_sl),
         r_to_nhr(Hashval.hashval_dis, "disjunction ss", prop_disjunction_ss),
         r_to_nhr(Hashval.hashval_dis, "disjunction tt", prop_disjunction_tt),
         r_to_nhr(Hashval.hashval_dis, "disjunction tl", prop_disjunction_tl),
         r_to_nhr(Hashval.hashval_dis, "disjunction lt", prop_disjunction_lt),
         r_to_nhr(Hashval.hashval_dis, "disjunction ts", prop_disjunction_ts),
         r_to_nhr(Hashval.hashval_dis, "disjunction st", prop_disjunction_st),
         r_to_nhr(Hashval.hashval_imp, "implication ll", prop_implication_ll),
         r_to_nhr(Hashval.hashval_imp, "implication ls", prop_implication_ls),
         r_to_nhr(Hashval.hashval_imp, "implication sl", prop_implication_sl),
         r_to_nhr(Hashval.hashval_imp, "implication ss", prop_implication_ss),
         r_to_nhr(Hashval.hashval_imp, "implication tt", prop_implication_tt),
         r_to_nhr(Hashval.hashval_imp, "implication tl", prop_implication_tl),
         r_to_nhr(Hashval.hashval_imp, "implication lt", prop_implication_lt),
         r_to_nhr(Hashval.hashval_imp, "implication ts", prop_implication_ts),
         r_to_nhr(Hashval.hashval_imp, "implication st", prop_implication_st))
  // Function twin of prop_complex_simps: the same 33 rules in the same order with the same hashes.
  // The two lists must change together, or the rule route and the function route will disagree.
  val prop_complex_simp_funs: List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]))] =
   List((Hashval.hashval_not, prop_neg_last_dnf_fun _),
        (Hashval.hashval_not, prop_neg_step_dnf_fun _),
        (Hashval.hashval_not, prop_neg_wstep_dnf_fun _),
        (Hashval.hashval_not, prop_neg_last_cnf_fun _),
        (Hashval.hashval_not, prop_neg_step_cnf_fun _),
        (Hashval.hashval_not, prop_neg_wstep_cnf_fun _),
        (Hashval.hashval_con, prop_conjunction_ll_fun _),
        (Hashval.hashval_con, prop_conjunction_ls_fun _),
        (Hashval.hashval_con, prop_conjunction_sl_fun _),
        (Hashval.hashval_con, prop_conjunction_ss_fun _),
        (Hashval.hashval_con, prop_conjunction_tt_fun _),
        (Hashval.hashval_con, prop_conjunction_tl_fun _),
        (Hashval.hashval_con, prop_conjunction_lt_fun _),
        (Hashval.hashval_con, prop_conjunction_ts_fun _),
        (Hashval.hashval_con, prop_conjunction_st_fun _),
        (Hashval.hashval_dis, prop_disjunction_ll_fun _),
        (Hashval.hashval_dis, prop_disjunction_ls_fun _),
        (Hashval.hashval_dis, prop_disjunction_sl_fun _),
        (Hashval.hashval_dis, prop_disjunction_ss_fun _),
        (Hashval.hashval_dis, prop_disjunction_tt_fun _),
        (Hashval.hashval_dis, prop_disjunction_tl_fun _),
        (Hashval.hashval_dis, prop_disjunction_lt_fun _),
        (Hashval.hashval_dis, prop_disjunction_ts_fun _),
        (Hashval.hashval_dis, prop_disjunction_st_fun _),
        (Hashval.hashval_imp, prop_implication_ll_fun _),
        (Hashval.hashval_imp, prop_implication_ls_fun _),
        (Hashval.hashval_imp, prop_implication_sl_fun _),
        (Hashval.hashval_imp, prop_implication_ss_fun _),
        (Hashval.hashval_imp, prop_implication_tt_fun _),
        (Hashval.hashval_imp, prop_implication_tl_fun _),
        (Hashval.hashval_imp, prop_implication_lt_fun _),
        (Hashval.hashval_imp, prop_implication_ts_fun _),
        (Hashval.hashval_imp, prop_implication_st_fun _))

  // Eight split rules under the hashes for not, con, dis and imp. prop_split_funs lists the same
  // rules in the same order.
  val prop_splits =
    List(r_to_nhr(Hashval.hashval_not, "not split con", prop_not_split_con),
         r_to_nhr(Hashval.hashval_not, "not split dis", prop_not_split_dis),
         r_to_nhr(Hashval.hashval_con, "con split 1", prop_con_split_1),
         r_to_nhr(Hashval.hashval_con, "con split 2", prop_con_split_2),
         r_to_nhr(Hashval.hashval_dis, "dis split 1", prop_dis_split_1),
         r_to_nhr(Hashval.hashval_dis, "dis split 2", prop_dis_split_2),
         r_to_nhr(Hashval.hashval_imp, "imp split 1", prop_imp_split_1),
         r_to_nhr(Hashval.hashval_imp, "imp split 2", prop_imp_split_2))
  // Function twin of prop_splits; each entry is an eta-expanded _fun method.
  val prop_split_funs: List[(Hashval, (Tlstate[Tlseq] => Tlstate[Tlseq]))] =
    List((Hashval.hashval_not, prop_not_split_con_fun _),
         (Hashval.hashval_not, prop_not_split_dis_fun _),
         (Hashval.hashval_con, prop_con_split_1_fun _),
         (Hashval.hashval_con, prop_con_split_2_fun _),
         (Hashval.hashval_dis, prop_dis_split_1_fun _),
         (Hashval.hashval_dis, prop_dis_split_2_fun _),
         (Hashval.hashval_imp, prop_imp_split_1_fun _),
         (Hashval.hashval_imp, prop_imp_split_2_fun _))
  // Offers the eight split rules through r_or.
  val prop_split = r_or(prop_splits)
  // prop_simps (from the wildcard imports) followed by the split rules, in that order.
  val prop_split_plus = r_or(prop_simps ::: prop_splits)

  // The three case-splitting rules without the renaming done in prop_complex_case.
  val prop_cases = List(prop_con_split, prop_dis_split, prop_imp_split)

  // Each entry is a generic method turned into a function value with _, and all four take the
  // arguments as (live_f, safe_f).
  val prop_extract_lives = List(prop_not_extract_live _, prop_con_extract_live _,
                                prop_dis_extract_live _, prop_imp_extract_live _)
  // Context variants of prop_extract_lives in the same connective order: not, con, dis, imp.
  val prop_extract_lives_ctxt = List(prop_not_extract_live_ctxt _, prop_con_extract_live_ctxt _,
                                     prop_dis_extract_live_ctxt _, prop_imp_extract_live_ctxt _)
  // The safe extraction schemas, in the same connective order.
  val prop_extract_safes = List(prop_not_extract_safe _, prop_con_extract_safe _,
                                prop_dis_extract_safe _, prop_imp_extract_safe _)
  // Context variants of the safe schemas, in the same order.
  val prop_extract_safes_ctxt = List(prop_not_extract_safe_ctxt _, prop_con_extract_safe_ctxt _,
                                     prop_dis_extract_safe_ctxt _, prop_imp_extract_safe_ctxt _)

  // Offers either prop_weaken_true or prop_weaken_false.
  val prop_weaken = r_or2(prop_weaken_true, prop_weaken_false)

  // Traverses disjunctions and then, at each reached node, conjunctions in pre order, applying
  // either dis con rule.
  val prop_dis_con_mult =
    s_traverse(prop_dis_traverse, s_traverse_pre(prop_con_traverse, r_or2(prop_dis_con_1, prop_dis_con_2)))
  // The same shape with the roles swapped: conjunctions outside, disjunctions inside.
  val prop_con_dis_mult =
    s_traverse(prop_con_traverse, s_traverse_pre(prop_dis_traverse, r_or2(prop_con_dis_1, prop_con_dis_2)))

  // Weakens inside the first disjunct through prop_dis_lem_1, then applies prop_dis_false_1;
  // r_strengthenp wraps the sequence.
  val prop_weaken_dis_false_1 =
    r_strengthenp(r_seq2(s_apply(prop_dis_lem_1, prop_weaken), prop_dis_false_1))
  // Second-disjunct version, using prop_dis_lem_2 and prop_dis_false_2.
  val prop_weaken_dis_false_2 =
    r_strengthenp(r_seq2(s_apply(prop_dis_lem_2, prop_weaken), prop_dis_false_2))

  // Function twin of prop_neg_norm_dnf: norm_dnf_lem_3_fun applied to simpn_not_fun.
  def prop_neg_norm_dnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    norm_dnf_lem_3_fun(simpn_not_fun _)(x0)

  // Function twin of prop_neg_norm_cnf.
  def prop_neg_norm_cnf_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    norm_cnf_lem_3_fun(simpn_not_fun _)(x0)

  // Unlike the Tlrule form, runs the test and the rewrite back to back and returns the rewritten
  // state itself. prop_complex_simp_funs uses it under hashval_not.
  def prop_neg_last_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_neg_last_dnf0.primr_testfunc(state)
    val rulestate = prop_neg_last_dnf0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Wraps a rule so that it runs beneath either prop_not_lem or prop_imp_lem_1, whichever s_or2
  // picks.
  def prop_ant_lem(rule : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    s_apply(s_or2(PropBasic.prop_not_lem, PropBasic.prop_imp_lem_1), rule)

  // Runs the rule beneath prop_imp_lem_2 through s_opt.
  def prop_suc_lem(rule : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    s_opt(PropBasic.prop_imp_lem_2, rule)

  // Function twin of prop_ant_lem: the same two lemmas combined through sfun_or2 and applied to
  // ruf.
  def prop_ant_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    sfun_or2(PropBasic.prop_not_lem_fun, PropBasic.prop_imp_lem_1_fun)(ruf)

  // Function twin of prop_suc_lem, using sfun_opt.
  def prop_suc_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    sfun_opt(PropBasic.prop_imp_lem_2_fun, ruf)

  /**
   * Applies the rule prop truep: test function first, then the rule itself.
   */
  def prop_truep_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // The match result from the test is passed straight to the rewrite; there is no thunk in
    // between, unlike the Tlrule form.
    val rulearg = prop_truep0.primr_testfunc(state)
    val rulestate = prop_truep0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop neg-step dnf h
   */

  def prop_neg_step_dnf_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Same primitive as prop_neg_step_dnf_h, applied at once.
    val rulearg = prop_neg_step_dnf_h0.primr_testfunc(state)
    val rulestate = prop_neg_step_dnf_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop neg-step dnf
   * post prop neg-norm cnf
   */

  def prop_neg_step_dnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Must use the same post step as the rule form prop_neg_step_dnf, because prop_complex_simps
    // and prop_complex_simp_funs list the two side by side.
    rfun_post2(prop_neg_step_dnf_h_fun, prop_neg_norm_cnf_fun)(x0)

  /**
   * rule: prop neg-wstep dnf h
   */

  def prop_neg_wstep_dnf_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the weak-step negation primitive.
    val rulearg = prop_neg_wstep_dnf_h0.primr_testfunc(state)
    val rulestate = prop_neg_wstep_dnf_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop neg-wstep dnf
   * post prop neg-norm cnf
   */

  def prop_neg_wstep_dnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Pairs with the cnf normaliser, as the rule form does.
    rfun_post2(prop_neg_wstep_dnf_h_fun, prop_neg_norm_cnf_fun)(x0)

  /**
   * rule: prop neg-last cnf
   */

  def prop_neg_last_cnf_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // prop_neg_last_cnf has no post step, so this body is the whole function.
    val rulearg = prop_neg_last_cnf0.primr_testfunc(state)
    val rulestate = prop_neg_last_cnf0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop neg-step cnf h
   */

  def prop_neg_step_cnf_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the cnf step negation primitive.
    val rulearg = prop_neg_step_cnf_h0.primr_testfunc(state)
    val rulestate = prop_neg_step_cnf_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop neg-step cnf
   * post prop neg-norm dnf
   */

  def prop_neg_step_cnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Dnf normaliser after the rewrite, because the result is a tl-dnf.
    rfun_post2(prop_neg_step_cnf_h_fun, prop_neg_norm_dnf_fun)(x0)

  /**
   * rule: prop neg-wstep cnf h
   */

  def prop_neg_wstep_cnf_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the cnf weak-step negation primitive.
    val rulearg = prop_neg_wstep_cnf_h0.primr_testfunc(state)
    val rulestate = prop_neg_wstep_cnf_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop neg-wstep cnf
   * post prop neg-norm dnf
   */

  def prop_neg_wstep_cnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same dnf post step as the rule form prop_neg_wstep_cnf.
    rfun_post2(prop_neg_wstep_cnf_h_fun, prop_neg_norm_dnf_fun)(x0)

  /**
   * rule: prop not-split dis
   */

  def prop_not_split_dis_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Calling this forces the lazy prop_not_split_dis0 if nothing has forced it yet.
    val rulearg = prop_not_split_dis0.primr_testfunc(state)
    val rulestate = prop_not_split_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop not-split con
   */

  def prop_not_split_con_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Conjunction counterpart; forces prop_not_split_con0 on first use.
    val rulearg = prop_not_split_con0.primr_testfunc(state)
    val rulestate = prop_not_split_con0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule schema: prop not-extract live
   *
   */

  def prop_not_extract_live[A](live_f : A, safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Under a negation, live extraction runs safe_f below prop_not_lem and then prop_not_live; the
    // safe schema below does the reverse.
    r_set_name("not extract live",
      r_seq2(s_apply(PropBasic.prop_not_lem, safe_f), PropBasic.prop_not_live))

  /**
   * rule schema: prop not-extract live ctxt
   *
   */

  def prop_not_extract_live_ctxt[A](live_f : A, safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Same construction, with the context lemma prop_not_ctxtlem in place of prop_not_lem.
    r_set_name("not extract live ctxt",
      r_seq2(s_apply(PropBasic.prop_not_ctxtlem, safe_f), PropBasic.prop_not_live))

  /**
   * rule schema: prop not-extract safe
   *
   */

  def prop_not_extract_safe[A](live_f : Tlrule[Tlseq,Tlseq], safe_f : A): Tlrule[Tlseq,Tlseq] =
    // Runs live_f below prop_not_lem and then prop_not_safe.
    r_set_name("not extract safe",
      r_seq2(s_apply(PropBasic.prop_not_lem, live_f), PropBasic.prop_not_safe))

  /**
   * rule schema: prop not-extract safe ctxt
   *
   */

  def prop_not_extract_safe_ctxt[A](live_f : Tlrule[Tlseq,Tlseq], safe_f : A): Tlrule[Tlseq,Tlseq] =
    // Context version of the safe schema for negation.
    r_set_name("not extract safe ctxt",
      r_seq2(s_apply(PropBasic.prop_not_ctxtlem, live_f), PropBasic.prop_not_safe))

  /**
   * rule: prop con-norm blck
   */

  def prop_con_norm_blck_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Function twin of prop_con_norm_blck: the same conp test over PropSimp.prop_con_norm_funs.
    rfun_or_testexpr((e: Expr) => e.conp , PropSimp.prop_con_norm_funs)(x0)

  /**
   * rule: prop con-norm dnf
   * post norm dnf normalize
   */

  def prop_con_norm_dnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same three lemma steps and final normalisation as prop_con_norm_dnf, with each step in its
    // function form.
    rfun_post2(rfun_try_testexpr((e: Expr) => Normalisation.is_dnfexpr(e),
      Normalisation.norm_dnf_lem_1_fun(PropSimp.prop_simplify_fun) ::
        Normalisation.norm_dnf_lem_3_fun(prop_con_norm_blck_fun) :: Normalisation.norm_dnf_lem_4_fun(PropSimp.prop_simplify_fun) :: Nil),
      Normalisation.norm_dnf_normalize_fun)(x0)

  /**
   * rule: prop conjunction ll h
   */

  def prop_conjunction_ll_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the conjunction ll primitive.
    val rulearg = prop_conjunction_ll_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ll_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ll
   * post prop con-norm dnf
   */

  def prop_conjunction_ll_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Conjunction ll followed by the function form of prop_con_norm_dnf, matching the rule form.
    rfun_post2(prop_conjunction_ll_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction ls
   */

  def prop_conjunction_ls_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // ls has no post step; the primitive's result is returned as it is.
    val rulearg = prop_conjunction_ls0.primr_testfunc(state)
    val rulestate = prop_conjunction_ls0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction sl
   */

  def prop_conjunction_sl_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Same for sl.
    val rulearg = prop_conjunction_sl0.primr_testfunc(state)
    val rulestate = prop_conjunction_sl0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ss-equ h
   */

  def prop_conjunction_ss_equ_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the same-block strong-step primitive.
    val rulearg = prop_conjunction_ss_equ_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ss_equ_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ss-equ
   * post prop con-norm dnf
   */

  def prop_conjunction_ss_equ_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Followed by the dnf conjunction normaliser, as in the rule form.
    rfun_post2(prop_conjunction_ss_equ_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction ss-rev h
   */

  def prop_conjunction_ss_rev_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the true-first strong-step primitive.
    val rulearg = prop_conjunction_ss_rev_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ss_rev_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ss-rev
   * post prop con-norm dnf
   */

  def prop_conjunction_ss_rev_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form prop_conjunction_ss_rev.
    rfun_post2(prop_conjunction_ss_rev_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction ss h
   */

  def prop_conjunction_ss_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the general strong-step primitive.
    val rulearg = prop_conjunction_ss_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ss_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ss
   * post prop con-norm dnf
   */

  def prop_conjunction_ss_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Listed in prop_complex_simp_funs; must match prop_conjunction_ss.
    rfun_post2(prop_conjunction_ss_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction tt-equ h
   */

  def prop_conjunction_tt_equ_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the same-block weak-step primitive.
    val rulearg = prop_conjunction_tt_equ_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_tt_equ_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction tt-equ
   * post prop con-norm dnf
   */

  def prop_conjunction_tt_equ_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_conjunction_tt_equ_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction tt-rev h
   */

  def prop_conjunction_tt_rev_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the true-first weak-step primitive.
    val rulearg = prop_conjunction_tt_rev_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_tt_rev_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction tt-rev
   * post prop con-norm dnf
   */

  def prop_conjunction_tt_rev_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_conjunction_tt_rev_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction tt h
   */

  def prop_conjunction_tt_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the general weak-step primitive.
    val rulearg = prop_conjunction_tt_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_tt_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction tt
   * post prop con-norm dnf
   */

  def prop_conjunction_tt_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Listed in prop_complex_simp_funs under hashval_con.
    rfun_post2(prop_conjunction_tt_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction tl h
   */

  def prop_conjunction_tl_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the weak-step-with-last primitive.
    val rulearg = prop_conjunction_tl_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_tl_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction tl
   * post norm dnf normalize
   */

  def prop_conjunction_tl_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Uses norm_dnf_normalize_fun directly, matching the rule form's norm_dnf_normalize.
    rfun_post2(prop_conjunction_tl_h_fun, Normalisation.norm_dnf_normalize_fun)(x0)

  /**
   * rule: prop conjunction lt h
   */

  def prop_conjunction_lt_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the last-with-weak-step primitive.
    val rulearg = prop_conjunction_lt_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_lt_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction lt
   * post norm dnf normalize
   */

  def prop_conjunction_lt_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same direct normalisation as tl.
    rfun_post2(prop_conjunction_lt_h_fun, Normalisation.norm_dnf_normalize_fun)(x0)

  /**
   * rule: prop conjunction ts-equ h
   */

  def prop_conjunction_ts_equ_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the same-block weak-strong primitive.
    val rulearg = prop_conjunction_ts_equ_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ts_equ_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ts-equ
   * post prop con-norm dnf
   */

  def prop_conjunction_ts_equ_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_conjunction_ts_equ_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction ts-rev h
   */

  def prop_conjunction_ts_rev_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the true-first weak-strong primitive.
    val rulearg = prop_conjunction_ts_rev_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ts_rev_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ts-rev
   * post prop con-norm dnf
   */

  def prop_conjunction_ts_rev_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_conjunction_ts_rev_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction ts h
   */

  def prop_conjunction_ts_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the general weak-strong primitive.
    val rulearg = prop_conjunction_ts_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_ts_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction ts
   * post prop con-norm dnf
   */

  def prop_conjunction_ts_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Listed in prop_complex_simp_funs; must match prop_conjunction_ts.
    rfun_post2(prop_conjunction_ts_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction st-equ h
   */

  def prop_conjunction_st_equ_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the same-block strong-weak primitive.
    val rulearg = prop_conjunction_st_equ_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_st_equ_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction st-equ
   * post prop con-norm dnf
   */

  def prop_conjunction_st_equ_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_conjunction_st_equ_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction st-rev h
   */

  def prop_conjunction_st_rev_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the true-first strong-weak primitive.
    val rulearg = prop_conjunction_st_rev_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_st_rev_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction st-rev
   * post prop con-norm dnf
   */

  def prop_conjunction_st_rev_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_conjunction_st_rev_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop conjunction st h
   */

  def prop_conjunction_st_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the general strong-weak primitive.
    val rulearg = prop_conjunction_st_h0.primr_testfunc(state)
    val rulestate = prop_conjunction_st_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction st
   * post prop con-norm dnf
   */

  def prop_conjunction_st_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Listed in prop_complex_simp_funs; must match prop_conjunction_st.
    rfun_post2(prop_conjunction_st_h_fun, prop_con_norm_dnf_fun)(x0)

  /**
   * rule: prop con split 1
   */

  def prop_con_split_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Forces the lazy prop_con_split_10 on first use, then applies it at once.
    val rulearg = prop_con_split_10.primr_testfunc(state)
    val rulestate = prop_con_split_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop con split 2
   */

  def prop_con_split_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Forces prop_con_split_20 on first use.
    val rulearg = prop_con_split_20.primr_testfunc(state)
    val rulestate = prop_con_split_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Function form of prop_con_split: the identity lemma with its primr_cnfp wrapper, applied at
  // once.
  def prop_con_split_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_con_split0.primr_testfunc(state)
    val rulestate = prop_con_split0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop conjunction dnf
   * tries the conjunction rules on a conjunction
   */

  def prop_conjunction_dnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // The same 17 conjunction functions in the same order as prop_conjunction_dnf, behind the same
    // conp test.
    rfun_or_testexpr((e: Expr) => e.conp,
      List(prop_conjunction_ll_fun,
        prop_conjunction_ls_fun,
        prop_conjunction_sl_fun,
        prop_conjunction_ss_equ_fun,
        prop_conjunction_ss_rev_fun,
        prop_conjunction_ss_fun,
        prop_conjunction_tt_equ_fun,
        prop_conjunction_tt_rev_fun,
        prop_conjunction_tt_fun,
        prop_conjunction_tl_fun,
        prop_conjunction_lt_fun,
        prop_conjunction_ts_equ_fun,
        prop_conjunction_ts_rev_fun,
        prop_conjunction_ts_fun,
        prop_conjunction_st_equ_fun,
        prop_conjunction_st_rev_fun,
        prop_conjunction_st_fun))(x0)

  /**
   * rule schema: prop con-extract live
   *
   */

  def prop_con_extract_live[A](live_f : Tlrule[Tlseq,Tlseq], safe_f : A): Tlrule[Tlseq,Tlseq] =
    // Two alternatives joined by r_or2: live_f on the first conjunct followed by prop_con_live_1,
    // or on the second conjunct followed by prop_con_live_2.
    r_set_name("con extract live",
      r_or2(r_seq2(s_apply(PropBasic.prop_con_lem_1, live_f), PropBasic.prop_con_live_1),
            r_seq2(s_apply(PropBasic.prop_con_lem_2, live_f), PropBasic.prop_con_live_2)))

  /**
   * rule schema: prop con-extract live ctxt
   *
   */

  def prop_con_extract_live_ctxt[A](live_f : Tlrule[Tlseq,Tlseq], safe_f : A): Tlrule[Tlseq,Tlseq] =
    // Same two alternatives, reached through the context lemmas.
    r_set_name("con extract live ctxt",
      r_or2(r_seq2(s_apply(PropBasic.prop_con_ctxtlem_1, live_f), PropBasic.prop_con_live_1),
            r_seq2(s_apply(PropBasic.prop_con_ctxtlem_2, live_f), PropBasic.prop_con_live_2)))

  /**
   * rule schema: prop con-extract safe
   *
   */

  def prop_con_extract_safe[A](live_f : A, safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Unlike live extraction, runs safe_f on both conjuncts, one after the other, before
    // prop_con_safe.
    r_set_name("con extract safe",
      r_seq2(r_seq2(s_apply(PropBasic.prop_con_lem_1, safe_f), s_apply(PropBasic.prop_con_lem_2, safe_f)), PropBasic.prop_con_safe))

  /**
   * rule schema: prop con-extract safe ctxt
   *
   */

  def prop_con_extract_safe_ctxt[A](live_f : A, safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Context version: both context lemmas in sequence, then prop_con_safe.
    r_set_name("con extract safe ctxt",
      r_seq2(r_seq2(s_apply(PropBasic.prop_con_ctxtlem_1, safe_f), s_apply(PropBasic.prop_con_ctxtlem_2, safe_f)), PropBasic.prop_con_safe))

  /**
   * rule: prop disjunction ll h
   */

  def prop_disjunction_ll_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the disjunction ll primitive.
    val rulearg = prop_disjunction_ll_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_ll_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction ll
   * post prop dis-norm cnf
   */

  def prop_disjunction_ll_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Followed by the cnf disjunction normaliser, matching prop_disjunction_ll.
    rfun_post2(prop_disjunction_ll_h_fun, prop_dis_norm_cnf_fun)(x0)

  /**
   * rule: prop disjunction ls
   */

  def prop_disjunction_ls_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // ls rewrites to true and has no post step.
    val rulearg = prop_disjunction_ls0.primr_testfunc(state)
    val rulestate = prop_disjunction_ls0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction sl
   */

  def prop_disjunction_sl_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // sl also rewrites to true without a post step.
    val rulearg = prop_disjunction_sl0.primr_testfunc(state)
    val rulestate = prop_disjunction_sl0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction ss h
   */

  def prop_disjunction_ss_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the two-weak-step disjunction primitive.
    val rulearg = prop_disjunction_ss_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_ss_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction ss
   * post prop dis-norm cnf
   */

  def prop_disjunction_ss_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_disjunction_ss_h_fun, prop_dis_norm_cnf_fun)(x0)

  /**
   * rule: prop disjunction tt h
   */

  def prop_disjunction_tt_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the two-strong-step disjunction primitive.
    val rulearg = prop_disjunction_tt_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_tt_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction tt
   * post prop dis-norm cnf
   */

  def prop_disjunction_tt_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_disjunction_tt_h_fun, prop_dis_norm_cnf_fun)(x0)

  /**
   * rule: prop disjunction tl h
   */

  def prop_disjunction_tl_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the strong-step-with-last primitive.
    val rulearg = prop_disjunction_tl_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_tl_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction tl
   * post norm cnf normalize
   */

  def prop_disjunction_tl_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Normalises directly with norm_cnf_normalize_fun, like the rule form.
    rfun_post2(prop_disjunction_tl_h_fun, Normalisation.norm_cnf_normalize_fun)(x0)

  /**
   * rule: prop disjunction lt h
   */

  def prop_disjunction_lt_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the last-with-strong-step primitive.
    val rulearg = prop_disjunction_lt_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_lt_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction lt
   * post norm cnf normalize
   */

  def prop_disjunction_lt_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same direct cnf normalisation.
    rfun_post2(prop_disjunction_lt_h_fun, Normalisation.norm_cnf_normalize_fun)(x0)

  /**
   * rule: prop disjunction ts h
   */

  def prop_disjunction_ts_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the strong-weak disjunction primitive.
    val rulearg = prop_disjunction_ts_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_ts_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction ts
   * post prop dis-norm cnf
   */

  def prop_disjunction_ts_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_disjunction_ts_h_fun, prop_dis_norm_cnf_fun)(x0)

  /**
   * rule: prop disjunction st h
   */

  def prop_disjunction_st_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the weak-strong disjunction primitive.
    val rulearg = prop_disjunction_st_h0.primr_testfunc(state)
    val rulestate = prop_disjunction_st_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction st
   * post prop dis-norm cnf
   */

  def prop_disjunction_st_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_disjunction_st_h_fun, prop_dis_norm_cnf_fun)(x0)

  /**
   * rule: prop dis split 1
   */

  def prop_dis_split_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Forces prop_dis_split_10 on first use.
    val rulearg = prop_dis_split_10.primr_testfunc(state)
    val rulestate = prop_dis_split_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop dis split 2
   */

  def prop_dis_split_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Forces prop_dis_split_20 on first use.
    val rulearg = prop_dis_split_20.primr_testfunc(state)
    val rulestate = prop_dis_split_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Function form of prop_dis_split: the identity lemma with its primr_dnfp wrapper.
  def prop_dis_split_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_dis_split0.primr_testfunc(state)
    val rulestate = prop_dis_split0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop disjunction cnf
   * tries the disjunction rules on a disjunction
   */

  def prop_disjunction_cnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // The same nine disjunction functions in the same order as prop_disjunction_cnf, behind the
    // disp test.
    rfun_or_testexpr((e: Expr) => e.disp,
      List(prop_disjunction_ll_fun,
        prop_disjunction_ls_fun,
        prop_disjunction_sl_fun,
        prop_disjunction_ss_fun,
        prop_disjunction_tt_fun,
        prop_disjunction_tl_fun,
        prop_disjunction_lt_fun,
        prop_disjunction_ts_fun,
        prop_disjunction_st_fun))(x0)

  /**
   * rule schema: prop dis-extract live
   *
   */

  def prop_dis_extract_live[A](live_f : Tlrule[Tlseq,Tlseq], safe_f : A): Tlrule[Tlseq,Tlseq] =
    // Dual of conjunction: live_f runs on both disjuncts in sequence, then prop_dis_live.
    r_set_name("dis extract live",
      r_seq2(r_seq2(s_apply(PropBasic.prop_dis_lem_1, live_f), s_apply(PropBasic.prop_dis_lem_2, live_f)), PropBasic.prop_dis_live))

  /**
   * rule schema: prop dis-extract live ctxt
   *
   */

  def prop_dis_extract_live_ctxt[A](live_f : Tlrule[Tlseq,Tlseq], safe_f : A): Tlrule[Tlseq,Tlseq] =
    // Context version: both context lemmas run in sequence.
    r_set_name("dis extract live ctxt",
      r_seq2(r_seq2(s_apply(PropBasic.prop_dis_ctxtlem_1, live_f), s_apply(PropBasic.prop_dis_ctxtlem_2, live_f)), PropBasic.prop_dis_live))

  /**
   * rule schema: prop dis-extract safe
   *
   */

  def prop_dis_extract_safe[A](live_f : A, safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Dual of the conjunction safe schema: one disjunct or the other, each followed by its own
    // safe rule.
    r_set_name("dis extract safe",
      r_or2(r_seq2(s_apply(PropBasic.prop_dis_lem_1, safe_f), PropBasic.prop_dis_safe_1),
            r_seq2(s_apply(PropBasic.prop_dis_lem_2, safe_f), PropBasic.prop_dis_safe_2)))

  /**
   * rule schema: prop dis-extract safe ctxt
   *
   */

  def prop_dis_extract_safe_ctxt[A](live_f : A, safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Context version of the disjunction safe alternatives.
    r_set_name("dis extract safe ctxt",
      r_or2(r_seq2(s_apply(PropBasic.prop_dis_ctxtlem_1, safe_f), PropBasic.prop_dis_safe_1),
            r_seq2(s_apply(PropBasic.prop_dis_ctxtlem_2, safe_f), PropBasic.prop_dis_safe_2)))

  /**
   * rule: prop dis-norm cnf
   * post norm cnf normalize
   */

  def prop_dis_norm_cnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Function twin of prop_dis_norm_cnf, with PropSimp.prop_dis_norm_fun in the lem_3 slot.
    rfun_post2(rfun_try_testexpr((e: Expr) => Normalisation.is_cnfexpr(e),
      Normalisation.norm_cnf_lem_1_fun(PropSimp.prop_simplify_fun) ::
        Normalisation.norm_cnf_lem_3_fun(PropSimp.prop_dis_norm_fun) :: Normalisation.norm_cnf_lem_4_fun(PropSimp.prop_simplify_fun) :: Nil),
      Normalisation.norm_cnf_normalize_fun)(x0)

  /**
   * rule: prop implication ll h
   */

  def prop_implication_ll_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the implication ll primitive.
    val rulearg = prop_implication_ll_h0.primr_testfunc(state)
    val rulestate = prop_implication_ll_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication ll
   * post prop imp-norm cnf
   */

  def prop_implication_ll_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Followed by the implication cnf normaliser.
    rfun_post2(prop_implication_ll_h_fun, prop_imp_norm_cnf_fun)(x0)

  /**
   * rule: prop implication ls
   */

  def prop_implication_ls_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // ls rewrites to true with no post step.
    val rulearg = prop_implication_ls0.primr_testfunc(state)
    val rulestate = prop_implication_ls0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication sl
   */

  def prop_implication_sl_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // sl rewrites to true with no post step.
    val rulearg = prop_implication_sl0.primr_testfunc(state)
    val rulestate = prop_implication_sl0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication ss h
   */

  def prop_implication_ss_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the strong-weak implication primitive.
    val rulearg = prop_implication_ss_h0.primr_testfunc(state)
    val rulestate = prop_implication_ss_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication  ss
   * post prop imp-norm cnf
   ***/

  def prop_implication_ss_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as prop_implication_ss.
    rfun_post2(prop_implication_ss_h_fun, prop_imp_norm_cnf_fun)(x0)

  /**
   * rule: prop implication tt h
   */

  def prop_implication_tt_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the weak-strong implication primitive.
    val rulearg = prop_implication_tt_h0.primr_testfunc(state)
    val rulestate = prop_implication_tt_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication tt
   * post prop imp-norm cnf
   */

  def prop_implication_tt_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_implication_tt_h_fun, prop_imp_norm_cnf_fun)(x0)

  /**
   * rule: prop implication tl h
   */

  def prop_implication_tl_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the weak-step-with-last implication primitive.
    val rulearg = prop_implication_tl_h0.primr_testfunc(state)
    val rulestate = prop_implication_tl_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication tl
   * post Neg-Norm CNF
   */

  def prop_implication_tl_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Uses the negation normaliser, like the rule form, for the not $blck1 block.
    rfun_post2(prop_implication_tl_h_fun, prop_neg_norm_cnf_fun)(x0)

  /**
   * rule: prop implication lt h
   */

  def prop_implication_lt_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the last-with-strong-step implication primitive.
    val rulearg = prop_implication_lt_h0.primr_testfunc(state)
    val rulestate = prop_implication_lt_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication lt
   * post norm cnf normalize
   */

  def prop_implication_lt_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Normalises directly with norm_cnf_normalize_fun.
    rfun_post2(prop_implication_lt_h_fun, Normalisation.norm_cnf_normalize_fun)(x0)

  /**
   * rule: prop implication ts h
   */

  def prop_implication_ts_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the two-weak-step implication primitive.
    val rulearg = prop_implication_ts_h0.primr_testfunc(state)
    val rulestate = prop_implication_ts_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication ts
   * post prop imp-norm cnf
   */

  def prop_implication_ts_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_implication_ts_h_fun, prop_imp_norm_cnf_fun)(x0)

  /**
   * rule: prop implication st h
   */

  def prop_implication_st_h_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Immediate application of the two-strong-step implication primitive.
    val rulearg = prop_implication_st_h0.primr_testfunc(state)
    val rulestate = prop_implication_st_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop implication st
   * post prop imp-norm cnf
   */

  def prop_implication_st_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Same post step as the rule form.
    rfun_post2(prop_implication_st_h_fun, prop_imp_norm_cnf_fun)(x0)

  /**
   * rule: prop imp split 1
   *
   */

  def prop_imp_split_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Forces prop_imp_split_10 on first use.
    val rulearg = prop_imp_split_10.primr_testfunc(state)
    val rulestate = prop_imp_split_10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop imp split 2
   *
   */

  def prop_imp_split_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Forces prop_imp_split_20 on first use.
    val rulearg = prop_imp_split_20.primr_testfunc(state)
    val rulestate = prop_imp_split_20.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop imp split new
   *
   */

  def prop_imp_split_new_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Applies the plain implication elimination: p -> r becomes not p or r.
    val rulearg = prop_imp_split_new0.primr_testfunc(state)
    val rulestate = prop_imp_split_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop imp split new 2
   *
   */

  def prop_imp_split_new_2_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Applies the variant that yields not p or p and r.
    val rulearg = prop_imp_split_new_20.primr_testfunc(state)
    val rulestate = prop_imp_split_new_20.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule schema: prop imp-extract live
   *
   */

  def prop_imp_extract_live(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // The antecedent is handled with safe_f through prop_imp_lem_1 and the consequent with live_f
    // through prop_imp_lem_2, both in sequence, then prop_imp_live.
    r_set_name("imp extract live",
      r_seq2(r_seq2(s_apply(PropBasic.prop_imp_lem_1, safe_f), s_apply(PropBasic.prop_imp_lem_2, live_f)), PropBasic.prop_imp_live))

  /**
   * rule schema: prop imp-extract live ctxt
   *
   */

  def prop_imp_extract_live_ctxt(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Same sequence through the context lemmas.
    r_set_name("imp extract live ctxt",
      r_seq2(r_seq2(s_apply(PropBasic.prop_imp_ctxtlem_1, safe_f), s_apply(PropBasic.prop_imp_ctxtlem_2, live_f)), PropBasic.prop_imp_live))

  /**
   * rule schema: prop imp-extract safe
   *
   */

  def prop_imp_extract_safe(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Two alternatives: live_f on the antecedent with prop_imp_safe_1, or safe_f on the consequent
    // with prop_imp_safe_2.
    r_set_name("imp extract safe",
      r_or2(r_seq2(s_apply(PropBasic.prop_imp_lem_1, live_f), PropBasic.prop_imp_safe_1),
            r_seq2(s_apply(PropBasic.prop_imp_lem_2, safe_f), PropBasic.prop_imp_safe_2)))

  /**
   * rule schema: prop imp-extract safe ctxt
   *
   */

  def prop_imp_extract_safe_ctxt(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]): Tlrule[Tlseq,Tlseq] =
    // Context version of the implication safe alternatives.
    r_set_name("imp extract safe ctxt",
      r_or2(r_seq2(s_apply(PropBasic.prop_imp_ctxtlem_1, live_f), PropBasic.prop_imp_safe_1),
            r_seq2(s_apply(PropBasic.prop_imp_ctxtlem_2, safe_f), PropBasic.prop_imp_safe_2)))

  /**
   * rule: prop imp-norm blck
   */

  def prop_imp_norm_blck_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Function twin of prop_imp_norm_blck: simpn_not_fun applied inside prop_dis_lem_1_fun, tried
    // together with prop_dis_norm_fun through rfun_try2.
    rfun_try2(PropBasic.prop_dis_lem_1_fun(PropSimp.simpn_not_fun _), PropSimp.prop_dis_norm_fun _)(x0)

  /**
   * rule: prop imp-norm cnf
   * use prop imp-norm blck
   */

  def prop_imp_norm_cnf_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Like prop_dis_norm_cnf_fun, except that the lem_3 slot runs prop_imp_norm_blck_fun.
    rfun_post2(rfun_try_testexpr((e: Expr) => Normalisation.is_cnfexpr(e),
      Normalisation.norm_cnf_lem_1_fun(PropSimp.prop_simplify_fun) ::
        Normalisation.norm_cnf_lem_3_fun(prop_imp_norm_blck_fun) :: Normalisation.norm_cnf_lem_4_fun(PropSimp.prop_simplify_fun) :: Nil),
      Normalisation.norm_cnf_normalize_fun)(x0)

  // Descends with the lemma strategy, applies ruf and goes back up.
  def prop_ite_lem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      // Function form of the lemma strategy: there is no list of alternatives and no fail call;
      // ruf runs directly on the state produced going down.
      val (downstate,mt) = prop_ite_lem_10.prims_downfun(state)
      // Rebinds the same pair under new names; the values are unchanged.
      val (downstate1,mt1) = (downstate, mt)
      val rulestate = ruf(downstate1)
      // prims_upfun receives the original state, mt and the rewritten state, the same three inputs
      // the strategy form passes.
      val upstate = prop_ite_lem_10.prims_upfun(state, mt1, rulestate)
      upstate
    }

  // Builds the path-prefixed primitive once, each time this method is called, before returning the
  // closure; every application of that closure reuses pstrat.
  def prop_ite_ctxtlem_1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The prefix List(1, 0) must equal the one in prop_ite_ctxtlem_1.
    val pstrat = StrategyFct.prims_path_prefix(List(1,0), prop_ite_lem_10)
    (state : Tlstate[Tlseq]) => {
      // Goes down through the path-prefixed primitive rather than through the bare lemma.
      val (downstate,mt) = pstrat.prims_downfun(state)
      val (downstate1,mt1) = (downstate, mt)
      val rulestate = ruf(downstate1)
      // Comes back up through the same pstrat that produced mt.
      val upstate = pstrat.prims_upfun(state, mt1, rulestate)
      upstate
    }
  }

  // Lemma 2 version of prop_ite_lem_1_fun.
  def prop_ite_lem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      // Goes down with the then-branch lemma.
      val (downstate,mt) = prop_ite_lem_20.prims_downfun(state)
      val (downstate1,mt1) = (downstate, mt)
      val rulestate = ruf(downstate1)
      val upstate = prop_ite_lem_20.prims_upfun(state, mt1, rulestate)
      upstate
    }

  // Builds pstrat once per call, with the same prefix as prop_ite_ctxtlem_2.
  def prop_ite_ctxtlem_2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The prefix List(2, 0) must match the rule-form strategy.
    val pstrat = StrategyFct.prims_path_prefix(List(2, 0), prop_ite_lem_20)
    (state : Tlstate[Tlseq]) => {
      // Down through the prefixed primitive, ruf in between, then up through the same primitive.
      val (downstate,mt) = pstrat.prims_downfun(state)
      val (downstate1,mt1) = (downstate, mt)
      val rulestate = ruf(downstate1)
      val upstate = pstrat.prims_upfun(state, mt1, rulestate)
      upstate
    }
  }

  // Lemma 3 version, for the else-branch.
  def prop_ite_lem_3_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      // Goes down with the else-branch lemma.
      val (downstate,mt) = prop_ite_lem_30.prims_downfun(state)
      val (downstate1,mt1) = (downstate, mt)
      val rulestate = ruf(downstate1)
      val upstate = prop_ite_lem_30.prims_upfun(state, mt1, rulestate)
      upstate
    }

  // Builds pstrat once per call, with the same prefix as prop_ite_ctxtlem_3.
  def prop_ite_ctxtlem_3_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // The prefix List(3, 0) must match the rule-form strategy.
    val pstrat = StrategyFct.prims_path_prefix(List(3, 0), prop_ite_lem_30)
    (state : Tlstate[Tlseq]) => {
      // Down through the prefixed primitive, ruf in between, then up through the same primitive.
      val (downstate,mt) = pstrat.prims_downfun(state)
      val (downstate1,mt1) = (downstate, mt)
      val rulestate = ruf(downstate1)
      val upstate = pstrat.prims_upfun(state, mt1, rulestate)
      upstate
    }
  }

  // Applies (true :: a; b) <-> a at once.
  def prop_ite_true_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_ite_true_10.primr_testfunc(state)
    val rulestate = prop_ite_true_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Applies (false :: a; b) <-> b at once.
  def prop_ite_false_1_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_ite_false_10.primr_testfunc(state)
    val rulestate = prop_ite_false_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Applies the ite-to-disjunction lemma at once.
  def prop_ite_to_dis_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_ite_to_dis0.primr_testfunc(state)
    val rulestate = prop_ite_to_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Applies the ite-to-conjunction lemma at once.
  def prop_ite_to_con_fun(state : Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prop_ite_to_con0.primr_testfunc(state)
    val rulestate = prop_ite_to_con0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * rule: prop ite posneg
   * pre: atom tau condp, then prop simplifier ext inside ite lem 1;
   * then ite true 1 or ite false 1
   */

  def prop_ite_posneg_fun(x0 : Tlstate[Tlseq]): Tlstate[Tlseq] =
    // Mirrors prop_ite_posneg step for step: condition check and simplification beneath ite lemma
    // 1, then the true or false ite reduction. The hash set in the rule form has no counterpart
    // here.
    rfun_pre2(
      prop_ite_lem_1_fun(rfun_seq2(Atom.atom_tau_condp_fun, PropSimp.prop_simplifier_ext_fun)),
      rfun_or2(prop_ite_true_1_fun, prop_ite_false_1_fun))(x0)

}
