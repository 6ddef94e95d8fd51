/*
 * Assembles the temporal-logic simplifier's rule sets by concatenating per-logic lemma lists
 * (propositional, first-order, dynamic logic, LTL, ITL, CTL, sequential and parallel programs,
 * rely-guarantee) and combining them with the StrategyFct combinators. Most sets exist twice: an
 * "exc" variant built from ExcITL, ExcSeqprogs and ExcRgboxdia, and a "noexc" variant built from
 * ITL, Seqprogs and Rgboxdia. The vals build both variants once, while the defs at the end choose
 * a variant on every call by reading GlobalOptions.tlwithdefinedness. Context lemmas are combined
 * through s_rec and wrapped by s_seq_ctxtlem to reach positions inside a sequent's context.
 */
package kiv.tl

import kiv.expr.Expr
import kiv.parser.Parse
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.tl.StrategyFct._
import kiv.util.{GlobalOptions, Hashval}
import kiv.tl.Param.mksparam_tst
import kiv.tl.OperatorFct.{r_or, r_plus, r_list, primr_pmlem, hrfun_or, r_post2}
import kiv.tl.Genrule._
import kiv.tl.Sequential.{seq_lem, seq_ctxtlem, seq_ctxtlem_fun, tree_traverse, seq_ctxtsplit}
import kiv.tl.Lem.lem_rewrite

/**
 * Every val here is built when the object is initialised, whatever the value of tlwithdefinedness
 * at that moment, so both variants always exist side by side.
 */
object Tlall {

// Strategies

// Basic group containing simple formula simplification
// substitutions and normalisation for all parts

val tl_exc_lems = List(PropBasic.prop_lems, Term.ap_lems, FolBasic.fol_lems, DL.dl_lems, LTL.ltl_lems, ExcITL.excitl_lems, CTL.ctl_lems, ExcSeqprogs.excprg_lems, Parprogs.par_lems, Nfpar.nfpar_lems, ExcRgboxdia.excrg_lems).flatten
    
/**
 * Differs from tl_exc_lems in exactly three entries (ITL, Seqprogs and Rgboxdia in place of their
 * Exc counterparts), and the two lists keep the same module order.
 */
val tl_noexc_lems = List(PropBasic.prop_lems, Term.ap_lems, FolBasic.fol_lems, DL.dl_lems, LTL.ltl_lems, ITL.itl_lems, CTL.ctl_lems, Seqprogs.prg_lems, Parprogs.par_lems, Nfpar.nfpar_lems, Rgboxdia.rg_lems).flatten    

/**
 * Function counterparts of tl_noexc_lems, listed in the same module order; tl_lem_fun and
 * tl_traverse_tl_fun select these when the flag is off.
 */
val tl_noexc_lem_funs = List(PropBasic.prop_lem_funs, Term.ap_lem_funs, FolBasic.fol_lem_funs, DL.dl_lem_funs, LTL.ltl_lem_funs, ITL.itl_lem_funs, CTL.ctl_lem_funs, Seqprogs.prg_lem_funs, Parprogs.par_lem_funs, Nfpar.nfpar_lem_funs, Rgboxdia.rg_lem_funs).flatten    

val tl_exc_lem_funs = List(PropBasic.prop_lem_funs, Term.ap_lem_funs, FolBasic.fol_lem_funs, DL.dl_lem_funs, LTL.ltl_lem_funs, ExcITL.excitl_lem_funs, CTL.ctl_lem_funs, ExcSeqprogs.excprg_lem_funs, Parprogs.par_lem_funs, Nfpar.nfpar_lem_funs, ExcRgboxdia.excrg_lem_funs).flatten    
    
val tl_exc_lem = s_or(tl_exc_lems)
    
val tl_noexc_lem = s_or(tl_noexc_lems)	

// Group of lemmata which are used to strip away the outermost parts of a TLFormula
// to get at a modality to which the lemmata in tl_first_lems can be applied.

val tl_exc_first_lems = List(PropBasic.prop_first_lems, Term.ap_first_lems, FolBasic.fol_first_lems, DL.dl_first_lems, LTL.ltl_first_lems, ExcITL.excitl_first_lems, CTL.ctl_first_lems, ExcSeqprogs.excprg_first_lems, Parprogs.par_first_lems, Nfpar.nfpar_first_lems).flatten        	
    
/**
 * Unlike the full lemma lists, the first-lemma lists have no rely-guarantee entry.
 */
val tl_noexc_first_lems = List(PropBasic.prop_first_lems, Term.ap_first_lems, FolBasic.fol_first_lems, DL.dl_first_lems, LTL.ltl_first_lems, ITL.itl_first_lems, CTL.ctl_first_lems, Seqprogs.prg_first_lems, Parprogs.par_first_lems, Nfpar.nfpar_first_lems).flatten        	
    
val tl_exc_first_lem_funs = List(PropBasic.prop_first_lem_funs, Term.ap_first_lem_funs, FolBasic.fol_first_lem_funs, DL.dl_first_lem_funs, LTL.ltl_first_lem_funs, ExcITL.excitl_first_lem_funs, CTL.ctl_first_lem_funs, ExcSeqprogs.excprg_first_lem_funs, Parprogs.par_first_lem_funs, Nfpar.nfpar_first_lem_funs).flatten        	

val tl_noexc_first_lem_funs = List(PropBasic.prop_first_lem_funs, Term.ap_first_lem_funs, FolBasic.fol_first_lem_funs, DL.dl_first_lem_funs, LTL.ltl_first_lem_funs, ITL.itl_first_lem_funs, CTL.ctl_first_lem_funs, Seqprogs.prg_first_lem_funs, Parprogs.par_first_lem_funs, Nfpar.nfpar_first_lem_funs).flatten        	

val tl_exc_first_lem = s_or(tl_exc_first_lems)

val tl_noexc_first_lem = s_or(tl_noexc_first_lems)		

// Group of lemmata, which are used to traverse, e.g. a par, seq, all

val tl_first_traverses = List(PropBasic.prop_lems, Term.ap_first_lems, FolBasic.fol_first_lems, DL.dl_first_lems, LTL.ltl_first_lems, ITL.itl_first_lems, CTL.ctl_first_lems, Seqprogs.prg_first_lems, Parprogs.par_first_lems, Nfpar.nfpar_first_lems).flatten


/**
 * Context lemmas add Normalisation.norm_ctxtlems, which the plain lemma lists do not include.
 */
val tl_exc_ctxtlems = List(PropBasic.prop_ctxtlems, Term.ap_ctxtlems, Normalisation.norm_ctxtlems, FolBasic.fol_ctxtlems, DL.dl_ctxtlems, LTL.ltl_ctxtlems, ExcITL.excitl_ctxtlems, CTL.ctl_ctxtlems, ExcSeqprogs.excprg_ctxtlems, Parprogs.par_ctxtlems, Nfpar.nfpar_ctxtlems, ExcRgboxdia.excrg_ctxtlems).flatten

val tl_noexc_ctxtlems = List(PropBasic.prop_ctxtlems, Term.ap_ctxtlems, Normalisation.norm_ctxtlems, FolBasic.fol_ctxtlems, DL.dl_ctxtlems, LTL.ltl_ctxtlems, ITL.itl_ctxtlems, CTL.ctl_ctxtlems, Seqprogs.prg_ctxtlems, Parprogs.par_ctxtlems, Nfpar.nfpar_ctxtlems, Rgboxdia.rg_ctxtlems).flatten

val tl_exc_ctxtlem = s_or(tl_exc_ctxtlems)

val tl_noexc_ctxtlem = s_or(tl_noexc_ctxtlems)		

val tl_exc_ctxtlem_funs = List(PropBasic.prop_ctxtlem_funs, Term.ap_ctxtlem_funs, Normalisation.norm_ctxtlem_funs, FolBasic.fol_ctxtlem_funs, DL.dl_ctxtlem_funs, LTL.ltl_ctxtlem_funs, ExcITL.excitl_ctxtlem_funs, CTL.ctl_ctxtlem_funs, ExcSeqprogs.excprg_ctxtlem_funs, Parprogs.par_ctxtlem_funs, Nfpar.nfpar_ctxtlem_funs, ExcRgboxdia.excrg_ctxtlem_funs).flatten

val tl_noexc_ctxtlem_funs = List(PropBasic.prop_ctxtlem_funs, Term.ap_ctxtlem_funs, Normalisation.norm_ctxtlem_funs, FolBasic.fol_ctxtlem_funs, DL.dl_ctxtlem_funs, LTL.ltl_ctxtlem_funs, ITL.itl_ctxtlem_funs, CTL.ctl_ctxtlem_funs, Seqprogs.prg_ctxtlem_funs, Parprogs.par_ctxtlem_funs, Nfpar.nfpar_ctxtlem_funs, Rgboxdia.rg_ctxtlem_funs).flatten

// Context lemmata for context simplifying equations.

val tl_exc_first_ctxtlems = List(PropBasic.prop_ctxtlems, Term.ap_first_ctxtlems, FolBasic.fol_first_ctxtlems, DL.dl_first_ctxtlems, CTL.ctl_first_ctxtlems, ExcITL.excitl_first_ctxtlems, ExcSeqprogs.excprg_first_ctxtlems, Parprogs.par_first_ctxtlems, Nfpar.nfpar_first_ctxtlems).flatten

/**
 * Starts with PropBasic.prop_ctxtlems rather than a first variant, puts CTL before ITL, and has no
 * LTL, Normalisation or rely-guarantee entries.
 */
val tl_noexc_first_ctxtlems = List(PropBasic.prop_ctxtlems, Term.ap_first_ctxtlems, FolBasic.fol_first_ctxtlems, DL.dl_first_ctxtlems, CTL.ctl_first_ctxtlems, ITL.itl_first_ctxtlems, Seqprogs.prg_first_ctxtlems, Parprogs.par_first_ctxtlems, Nfpar.nfpar_first_ctxtlems).flatten

val tl_exc_first_ctxtlem = s_or(tl_exc_first_ctxtlems)

val tl_noexc_first_ctxtlem = s_or(tl_noexc_first_ctxtlems)		

/**
 * Built from the list rather than the s_or value; tl_exc_prepare uses it as its traversal
 * strategy.
 */
val tl_exc_traverse_first = s_try(tl_exc_first_lems)

val tl_noexc_traverse_first = s_try(tl_noexc_first_lems)	

/**
 * Parsed once at initialisation; it supplies the pattern for r_is_tl0 and binds the metavariable
 * that the test function reads.
 */
private val parsedvalue2725 = Parse.parse_patexpr("$phi <-> $phi")

// succeeds only on formulas that are not plain predicate logic formulas
val r_is_tl0 = primr_pmlem("tl?", parsedvalue2725, mksparam_tst(GlobalSig.phimv, (phi: Expr) => !(phi.plfmap)))

/**
 * Rewraps r_is_tl0 as a Tlrule that keeps its hash and name, so r_is_tl is identified as the same
 * rule.
 */
val r_is_tl = new Tlrule(r_is_tl0.primr_hash,r_is_tl0.primr_name,
                         (state: Tlstate[Tlseq]) => {
                           // The test runs as soon as the rule function is called, and its result
                           // is captured for the application.
                           val rulearg = r_is_tl0.primr_testfunc(state);
                           // Returns a single alternative whose application is deferred in a
                           // thunk; nothing is rewritten until the thunk is forced.
                           List((r_is_tl0.primr_name, (() => r_is_tl0.primr_appfunc(state, rulearg))))})

// applies the lemmata only where r_is_tl succeeds, i.e. not on plain predicate logic formulas

val tl_exc_traverse_tl = s_pre(r_is_tl, s_try(tl_exc_lems))

/**
 * Same guard as tl_exc_traverse_tl, applied to the noexc lemma list.
 */
val tl_noexc_traverse_tl = s_pre(r_is_tl, s_try(tl_noexc_lems))		

// Pre and post '''strategies'''

val tl_pres = List(List(r_progexpr_elim), Atom.atom_pres, Normalisation.norm_pres, LTL.ltl_pres, ITL.itl_pres, CTL.ctl_pres).flatten

/**
 * Its first entry pairs Hashval.hashval_exprprog with r_progexpr_elim_fun, mirroring
 * r_progexpr_elim at the head of tl_pres; the two lists must be changed together.
 */
val tl_pre_funs = List(List((Hashval.hashval_exprprog, StrategyFct.r_progexpr_elim_fun _)), Atom.atom_pre_funs, Normalisation.norm_pre_funs, LTL.ltl_pre_funs, ITL.itl_pre_funs, CTL.ctl_pre_funs).flatten

/**
 * Post rules have no counterpart of the program-expression elimination that heads the pre rules.
 */
val tl_posts = List(Atom.atom_posts, Normalisation.norm_posts, LTL.ltl_posts, ITL.itl_posts, CTL.ctl_posts).flatten

val tl_post_funs = List(Atom.atom_post_funs, Normalisation.norm_post_funs, LTL.ltl_post_funs, ITL.itl_post_funs, CTL.ctl_post_funs).flatten

/**
 * Alternative over all pre rules; tl_exc_prepare and tl_noexc_prepare pass it as their second
 * argument.
 */
val tl_pre = r_or(tl_pres)

val tl_post = r_or(tl_posts)

// optimizes the sequent for sim-rule applications

val tl_exc_prepare = s_traverse_prepost(tl_exc_traverse_first, tl_pre, r_plus(r_or(Prop.prop_complex_simps)))

/**
 * Same traversal as the exc variant; r_plus over Prop.prop_complex_simps is passed as the third
 * argument.
 */
val tl_noexc_prepare = s_traverse_prepost(tl_noexc_traverse_first, tl_pre, r_plus(r_or(Prop.prop_complex_simps)))

//splitting the context

val tl_exc_context_splits = List(Prop.prop_splits, Fol.fol_splits, ExcITL.excitl_context_splits , CTL.ctl_splits, ExcSeqprogs.excprg_splits, Parprogs.par_context_splits, Nfpar.nfpar_context_splits, ExcRgboxdia.excrg_context_splits).flatten

/**
 * Uses the full Prop and Fol split lists, not the PropBasic/FolBasic ones, together with the ITL,
 * sequential-program and rely-guarantee context splits.
 */
val tl_noexc_context_splits = List(Prop.prop_splits, Fol.fol_splits, ITL.itl_context_splits, CTL.ctl_splits, Seqprogs.prg_splits, Parprogs.par_context_splits, Nfpar.nfpar_context_splits, Rgboxdia.rg_context_splits).flatten

val tl_exc_split_context = r_or(tl_exc_context_splits)

val tl_noexc_split_context = r_or(tl_noexc_context_splits)	

/**
 * Tries the conjunction and disjunction lemmas while traversing, with the split rule as the pre
 * step; tl_list_context_case uses it after the context rewrite.
 */
val tl_exc_split_context_all = s_traverse_pre(s_try(PropBasic.prop_dis_lems ::: PropBasic.prop_con_lems), tl_exc_split_context)

val tl_noexc_split_context_all = s_traverse_pre(s_try(PropBasic.prop_dis_lems ::: PropBasic.prop_con_lems), tl_noexc_split_context)				

// rewrite
val tl_exc_rewrite = r_set_name("rewrite", s_seq_lem(s_rec(tl_exc_first_lem, lem_rewrite)))

/**
 * Both rewrite variants carry the name "rewrite", so the chosen variant cannot be told apart by
 * name.
 */
val tl_noexc_rewrite = r_set_name("rewrite", s_seq_lem(s_rec(tl_noexc_first_lem, lem_rewrite)))	

// function versions of the strategies, choosing the lemmata by tlwithdefinedness
def tl_lem_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]) = {
	// The flag is read on every call, so changing it between calls switches the lemma list, unlike
	// the vals above.
	if (GlobalOptions.tlwithdefinedness) 
			hsfun_or(tl_exc_lem_funs)(x0)
		else
			hsfun_or(tl_noexc_lem_funs)(x0)
}

/**
 * Same flag selection as tl_lem_fun, over the first-lemma functions.
 */
def tl_first_lem_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]) = {
	if (GlobalOptions.tlwithdefinedness) 
			hsfun_or(tl_exc_first_lem_funs)(x0)
		else
			hsfun_or(tl_noexc_first_lem_funs)(x0)
}

/**
 * Chooses the context-lemma functions; tl_apply_context_fun uses it, so its own flag check happens
 * here.
 */
def tl_ctxtlem_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]) = {
	if (GlobalOptions.tlwithdefinedness) 
			hsfun_or(tl_exc_ctxtlem_funs)(x0)
		else
			hsfun_or(tl_noexc_ctxtlem_funs)(x0)
}

/**
 * Uses hsfun_try instead of hsfun_or, matching how the s_try vals are built.
 */
def tl_traverse_first_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]) = {
	if (GlobalOptions.tlwithdefinedness) hsfun_try(tl_exc_first_lem_funs)(x0)
		else hsfun_try(tl_noexc_first_lem_funs)(x0)
}

def tl_traverse_ctxtlem_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]) = {
	if (GlobalOptions.tlwithdefinedness) hsfun_try(tl_exc_ctxtlem_funs)(x0)
		else hsfun_try(tl_noexc_ctxtlem_funs)(x0)
}

/**
 * Unlike r_is_tl, runs the test and applies the rule at once, returning the resulting state rather
 * than a thunk.
 */
def r_is_tl_fun(state: Tlstate[Tlseq]) = {
	val rulearg = r_is_tl0.primr_testfunc(state)
	val rulestate = r_is_tl0.primr_appfunc(state, rulearg)
	rulestate
}
	
/**
 * Guards the lemma functions with r_is_tl_fun, mirroring the val tl_exc_traverse_tl or
 * tl_noexc_traverse_tl depending on the flag.
 */
def tl_traverse_tl_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]) = {
	if (GlobalOptions.tlwithdefinedness) 
			sfun_pre(r_is_tl_fun _, hsfun_try(tl_exc_lem_funs))(x0)
		else
			sfun_pre(r_is_tl_fun _, hsfun_try(tl_noexc_lem_funs))(x0)
	
}	
	
/**
 * Lifts a per-sequent rule with s_apply over seq_lem; the rewrite vals use it.
 */
def s_seq_lem(rule: Tlrule[Tlseq, Tlseq]) = s_apply(seq_lem, rule)

def s_seq_ctxtlem(rule: Tlrule[Tlseq, Tlseq]) = s_apply(seq_ctxtlem, rule)	

/**
 * Only delegates to seq_ctxtlem_fun and is kept for symmetry with s_seq_ctxtlem.
 */
def sfun_seq_ctxtlem(x0: Tlstate[Tlseq] => Tlstate[Tlseq]) = seq_ctxtlem_fun(x0)		

def tl_pre_fun(x0 : Tlstate[Tlseq]) = hrfun_or(tl_pre_funs)(x0)

def tl_post_fun(x0: Tlstate[Tlseq]) = hrfun_or(tl_post_funs)(x0)	

// applies the given rule to a specific position in the context
def tl_apply_context(rule: Tlrule[Tlseq, Tlseq]) = {
	// The target rule is wrapped in r_path_empty and reached through s_rec over the context
	// lemmas, so it is applied at the position found by the recursion.
	if (GlobalOptions.tlwithdefinedness) 
			s_seq_ctxtlem(s_rec(tl_exc_ctxtlem, r_path_empty(rule)))
		else
			s_seq_ctxtlem(s_rec(tl_noexc_ctxtlem, r_path_empty(rule)))	
}

/**
 * Adds r_path_not_empty around tl_apply_context; the declared type fixes it to work on lists of
 * sequents.
 */
def tl_apply_sub(rule: Tlrule[Tlseq, Tlseq]) : Tlrule[List[Seq], List[Seq]]= {
	r_path_not_empty(tl_apply_context(rule))
}

/**
 * Has no flag check of its own; tl_ctxtlem_fun chooses the lemma functions on each call.
 */
def tl_apply_context_fun(rulef: Tlstate[Tlseq] => Tlstate[Tlseq]) = 
  sfun_seq_ctxtlem(sfun_rec(tl_ctxtlem_fun _, rfun_path_empty(rulef)))

/**
 * Same as tl_apply_context, but applies the rules through r_list.
 */
def tl_list_context(rules: List[Tlrule[Tlseq, Tlseq]]) = {
	if (GlobalOptions.tlwithdefinedness) 
			s_seq_ctxtlem(s_rec(tl_exc_ctxtlem, r_path_empty(r_list(rules))))
		else
			s_seq_ctxtlem(s_rec(tl_noexc_ctxtlem, r_path_empty(r_list(rules))))	
}

/**
 * After the rewrite, s_rec_post runs the split_context_all strategy, and r_post2 then traverses
 * the tree strictly with seq_ctxtsplit.
 */
def tl_list_context_case(rules: List[Tlrule[Tlseq, Tlseq]]) = {
	if (GlobalOptions.tlwithdefinedness)
	    r_post2(s_seq_ctxtlem(s_rec_post(tl_exc_ctxtlem, r_path_empty(r_list(rules)), tl_exc_split_context_all)), s_traverse_pre_strict(tree_traverse, seq_ctxtsplit))
	else
	    r_post2(s_seq_ctxtlem(s_rec_post(tl_noexc_ctxtlem, r_path_empty(r_list(rules)), tl_noexc_split_context_all)), s_traverse_pre_strict(tree_traverse, seq_ctxtsplit))
}

}
