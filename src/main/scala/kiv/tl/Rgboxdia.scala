/*
 * Builds the proof rules and strategies for rely-guarantee box formulas [: vl | Rely, Guar, INV,
 * prog ] Phi and their diamond forms, which add a Run argument. Each rule starts as a parsed
 * pattern equivalence that primr_mlem, primr_pmlem or prop_primmlem_pre turns into a primitive
 * rule, sometimes with a parameter function that fills in extra pattern variables. It is then
 * wrapped twice: as a Tlrule that tests at once and applies in a deferred thunk, and as a _fun
 * method that tests and applies together. The weakening lemmas become strategies that move a goal
 * down with prims_downfun, run an inner rule, and rebuild it with prims_upfun. Lists near the end
 * pair all of these with construct hash values, in matching orders.
 */
package kiv.tl
import kiv.util._
import Hashval._
import Basicfuns.fail
import kiv.parser._
import StrategyFct._
import Genrule._
import OperatorFct._
import kiv.signature.GlobalSig
import kiv.parser.Parse
import OperatorFct.{primr_mlem, primr_pmlem}
import Param._
import kiv.tl.Param._
import kiv.tl.PropSimp.prop_primmlem_pre
import kiv.tl.Seqprogs.prg_asg_sparam
import kiv.tl.OperatorFct.{primr_mlem, primr_pmlem}
import kiv.signature.{GlobalSig, MVentry}
import kiv.tl.PropSimp._
import kiv.mvmatch.PatExpr
import kiv.tl.Genrule._
import kiv.tl.StrategyFct._
import kiv.util.Hashval
import kiv.util.Hashval._
import scala.collection.mutable.HashMap
import kiv.expr.{Expr, ExprConstrs}
import kiv.mvmatch.{PatExpr, PatPair}
import PropSimp.prop_primmlem_pre
import StrategyFct.{prims_dnf, prims_lem, prims_path_prefix}
import OperatorFct.{primr_mlem, rfun_plus}
import Genrule.{rfun_path_starts_with, rfun_path_starts_with_prefix, r_set_name, r_path_empty}

/* -------------------------------------------
 * tl/rgboxdia: rules and strategies for rely-guarantee logic.
 * ------------------------------------------- */

object Rgboxdia {

    /**
     * Weakening lemma for the rely of a box. If $Phi2 implies $Phi1 at every step that is not
     * last, then a box with rely $Phi1 implies the same box with rely $Phi2. A goal with rely
     * $Phi2 can therefore be reduced to one that assumes only the weaker $Phi1. prims_dnf wraps
     * the lemma, and both rg_box_lem1 and rg_box_lem1_fun go through its prims_downfun and
     * prims_upfun.
     */
    val rg_box_lem10: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgbox lem1",
 		Parse.parse_patexpr("""   \G (not last -> ($Phi2 -> $Phi1))
             -> (   [: $vl2 | $Phi1, $Guar, $INV, $alpha ] $Phi
                 -> [: $vl2 | $Phi2, $Guar, $INV, $alpha ] $Phi )""")))

    /**
     * Turns an inner rule into a rule that sends the goal through rg_box_lem10.prims_downfun,
     * keeps the match result mt, and asks the inner rule for its options on the reduced state. The
     * down step runs as soon as the new rule is tested. The up step gets the original state, mt
     * and the inner result, and runs only when an option's thunk is forced. The strategy and the
     * rule it makes both carry hashval_none, and the rule's name is empty.
     */
    val rg_box_lem1: Strategy[Tlseq,Tlseq] = new Strategy[Tlseq, Tlseq](hashval_none, rule => r_make("",
                 state => { val (downstate,mt) = rg_box_lem10.prims_downfun(state);
                                // The inner rule sees only the reduced downstate, never the
                                // original goal.
                                val opts = rule.r_func(downstate);
                                // If the inner rule offers no options, the whole rule throws fail
                                // instead of returning an empty list. Otherwise every inner option
                                // is kept, in order and under its own name.
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    // The up step receives the untouched original state together
                        		    // with mt from the down step. Both must come from the same
                        		    // prims_downfun call, which is why they are taken together
                        		    // from one tuple.
                        		    val upstate = rg_box_lem10.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail },
                               hashval_none))

    /**
     * The same strategy restricted by s_path_prefix to List(1). Here and in the other context
     * variants the path number equals the lemma number. rg_box_ctxtlem1_fun builds its function
     * form from prims_path_prefix with the same list.
     */
    val rg_box_ctxtlem1: Strategy[Tlseq,Tlseq] = s_path_prefix(List(1), rg_box_lem1)

    /**
     * Diamond version of the rely lemma. The pattern also matches the extra $Run argument and
     * keeps it unchanged on both sides; otherwise it mirrors rg_box_lem10.
     */
    val rg_dia_lem10: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgdia lem1",
 		Parse.parse_patexpr("""   \G (not last -> ($Phi2 -> $Phi1))
             -> (   \<: $vl2 | $Phi1, $Guar, $INV, $Run, $alpha \> $Phi
                 -> \<: $vl2 | $Phi2, $Guar, $INV, $Run, $alpha \> $Phi )""")))

    /**
     * Built exactly like rg_box_lem1 but around rg_dia_lem10. The down step runs eagerly on test,
     * and the up step runs lazily inside each option's thunk.
     */
    val rg_dia_lem1: Strategy[Tlseq,Tlseq] = new Strategy[Tlseq, Tlseq](hashval_none, rule => r_make("",
                 state => {  val (downstate,mt) = rg_dia_lem10.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    // The up step is again paired with the original state and with
                        		    // the mt from this rule's own down step.
                        		    val upstate = rg_dia_lem10.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail},
                              hashval_none))

    /**
     * Path-prefixed form of rg_dia_lem1 with List(1). Its function counterpart in rg_ctxtlem_funs
     * is rg_dia_ctxtlem1_fun.
     */
    val rg_dia_ctxtlem1: Strategy[Tlseq,Tlseq] = s_path_prefix(List(1), rg_dia_lem1)

    /**
     * Guarantee lemma, running the opposite way to lemma 1. If $Phi1 implies $Phi2 at every
     * non-last step, a box that guarantees $Phi1 also guarantees $Phi2. A goal with guarantee
     * $Phi2 can thus be reduced to one with the stronger guarantee $Phi1.
     */
    val rg_box_lem20: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgbox lem2",
 		Parse.parse_patexpr("""   \G (not last -> ($Phi1 -> $Phi2))
             -> (   [: $vl2 | $Rely, $Phi1, $INV, $alpha ] $Phi
                 -> [: $vl2 | $Rely, $Phi2, $INV, $alpha ] $Phi )""")))

    /**
     * Shares its option handling with the other lemma strategies in this object. A change to how
     * options or failure are treated has to be made in every strategy built this way and in the
     * _fun methods that mirror them.
     */
    val rg_box_lem2: Strategy[Tlseq,Tlseq] = new Strategy[Tlseq, Tlseq](hashval_none, rule => r_make("",
                 state => { val (downstate,mt) = rg_box_lem20.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_box_lem20.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail },
                               hashval_none))

    /**
     * Path-prefixed by List(2), the lemma's number, like the other context lemma strategies.
     */
    val rg_box_ctxtlem2: Strategy[Tlseq,Tlseq] = s_path_prefix(List(2), rg_box_lem2)

    /**
     * Diamond guarantee lemma. Apart from the extra $Run it has the same premise and shape as
     * rg_box_lem20.
     */
    val rg_dia_lem20: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("dia lem2",
 		Parse.parse_patexpr("""   \G (not last -> ($Phi1 -> $Phi2))
             -> (   \<: $vl2 | $Rely, $Phi1, $INV, $Run, $alpha \> $Phi
                 -> \<: $vl2 | $Rely, $Phi2, $INV, $Run, $alpha \> $Phi )""")))

    /**
     * Same down-then-up wrapping as rg_box_lem2, here around rg_dia_lem20.
     */
    val rg_dia_lem2: Strategy[Tlseq,Tlseq] = new Strategy[Tlseq, Tlseq](hashval_none, rule => r_make("",
                 state => {  val (downstate,mt) = rg_dia_lem20.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_dia_lem20.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail},
                              hashval_none))

    /**
     * Context form with prefix List(2). Its counterpart in rg_ctxtlem_funs is rg_dia_ctxtlem2_fun.
     */
    val rg_dia_ctxtlem2: Strategy[Tlseq,Tlseq] = s_path_prefix(List(2), rg_dia_lem2)

    /**
     * Program lemma. If [: $vl2 | $alpha2] implies [: $vl2 | $alpha1], then a box over $alpha1
     * implies the same box over $alpha2. Rely, guarantee, invariant and postcondition are left
     * alone. The premise is a plain program box with no rely-guarantee parts.
     */
    val rg_box_lem40: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("box lem4",
 		Parse.parse_patexpr("""   ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])
             -> (   [: $vl2 | $Rely, $Guar, $INV, $alpha1 ] $Phi
                 -> [: $vl2 | $Rely, $Guar, $INV, $alpha2 ] $Phi )""")))

    /**
     * Strategy around rg_box_lem40. The inner rule then works on the goal produced by the program
     * lemma's down step.
     */
    val rg_box_lem4: Strategy[Tlseq,Tlseq] = new Strategy[Tlseq, Tlseq](hashval_none, rule => r_make("",
                 state => {  val (downstate,mt) = rg_box_lem40.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_box_lem40.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail},
                              hashval_none))

    /**
     * Context form with List(4). This is the same index 4 that rg_box_ctxt_dis and the composition
     * dis context rules use to reach the program.
     */
    val rg_box_ctxtlem4: Strategy[Tlseq,Tlseq] = s_path_prefix(List(4), rg_box_lem4)
    /**
     * Primitive-strategy form of the prefixed program lemma. It is built the same way as the
     * pstrat inside rg_box_ctxtlem4_fun.
     */
    val rg_box_ctxtprimlem4: Primstrategy[Tlseq,Tlseq] = prims_path_prefix(List(4), rg_box_lem40)

    /**
     * Diamond program lemma. The $Run argument is kept while $alpha1 is replaced by $alpha2.
     */
    val rg_dia_lem40: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("dia lem4",
 		Parse.parse_patexpr("""   ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])
             -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1 \> $Phi
                 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2 \> $Phi )""")))

    /**
     * Same wrapping as rg_box_lem4, around rg_dia_lem40.
     */
    val rg_dia_lem4: Strategy[Tlseq,Tlseq] = new Strategy[Tlseq, Tlseq](hashval_none, rule => r_make("",
                 state => {  val (downstate,mt) = rg_dia_lem40.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_dia_lem40.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail},
                              hashval_none))

    /**
     * Context form with List(4). rg_dia_ctxt_dis also uses index 4 for the diamond's program.
     */
    val rg_dia_ctxtlem4: Strategy[Tlseq,Tlseq] = s_path_prefix(List(4), rg_dia_lem4)
    /**
     * Primitive-strategy counterpart of rg_dia_ctxtlem4, built like the pstrat in
     * rg_dia_ctxtlem4_fun.
     */
    val rg_dia_ctxtprimlem4: Primstrategy[Tlseq,Tlseq] = prims_path_prefix(List(4), rg_dia_lem40)

    /**
     * Postcondition lemma. Unlike lemmas 1 and 2, the premise is guarded by last rather than not
     * last. If $Phi1 implies $Phi2 whenever last holds, a box with final formula $Phi1 implies the
     * same box with $Phi2.
     */
    val rg_box_lem50: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgbox lem5",
 		Parse.parse_patexpr("""   \G (last -> ($Phi1 -> $Phi2))
             -> (   [: $vl2 | $Rely, $Guar, $INV, $alpha ] $Phi1
                 -> [: $vl2 | $Rely, $Guar, $INV, $alpha ] $Phi2 )""")))

    /**
     * Wrapping around rg_box_lem50, with the same eager down step and lazy up step as the other
     * lemma strategies.
     */
    val rg_box_lem5: Strategy[Tlseq,Tlseq] = new Strategy[Tlseq, Tlseq](hashval_none, rule => r_make("",
                 state => {  val (downstate,mt) = rg_box_lem50.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_box_lem50.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail},
                              hashval_none))

    /**
     * Context form with List(5), the lemma number.
     */
    val rg_box_ctxtlem5: Strategy[Tlseq,Tlseq] = s_path_prefix(List(5), rg_box_lem5)

    /**
     * Diamond postcondition lemma. It has the same last-guarded premise as rg_box_lem50 and
     * carries $Run through.
     */
    val rg_dia_lem50: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgdia lem5",
 		Parse.parse_patexpr("""   \G (last -> ($Phi1 -> $Phi2))
             -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi1
                 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi2 )""")))

    /**
     * Same wrapping, around rg_dia_lem50.
     */
    val rg_dia_lem5: Strategy[Tlseq,Tlseq] = new Strategy[Tlseq, Tlseq](hashval_none, rule => r_make("",
                 state => {  val (downstate,mt) = rg_dia_lem50.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_dia_lem50.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail},
                              hashval_none))

    /**
     * Context form with List(5). Its function counterpart, rg_dia_ctxtlem5_fun, is defined further
     * down among the pattern vals.
     */
    val rg_dia_ctxtlem5: Strategy[Tlseq,Tlseq] = s_path_prefix(List(5), rg_dia_lem5)

    /**
     * Lemma for the first part of a composition. It works like the program lemma, but the programs
     * appear as $alpha1; $beta and $alpha2; $beta. The premise compares $alpha1 and $alpha2 inside
     * a program that is universally quantified over Boolvar and followed by [PL Boolvar]. Only the
     * first component changes; $beta stays.
     */
    val rg_box_comp_lem0: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgbox comp lem",
 		Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha1; $beta] $Phi -> [: $vl2 | $Rely, $Guar, $INV, $alpha2; $beta] $Phi)""")))

    /**
     * Same down-then-up wrapping as the numbered lemma strategies. However, both the strategy and
     * the rule it builds carry hashval_rgb_comp instead of hashval_none. It is not part of
     * rgb_lems0.
     */
    val rg_box_comp_lem: Strategy[Tlseq,Tlseq] = new Strategy[Tlseq, Tlseq](hashval_rgb_comp, rule => r_make("",
                 state => {  val (downstate,mt) = rg_box_comp_lem0.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_box_comp_lem0.prims_upfun(state, mt, rulestate);
                                            upstate } )
                               else throw fail },
                              hashval_rgb_comp))

    /**
     * Diamond form of the composition lemma, with the same Boolvar-quantified program box as its
     * premise.
     */
    val rg_dia_comp_lem0: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgdia comp lem",
 		Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1; $beta \> $Phi -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2; $beta \> $Phi)""")))

    /**
     * Wrapped like rg_box_comp_lem and tagged with hashval_rgd_comp on both the strategy and the
     * rule.
     */
    val rg_dia_comp_lem: Strategy[Tlseq,Tlseq] = new Strategy[Tlseq, Tlseq](hashval_rgd_comp, rule => r_make("",
                 state => {  val (downstate,mt) = rg_dia_comp_lem0.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_dia_comp_lem0.prims_upfun(state, mt, rulestate);
                                            upstate } )
                               else throw fail },
                              hashval_rgd_comp))

    /**
     * Associativity of composition under a diamond. Reading the equivalence left to right, {{a;
     * b}; c}; d matches with $alpha1 = {a; b}, $alpha2 = c and $beta = d, which gives {a; b}; {c;
     * d}. A second step gives a; {b; {c; d}}. Repeated use therefore pushes the nesting to the
     * right.
     */
    val rg_dia_assoc0 = primr_mlem("rgdia assoc",
            Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, {$alpha1; $alpha2}; $beta \> $phi
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1; {$alpha2; $beta} \> $phi"""))

    /**
     * Tlrule built by hand from the primitive rule. The test result rulearg is computed once, when
     * options are requested, and the thunk captures it, so applying reuses it instead of matching
     * again.
     */
    val rg_dia_assoc = new Tlrule[Tlseq, Tlseq](rg_dia_assoc0.primr_hash,
        rg_dia_assoc0.primr_name,
        state => { val rulearg = rg_dia_assoc0.primr_testfunc(state);
                           // The result is exactly one option, named after the primitive rule.
                           List(( rg_dia_assoc0.primr_name,
                           () => rg_dia_assoc0.primr_appfunc(state,rulearg))) } )

    /**
     * rg_dia_assoc wrapped in r_plus. The function form, rg_dia_max_assoc_fun, goes through
     * rfun_plus instead.
     */
    val rg_dia_max_assoc = r_plus(rg_dia_assoc)

    /**
     * Box associativity: the same rewrite as rg_dia_assoc0, without $Run.
     */
    val rg_box_assoc0 = primr_mlem("rgbox assoc",
            Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, {$alpha1; $alpha2}; $beta ] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha1; {$alpha2; $beta}] $phi"""))

    /**
     * The same hand-built single-option wrapper as rg_dia_assoc.
     */
    val rg_box_assoc = new Tlrule[Tlseq, Tlseq](rg_box_assoc0.primr_hash,
        rg_box_assoc0.primr_name,
        state => { val rulearg = rg_box_assoc0.primr_testfunc(state);
                           List(( rg_box_assoc0.primr_name,
                           () => rg_box_assoc0.primr_appfunc(state,rulearg))) } )

    /**
     * Box associativity under r_plus, mirrored by rg_box_max_assoc_fun.
     */
    val rg_box_max_assoc = r_plus(rg_box_assoc)

   /**
    * Diamond expansion. $INVp and $INVd occur only on the right, so primr_pmlem gets sparam_invpd,
    * which computes them from the matched $INV through param_invpd_app. The right side has two
    * conjuncts under [: $vl2 | $alpha ]. The first is the -+-> part of rg_box_expand0, whose
    * guarantee here also includes ($Run -> not blocked). The second requires \F (last or \G not
    * $Run) under \G of rely and both invariants.
    */
   val rg_dia_expand0 = primr_pmlem("rgdia expand",
            Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi
            <-> (   [: $vl2 | $alpha ]
                 -> ((          ($Rely and ($INVp -> $INVd))
                          -+-> (last :: $Phi; $Guar and ($INV -> $INVp) and ($Run -> not blocked)))
                     and ((\G ($Rely and $INV and $INVp)) -> (\F (last or \G not $Run) ))))"""),
           sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))

    // Single-option wrapper; the expansion is deferred until the thunk runs.
    val rg_dia_expand = new Tlrule[Tlseq, Tlseq](rg_dia_expand0.primr_hash,
        rg_dia_expand0.primr_name,
        state => { val rulearg = rg_dia_expand0.primr_testfunc(state);
                           List(( rg_dia_expand0.primr_name,
                           () => rg_dia_expand0.primr_appfunc(state,rulearg))) } )

    // Box expansion. The right side is the -+-> conjunct of rg_dia_expand0 without ($Run -> not
    // blocked); there is no $Run and no conjunct about eventually ending. $INVp and $INVd again
    // come from sparam_invpd.
    val rg_box_expand0 = primr_pmlem("rgbox expand",
            Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $alpha ] $Phi
            <-> (    [: $vl2 | $alpha ]
                 -> (($Rely and ($INVp -> $INVd)) -+-> (last :: $Phi; $Guar and ($INV -> $INVp))))"""),
           sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))

    // Single-option wrapper around rg_box_expand0, with the test captured for the thunk.
    val rg_box_expand = new Tlrule[Tlseq, Tlseq](rg_box_expand0.primr_hash,
        rg_box_expand0.primr_name,
        state => { val rulearg = rg_box_expand0.primr_testfunc(state);
                           List(( rg_box_expand0.primr_name,
                           () => rg_box_expand0.primr_appfunc(state,rulearg))) } )

   /**
    * Splits a diamond into two parts. The first is the box with the same rely, guarantee,
    * invariant and program. The second is an end condition: under [: $vl2 | $alpha ] and \G of
    * rely and ($INVp -> $INVd), \F last must hold. $Run occurs only on the left, so it is not part
    * of the result.
    */
   val rg_dia_to_box0 = primr_pmlem("rgdia-to-box",
            Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $phi
            <->      [: $vl2 | $Rely, $Guar, $INV, $alpha ] $phi
                 and ([: $vl2 | $alpha ] and (\G ($Rely and ($INVp -> $INVd))) -> \F last)"""),
           sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))

    // Single-option wrapper around rg_dia_to_box0.
    val rg_dia_to_box = new Tlrule[Tlseq, Tlseq](rg_dia_to_box0.primr_hash,
        rg_dia_to_box0.primr_name,
        state => { val rulearg = rg_dia_to_box0.primr_testfunc(state);
                           List(( rg_dia_to_box0.primr_name,
                           () => rg_dia_to_box0.primr_appfunc(state,rulearg))) } )

    // Distributes a diamond over a disjunctive formula program. [PL $Phi1 or $Phi2] becomes the
    // conjunction of the diamonds over [PL $Phi1] and [PL $Phi2], which gives two smaller goals of
    // the same kind.
    val rg_dia_dis0 = primr_mlem("rgdia dis",
            Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2] \> $phi
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] \> $phi"""))

    // Listed in rg_splits under hashval_rgd_exprprog.
    val rg_dia_dis = new Tlrule[Tlseq, Tlseq](rg_dia_dis0.primr_hash,
        rg_dia_dis0.primr_name,
        state => { val rulearg = rg_dia_dis0.primr_testfunc(state);
                           List(( rg_dia_dis0.primr_name,
                           () => rg_dia_dis0.primr_appfunc(state,rulearg))) } )

    // Context variant at index 4, the program position. rg_dia_ctxt_dis_fun does the same through
    // rfun_path_starts_with. It appears in rg_context_splits.
    val rg_dia_ctxt_dis = r_path_starts_with (rg_dia_dis, 4)

    // Box form of rg_dia_dis0.
    val rg_box_dis0 = primr_mlem("rgbox dis",
            Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]] $phi
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]] $phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]] $phi"""))

    // Listed in rg_splits under hashval_rgb_exprprog.
    val rg_box_dis = new Tlrule[Tlseq, Tlseq](rg_box_dis0.primr_hash,
        rg_box_dis0.primr_name,
        state => { val rulearg = rg_box_dis0.primr_testfunc(state);
                           List(( rg_box_dis0.primr_name,
                           () => rg_box_dis0.primr_appfunc(state,rulearg))) } )

    // Context variant at index 4, listed in rg_context_splits.
    val rg_box_ctxt_dis = r_path_starts_with (rg_box_dis, 4)

    // The same split when the disjunctive formula program is the first part of a composition.
    // $beta is kept after each half.
    val rg_dia_comp_dis0 = primr_mlem("rgdia comp dis",
            Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2]; $beta \> $phi
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1]; $beta \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2]; $beta \> $phi"""))

    // In rg_splits under hashval_rgd_comp, next to the second-part variant.
    val rg_dia_comp_dis = new Tlrule[Tlseq, Tlseq](rg_dia_comp_dis0.primr_hash,
        rg_dia_comp_dis0.primr_name,
        state => { val rulearg = rg_dia_comp_dis0.primr_testfunc(state);
                           List(( rg_dia_comp_dis0.primr_name,
                           () => rg_dia_comp_dis0.primr_appfunc(state,rulearg))) } )

    // Prefix List(4, 0): index 4 for the program, then 0 for the first part of its composition,
    // which is where this pattern has the disjunction. For $beta; [PL p or q] the disjunction sits
    // under 1 instead, which is handled by rg_dia_ctxt_comp_dis_2.
    val rg_dia_ctxt_comp_dis = r_path_starts_with_prefix (rg_dia_comp_dis, List(4,0))

    // Box form of the first-part split.
    val rg_box_comp_dis0 = primr_mlem("rgbox comp dis",
            Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]; $beta] $phi
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]; $beta] $phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]; $beta] $phi"""))

    // Listed in rg_splits under hashval_rgb_comp.
    val rg_box_comp_dis = new Tlrule[Tlseq, Tlseq](rg_box_comp_dis0.primr_hash,
        rg_box_comp_dis0.primr_name,
        state => { val rulearg = rg_box_comp_dis0.primr_testfunc(state);
                           List(( rg_box_comp_dis0.primr_name,
                           () => rg_box_comp_dis0.primr_appfunc(state,rulearg))) } )

    // Prefix List(4, 0), as for rg_dia_ctxt_comp_dis.
    val rg_box_ctxt_comp_dis = r_path_starts_with_prefix (rg_box_comp_dis, List(4,0))

    // Split for a disjunctive formula program as the second part of a composition, after $beta.
    val rg_dia_comp_dis_20 = primr_mlem("rgdia comp dis2",
            Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi1 or $Phi2] \> $phi
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi1] \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi2] \> $phi"""))

    // In rg_splits under hashval_rgd_comp, the second diamond entry with that hash.
    val rg_dia_comp_dis_2 = new Tlrule[Tlseq, Tlseq](rg_dia_comp_dis_20.primr_hash,
        rg_dia_comp_dis_20.primr_name,
        state => { val rulearg = rg_dia_comp_dis_20.primr_testfunc(state);
                           List(( rg_dia_comp_dis_20.primr_name,
                           () => rg_dia_comp_dis_20.primr_appfunc(state,rulearg))) } )

    // Prefix List(4, 1): the second part of the program's composition, where this pattern places
    // the disjunction.
    val rg_dia_ctxt_comp_dis_2 = r_path_starts_with_prefix (rg_dia_comp_dis_2, List(4,1))

    // Box form of the second-part split.
    val rg_box_comp_dis_20 = primr_mlem("rgbox comp dis2",
            Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi1 or $Phi2]] $phi
            <->     [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi1]] $phi
                and [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi2]] $phi"""))

    // In rg_splits under hashval_rgb_comp.
    val rg_box_comp_dis_2 = new Tlrule[Tlseq, Tlseq](rg_box_comp_dis_20.primr_hash,
        rg_box_comp_dis_20.primr_name,
        state => { val rulearg = rg_box_comp_dis_20.primr_testfunc(state);
                           List(( rg_box_comp_dis_20.primr_name,
                           () => rg_box_comp_dis_20.primr_appfunc(state,rulearg))) } )

    // Prefix List(4, 1), which matches the position of the disjunction in rg_box_comp_dis_20.
    val rg_box_ctxt_comp_dis_2 = r_path_starts_with_prefix (rg_box_comp_dis_2, List(4,1))

/* <: VL | Rely, Guar, INV, Run, [PL ex Phi] :> phi <-> all j. <: VL | Rely, Guar, INV, Run, [PL Phi j] :> phi */
private val parsedvalue5037 = Parse.parse_patexpr("[: $vl2 | [PL $Rely]] and $Guar and $INV and $phi")
/**
 * The left side matches an existential formula program [PL ex $vl. $Phi]. The right side uses $vl0
 * and $Phi0, which are not matched but supplied by the sparam_quant call below. It replaces the
 * existential inside the program with a universal over the whole diamond.
 */
private val parsedvalue5036 = Parse.parse_patexpr("\\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi] \\> $phi <-> all $vl0. \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] \\> $phi")
/**
 * sparam_quant receives the bound variables $vl, the body $Phi, the side pattern parsedvalue5037
 * built from $vl2, $Rely, $Guar, $INV and $phi, and the variables it must fill, $vl0 and $Phi0.
 * parsedvalue5037 is read here, so it must stay above this val: object vals initialize in order,
 * and one declared later would still be null at this point.
 */
val rg_dia_ex0 = primr_pmlem("rgdia ex", parsedvalue5036,
	sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue5037, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
/**
 * The test runs once, when options are requested, and its result is captured by the single
 * option's thunk.
 */
val rg_dia_ex = new Tlrule[Tlseq, Tlseq](rg_dia_ex0.primr_hash, rg_dia_ex0.primr_name, state => {
  val rulearg = rg_dia_ex0.primr_testfunc(state)
  List((rg_dia_ex0.primr_name, () => rg_dia_ex0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL ex Phi] ] phi <-> all j. [: VL | Rely, Guar, INV, [PL Phi j] ] phi */

private val parsedvalue5039 = Parse.parse_patexpr("[: $vl2 | [PL $Rely]] and $Guar and $INV and $phi")
/**
 * Box form of the existential rule in parsedvalue5036, without $Run.
 */
private val parsedvalue5038 = Parse.parse_patexpr("[:     $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi]] $phi\n                               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]] $phi")
/**
 * Same sparam_quant setup as rg_dia_ex0, using parsedvalue5039, which has the same text as the
 * diamond's side pattern.
 */
val rg_box_ex0 = primr_pmlem("rgbox ex", parsedvalue5038,
	sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue5039, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
/**
 * Single-option wrapper around rg_box_ex0.
 */
val rg_box_ex = new Tlrule[Tlseq, Tlseq](rg_box_ex0.primr_hash, rg_box_ex0.primr_name, state => {
  val rulearg = rg_box_ex0.primr_testfunc(state)
  List((rg_box_ex0.primr_name, () => rg_box_ex0.primr_appfunc(state, rulearg)))
})

/*  <: VL | Rely, Guar, INV, Run, [PL ex Phi; beta] :> phi
     <-> all j. <: VL | Rely, Guar, INV, Run, [PL Phi j;beta] :> phi
*/

private val parsedvalue5041 = Parse.parse_patexpr("[: $vl2 | [PL $Rely];$beta] and $Guar and $INV and $phi")
/**
 * Existential rule when the formula program is followed by $beta. On the right, $beta is kept
 * after [PL $Phi0].
 */
private val parsedvalue5040 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi]; $beta \\> $phi\n                 <-> all $vl0. \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0];$beta \\> $phi")
/**
 * The side pattern parsedvalue5041 includes ; $beta inside the program box, unlike the one given
 * for rg_dia_ex0.
 */
val rg_dia_comp_ex0 = primr_pmlem("rgdia comp ex", parsedvalue5040,
	sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue5041, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
/**
 * Single-option wrapper around rg_dia_comp_ex0.
 */
val rg_dia_comp_ex = new Tlrule[Tlseq, Tlseq](rg_dia_comp_ex0.primr_hash, rg_dia_comp_ex0.primr_name, state => {
  val rulearg = rg_dia_comp_ex0.primr_testfunc(state)
  List((rg_dia_comp_ex0.primr_name, () => rg_dia_comp_ex0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL ex Phi;beta] ] phi <-> all j. [: VL | Rely, Guar, INV, [PL Phi j;beta] ] phi */

private val parsedvalue5043 = Parse.parse_patexpr("[: $vl2 | [PL $Rely];$beta] and $Guar and $INV and $phi")
/**
 * Box form of the composed existential rule.
 */
private val parsedvalue5042 = Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi];$beta] $phi <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0];$beta] $phi")
/**
 * sparam_quant with the side pattern parsedvalue5043, which also contains ; $beta.
 */
val rg_box_comp_ex0 = primr_pmlem("rgbox comp ex", parsedvalue5042,
	sparam_quant(GlobalSig.vlmv, GlobalSig.bigphimv, parsedvalue5043, GlobalSig.vl0mv, GlobalSig.bigphi0mv))
/**
 * Single-option wrapper around rg_box_comp_ex0.
 */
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
 * Formula program [PL $tau] under a diamond. sparam_and combines sparam_invpd, which supplies
 * $INVp and $INVd, with sparam_tau applied to $tau. The right side has the -+-> part of the
 * expansion under $tau, plus an \F last that the box form lacks.
 */
val rg_dia_tau0 = primr_pmlem("rgdia tau", parsedvalue5044,
	sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
		sparam_tau(GlobalSig.taumv)))
/**
 * Single-option wrapper around rg_dia_tau0.
 */
val rg_dia_tau = new Tlrule[Tlseq, Tlseq](rg_dia_tau0.primr_hash, rg_dia_tau0.primr_name, state => {
  val rulearg = rg_dia_tau0.primr_testfunc(state)
  List((rg_dia_tau0.primr_name, () => rg_dia_tau0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL tau] ] phi
     <-> ( tau -> ((Rely and (INVp -> INVd)) -+-> (last :: Phi$ ; (Guar and (INV -> INVp)))))
*/

private val parsedvalue5045 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $tau] ] $phi\n            <-> ($tau -> (($Rely and ($INVp -> $INVd)) -+-> (last :: $Phi; $Guar and ($INV -> $INVp))))")
/**
 * Box form with the same two parameter functions; its right side has no \F last.
 */
val rg_box_tau0 = primr_pmlem("rgbox tau", parsedvalue5045,
	sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
		sparam_tau(GlobalSig.taumv)))
/**
 * Single-option wrapper around rg_box_tau0.
 */
val rg_box_tau = new Tlrule[Tlseq, Tlseq](rg_box_tau0.primr_hash, rg_box_tau0.primr_name, state => {
  val rulearg = rg_box_tau0.primr_testfunc(state)
  List((rg_box_tau0.primr_name, () => rg_box_tau0.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL tau and Phi2] :> phi <-> (tau -> <: VL | Rely, Guar, INV, Run, [PL Phi2] :> phi) */

private val parsedvalue5046 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $tau and $Phi2] \\> $phi\n            <-> ($tau ->  \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] \\> $phi)")
/**
 * Pulls a leading conjunct $tau out of [PL $tau and $Phi2] and makes it a hypothesis, leaving a
 * diamond over [PL $Phi2] alone. sparam_tau is applied to $tau; no invariant parameters are needed
 * because none occur on the right.
 */
val rg_dia_con10 = primr_pmlem("rgdia con1", parsedvalue5046, sparam_tau(GlobalSig.taumv))
/**
 * Single-option wrapper around rg_dia_con10.
 */
val rg_dia_con1 = new Tlrule[Tlseq, Tlseq](rg_dia_con10.primr_hash, rg_dia_con10.primr_name, state => {
  val rulearg = rg_dia_con10.primr_testfunc(state)
  List((rg_dia_con10.primr_name, () => rg_dia_con10.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL Phi1 and tau] :> phi <-> (tau -> <: VL | Rely, Guar, INV, Run, [PL Phi1] :> phi) */

private val parsedvalue5047 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 and $tau] \\> $phi\n            <-> ($tau ->  \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] \\> $phi)")
/**
 * Same as rg_dia_con10 for a trailing conjunct: [PL $Phi1 and $tau] becomes $tau -> the diamond
 * over [PL $Phi1].
 */
val rg_dia_con20 = primr_pmlem("rgdia con2", parsedvalue5047, sparam_tau(GlobalSig.taumv))
/**
 * Single-option wrapper around rg_dia_con20.
 */
val rg_dia_con2 = new Tlrule[Tlseq, Tlseq](rg_dia_con20.primr_hash, rg_dia_con20.primr_name, state => {
  val rulearg = rg_dia_con20.primr_testfunc(state)
  List((rg_dia_con20.primr_name, () => rg_dia_con20.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL tau and Phi2] ] phi <-> (tau -> [: VL | Rely, Guar, INV, [PL Phi2] ] phi) */

private val parsedvalue5048 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $tau and $Phi2]] $phi\n            <-> ($tau ->   [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]] $phi)")
/**
 * Box form of the leading-conjunct rule, again with sparam_tau on $tau.
 */
val rg_box_con10 = primr_pmlem("rgbox con1", parsedvalue5048, sparam_tau(GlobalSig.taumv))
/**
 * Single-option wrapper around rg_box_con10.
 */
val rg_box_con1 = new Tlrule[Tlseq, Tlseq](rg_box_con10.primr_hash, rg_box_con10.primr_name, state => {
  val rulearg = rg_box_con10.primr_testfunc(state)
  List((rg_box_con10.primr_name, () => rg_box_con10.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL Phi1 and tau] ] phi <-> (tau ->  [: VL | Rely, Guar, INV, [PL Phi1] ] phi) */

private val parsedvalue5049 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 and $tau]] $phi\n            <-> ($tau ->   [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]] $phi)")
/**
 * Box form of the trailing-conjunct rule.
 */
val rg_box_con20 = primr_pmlem("rgbox con2", parsedvalue5049, sparam_tau(GlobalSig.taumv))
/**
 * Single-option wrapper around rg_box_con20.
 */
val rg_box_con2 = new Tlrule[Tlseq, Tlseq](rg_box_con20.primr_hash, rg_box_con20.primr_name, state => {
  val rulearg = rg_box_con20.primr_testfunc(state)
  List((rg_box_con20.primr_name, () => rg_box_con20.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL last] :> Phi <-> (last -> Phi$) */

private val parsedvalue5054 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL last] \\> $Phi\n            <-> (last -> $Phi)")
/**
 * A formula program [PL last] under a diamond reduces to last -> $Phi. primr_mlem is enough
 * because every variable on the right is matched on the left.
 */
val rg_dia_last0 = primr_mlem("rgdia last", parsedvalue5054)
/**
 * Single-option wrapper around rg_dia_last0.
 */
val rg_dia_last = new Tlrule[Tlseq, Tlseq](rg_dia_last0.primr_hash, rg_dia_last0.primr_name, state => {
  val rulearg = rg_dia_last0.primr_testfunc(state)
  List((rg_dia_last0.primr_name, () => rg_dia_last0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL last] ] Phi <-> (last -> Phi$) */

private val parsedvalue5055 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL last] ] $Phi\n            <-> (last -> $Phi)")
/**
 * Box form: [PL last] reduces to last -> $Phi, with no $Run to match.
 */
val rg_box_last0 = primr_mlem("rgbox last", parsedvalue5055)
/**
 * Single-option wrapper around rg_box_last0.
 */
val rg_box_last = new Tlrule[Tlseq, Tlseq](rg_box_last0.primr_hash, rg_box_last0.primr_name, state => {
  val rulearg = rg_box_last0.primr_testfunc(state)
  List((rg_box_last0.primr_name, () => rg_box_last0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL false] ] phi <-> true */

private val parsedvalue5066 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL false] ] $phi\n            <-> true")
/**
 * A formula program [PL false] makes the box the constant true, so rely, guarantee, invariant and
 * $phi drop out and no parameter is needed.
 */
val rg_box_false0 = primr_mlem("rgbox false", parsedvalue5066)
/**
 * Single-option wrapper around rg_box_false0.
 */
val rg_box_false = new Tlrule[Tlseq, Tlseq](rg_box_false0.primr_hash, rg_box_false0.primr_name, state => {
  val rulearg = rg_box_false0.primr_testfunc(state)
  List((rg_box_false0.primr_name, () => rg_box_false0.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL false] :> phi <-> true */

private val parsedvalue5067 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false] \\> $phi\n            <-> true")
/**
 * Diamond over [PL false] is likewise replaced by true.
 */
val rg_dia_false0 = primr_mlem("rgdia false", parsedvalue5067)
/**
 * Single-option wrapper around rg_dia_false0.
 */
val rg_dia_false = new Tlrule[Tlseq, Tlseq](rg_dia_false0.primr_hash, rg_dia_false0.primr_name, state => {
  val rulearg = rg_dia_false0.primr_testfunc(state)
  List((rg_dia_false0.primr_name, () => rg_dia_false0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL false]; beta ] phi <-> true */

private val parsedvalue5068 = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, [PL false]; $beta ] $phi\n            <-> true")
/**
 * Also true when [PL false] is followed by $beta in a composition; $beta is discarded.
 */
val rg_box_comp_false0 = primr_mlem("rgbox comp false", parsedvalue5068)
/**
 * Single-option wrapper around rg_box_comp_false0.
 */
val rg_box_comp_false = new Tlrule[Tlseq, Tlseq](rg_box_comp_false0.primr_hash, rg_box_comp_false0.primr_name, state => {
  val rulearg = rg_box_comp_false0.primr_testfunc(state)
  List((rg_box_comp_false0.primr_name, () => rg_box_comp_false0.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL false]; beta :> phi <-> true */

private val parsedvalue5069 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false]; $beta \\> $phi\n            <-> true")
/**
 * Diamond form of the composed false rule.
 */
val rg_dia_comp_false0 = primr_mlem("rgdia comp false", parsedvalue5069)
/**
 * Single-option wrapper around rg_dia_comp_false0.
 */
val rg_dia_comp_false = new Tlrule[Tlseq, Tlseq](rg_dia_comp_false0.primr_hash, rg_dia_comp_false0.primr_name, state => {
  val rulearg = rg_dia_comp_false0.primr_testfunc(state)
  List((rg_dia_comp_false0.primr_name, () => rg_dia_comp_false0.primr_appfunc(state, rulearg)))
})

/* [: VL | Rely, Guar, INV, [PL tl-dnf(tau, blck, last)]; beta] Phi
    <-> (tau0 and blck0 -> [: VL | Rely, Guar, INV, beta] Phi)
*/

private val parsedvalue5070 = Parse.parse_patexpr("   [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] $Phi\n                                     <-> ($tau0 and $blck0 -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)")
/**
 * Composition whose first part is a formula program in tl-dnf with last as its third argument.
 * sparam_and joins sparam_stp on $tau and $blck with sparam_last. sparam_last takes $tau and $blck
 * and names $tau0 and $blck0 as the variables to fill, since those occur only on the right. The
 * right side continues with $beta under the hypothesis $tau0 and $blck0.
 */
val rg_box_lastdnf_comp_h10 = primr_pmlem("rgbox lastdnf comp", parsedvalue5070,
   sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), 
		sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
/**
 * Single-option wrapper around rg_box_lastdnf_comp_h10.
 */
val rg_box_lastdnf_comp_h1 = new Tlrule[Tlseq, Tlseq](rg_box_lastdnf_comp_h10.primr_hash, rg_box_lastdnf_comp_h10.primr_name, state => {
  val rulearg = rg_box_lastdnf_comp_h10.primr_testfunc(state)
  List((rg_box_lastdnf_comp_h10.primr_name, () => rg_box_lastdnf_comp_h10.primr_appfunc(state, rulearg)))
})

/* <: VL | Rely, Guar, INV, Run, [PL tl-dnf(tau, blck, last)]; beta :> Phi
    <-> (tau0 and blck0 -> <: VL | Rely, Guar, INV, Run, beta :> Phi)
*/

private val parsedvalue5071 = Parse.parse_patexpr("    \\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \\> $Phi\n                                     <-> ($tau0 and $blck0 -> \\<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \\> $Phi)")
/**
 * Diamond form of the lastdnf composition rule, with the same parameter functions.
 */
val rg_dia_lastdnf_comp_h10 = primr_pmlem("rgdia lastdnf comp", parsedvalue5071,
   sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
         sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
/**
 * Single-option wrapper around rg_dia_lastdnf_comp_h10.
 */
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
 * Second form of the same left side. Its hypothesis is tl-dnf($tau0 and $blck0, true, \W true)
 * instead of the plain conjunction. The parameters are computed as for rg_box_lastdnf_comp_h10.
 */
val rg_box_lastdnf_comp_h20 = primr_pmlem("rgbox lastdnf comp", parsedvalue5072,
   sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv), 
		sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
/**
 * Single-option wrapper around rg_box_lastdnf_comp_h20.
 */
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
 * Diamond form of the tl-dnf-wrapped lastdnf rule.
 */
val rg_dia_lastdnf_comp_h20 = primr_pmlem("rgdia lastdnf comp", parsedvalue5073,
   sparam_and(sparam_stp(GlobalSig.taumv, GlobalSig.blckmv),
   sparam_last(GlobalSig.taumv, GlobalSig.blckmv, GlobalSig.tau0mv, GlobalSig.blck0mv)))
/**
 * Single-option wrapper around rg_dia_lastdnf_comp_h20.
 */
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
 * First part tl-dnf($tau, $blck, \X last). The step must meet the guarantee and take $INV to
 * $INVp. After it, given guarantee, rely and ($INV -> $INVd), the box over $beta must hold under
 * \X. Only sparam_invpd is needed, because $INVp and $INVd are the only unmatched variables.
 */
val rg_box_comp_step_last_h10 = primr_pmlem("comp step last", parsedvalue5074,
   sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
/**
 * Single-option wrapper around rg_box_comp_step_last_h10.
 */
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
 * Diamond form of the step-last rule, with $Run carried into the diamond over $beta.
 */
val rg_dia_comp_step_last_h10 = primr_pmlem("comp step last", parsedvalue5075,
   sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
/**
 * Single-option wrapper around rg_dia_comp_step_last_h10.
 */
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
 * Variant that wraps the step condition as tl-dnf($tau and $blck, true, \X true) and the
 * conclusion as tl-dnf(true, true, \X ...), instead of using not last and a bare \X.
 */
val rg_box_comp_step_last_h20 = primr_pmlem("rgbox comp step last", parsedvalue5076,
   sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
/**
 * Single-option wrapper around rg_box_comp_step_last_h20.
 */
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
 * Diamond form of the tl-dnf-wrapped step-last rule.
 */
val rg_dia_comp_step_last_h20 = primr_pmlem("rgdia comp step last", parsedvalue5077,
   sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
/**
 * Single-option wrapper around rg_dia_comp_step_last_h20.
 */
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
 * Like the step-last rule, but the first part continues as \X $Phi0. After the step, the goal is a
 * box over [PL $Phi0]; $beta rather than over $beta alone.
 */
val rg_box_comp_step_h10 = primr_pmlem("rgbox comp step", parsedvalue5078,
   sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
/**
 * Single-option wrapper around rg_box_comp_step_h10.
 */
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
 * Diamond form of the step rule, keeping [PL $Phi0] ahead of $beta in the next-state diamond.
 */
val rg_dia_comp_step_h10 = primr_pmlem("rgdia comp step", parsedvalue5079,
   sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
/**
 * Single-option wrapper around rg_dia_comp_step_h10.
 */
val rg_dia_comp_step_h1 = new Tlrule[Tlseq, Tlseq](rg_dia_comp_step_h10.primr_hash, rg_dia_comp_step_h10.primr_name, state => {
  val rulearg = rg_dia_comp_step_h10.primr_testfunc(state)
  List((rg_dia_comp_step_h10.primr_name, () => rg_dia_comp_step_h10.primr_appfunc(state, rulearg)))
})

  // tl-dnf-wrapped form of the step rule: the \X $Phi0 counterpart of parsedvalue5076.
  private val parsedvalue5080 = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] $Phi
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0] ; $beta] $Phi))""")
  // Same sparam_invpd setup as the other step rules.
  val rg_box_comp_step_h20 = primr_pmlem("rgbox comp step", parsedvalue5080, sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
  // Annotating the lambda parameter as Tlstate[Tlseq] lets Scala infer Tlrule's type arguments,
  // which the earlier wrappers spelled out.
  val rg_box_comp_step_h2 = new Tlrule(rg_box_comp_step_h20.primr_hash, rg_box_comp_step_h20.primr_name,
    (state : Tlstate[Tlseq]) =>  {val rulearg = rg_box_comp_step_h20.primr_testfunc(state);
                   List((rg_box_comp_step_h20.primr_name, () => rg_box_comp_step_h20.primr_appfunc(state, rulearg)))})

  // Diamond form of the tl-dnf-wrapped step rule.
  private val parsedvalue5081 = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> $Phi
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] ; $beta \> $Phi))""")
  // sparam_invpd again supplies $INVp and $INVd from $INV.
  val rg_dia_comp_step_h20 = primr_pmlem("rgdia comp step", parsedvalue5081, sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))
  // Single-option wrapper around rg_dia_comp_step_h20.
  val rg_dia_comp_step_h2 = new Tlrule(rg_dia_comp_step_h20.primr_hash, rg_dia_comp_step_h20.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_dia_comp_step_h20.primr_testfunc(state);
                   List((rg_dia_comp_step_h20.primr_name, () => rg_dia_comp_step_h20.primr_appfunc(state, rulearg)))})

  // Weak-next case: tl-dnf($tau, $blck, \W $Phi0) splits into a conjunction of the last case and
  // the \X $Phi0 case. Those two forms are exactly the left sides of the lastdnf composition and
  // composition step rules above, so those rules can take over each conjunct.
  private val parsedvalue5082 = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \W $Phi0)]; $beta] $Phi
           <->    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] $Phi
               and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta] $Phi""")
  // primr_mlem suffices because every variable on the right is matched on the left.
  val rg_box_comp_wstep_h0 = primr_mlem("rgbox comp wstep", parsedvalue5082)
  // Single-option wrapper around rg_box_comp_wstep_h0.
  val rg_box_comp_wstep_h = new Tlrule(rg_box_comp_wstep_h0.primr_hash, rg_box_comp_wstep_h0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_box_comp_wstep_h0.primr_testfunc(state);
                   List((rg_box_comp_wstep_h0.primr_name, () => rg_box_comp_wstep_h0.primr_appfunc(state, rulearg)))})

  // Diamond form of the weak-next split.
  private val parsedvalue5083 = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \W $Phi0)]; $beta \> $Phi
           <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \> $Phi
               and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X $Phi0)]; $beta \> $Phi""")
  // No parameter function is needed, as for the box form.
  val rg_dia_comp_wstep_h0 = primr_mlem("rgdia comp wstep", parsedvalue5083)
  // Single-option wrapper around rg_dia_comp_wstep_h0.
  val rg_dia_comp_wstep_h = new Tlrule(rg_dia_comp_wstep_h0.primr_hash, rg_dia_comp_wstep_h0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_dia_comp_wstep_h0.primr_testfunc(state);
                   List((rg_dia_comp_wstep_h0.primr_name, () => rg_dia_comp_wstep_h0.primr_appfunc(state, rulearg)))})

  // Parallel assignment. Under $tau0, not blocked and \X last, the step must satisfy the guarantee
  // and take $INV to $INVp. If rely and ($INV -> $INVd) then hold, $Phi must hold under \X.
  private val parsedvalue5084 = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, $parasg] $Phi
             <-> ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
  // sparam_and joins sparam_invpd with prg_asg_sparam, which is given the assignment $parasg and
  // $vl2 and fills $tau0, the remaining variable that is not matched on the left.
  val rg_box_assign0 = primr_pmlem("rgbox assign", parsedvalue5084,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
		       prg_asg_sparam(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv)))
  // Single-option wrapper around rg_box_assign0.
  val rg_box_assign = new Tlrule(rg_box_assign0.primr_hash, rg_box_assign0.primr_name,
    (state : Tlstate[Tlseq]) =>  {val rulearg = rg_box_assign0.primr_testfunc(state);
                   List((rg_box_assign0.primr_name, () => rg_box_assign0.primr_appfunc(state, rulearg)))})

  // Diamond assignment. Its right side is the same as the box form's, so $Run does not appear in
  // the result.
  private val parsedvalue5085 = Parse.parse_patexpr(
    """\<: $vl2 | $Rely, $Guar, $INV, $Run, $parasg \> $Phi
          <-> ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
  // Same pair of parameter functions as rg_box_assign0.
  val rg_dia_assign0 = primr_pmlem("rgdia assign", parsedvalue5085,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
		       prg_asg_sparam(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv)))
  // Single-option wrapper around rg_dia_assign0.
  val rg_dia_assign = new Tlrule(rg_dia_assign0.primr_hash, rg_dia_assign0.primr_name,
    (state : Tlstate[Tlseq]) =>  {val rulearg = rg_dia_assign0.primr_testfunc(state);
                   List((rg_dia_assign0.primr_name, () => rg_dia_assign0.primr_appfunc(state, rulearg)))})

  // Split form. The guarantee obligation becomes its own conjunct. The second conjunct repeats the
  // step condition and adds the guarantee and ($INV -> $INVp) as hypotheses before rely and ($INV
  // -> $INVd).
  private val parsedvalue5086 = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, $parasg] $Phi
             <->      ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp))
                  and ($tau0 and not blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
  // Parameters as for rg_box_assign0.
  val rg_box_assign_split0 = primr_pmlem("rgbox assign split", parsedvalue5086,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
		       prg_asg_sparam(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv)))
  // Single-option wrapper around rg_box_assign_split0.
  val rg_box_assign_split = new Tlrule(rg_box_assign_split0.primr_hash, rg_box_assign_split0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_box_assign_split0.primr_testfunc(state);
                   List((rg_box_assign_split0.primr_name, () => rg_box_assign_split0.primr_appfunc(state, rulearg)))})

  // Diamond form of the split assignment rule, with the same right side as the box form.
  private val parsedvalue5087 = Parse.parse_patexpr(
    """     \<: $vl2 | $Rely, $Guar, $INV, $Run, $parasg \> $Phi
              <->      ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp))
                  and ($tau0 and not blocked and \X last and $Guar  and ($INV -> $INVp) and $Rely  and ($INV -> $INVd) -> \X $Phi)""")
  // Parameters as for rg_dia_assign0.
  val rg_dia_assign_split0 = primr_pmlem("rgdia assign split", parsedvalue5087,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
		       prg_asg_sparam(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv)))
  // Single-option wrapper around rg_dia_assign_split0.
  val rg_dia_assign_split = new Tlrule(rg_dia_assign_split0.primr_hash, rg_dia_assign_split0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_dia_assign_split0.primr_testfunc(state);
                   List((rg_dia_assign_split0.primr_name, () => rg_dia_assign_split0.primr_appfunc(state, rulearg)))})

  // Read as a formula: when last holds, the assignment box is equivalent to true.
  private val parsedvalue5088 = Parse.parse_patexpr("last -> ([: $vl2 | $Rely, $Guar, $INV, $parasg] $Phi <-> true)")
  // prop_primmlem_pre is given a pattern of the form last -> (F <-> true), not a bare equivalence
  // as primr_mlem gets.
  val rg_box_last_assign0 = prop_primmlem_pre("rgbox last assign", parsedvalue5088)
  // Single-option wrapper around rg_box_last_assign0.
  val rg_box_last_assign = new Tlrule(rg_box_last_assign0.primr_hash, rg_box_last_assign0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_box_last_assign0.primr_testfunc(state);
                   List((rg_box_last_assign0.primr_name, () => rg_box_last_assign0.primr_appfunc(state, rulearg)))})

  // Diamond form: under last, the assignment diamond is equivalent to true.
  private val parsedvalue5089 = Parse.parse_patexpr("last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, $parasg \\> $Phi <-> true)")
  // Built by prop_primmlem_pre, like the box form.
  val rg_dia_last_assign0 = prop_primmlem_pre("rgdia last assign", parsedvalue5089)
  // Single-option wrapper around rg_dia_last_assign0.
  val rg_dia_last_assign = new Tlrule(rg_dia_last_assign0.primr_hash, rg_dia_last_assign0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_dia_last_assign0.primr_testfunc(state);
                   List((rg_dia_last_assign0.primr_name, () => rg_dia_last_assign0.primr_appfunc(state, rulearg)))})

  // skip gets the same right side as the assignment rule. Here $tau0 is supplied by sparam_eqlist
  // from $vl2 instead of by prg_asg_sparam.
  private val parsedvalue5094 = Parse.parse_patexpr(
    """     [: $vl2 | $Rely, $Guar, $INV, skip] $Phi
             <-> (   $tau0 and not blocked and \X last
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
  // sparam_and joins sparam_invpd with sparam_eqlist(vl2, tau0). No program parameter is needed
  // because skip carries none.
  val rg_box_skip0 = primr_pmlem("rgbox skip", parsedvalue5094, 
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),      
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  // Single-option wrapper around rg_box_skip0.
  val rg_box_skip = new Tlrule(rg_box_skip0.primr_hash, rg_box_skip0.primr_name,
    (state : Tlstate[Tlseq]) =>  {val rulearg = rg_box_skip0.primr_testfunc(state);
                   List((rg_box_skip0.primr_name, () => rg_box_skip0.primr_appfunc(state, rulearg)))})

  // Diamond skip, with the same right side as the box form.
  private val parsedvalue5095 = Parse.parse_patexpr(
    """     \<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> $Phi
             <-> (   $tau0 and not blocked and \X last
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
  // Same parameter pair as rg_box_skip0.
  val rg_dia_skip0 = primr_pmlem("rgdia skip", parsedvalue5095, 
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),      
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  // Single-option wrapper around rg_dia_skip0.
  val rg_dia_skip = new Tlrule(rg_dia_skip0.primr_hash, rg_dia_skip0.primr_name,
    (state : Tlstate[Tlseq]) =>  {val rulearg = rg_dia_skip0.primr_testfunc(state);
                   List((rg_dia_skip0.primr_name, () => rg_dia_skip0.primr_appfunc(state, rulearg)))})

  // Split form for skip, laid out like the assignment split: the guarantee obligation is its own
  // conjunct.
  private val parsedvalue5096 = Parse.parse_patexpr(
    """     [: $vl2 | $Rely, $Guar, $INV, skip] $Phi
             <->     ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp))
                 and ($tau0 and not blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
  // Parameters as for rg_box_skip0.
  val rg_box_skip_split0 = primr_pmlem("rgbox skip split", parsedvalue5096, 
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),      
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  // Single-option wrapper around rg_box_skip_split0.
  val rg_box_skip_split = new Tlrule(rg_box_skip_split0.primr_hash, rg_box_skip_split0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_box_skip_split0.primr_testfunc(state);
                   List((rg_box_skip_split0.primr_name, () => rg_box_skip_split0.primr_appfunc(state, rulearg)))})

  // Diamond split form for skip.
  private val parsedvalue5097 = Parse.parse_patexpr(
    """     \<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> $Phi
             <->    ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp))
                  and ($tau0 and not blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
  // Parameters as for rg_dia_skip0.
  val rg_dia_skip_split0 = primr_pmlem("rgdia skip split", parsedvalue5097, 
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),      
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  // Single-option wrapper around rg_dia_skip_split0.
  val rg_dia_skip_split = new Tlrule(rg_dia_skip_split0.primr_hash, rg_dia_skip_split0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_dia_skip_split0.primr_testfunc(state);
                   List((rg_dia_skip_split0.primr_name, () => rg_dia_skip_split0.primr_appfunc(state, rulearg)))})

  // Under last, the skip box is equivalent to true.
  private val parsedvalue5102 = Parse.parse_patexpr("last -> ([: $vl2 | $Rely, $Guar, $INV, skip] $Phi <-> true)")
  // prop_primmlem_pre with the last-guarded pattern.
  val rg_box_last_skip0 = prop_primmlem_pre("rgbox last skip", parsedvalue5102)
  // Single-option wrapper around rg_box_last_skip0.
  val rg_box_last_skip = new Tlrule(rg_box_last_skip0.primr_hash, rg_box_last_skip0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_box_last_skip0.primr_testfunc(state);
                   List((rg_box_last_skip0.primr_name, () => rg_box_last_skip0.primr_appfunc(state, rulearg)))})

  // Under last, the skip diamond is equivalent to true.
  private val parsedvalue5103 = Parse.parse_patexpr("last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, skip \\> $Phi <-> true)")
  // prop_primmlem_pre with the last-guarded pattern.
  val rg_dia_last_skip0 = prop_primmlem_pre("rgdia last skip", parsedvalue5103)
  // Single-option wrapper around rg_dia_last_skip0.
  val rg_dia_last_skip = new Tlrule(rg_dia_last_skip0.primr_hash, rg_dia_last_skip0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_dia_last_skip0.primr_testfunc(state);
                   List((rg_dia_last_skip0.primr_name, () => rg_dia_last_skip0.primr_appfunc(state, rulearg)))})

  // pblocked gets the same right side as skip, with blocked in place of not blocked in the step
  // condition.
  private val parsedvalue5094p = Parse.parse_patexpr(
    """     [: $vl2 | $Rely, $Guar, $INV, pblocked] $Phi
             <-> (   $tau0 and blocked and \X last
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
  // Same parameter pair as the skip rules: sparam_invpd and sparam_eqlist(vl2, tau0).
  val rg_box_pblocked0 = primr_pmlem("rgbox pblocked", parsedvalue5094p,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  // Single-option wrapper around rg_box_pblocked0.
  val rg_box_pblocked = new Tlrule(rg_box_pblocked0.primr_hash, rg_box_pblocked0.primr_name,
    (state : Tlstate[Tlseq]) =>  {val rulearg = rg_box_pblocked0.primr_testfunc(state);
                   List((rg_box_pblocked0.primr_name, () => rg_box_pblocked0.primr_appfunc(state, rulearg)))})

  // Diamond pblocked, with the same right side as the box form.
  private val parsedvalue5095p = Parse.parse_patexpr(
    """     \<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \> $Phi
             <-> (   $tau0 and blocked and \X last
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
  // Parameters as for rg_box_pblocked0.
  val rg_dia_pblocked0 = primr_pmlem("rgdia pblocked", parsedvalue5095p,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  // Single-option wrapper around rg_dia_pblocked0.
  val rg_dia_pblocked = new Tlrule(rg_dia_pblocked0.primr_hash, rg_dia_pblocked0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_dia_pblocked0.primr_testfunc(state);
                   List((rg_dia_pblocked0.primr_name, () => rg_dia_pblocked0.primr_appfunc(state, rulearg)))})

  // Split form for pblocked; blocked appears in both conjuncts.
  private val parsedvalue5096p = Parse.parse_patexpr(
    """     [: $vl2 | $Rely, $Guar, $INV, pblocked] $Phi
             <->     ($tau0 and blocked and \X last -> $Guar and ($INV -> $INVp))
                 and ($tau0 and blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
  // Parameters as for rg_box_pblocked0.
  val rg_box_pblocked_split0 = primr_pmlem("rgbox pblocked split", parsedvalue5096p,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  // Single-option wrapper around rg_box_pblocked_split0.
  val rg_box_pblocked_split = new Tlrule(rg_box_pblocked_split0.primr_hash, rg_box_pblocked_split0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_box_pblocked_split0.primr_testfunc(state);
                   List((rg_box_pblocked_split0.primr_name, () => rg_box_pblocked_split0.primr_appfunc(state, rulearg)))})

  // Diamond split form for pblocked.
  private val parsedvalue5097p = Parse.parse_patexpr(
    """     \<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \> $Phi
             <->    ($tau0 and blocked and \X last -> $Guar and ($INV -> $INVp))
                  and ($tau0 and blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
  // Parameters as for rg_dia_pblocked0.
  val rg_dia_pblocked_split0 = primr_pmlem("rgdia pblocked split", parsedvalue5097p,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  // Single-option wrapper around rg_dia_pblocked_split0.
  val rg_dia_pblocked_split = new Tlrule(rg_dia_pblocked_split0.primr_hash, rg_dia_pblocked_split0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_dia_pblocked_split0.primr_testfunc(state);
                   List((rg_dia_pblocked_split0.primr_name, () => rg_dia_pblocked_split0.primr_appfunc(state, rulearg)))})

  // Under last, the pblocked box is equivalent to true.
  private val parsedvalue5102p = Parse.parse_patexpr("last -> ([: $vl2 | $Rely, $Guar, $INV, pblocked] $Phi <-> true)")
  // prop_primmlem_pre with the last-guarded pattern.
  val rg_box_last_pblocked0 = prop_primmlem_pre("rgbox last pblocked", parsedvalue5102p)
  // Single-option wrapper around rg_box_last_pblocked0.
  val rg_box_last_pblocked = new Tlrule(rg_box_last_pblocked0.primr_hash, rg_box_last_pblocked0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_box_last_pblocked0.primr_testfunc(state);
                   List((rg_box_last_pblocked0.primr_name, () => rg_box_last_pblocked0.primr_appfunc(state, rulearg)))})

  // Under last, the pblocked diamond is equivalent to true.
  private val parsedvalue5103p = Parse.parse_patexpr("last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \\> $Phi <-> true)")
  // prop_primmlem_pre with the last-guarded pattern.
  val rg_dia_last_pblocked0 = prop_primmlem_pre("rgdia last pblocked", parsedvalue5103p)
  // Single-option wrapper around rg_dia_last_pblocked0.
  val rg_dia_last_pblocked = new Tlrule(rg_dia_last_pblocked0.primr_hash, rg_dia_last_pblocked0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_dia_last_pblocked0.primr_testfunc(state);
                   List((rg_dia_last_pblocked0.primr_name, () => rg_dia_last_pblocked0.primr_appfunc(state, rulearg)))})

  // A box over abort recurses. After an unblocked step that keeps the guarantee and the invariant,
  // the right side asks again for the same abort box under \X, so repeated use unfolds one step at
  // a time. Unlike skip, there is no \X last condition.
  private val parsedvalue5104 = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, abort] $Phi
            <->    $tau0 and not blocked
                -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X [: $vl2 | $Rely, $Guar, $INV, abort] $Phi)""")
  // Parameters as for skip: sparam_invpd and sparam_eqlist(vl2, tau0).
  val rg_box_abort0 = primr_pmlem("rgbox abort", parsedvalue5104,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  // Single-option wrapper around rg_box_abort0.
  val rg_box_abort = new Tlrule(rg_box_abort0.primr_hash, rg_box_abort0.primr_name,
    (state : Tlstate[Tlseq]) =>  {val rulearg = rg_box_abort0.primr_testfunc(state);
                   List((rg_box_abort0.primr_name, () => rg_box_abort0.primr_appfunc(state, rulearg)))})

  // Split form of the abort unfolding. The guarantee obligation stands alone, and the recursive
  // conjunct adds the guarantee and ($INV -> $INVp) as hypotheses.
  private val parsedvalue5105 = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, abort] $Phi
            <->      ($tau0 and not blocked -> $Guar and ($INV -> $INVp))
                 and (   $tau0 and not blocked and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd)
                      -> \X [: $vl2 | $Rely, $Guar, $INV, abort] $Phi)""")
  // Parameters as for rg_box_abort0.
  val rg_box_abort_split0 = primr_pmlem("rgbox abort split", parsedvalue5105,
            sparam_and(sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                       sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
  // Single-option wrapper around rg_box_abort_split0.
  val rg_box_abort_split = new Tlrule(rg_box_abort_split0.primr_hash, rg_box_abort_split0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_box_abort_split0.primr_testfunc(state);
                   List((rg_box_abort_split0.primr_name, () => rg_box_abort_split0.primr_appfunc(state, rulearg)))})

  // A diamond over abort is replaced by not [: $vl2 | abort ]. Rely, guarantee, invariant, $Run
  // and $Phi all drop out, so primr_mlem needs no parameter.
  private val parsedvalue5106 = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, abort \> $Phi  <-> not [: $vl2 | abort ]""")
  // Built with primr_mlem because the right side has no unmatched variables.
  val rg_dia_abort0 = primr_mlem("rgdia abort", parsedvalue5106)
  // Single-option wrapper around rg_dia_abort0.
  val rg_dia_abort = new Tlrule(rg_dia_abort0.primr_hash, rg_dia_abort0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_dia_abort0.primr_testfunc(state);
                   List((rg_dia_abort0.primr_name, () => rg_dia_abort0.primr_appfunc(state, rulearg)))})

  // Under last, the abort box is equivalent to true.
  private val parsedvalue5110 = Parse.parse_patexpr("last -> ([: $vl2 | $Rely, $Guar, $INV, abort] $Phi <-> true)")
  // prop_primmlem_pre with the last-guarded pattern.
  val rg_box_last_abort0 = prop_primmlem_pre("rgbox last abort", parsedvalue5110)
  // Single-option wrapper around rg_box_last_abort0.
  val rg_box_last_abort = new Tlrule(rg_box_last_abort0.primr_hash, rg_box_last_abort0.primr_name,
    (state : Tlstate[Tlseq]) => {val rulearg = rg_box_last_abort0.primr_testfunc(state);
                   List((rg_box_last_abort0.primr_name, () => rg_box_last_abort0.primr_appfunc(state, rulearg)))})

  // Under last, the abort diamond is equivalent to true.
  private val parsedvalue5111 = Parse.parse_patexpr("last -> (\\<: $vl2 | $Rely, $Guar, $INV, $Run, abort \\> $Phi <-> true)")
  // Primitive rule only. Its Tlrule wrapper, rg_dia_last_abort, is declared after the block of
  // parsed patterns that follows.
  val rg_dia_last_abort0 = prop_primmlem_pre("rgdia last abort", parsedvalue5111)

/**
 * if: the right side places skip; before the chosen branch, so taking the test is one program
 * step. The itlif patterns (if*) below have no such skip. These patterns are declared before the
 * rule vals that read them, which the object's top-to-bottom initialization requires.
 */
private val parsedvalue5112 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha else $beta] $Phi
                  <-> $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $alpha] $Phi or not $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $beta] $Phi""")
/**
 * Diamond if, with the same skip; before each branch.
 */
private val parsedvalue5113 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, if $phi then $alpha else $beta \> $Phi
                  <-> $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $alpha \> $Phi or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $beta \> $Phi""")
/**
 * Under last, the if box is equivalent to true.
 */
private val parsedvalue5116 = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha else $beta] $Phi <-> true)""")
/**
 * Under last, the if diamond is equivalent to true.
 */
private val parsedvalue5117 = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar,  $INV, $Run, if $phi then $alpha else $beta \> $Phi <-> true)""")
/**
 * if*: the branches are taken directly, with no skip before them.
 */
private val parsedvalue5118 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, if* $phi then $alpha else $beta] $Phi
                  <-> $phi and [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi or not $phi and [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi""")
/**
 * Diamond if*, with no skip before the branches.
 */
private val parsedvalue5119 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, if* $phi then $alpha else $beta \> $Phi
                  <-> $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi""")
/**
 * while unfolds once: if $phi holds, skip; $alpha; and the loop again; otherwise skip alone. Each
 * test costs a step.
 */
private val parsedvalue5122 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, while $phi do $alpha] $Phi
            <->    $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $alpha; while $phi do $alpha] $Phi
                or not $phi and [: $vl2 | $Rely, $Guar, $INV, skip] $Phi""")
/**
 * Diamond while, unfolded the same way.
 */
private val parsedvalue5123 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, while $phi do $alpha \> $Phi
            <->    $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $alpha; while $phi do $alpha \> $Phi
                or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> $Phi""")
/**
 * Under last, the while box is equivalent to true.
 */
private val parsedvalue5126 = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, while $phi do $alpha] $Phi <-> true)""")
/**
 * Under last, the while diamond is equivalent to true.
 */
private val parsedvalue5127 = Parse.parse_patexpr("""last ->(\<: $vl2 | $Rely, $Guar, $INV, $Run, while $phi do $alpha \> $Phi <-> true)""")
/**
 * while* unfolds with no skip. The body becomes the formula program not last and [: $vl2 | $alpha]
 * before the loop; when $phi fails, the result is last and $Phi directly.
 */
private val parsedvalue5128 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, while* $phi do $alpha] $Phi
            <->    $phi and [: $vl2 | $Rely, $Guar, $INV, [PL not last and [: $vl2 | $alpha]]; while* $phi do $alpha] $Phi
                or not $phi and last and $Phi""")
/**
 * Diamond while*, unfolded the same way.
 */
private val parsedvalue5129 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, while* $phi do $alpha \> $Phi
            <->    $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL not last and [: $vl2 | $alpha]]; while* $phi do $alpha \> $Phi
                or not $phi and last and $Phi""")
/**
 * let*: the right side quantifies over $vl and continues with $beta under $vl1. $vl, $tau, $vl1,
 * $beta and $tau1 are all filled by Seqprogs.sparam_anylet rather than matched.
 */
private val parsedvalue5132 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, let* $vdl in $alpha] $Phi
                             <-> all $vl. $tau and \G $tau1 -> [: $vl1 | $Rely, $Guar, $INV, $beta] $Phi""")
/**
 * Diamond let*, with the same unmatched variables.
 */
private val parsedvalue5134 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl in $alpha \> $Phi
                             <-> all $vl. $tau and \G $tau1 -> \<: $vl1 | $Rely, $Guar, $INV, $Run, $beta \> $Phi""")
/**
 * let: like let*, but the continuation is skip;$beta.
 */
private val parsedvalue4132 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, let $vdl in $alpha] $Phi
                             <-> all $vl. $tau and \G $tau1 -> [: $vl1 | $Rely, $Guar, $INV, skip;$beta] $Phi""")
/**
 * Diamond let, with skip before $beta.
 */
private val parsedvalue4134 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, let $vdl in $alpha \> $Phi
                             <-> all $vl. $tau and \G $tau1 -> \<: $vl1 | $Rely, $Guar, $INV, $Run, skip;$beta \> $Phi""")
/**
 * Under last, the let box is equivalent to true.
 */
private val parsedvalue4216 = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, let $vdl in $alpha] $Phi <-> true)""")
/**
 * Under last, the let diamond is equivalent to true.
 */
private val parsedvalue3216 = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, let $vdl in $alpha \> $Phi <-> true)""")
/**
 * Full choose*: the first conjunct is a let* over $vdl0 whose body is the formula program $psi and
 * [: $vl2 | $alpha]. The second conjunct handles the ifnone branch $beta when no $vl satisfies
 * $psi. $vdl0 is computed from $vl by prg_chs_app.
 */
private val parsedvalue5140 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, choose* $vl with $psi in $alpha ifnone $beta] $Phi
                       <->    [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $psi and [: $vl2 | $alpha]]] $Phi
                           and ((not ex $vl. $psi) -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)""")
/**
 * Diamond full choose*, with the same two conjuncts.
 */
private val parsedvalue5141 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $psi in $alpha ifnone $beta \> $Phi
                       <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $psi and [: $vl2 | $alpha]] \> $Phi
                           and ((not ex $vl. $psi) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi)""")
/**
 * Full choose* as the first part of a composition followed by $alpha2. The let* conjunct keeps
 * $alpha2 after it.
 */
private val parsedvalue5142 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, {choose* $vl with $psi in $alpha ifnone $beta}; $alpha2] $Phi
                       <->    [: $vl2 | $Rely, $Guar, $INV, {let* $vdl0 in [PL $psi and [: $vl2 | $alpha]]}; $alpha2] $Phi
                           and ((not ex $vl. $psi) -> [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi)""")
/**
 * choose* without ifnone under a box: only the let* form remains, with no conjunct for the empty
 * case.
 */
private val parsedvalue5144 = Parse.parse_patexpr("""     [: $vl2 | $Rely, $Guar, $INV, choose* $vl with $psi in $alpha] $Phi
        <-> [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $psi and [: $vl2 | $alpha]]] $Phi""")
/**
 * choose* without ifnone under a diamond. It also requires ex $vl. $psi, so that a choice exists.
 */
private val parsedvalue5145 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $psi in $alpha \> $Phi
                   <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $psi and [: $vl2 | $alpha]] \> $Phi
                       and ex $vl. $psi""")
/**
 * Full choose (not choose*): skip; comes before $alpha inside the let* body and before $beta in
 * the ifnone case.
 */
private val parsedvalue2140 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, choose $vl with $psi in $alpha ifnone $beta] $Phi
                       <->    [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]]] $Phi
                           and ((not ex $vl. $psi) -> [: $vl2 | $Rely, $Guar, $INV, skip;$beta] $Phi)""")
/**
 * Diamond full choose, with skip before both continuations.
 */
private val parsedvalue2141 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $psi in $alpha ifnone $beta \> $Phi
                       <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]] \> $Phi
                           and ((not ex $vl. $psi) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, skip;$beta \> $Phi)""")
/**
 * choose without ifnone under a box, with skip;$alpha in the let* body.
 */
private val parsedvalue2144 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, choose $vl with $psi in $alpha] $Phi
                   <->    [: $vl2 | $Rely, $Guar, $INV, let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]]] $Phi""")
/**
 * choose without ifnone under a diamond, with skip;$alpha and the existence requirement ex $vl.
 * $psi.
 */
private val parsedvalue2145 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $psi in $alpha \> $Phi
                   <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]] \> $Phi
                       and ex $vl. $psi""")
/**
 * Wrapper for rg_dia_last_abort0. Calling .apply on primr_testfunc and primr_appfunc is the same
 * as calling them directly.
 */
val rg_dia_last_abort: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_last_abort0.primr_hash,
                                                          rg_dia_last_abort0.primr_name,state => {val rulearg = rg_dia_last_abort0.primr_testfunc.apply(state);
                                                                                                  List((rg_dia_last_abort0.primr_name,() => rg_dia_last_abort0.primr_appfunc.apply(state,rulearg)))})
/**
 * if rule from parsedvalue5112. No parameter is needed because every variable on the right is
 * matched.
 */
val rg_box_if0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_mlem("rgbox if", parsedvalue5112)
/**
 * Single-option wrapper around rg_box_if0.
 */
val rg_box_if: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_if0.primr_hash,
                                                  rg_box_if0.primr_name,state => {val rulearg = rg_box_if0.primr_testfunc.apply(state);
                                                                                  List((rg_box_if0.primr_name,() => rg_box_if0.primr_appfunc.apply(state,rulearg)))})
/**
 * Diamond if rule from parsedvalue5113.
 */
val rg_dia_if0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_mlem("rgdia if", parsedvalue5113)
/**
 * Single-option wrapper around rg_dia_if0.
 */
val rg_dia_if: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_if0.primr_hash,
                                                  rg_dia_if0.primr_name,state => {val rulearg = rg_dia_if0.primr_testfunc.apply(state);
                                                                                  List((rg_dia_if0.primr_name,() => rg_dia_if0.primr_appfunc.apply(state,rulearg)))})
/**
 * Last-case if rule, built with prop_primmlem_pre.
 */
val rg_box_last_if0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 prop_primmlem_pre("rgbox last if", parsedvalue5116)
/**
 * Single-option wrapper around rg_box_last_if0.
 */
val rg_box_last_if: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_last_if0.primr_hash,
                                                       rg_box_last_if0.primr_name,state => {val rulearg = rg_box_last_if0.primr_testfunc.apply(state);
                                                                                            List((rg_box_last_if0.primr_name,() => rg_box_last_if0.primr_appfunc.apply(state,rulearg)))})
/**
 * Diamond last-case if rule.
 */
val rg_dia_last_if0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 prop_primmlem_pre("rgdia last if", parsedvalue5117)
/**
 * Single-option wrapper around rg_dia_last_if0.
 */
val rg_dia_last_if: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_last_if0.primr_hash,
                                                       rg_dia_last_if0.primr_name,state => {val rulearg = rg_dia_last_if0.primr_testfunc.apply(state);
                                                                                            List((rg_dia_last_if0.primr_name,() => rg_dia_last_if0.primr_appfunc.apply(state,rulearg)))})
/**
 * if* rule without the skip step.
 */
val rg_box_itlif0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_mlem("rgbox itlif", parsedvalue5118)
/**
 * Single-option wrapper around rg_box_itlif0.
 */
val rg_box_itlif: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_itlif0.primr_hash,
                                                     rg_box_itlif0.primr_name,state => {val rulearg = rg_box_itlif0.primr_testfunc.apply(state);
                                                                                        List((rg_box_itlif0.primr_name,() => rg_box_itlif0.primr_appfunc.apply(state,rulearg)))})
/**
 * Diamond if* rule.
 */
val rg_dia_itlif0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_mlem("rgdia itlif", parsedvalue5119)
/**
 * Single-option wrapper around rg_dia_itlif0.
 */
val rg_dia_itlif: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_itlif0.primr_hash,
                                                     rg_dia_itlif0.primr_name,state => {val rulearg = rg_dia_itlif0.primr_testfunc.apply(state);
                                                                                        List((rg_dia_itlif0.primr_name,() => rg_dia_itlif0.primr_appfunc.apply(state,rulearg)))})
/**
 * while unfolding rule.
 */
val rg_box_whl0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_mlem("rgbox whl",parsedvalue5122)
/**
 * Single-option wrapper around rg_box_whl0.
 */
val rg_box_whl: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_whl0.primr_hash,
                                                   rg_box_whl0.primr_name,state => {val rulearg = rg_box_whl0.primr_testfunc.apply(state);
                                                                                    List((rg_box_whl0.primr_name,() => rg_box_whl0.primr_appfunc.apply(state,rulearg)))})
/**
 * Diamond while unfolding rule.
 */
val rg_dia_whl0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_mlem("rgdia whl", parsedvalue5123)
/**
 * Single-option wrapper around rg_dia_whl0.
 */
val rg_dia_whl: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_whl0.primr_hash,
                                                   rg_dia_whl0.primr_name,state => {val rulearg = rg_dia_whl0.primr_testfunc.apply(state);
                                                                                    List((rg_dia_whl0.primr_name,() => rg_dia_whl0.primr_appfunc.apply(state,rulearg)))})
/**
 * Last-case while rule.
 */
val rg_box_last_whl0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 prop_primmlem_pre("rgbox last while", parsedvalue5126)
/**
 * Single-option wrapper around rg_box_last_whl0.
 */
val rg_box_last_whl: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_last_whl0.primr_hash,
                                                        rg_box_last_whl0.primr_name,state => {val rulearg = rg_box_last_whl0.primr_testfunc.apply(state);
                                                                                              List((rg_box_last_whl0.primr_name,() => rg_box_last_whl0.primr_appfunc.apply(state,rulearg)))})
/**
 * Diamond last-case while rule.
 */
val rg_dia_last_whl0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 prop_primmlem_pre("rgdia last while", parsedvalue5127)
/**
 * Single-option wrapper around rg_dia_last_whl0.
 */
val rg_dia_last_whl: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_last_whl0.primr_hash,
                                                        rg_dia_last_whl0.primr_name,state => {val rulearg = rg_dia_last_whl0.primr_testfunc.apply(state);
                                                                                              List((rg_dia_last_whl0.primr_name,() => rg_dia_last_whl0.primr_appfunc.apply(state,rulearg)))})
/**
 * while* unfolding rule.
 */
val rg_box_itlwhl0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_mlem("rgbox itlwhl", parsedvalue5128)
/**
 * Single-option wrapper around rg_box_itlwhl0.
 */
val rg_box_itlwhl: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_itlwhl0.primr_hash,
                                                      rg_box_itlwhl0.primr_name,state => {val rulearg = rg_box_itlwhl0.primr_testfunc.apply(state);
                                                                                          List((rg_box_itlwhl0.primr_name,() => rg_box_itlwhl0.primr_appfunc.apply(state,rulearg)))})
/**
 * Diamond while* unfolding rule.
 */
val rg_dia_itlwhl0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_mlem("rgdia itlwhl", parsedvalue5129)
/**
 * Single-option wrapper around rg_dia_itlwhl0.
 */
val rg_dia_itlwhl: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_itlwhl0.primr_hash,
                                                      rg_dia_itlwhl0.primr_name,state => {val rulearg = rg_dia_itlwhl0.primr_testfunc.apply(state);
                                                                                          List((rg_dia_itlwhl0.primr_name,() => rg_dia_itlwhl0.primr_appfunc.apply(state,rulearg)))})
/**
 * let* rule. sparam_anylet gets the declarations $vdl, $vl2 and $alpha, and the variables to fill:
 * $vl, $tau, $vl1, $beta and $tau1, in the order listed.
 */
val rg_box_itllet0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgbox let*", parsedvalue5132, Seqprogs.sparam_anylet (GlobalSig.vdlmv,GlobalSig.vl2mv,GlobalSig.alphamv,GlobalSig.vlmv,GlobalSig.taumv,GlobalSig.vl1mv,GlobalSig.betamv,GlobalSig.tau1mv))
/**
 * Single-option wrapper around rg_box_itllet0.
 */
val rg_box_itllet: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_itllet0.primr_hash,
                                                     rg_box_itllet0.primr_name,state => {val rulearg = rg_box_itllet0.primr_testfunc.apply(state);
                                                                                         List((rg_box_itllet0.primr_name,() => rg_box_itllet0.primr_appfunc.apply(state,rulearg)))})
/**
 * Diamond let* rule, with the same sparam_anylet arguments.
 */
val rg_dia_itllet0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgdia let*", parsedvalue5134, Seqprogs.sparam_anylet (GlobalSig.vdlmv,GlobalSig.vl2mv,GlobalSig.alphamv,GlobalSig.vlmv,GlobalSig.taumv,GlobalSig.vl1mv,GlobalSig.betamv,GlobalSig.tau1mv))
/**
 * Single-option wrapper around rg_dia_itllet0.
 */
val rg_dia_itllet: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_itllet0.primr_hash,
                                                     rg_dia_itllet0.primr_name,state => {val rulearg = rg_dia_itllet0.primr_testfunc.apply(state);
                                                                                         List((rg_dia_itllet0.primr_name,() => rg_dia_itllet0.primr_appfunc.apply(state,rulearg)))})
/**
 * let rule; the sparam_anylet call is identical to the let* one, and only the pattern differs by
 * skip;$beta.
 */
val rg_box_let0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgbox let", parsedvalue4132, Seqprogs.sparam_anylet (GlobalSig.vdlmv,GlobalSig.vl2mv,GlobalSig.alphamv,GlobalSig.vlmv,GlobalSig.taumv,GlobalSig.vl1mv,GlobalSig.betamv,GlobalSig.tau1mv))
/**
 * Single-option wrapper around rg_box_let0.
 */
val rg_box_let: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_let0.primr_hash,
                                                  rg_box_let0.primr_name,state => {val rulearg = rg_box_let0.primr_testfunc.apply(state);
                                                                                   List((rg_box_let0.primr_name,() => rg_box_let0.primr_appfunc.apply(state,rulearg)))})
/**
 * Diamond let rule.
 */
val rg_dia_let0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgdia let", parsedvalue4134, Seqprogs.sparam_anylet (GlobalSig.vdlmv,GlobalSig.vl2mv,GlobalSig.alphamv,GlobalSig.vlmv,GlobalSig.taumv,GlobalSig.vl1mv,GlobalSig.betamv,GlobalSig.tau1mv))
/**
 * Single-option wrapper around rg_dia_let0.
 */
val rg_dia_let: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_let0.primr_hash,
                                                  rg_dia_let0.primr_name,state => {val rulearg = rg_dia_let0.primr_testfunc.apply(state);
                                                                                   List((rg_dia_let0.primr_name,() => rg_dia_let0.primr_appfunc.apply(state,rulearg)))})
/**
 * Last-case let rule for the box.
 */
val rg_box_last_let0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 prop_primmlem_pre("rgbox last let", parsedvalue4216)
/**
 * Single-option wrapper around rg_box_last_let0.
 */
val rg_box_last_let: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_last_let0.primr_hash,
                                                       rg_box_last_let0.primr_name,state => {val rulearg = rg_box_last_let0.primr_testfunc.apply(state);
                                                                                             List((rg_box_last_let0.primr_name,() => rg_box_last_let0.primr_appfunc.apply(state,rulearg)))})
/**
 * Last-case let rule for the diamond, built from parsedvalue3216.
 */
val rg_dia_last_let0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 prop_primmlem_pre("rgbox last let", parsedvalue3216)
/**
 * Single-option wrapper around rg_dia_last_let0.
 */
val rg_dia_last_let: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_last_let0.primr_hash,
                                                       rg_dia_last_let0.primr_name,state => {val rulearg = rg_dia_last_let0.primr_testfunc.apply(state);
                                                                                             List((rg_dia_last_let0.primr_name,() => rg_dia_last_let0.primr_appfunc.apply(state,rulearg)))})
/**
 * Full choose* rule. mksparam_app maps the matched $vl to $vdl0 through Seqprogs.prg_chs_app; the
 * same parameter is used by all the choose rules below.
 */
val rg_box_fullitlchs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgbox choose", parsedvalue5140, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
/**
 * Single-option wrapper around rg_box_fullitlchs0.
 */
val rg_box_fullitlchs: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_fullitlchs0.primr_hash,
                                                         rg_box_fullitlchs0.primr_name,state => {val rulearg = rg_box_fullitlchs0.primr_testfunc.apply(state);
                                                                                                 List((rg_box_fullitlchs0.primr_name,() => rg_box_fullitlchs0.primr_appfunc.apply(state,rulearg)))})
/**
 * Diamond full choose* rule.
 */
val rg_dia_fullitlchs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgdia choose", parsedvalue5141, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
/**
 * Single-option wrapper around rg_dia_fullitlchs0.
 */
val rg_dia_fullitlchs: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_fullitlchs0.primr_hash,
                                                         rg_dia_fullitlchs0.primr_name,state => {val rulearg = rg_dia_fullitlchs0.primr_testfunc.apply(state);
                                                                                                 List((rg_dia_fullitlchs0.primr_name,() => rg_dia_fullitlchs0.primr_appfunc.apply(state,rulearg)))})
/**
 * Full choose* inside a composition, using parsedvalue5142.
 */
val rg_box_fullitlchs_comp0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgbox choose comp", parsedvalue5142, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
/**
 * Single-option wrapper around rg_box_fullitlchs_comp0.
 */
val rg_box_fullitlchs_comp: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_fullitlchs_comp0.primr_hash,
                                                              rg_box_fullitlchs_comp0.primr_name,state => {val rulearg = rg_box_fullitlchs_comp0.primr_testfunc.apply(state);
                                                                                                           List((rg_box_fullitlchs_comp0.primr_name,() => rg_box_fullitlchs_comp0.primr_appfunc.apply(state,rulearg)))})
/**
 * choose* without ifnone.
 */
val rg_box_itlchs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgbox choose", parsedvalue5144, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
/**
 * Single-option wrapper around rg_box_itlchs0.
 */
val rg_box_itlchs: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_itlchs0.primr_hash,
                                                     rg_box_itlchs0.primr_name,state => {val rulearg = rg_box_itlchs0.primr_testfunc.apply(state);
                                                                                         List((rg_box_itlchs0.primr_name,() => rg_box_itlchs0.primr_appfunc.apply(state,rulearg)))})
/**
 * Diamond choose* without ifnone, including the existence conjunct.
 */
val rg_dia_itlchs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgdia choose", parsedvalue5145, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
/**
 * Single-option wrapper around rg_dia_itlchs0.
 */
val rg_dia_itlchs: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_itlchs0.primr_hash,
                                                     rg_dia_itlchs0.primr_name,state => {val rulearg = rg_dia_itlchs0.primr_testfunc.apply(state);
                                                                                         List((rg_dia_itlchs0.primr_name,() => rg_dia_itlchs0.primr_appfunc.apply(state,rulearg)))})
/**
 * Full choose with skip steps.
 */
val rg_box_fullchs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgbox choose", parsedvalue2140, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
/**
 * Single-option wrapper around rg_box_fullchs0.
 */
val rg_box_fullchs: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_fullchs0.primr_hash,
                                                      rg_box_fullchs0.primr_name,state => {val rulearg = rg_box_fullchs0.primr_testfunc.apply(state);
                                                                                           List((rg_box_fullchs0.primr_name,() => rg_box_fullchs0.primr_appfunc.apply(state,rulearg)))})
/**
 * Diamond full choose.
 */
val rg_dia_fullchs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgdia choose", parsedvalue2141, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
/**
 * Single-option wrapper around rg_dia_fullchs0.
 */
val rg_dia_fullchs: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_dia_fullchs0.primr_hash,
                                                      rg_dia_fullchs0.primr_name,state => {val rulearg = rg_dia_fullchs0.primr_testfunc.apply(state);
                                                                                           List((rg_dia_fullchs0.primr_name,() => rg_dia_fullchs0.primr_appfunc.apply(state,rulearg)))})
/**
 * choose without ifnone, with skip before $alpha.
 */
val rg_box_chs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgbox choose", parsedvalue2144, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))
/**
 * Single-option wrapper around rg_box_chs0.
 */
val rg_box_chs: Tlrule[Tlseq,Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_chs0.primr_hash,
                                                  rg_box_chs0.primr_name,state => {val rulearg = rg_box_chs0.primr_testfunc.apply(state);
                                                                                   List((rg_box_chs0.primr_name,() => rg_box_chs0.primr_appfunc.apply(state,rulearg)))})
/**
 * Diamond choose without ifnone. Unlike its box sibling, only the primitive rule and
 * rg_dia_chs_fun exist for it here.
 */
val rg_dia_chs0: Primtlrule[Tlseq,Tlseq,(() =>Tlstate[scala.collection.mutable.HashMap[MVentry, Any]])] =
 OperatorFct.primr_pmlem("rgdia choose", parsedvalue2145, Param.mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv,vl => Seqprogs.prg_chs_app(vl)))

  /**
   * For each construct hash there is one box entry and one dia entry, box first, plus an unhashed
   * pair up front. flatten merges them into one list. rg_ctxtlems and rg_ctxtlem_funs list the
   * same hashes in the same order, so a new construct needs a line in all three.
   */
  // The lemma lists of lemmas 1, 2, 4 and 5, in the same order and with the same hashes as
  // rg_lem_funs below.
  val rgb_lems0 : List[Strategy[Tlseq, Tlseq]] = rg_box_lem1 :: rg_box_lem2 :: rg_box_lem4 :: rg_box_lem5 :: Nil
  // Diamond lemma strategies in the same order as rgb_lems0, so position k of both lists holds the
  // same lemma number.
  val rgd_lems0 : List[Strategy[Tlseq, Tlseq]] = rg_dia_lem1 :: rg_dia_lem2 :: rg_dia_lem4 :: rg_dia_lem5 :: Nil
  // Count: two untagged lists plus 16 construct hashes times two modalities gives 34 lists of 4
  // strategies, which flatten to 136. set_hash_stratli retags each strategy with a construct hash.
  // The first two lists keep the hashval_none they were built with, which matches the first two
  // groups of rg_lem_funs.
  val rg_lems = List(rgb_lems0, rgd_lems0,
                     set_hash_stratli(rgb_lems0, hashval_rgb_skip), set_hash_stratli(rgd_lems0, hashval_rgd_skip),
                     set_hash_stratli(rgb_lems0, hashval_rgb_abort), set_hash_stratli(rgd_lems0, hashval_rgd_abort),
                     set_hash_stratli(rgb_lems0, hashval_rgb_parasg), set_hash_stratli(rgd_lems0, hashval_rgd_parasg),
                     set_hash_stratli(rgb_lems0, hashval_rgb_comp), set_hash_stratli(rgd_lems0, hashval_rgd_comp),
                     set_hash_stratli(rgb_lems0, hashval_rgb_exprprog), set_hash_stratli(rgd_lems0, hashval_rgd_exprprog),
                     set_hash_stratli(rgb_lems0, hashval_rgb_if), set_hash_stratli(rgd_lems0, hashval_rgd_if),
                     set_hash_stratli(rgb_lems0, hashval_rgb_itlif), set_hash_stratli(rgd_lems0, hashval_rgd_itlif),
                     set_hash_stratli(rgb_lems0, hashval_rgb_while), set_hash_stratli(rgd_lems0, hashval_rgd_while),
                     set_hash_stratli(rgb_lems0, hashval_rgb_itlwhile), set_hash_stratli(rgd_lems0, hashval_rgd_itlwhile),
                     set_hash_stratli(rgb_lems0, hashval_rgb_call), set_hash_stratli(rgd_lems0, hashval_rgd_call),
                     set_hash_stratli(rgb_lems0, hashval_rgb_itllet), set_hash_stratli(rgd_lems0, hashval_rgd_itllet),
                     set_hash_stratli(rgb_lems0, hashval_rgb_itlchoose), set_hash_stratli(rgd_lems0, hashval_rgd_itlchoose),
                     set_hash_stratli(rgb_lems0, hashval_rgb_fullitlchoose), set_hash_stratli(rgd_lems0, hashval_rgd_fullitlchoose),
                     set_hash_stratli(rgb_lems0, hashval_rgb_itlpor), set_hash_stratli(rgd_lems0, hashval_rgd_itlpor),
                     set_hash_stratli(rgb_lems0, hashval_rgb_await), set_hash_stratli(rgd_lems0, hashval_rgd_await),
                     set_hash_stratli(rgb_lems0, hashval_rgb_pstar), set_hash_stratli(rgd_lems0, hashval_rgd_pstar)).flatten
  // Eta-expanded with _ so that each lemma method becomes a value from a state function to a state
  // function.
  val rgb_lem_funs0 = rg_box_lem1_fun _ :: rg_box_lem2_fun _ :: rg_box_lem4_fun _ :: rg_box_lem5_fun _ :: Nil
  // Diamond function forms, in the same lemma order as rgb_lem_funs0.
  val rgd_lem_funs0 = rg_dia_lem1_fun _ :: rg_dia_lem2_fun _ :: rg_dia_lem4_fun _ :: rg_dia_lem5_fun _ :: Nil

  // The same 34 groups as rg_lems, but each entry is a (hash, function) pair made by
  // pair_hash_stratli, and the untagged groups are paired with hashval_none explicitly. With
  // 0-based positions, entry 8 is (hashval_rgb_skip, rg_box_lem1_fun), matching entry 8 of
  // rg_lems.
  val rg_lem_funs = List(pair_hash_stratli(rgb_lem_funs0, hashval_none), pair_hash_stratli(rgd_lem_funs0, hashval_none),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_skip), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_skip),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_abort), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_abort),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_parasg), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_parasg),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_comp), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_comp),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_exprprog), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_exprprog),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_if), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_if),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itlif), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itlif),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_while), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_while),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itlwhile), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itlwhile),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_call), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_call),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itllet), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itllet),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itlchoose), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itlchoose),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_fullitlchoose), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_fullitlchoose),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itlpor), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itlpor),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_await), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_await),
                         pair_hash_stratli(rgb_lem_funs0, hashval_rgb_pstar), pair_hash_stratli(rgd_lem_funs0, hashval_rgd_pstar)).flatten

  // Context lemma strategies, each prefixed by its lemma number.
  val rgb_ctxtlems0 : List[Strategy[Tlseq, Tlseq]] = rg_box_ctxtlem1 :: rg_box_ctxtlem2 :: rg_box_ctxtlem4 :: rg_box_ctxtlem5 :: Nil
  // Diamond context lemma strategies, in the same order as rgb_ctxtlems0.
  val rgd_ctxtlems0 : List[Strategy[Tlseq, Tlseq]] = rg_dia_ctxtlem1 :: rg_dia_ctxtlem2 :: rg_dia_ctxtlem4 :: rg_dia_ctxtlem5 :: Nil

  // Built like rg_lems from the context strategies, again 34 lists of 4, giving 136 entries after
  // flatten.
  val rg_ctxtlems = List(rgb_ctxtlems0, rgd_ctxtlems0,
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_skip), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_skip),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_abort), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_abort),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_parasg), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_parasg),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_comp), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_comp),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_exprprog), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_exprprog),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_if), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_if),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itlif), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itlif),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_while), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_while),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itlwhile), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itlwhile),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_call), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_call),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itllet), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itllet),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itlchoose), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itlchoose),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_fullitlchoose), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_fullitlchoose),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itlpor), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itlpor),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_await), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_await),
                         set_hash_stratli(rgb_ctxtlems0, hashval_rgb_pstar), set_hash_stratli(rgd_ctxtlems0, hashval_rgd_pstar)).flatten

  // Function forms of the box context lemmas, in the same order as rgb_ctxtlems0.
  val rgb_ctxtlem_funs0 = rg_box_ctxtlem1_fun _ :: rg_box_ctxtlem2_fun _ :: rg_box_ctxtlem4_fun _ :: rg_box_ctxtlem5_fun _ :: Nil
  // Diamond function forms, in the same order as rgd_ctxtlems0.
  val rgd_ctxtlem_funs0 = rg_dia_ctxtlem1_fun _ :: rg_dia_ctxtlem2_fun _ :: rg_dia_ctxtlem4_fun _ :: rg_dia_ctxtlem5_fun _ :: Nil

  // Pairs each context lemma function with the hash used at the same position in rg_ctxtlems, 136
  // pairs in all.
  val rg_ctxtlem_funs = List(pair_hash_stratli(rgb_ctxtlem_funs0, hashval_none), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_none),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_skip), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_skip),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_abort), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_abort),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_parasg), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_parasg),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_comp), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_comp),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_exprprog), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_exprprog),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_if), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_if),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itlif), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itlif),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_while), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_while),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itlwhile), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itlwhile),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_call), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_call),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itllet), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itllet),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itlchoose), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itlchoose),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_fullitlchoose), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_fullitlchoose),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itlpor), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itlpor),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_await), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_await),
                             pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_pstar), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_pstar)).flatten

  // A box whose program is a formula program holding a plain program box over $alpha is equivalent
  // to the box over $alpha itself.
  private val parsedvalue5162 = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL [: $vl2 | $alpha]]] $Phi <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi""")
  // The same equivalence for diamonds, with $Run kept.
  private val parsedvalue5163 = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL [: $vl2 | $alpha]] \> $Phi <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi""")
  // Declared with LTLMT as the third type argument, like rg_dia_pstar0 and the or rules.
  val rg_box_exprprog_dual0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgbox exprprog dual", parsedvalue5162)
  // Diamond dual primitive rule, with the same declared type.
  val rg_dia_exprprog_dual0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgdia exprprog dual", parsedvalue5163)
  // Genrule.primrule_to_rule builds the Tlrule here, instead of the hand-written wrapper used for
  // the other rules.
  val rg_box_exprprog_dual : Tlrule[Tlseq, Tlseq] = Genrule.primrule_to_rule(rg_box_exprprog_dual0)
  // Diamond dual rule, converted the same way.
  val rg_dia_exprprog_dual : Tlrule[Tlseq, Tlseq] = Genrule.primrule_to_rule(rg_dia_exprprog_dual0)

  // Eight split rules, each renamed and tagged by r_to_nhr with a construct hash: exprprog for the
  // plain dis and dual rules, comp for both composition splits. The comp hash occurs twice per
  // modality, once for each part of the composition.
  val rg_splits : List[Tlrule[Tlseq, Tlseq]] = List(r_to_nhr(hashval_rgb_exprprog, "rgbox dis", rg_box_dis),
                                                    r_to_nhr(hashval_rgd_exprprog, "rgdia dis", rg_dia_dis),
                                                    r_to_nhr(hashval_rgb_comp,"rgbox comp dis", rg_box_comp_dis),
                                                    r_to_nhr(hashval_rgd_comp,"rgdia comp dis", rg_dia_comp_dis),
                                                    r_to_nhr(hashval_rgb_comp,"rgbox comp dis2", rg_box_comp_dis_2),
                                                    r_to_nhr(hashval_rgd_comp,"rgdia comp dis2", rg_dia_comp_dis_2),
                                                    r_to_nhr(hashval_rgb_exprprog,"rgbox exprprog dual", rg_box_exprprog_dual),
                                                    r_to_nhr(hashval_rgd_exprprog,"rgdia exprprog dual", rg_dia_exprprog_dual))

  // The same eight entries, in the same order and with the same hashes as rg_splits, but each hash
  // is paired with the state function. A new split belongs in both lists.
  val rg_split_funs:List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = List((hashval_rgb_exprprog, rg_box_dis_fun), (hashval_rgd_exprprog, rg_dia_dis_fun),
                                                       (hashval_rgb_comp, rg_box_comp_dis_fun), (hashval_rgd_comp, rg_dia_comp_dis_fun),
                                                       (hashval_rgb_comp, rg_box_comp_dis_2_fun), (hashval_rgd_comp, rg_dia_comp_dis_2_fun),
                                                       (hashval_rgb_exprprog, rg_box_exprprog_dual_fun), (hashval_rgd_exprprog, rg_dia_exprprog_dual_fun))

  // Six context splits. The exprprog dual rules have no context variant and are not listed.
  val rg_context_splits : List[Tlrule[Tlseq, Tlseq]] = List(r_to_nhr(hashval_rgb_exprprog, "rgbox dis", rg_box_ctxt_dis),
                                                            r_to_nhr(hashval_rgd_exprprog, "rgdia dis", rg_dia_ctxt_dis),
                                                            r_to_nhr(hashval_rgb_comp,"rgbox comp dis", rg_box_ctxt_comp_dis),
                                                            r_to_nhr(hashval_rgd_comp,"rgdia comp dis", rg_dia_ctxt_comp_dis),
                                                            r_to_nhr(hashval_rgb_comp,"rgbox comp dis2", rg_box_ctxt_comp_dis_2),
                                                            r_to_nhr(hashval_rgd_comp,"rgdia comp dis2", rg_dia_ctxt_comp_dis_2))

  // Function forms of rg_context_splits, in the same order and with the same hashes.
  val rg_context_split_funs:List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = List((hashval_rgb_exprprog, rg_box_ctxt_dis_fun), (hashval_rgd_exprprog, rg_dia_ctxt_dis_fun),
                                                               (hashval_rgb_comp, rg_box_ctxt_comp_dis_fun), (hashval_rgd_comp, rg_dia_ctxt_comp_dis_fun),
                                                               (hashval_rgb_comp, rg_box_ctxt_comp_dis_2_fun), (hashval_rgd_comp, rg_dia_ctxt_comp_dis_2_fun))

  // The whole rg box as a pattern, handed to sparam_marker together with $vl and $tau.
  private val parsedvalue5167 : PatExpr = Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi")

  // The right side introduces $vl and $tau, with $vl bound by all. Under \F $tau, it strengthens
  // the rely to $Rely and not $tau. Neither variable is matched on the left.
  private val parsedvalue5166 : PatExpr = Parse.parse_patexpr("    [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi\n       <-> all $vl. \\F $tau -> [: $vl2 | $Rely and not $tau, $Guar, $INV, $alpha] $Phi")

  // Its declared third type argument is written out as the thunk type that LTLMT stands for
  // elsewhere.
  val rg_box_safe0 : Primtlrule[Tlseq, Tlseq, () => Tlstate[HashMap[MVentry, Any]]] =
    OperatorFct.primr_pmlem("rgbox safe", parsedvalue5166,
                            Param.sparam_marker(parsedvalue5167, GlobalSig.vlmv, GlobalSig.taumv))

  // tests the rule once and defers its application to the returned thunk
  val rg_box_safe : Tlrule[Tlseq, Tlseq] = new Tlrule[Tlseq, Tlseq](rg_box_safe0.primr_hash, rg_box_safe0.primr_name, (state : Tlstate[Tlseq]) => {
    val rulearg = rg_box_safe0.primr_testfunc(state)
    (rg_box_safe0.primr_name, () => rg_box_safe0.primr_appfunc(state, rulearg)) :: Nil
  })

  // An empty list with the same function type as rg_extract_safes.
  val rg_extract_lives : List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  // An empty list with the same function type as rg_extract_safes_ctxt.
  val rg_extract_lives_ctxt : List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil

  // One entry: a function of a live rule and a safe rule that returns rg_box_extract_safe applied
  // to them.
  val rg_extract_safes : List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] =
    ((live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) => rg_box_extract_safe(live_f, safe_f)) :: Nil
  // The context counterpart, through rg_box_extract_safe_ctxt.
  val rg_extract_safes_ctxt : List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] =
    ((live_f : Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) => rg_box_extract_safe_ctxt(live_f, safe_f)) :: Nil

  // Function form of rg_box_lem1 for a single rule function. It goes down through rg_box_lem10,
  // applies ruf, and rebuilds with prims_upfun. With no options list there is no empty check: ruf
  // returns one state and the up step runs at once.
  def rg_box_lem1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_lem10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_box_lem10.prims_upfun(state, mt, rulestate)
      upstate
    }

  // pstrat is built once, when this method is called, and reused for every state the returned
  // function receives. It is the List(1)-prefixed form of rg_box_lem10.
  def rg_box_ctxtlem1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), rg_box_lem10)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of rg_dia_lem1, through rg_dia_lem10.
  def rg_dia_lem1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_lem10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_dia_lem10.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Builds the List(1)-prefixed primitive strategy once and then wraps ruf like the unprefixed
  // form.
  def rg_dia_ctxtlem1_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), rg_dia_lem10)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of rg_box_lem2, through rg_box_lem20.
  def rg_box_lem2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_lem20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_box_lem20.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Prefixed form with List(2), matching rg_box_ctxtlem2.
  def rg_box_ctxtlem2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(2), rg_box_lem20)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of rg_dia_lem2.
  def rg_dia_lem2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_lem20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_dia_lem20.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Prefixed form with List(2), matching rg_dia_ctxtlem2.
  def rg_dia_ctxtlem2_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(2), rg_dia_lem20)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of rg_box_lem4.
  def rg_box_lem4_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_lem40.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_box_lem40.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Its pstrat has the same construction as the val rg_box_ctxtprimlem4.
  def rg_box_ctxtlem4_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(4), rg_box_lem40)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of rg_dia_lem4.
  def rg_dia_lem4_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_lem40.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_dia_lem40.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Its pstrat has the same construction as the val rg_dia_ctxtprimlem4.
  def rg_dia_ctxtlem4_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(4), rg_dia_lem40)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of rg_box_lem5, with the last-guarded premise.
  def rg_box_lem5_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_lem50.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_box_lem50.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Prefixed form with List(5), matching rg_box_ctxtlem5.
  def rg_box_ctxtlem5_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(5), rg_box_lem50)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of rg_dia_lem5.
  def rg_dia_lem5_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_lem50.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_dia_lem50.prims_upfun(state, mt, rulestate)
      upstate
    }

  // The lemmas of the last choose, or and star rules: those of RGchoose and RGwhilepstar without
  // exception specifications.
  private val parsedvalue1216 = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, choose $vl with $phi in $alpha ifnone $beta] $Phi <-> true)""")
  // Diamond form: under last, the full choose diamond is equivalent to true.
  private val parsedvalue1716 = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $phi in $alpha ifnone $beta \> $Phi <-> true)""")
  // or*: the box over a choice between two programs becomes the conjunction of the boxes over each
  // alternative.
  private val parsedvalue5148 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $alpha or* $beta] $Phi
                           <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi and [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi""")
  // Diamond or*: the conjunction of both diamonds.
  private val parsedvalue5149 = Parse.parse_patexpr("""   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or* $beta \> $Phi
                           <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi""")
  // Plain or, with the same right side as or*.
  private val parsedvalue1148 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $alpha or $beta] $Phi
                           <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi and [: $vl2 | $Rely, $Guar, $INV, $beta] $Phi""")
  // Diamond plain or.
  private val parsedvalue1149 = Parse.parse_patexpr("""   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or $beta \> $Phi
                           <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> $Phi""")
  // Under last, the or box is equivalent to true.
  private val parsedvalue4116 = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, $alpha or $beta] $Phi <-> true)""")
  // Under last, the or diamond is equivalent to true.
  private val parsedvalue3116 = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or $beta \> $Phi <-> true)""")
  // star unfolds once. One conjunct has a first iteration that must not be last, followed by the
  // star again; the other, last -> $Phi, covers ending immediately.
  private val parsedvalue5152 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, {$alpha} star] $Phi
                <->    [: $vl2 | $Rely, $Guar, $INV, [PL [: $vl2 | $alpha] and not last]; {$alpha} star] $Phi
                    and (last -> $Phi)""")
  // Diamond star, unfolded the same way.
  private val parsedvalue5153 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, {$alpha} star \> $Phi
                <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL [: $vl2 | $alpha] and not last]; {$alpha} star \> $Phi
                   and (last -> $Phi)""")
  // Built here, but among the code shown it is used only by rg_dia_pstar_fun.
  val rg_dia_pstar0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgdia pstar", parsedvalue5153)
  // Forwards to RgboxdiaLemmas. Because these are defs, every use reads that object's member anew,
  // and no val in this object reads them during initialization.
  def rg_box_awt0 = RgboxdiaLemmas.rg_box_awt0
  def rg_dia_awt0 = RgboxdiaLemmas.rg_dia_awt0
  // Last-case await rule, forwarded.
  def rg_box_last_awt0 = RgboxdiaLemmas.rg_box_last_awt0
  def rg_dia_last_awt0 = RgboxdiaLemmas.rg_dia_last_awt0
  // Program-to-formula dual rules, forwarded and used by the progexpr _fun methods.
  def rg_box_progexpr_dual0 = RgboxdiaLemmas.rg_box_progexpr_dual0
  def rg_dia_progexpr_dual0 = RgboxdiaLemmas.rg_dia_progexpr_dual0
  // Atomic program rules, forwarded and used by prg_rgbox_atomic_fun and prg_rgdia_atomic_fun.
  def prg_rgbox_atomic_ptl_rule = RgboxdiaLemmas.prg_rgbox_atomic_ptl_rule
  def prg_rgdia_atomic_ptl_rule = RgboxdiaLemmas.prg_rgdia_atomic_ptl_rule

  // Last-case full choose rule, built with prop_primmlem_pre.
  val rg_box_last_fullchs0 = prop_primmlem_pre("rgbox last choose", parsedvalue1216)
  // Diamond last-case full choose rule.
  val rg_dia_last_fullchs0 = prop_primmlem_pre("rgdia last fullchs", parsedvalue1716)

  //por and pstar
  val rg_box_itlpor0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rg box or*", parsedvalue5148)
  // Diamond or* rule.
  val rg_dia_itlpor0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgdia or*", parsedvalue5149)
  // Box plain or rule.
  val rg_box_por0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rg box or", parsedvalue1148)
  // Diamond plain or rule.
  val rg_dia_por0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgdia or", parsedvalue1149)
  // Last-case or rule for the box.
  val rg_box_last_por0 = prop_primmlem_pre("rgbox last por", parsedvalue4116)
  // Last-case or rule for the diamond, built from parsedvalue3116.
  val rg_dia_last_por0 = prop_primmlem_pre("rgbox last por", parsedvalue3116)
  // Box star rule. Like rg_dia_pstar0, it is declared after the parsed pattern it reads.
  val rg_box_pstar0 : Primtlrule[Tlseq, Tlseq, Param.LTLMT] = primr_mlem("rgbox pstar", parsedvalue5152)

  // applies ruf below the path prefix 5 of rg_dia_lem50 and folds the result back
  def rg_dia_ctxtlem5_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(5), rg_dia_lem50)
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of rg_box_comp_lem. It has no path prefix and no hash, since only the state
  // function is returned.
  def rg_box_comp_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_box_comp_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_box_comp_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of rg_dia_comp_lem.
  def rg_dia_comp_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    (state : Tlstate[Tlseq]) => {
      val (downstate, mt) = rg_dia_comp_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = rg_dia_comp_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Tests and applies rg_dia_assoc0 in one call. Unlike rg_dia_assoc there is no thunk, so the
  // rewritten state is produced immediately.
  def rg_dia_assoc_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_assoc0.primr_testfunc(state)
    val rulestate = rg_dia_assoc0.primr_appfunc(state, rulearg)
    rulestate
  }
  // rfun_plus over rg_dia_assoc_fun: the function counterpart of rg_dia_max_assoc.
  def rg_dia_max_assoc_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_plus(rg_dia_assoc_fun)(x0)
  // Box counterpart of rg_dia_assoc_fun.
  def rg_box_assoc_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_assoc0.primr_testfunc(state)
    val rulestate = rg_box_assoc0.primr_appfunc(state, rulearg)
    rulestate
  }
  // rfun_plus over rg_box_assoc_fun: the function counterpart of rg_box_max_assoc.
  def rg_box_max_assoc_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_plus(rg_box_assoc_fun)(x0)

  // Leaves a formula unchanged when tl_condp holds for it; otherwise it wraps the formula with
  // ExprConstrs.mkpall.
  def param_pall_app(phi : Expr): Expr = {
    if (phi.tl_condp) phi else ExprConstrs.mkpall(phi)
  }

  // Parameter that fills mphi0 from the match of mphi through param_pall_app.
  def sparam_pall(mphi : PatExpr, mphi0 : PatExpr) =
    Param.mksparam_app(mphi, mphi0, param_pall_app)

  // Returns the pair (prime_plfma, dprime_plfma) of the invariant. sparam_invpd binds them to
  // $INVp and $INVd, in that order.
  def param_invpd_app(phi : Expr) : (Expr, Expr) =
    (phi.prime_plfma, phi.dprime_plfma)

  // The parameter used by the expand, tau, step, assign, skip, pblocked and abort rules. inv is
  // the matched invariant, and the pattern pair (invp, invd) receives the two results of
  // param_invpd_app, the first to invp and the second to invd.
  def sparam_invpd(inv : PatExpr, invp : PatExpr, invd : PatExpr) =
    Param.mksparam_app(inv, PatPair.toPatPair((invp, invd)), param_invpd_app)

  /*****************************************************/
  //Ausdrücke erweitern
  def rg_dia_expand_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Tests and applies the diamond expansion at once; $INVp and $INVd are produced through
    // sparam_invpd.
    val rulearg = rg_dia_expand0.primr_testfunc(state)
    val rulestate = rg_dia_expand0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Tests and applies the box expansion at once.
  def rg_box_expand_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_expand0.primr_testfunc(state)
    val rulestate = rg_box_expand0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Tests and applies rg_dia_to_box0, giving the box plus the end condition.
  def rg_dia_to_box_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_to_box0.primr_testfunc(state)
    val rulestate = rg_dia_to_box0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //Distributivität von Operatoren über Programmkonstrukte
  def rg_dia_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Listed in rg_split_funs under hashval_rgd_exprprog.
    val rulearg = rg_dia_dis0.primr_testfunc(state)
    val rulestate = rg_dia_dis0.primr_appfunc(state, rulearg)
    rulestate
  }
  // rfun_path_starts_with with 4: the function counterpart of rg_dia_ctxt_dis.
  def rg_dia_ctxt_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_path_starts_with(rg_dia_dis_fun, 4)(x0)
  // Listed in rg_split_funs under hashval_rgb_exprprog.
  def rg_box_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_dis0.primr_testfunc(state)
    val rulestate = rg_box_dis0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Index 4, the counterpart of rg_box_ctxt_dis.
  def rg_box_ctxt_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_path_starts_with(rg_box_dis_fun, 4)(x0)
  // Listed in rg_split_funs under hashval_rgd_comp.
  def rg_dia_comp_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_dis0.primr_testfunc(state)
    val rulestate = rg_dia_comp_dis0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Prefix List(4, 0), the counterpart of rg_dia_ctxt_comp_dis.
  def rg_dia_ctxt_comp_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_path_starts_with_prefix(rg_dia_comp_dis_fun, List(4, 0))(x0)
  // Listed in rg_split_funs under hashval_rgb_comp.
  def rg_box_comp_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_dis0.primr_testfunc(state)
    val rulestate = rg_box_comp_dis0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Prefix List(4, 0), the counterpart of rg_box_ctxt_comp_dis.
  def rg_box_ctxt_comp_dis_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_path_starts_with_prefix(rg_box_comp_dis_fun, List(4, 0))(x0)
  // The second-part split, listed in rg_split_funs under hashval_rgd_comp.
  def rg_dia_comp_dis_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_dis_20.primr_testfunc(state)
    val rulestate = rg_dia_comp_dis_20.primr_appfunc(state, rulearg)
    rulestate
  }
  // Prefix List(4, 1), where the disjunction follows $beta.
  def rg_dia_ctxt_comp_dis_2_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_path_starts_with_prefix(rg_dia_comp_dis_2_fun, List(4, 1))(x0)
  // The second-part box split, listed in rg_split_funs under hashval_rgb_comp.
  def rg_box_comp_dis_2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_dis_20.primr_testfunc(state)
    val rulestate = rg_box_comp_dis_20.primr_appfunc(state, rulearg)
    rulestate
  }
  // Prefix List(4, 1), the counterpart of rg_box_ctxt_comp_dis_2.
  def rg_box_ctxt_comp_dis_2_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    rfun_path_starts_with_prefix(rg_box_comp_dis_2_fun, List(4, 1))(x0)

  /*****************************************************/
  //Existenzquantor auf einer Prozeßebene
  def rg_dia_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Tests and applies the diamond existential rule, with $vl0 and $Phi0 supplied by
    // sparam_quant.
    val rulearg = rg_dia_ex0.primr_testfunc(state)
    val rulestate = rg_dia_ex0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Box existential rule, applied at once.
  def rg_box_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_ex0.primr_testfunc(state)
    val rulestate = rg_box_ex0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Composed diamond existential rule, applied at once.
  def rg_dia_comp_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_ex0.primr_testfunc(state)
    val rulestate = rg_dia_comp_ex0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Composed box existential rule, applied at once.
  def rg_box_comp_ex_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_ex0.primr_testfunc(state)
    val rulestate = rg_box_comp_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //atomare Programme
  def rg_dia_tau_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Diamond rule for [PL $tau], applied at once.
    val rulearg = rg_dia_tau0.primr_testfunc(state)
    val rulestate = rg_dia_tau0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Box rule for [PL $tau], applied at once.
  def rg_box_tau_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_tau0.primr_testfunc(state)
    val rulestate = rg_box_tau0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //Konsequenzrelation
  def rg_dia_con1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Turns a leading conjunct of the diamond's formula program into a hypothesis.
    val rulearg = rg_dia_con10.primr_testfunc(state)
    val rulestate = rg_dia_con10.primr_appfunc(state, rulearg)
    rulestate
  }
  // Turns a trailing conjunct into a hypothesis.
  def rg_dia_con2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_con20.primr_testfunc(state)
    val rulestate = rg_dia_con20.primr_appfunc(state, rulearg)
    rulestate
  }
  // Box form of the leading-conjunct rule.
  def rg_box_con1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_con10.primr_testfunc(state)
    val rulestate = rg_box_con10.primr_appfunc(state, rulearg)
    rulestate
  }
  // Box form of the trailing-conjunct rule.
  def rg_box_con2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_con20.primr_testfunc(state)
    val rulestate = rg_box_con20.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //Programme, last-Aussagen
  def rg_dia_last_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Reduces a diamond over [PL last] to last -> $Phi.
    val rulearg = rg_dia_last0.primr_testfunc(state)
    val rulestate = rg_dia_last0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Reduces a box over [PL last] to last -> $Phi.
  def rg_box_last_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last0.primr_testfunc(state)
    val rulestate = rg_box_last0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
   //false
  def rg_box_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Replaces a box over [PL false] by true.
    val rulearg = rg_box_false0.primr_testfunc(state)
    val rulestate = rg_box_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Replaces a diamond over [PL false] by true.
  def rg_dia_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_false0.primr_testfunc(state)
    val rulestate = rg_dia_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Replaces the box over [PL false]; $beta by true.
  def rg_box_comp_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_false0.primr_testfunc(state)
    val rulestate = rg_box_comp_false0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Replaces the diamond over [PL false]; $beta by true.
  def rg_dia_comp_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_false0.primr_testfunc(state)
    val rulestate = rg_dia_comp_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //Bedingte Kompositionen und Schritte
  def rg_box_lastdnf_comp_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // lastdnf composition rule with the plain $tau0 and $blck0 hypothesis.
    val rulearg = rg_box_lastdnf_comp_h10.primr_testfunc(state)
    val rulestate = rg_box_lastdnf_comp_h10.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond form, with the plain hypothesis.
  def rg_dia_lastdnf_comp_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_lastdnf_comp_h10.primr_testfunc(state)
    val rulestate = rg_dia_lastdnf_comp_h10.primr_appfunc(state, rulearg)
    rulestate
  }
  // lastdnf composition rule with the tl-dnf-wrapped hypothesis.
  def rg_box_lastdnf_comp_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_lastdnf_comp_h20.primr_testfunc(state)
    val rulestate = rg_box_lastdnf_comp_h20.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond form, with the wrapped hypothesis.
  def rg_dia_lastdnf_comp_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_lastdnf_comp_h20.primr_testfunc(state)
    val rulestate = rg_dia_lastdnf_comp_h20.primr_appfunc(state, rulearg)
    rulestate
  }
  // Step-last rule, with not last and a bare \X.
  def rg_box_comp_step_last_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_step_last_h10.primr_testfunc(state)
    val rulestate = rg_box_comp_step_last_h10.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond step-last rule.
  def rg_dia_comp_step_last_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_step_last_h10.primr_testfunc(state)
    val rulestate = rg_dia_comp_step_last_h10.primr_appfunc(state, rulearg)
    rulestate
  }
  // Step-last rule in tl-dnf-wrapped form.
  def rg_box_comp_step_last_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_step_last_h20.primr_testfunc(state)
    val rulestate = rg_box_comp_step_last_h20.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond tl-dnf-wrapped step-last rule.
  def rg_dia_comp_step_last_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_step_last_h20.primr_testfunc(state)
    val rulestate = rg_dia_comp_step_last_h20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Step rule that continues with [PL $Phi0]; $beta.
  def rg_box_comp_step_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_step_h10.primr_testfunc(state)
    val rulestate = rg_box_comp_step_h10.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond step rule.
  def rg_dia_comp_step_h1_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_step_h10.primr_testfunc(state)
    val rulestate = rg_dia_comp_step_h10.primr_appfunc(state, rulearg)
    rulestate
  }
  // tl-dnf-wrapped step rule.
  def rg_box_comp_step_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_step_h20.primr_testfunc(state)
    val rulestate = rg_box_comp_step_h20.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond tl-dnf-wrapped step rule.
  def rg_dia_comp_step_h2_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_step_h20.primr_testfunc(state)
    val rulestate = rg_dia_comp_step_h20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Splits a weak-next first part into its last case and its \X case.
  def rg_box_comp_wstep_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_comp_wstep_h0.primr_testfunc(state)
    val rulestate = rg_box_comp_wstep_h0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond weak-next split.
  def rg_dia_comp_wstep_h_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_comp_wstep_h0.primr_testfunc(state)
    val rulestate = rg_dia_comp_wstep_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //Zuweisung
  def rg_box_assign_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Assignment rule; $tau0 comes from prg_asg_sparam.
    val rulearg = rg_box_assign0.primr_testfunc(state)
    val rulestate = rg_box_assign0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond assignment rule.
  def rg_dia_assign_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_assign0.primr_testfunc(state)
    val rulestate = rg_dia_assign0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Split assignment rule, with the guarantee as its own conjunct.
  def rg_box_assign_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_assign_split0.primr_testfunc(state)
    val rulestate = rg_box_assign_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond split assignment rule.
  def rg_dia_assign_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_assign_split0.primr_testfunc(state)
    val rulestate = rg_dia_assign_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case assignment rule for the box.
  def rg_box_last_assign_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_assign0.primr_testfunc(state)
    val rulestate = rg_box_last_assign0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case assignment rule for the diamond.
  def rg_dia_last_assign_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_assign0.primr_testfunc(state)
    val rulestate = rg_dia_last_assign0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //skip
  def rg_box_skip_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // skip rule; $tau0 comes from sparam_eqlist.
    val rulearg = rg_box_skip0.primr_testfunc(state)
    val rulestate = rg_box_skip0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond skip rule.
  def rg_dia_skip_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_skip0.primr_testfunc(state)
    val rulestate = rg_dia_skip0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Split skip rule.
  def rg_box_skip_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_skip_split0.primr_testfunc(state)
    val rulestate = rg_box_skip_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond split skip rule.
  def rg_dia_skip_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_skip_split0.primr_testfunc(state)
    val rulestate = rg_dia_skip_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case skip rule for the box.
  def rg_box_last_skip_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_skip0.primr_testfunc(state)
    val rulestate = rg_box_last_skip0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case skip rule for the diamond.
  def rg_dia_last_skip_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_skip0.primr_testfunc(state)
    val rulestate = rg_dia_last_skip0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //pblocked
  def rg_box_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // pblocked rule, with blocked in the step condition.
    val rulearg = rg_box_pblocked0.primr_testfunc(state)
    val rulestate = rg_box_pblocked0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond pblocked rule.
  def rg_dia_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_pblocked0.primr_testfunc(state)
    val rulestate = rg_dia_pblocked0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Split pblocked rule.
  def rg_box_pblocked_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_pblocked_split0.primr_testfunc(state)
    val rulestate = rg_box_pblocked_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond split pblocked rule.
  def rg_dia_pblocked_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_pblocked_split0.primr_testfunc(state)
    val rulestate = rg_dia_pblocked_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case pblocked rule for the box.
  def rg_box_last_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_pblocked0.primr_testfunc(state)
    val rulestate = rg_box_last_pblocked0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case pblocked rule for the diamond.
  def rg_dia_last_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_pblocked0.primr_testfunc(state)
    val rulestate = rg_dia_last_pblocked0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //abort
  def rg_box_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Unfolds the abort box by one step.
    val rulearg = rg_box_abort0.primr_testfunc(state)
    val rulestate = rg_box_abort0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Split unfolding of the abort box.
  def rg_box_abort_split_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_abort_split0.primr_testfunc(state)
    val rulestate = rg_box_abort_split0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Replaces the abort diamond by the negated plain program box.
  def rg_dia_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_abort0.primr_testfunc(state)
    val rulestate = rg_dia_abort0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case abort rule for the box.
  def rg_box_last_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_abort0.primr_testfunc(state)
    val rulestate = rg_box_last_abort0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case abort rule for the diamond, through rg_dia_last_abort0.
  def rg_dia_last_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_abort0.primr_testfunc(state)
    val rulestate = rg_dia_last_abort0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //if
  def rg_box_if_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // if rule, with skip before the branch.
    val rulearg = rg_box_if0.primr_testfunc(state)
    val rulestate = rg_box_if0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond if rule.
  def rg_dia_if_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_if0.primr_testfunc(state)
    val rulestate = rg_dia_if0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case if rule for the box.
  def rg_box_last_if_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_if0.primr_testfunc(state)
    val rulestate = rg_box_last_if0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case if rule for the diamond.
  def rg_dia_last_if_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_if0.primr_testfunc(state)
    val rulestate = rg_dia_last_if0.primr_appfunc(state, rulearg)
    rulestate
  }
  // if* rule, without skip.
  def rg_box_itlif_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_itlif0.primr_testfunc(state)
    val rulestate = rg_box_itlif0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond if* rule.
  def rg_dia_itlif_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_itlif0.primr_testfunc(state)
    val rulestate = rg_dia_itlif0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //while
  def rg_box_whl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // while unfolding rule.
    val rulearg = rg_box_whl0.primr_testfunc(state)
    val rulestate = rg_box_whl0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond while unfolding rule.
  def rg_dia_whl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_whl0.primr_testfunc(state)
    val rulestate = rg_dia_whl0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case while rule for the box.
  def rg_box_last_whl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_whl0.primr_testfunc(state)
    val rulestate = rg_box_last_whl0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case while rule for the diamond.
  def rg_dia_last_whl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_whl0.primr_testfunc(state)
    val rulestate = rg_dia_last_whl0.primr_appfunc(state, rulearg)
    rulestate
  }
  // while* unfolding rule.
  def rg_box_itlwhl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_itlwhl0.primr_testfunc(state)
    val rulestate = rg_box_itlwhl0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond while* unfolding rule.
  def rg_dia_itlwhl_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_itlwhl0.primr_testfunc(state)
    val rulestate = rg_dia_itlwhl0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //let+chs
  def rg_box_itllet_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // let* rule, with the variables filled by sparam_anylet.
    val rulearg = rg_box_itllet0.primr_testfunc(state)
    val rulestate = rg_box_itllet0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond let* rule.
  def rg_dia_itllet_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_itllet0.primr_testfunc(state)
    val rulestate = rg_dia_itllet0.primr_appfunc(state, rulearg)
    rulestate
  }
  // let rule, with skip before $beta.
  def rg_box_let_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_let0.primr_testfunc(state)
    val rulestate = rg_box_let0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond let rule.
  def rg_dia_let_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_let0.primr_testfunc(state)
    val rulestate = rg_dia_let0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case let rule for the box.
  def rg_box_last_let_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_let0.primr_testfunc(state)
    val rulestate = rg_box_last_let0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case let rule for the diamond.
  def rg_dia_last_let_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_let0.primr_testfunc(state)
    val rulestate = rg_dia_last_let0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Full choose* rule, including the ifnone conjunct.
  def rg_box_fullitlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_fullitlchs0.primr_testfunc(state)
    val rulestate = rg_box_fullitlchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond full choose* rule.
  def rg_dia_fullitlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_fullitlchs0.primr_testfunc(state)
    val rulestate = rg_dia_fullitlchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  // choose* rule without ifnone.
  def rg_box_itlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_itlchs0.primr_testfunc(state)
    val rulestate = rg_box_itlchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond choose* rule, with the existence conjunct.
  def rg_dia_itlchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_itlchs0.primr_testfunc(state)
    val rulestate = rg_dia_itlchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Full choose rule, with skip steps.
  def rg_box_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_fullchs0.primr_testfunc(state)
    val rulestate = rg_box_fullchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond full choose rule.
  def rg_dia_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_fullchs0.primr_testfunc(state)
    val rulestate = rg_dia_fullchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  // choose rule without ifnone.
  def rg_box_chs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_chs0.primr_testfunc(state)
    val rulestate = rg_box_chs0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond choose rule without ifnone; this is the only function form for rg_dia_chs0.
  def rg_dia_chs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_chs0.primr_testfunc(state)
    val rulestate = rg_dia_chs0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case full choose rule for the box.
  def rg_box_last_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_fullchs0.primr_testfunc(state)
    val rulestate = rg_box_last_fullchs0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case full choose rule for the diamond.
  def rg_dia_last_fullchs_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_fullchs0.primr_testfunc(state)
    val rulestate = rg_dia_last_fullchs0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  //por+pstar
  def rg_box_itlpor_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // or* rule, splitting into two boxes.
    val rulearg = rg_box_itlpor0.primr_testfunc(state)
    val rulestate = rg_box_itlpor0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond or* rule.
  def rg_dia_itlpor_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_itlpor0.primr_testfunc(state)
    val rulestate = rg_dia_itlpor0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Plain or rule.
  def rg_box_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_por0.primr_testfunc(state)
    val rulestate = rg_box_por0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond plain or rule.
  def rg_dia_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_por0.primr_testfunc(state)
    val rulestate = rg_dia_por0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case or rule for the box.
  def rg_box_last_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_por0.primr_testfunc(state)
    val rulestate = rg_box_last_por0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case or rule for the diamond.
  def rg_dia_last_por_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_por0.primr_testfunc(state)
    val rulestate = rg_dia_last_por0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Unfolds the star box once.
  def rg_box_pstar_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_pstar0.primr_testfunc(state)
    val rulestate = rg_box_pstar0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Unfolds the star diamond once.
  def rg_dia_pstar_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_pstar0.primr_testfunc(state)
    val rulestate = rg_dia_pstar0.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
    //await
  def rg_box_awt_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Await rule, read through the rg_box_awt0 forwarder each time it is called.
    val rulearg = rg_box_awt0.primr_testfunc(state)
    val rulestate = rg_box_awt0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond await rule, through its forwarder.
  def rg_dia_awt_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_awt0.primr_testfunc(state)
    val rulestate = rg_dia_awt0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case await rule for the box.
  def rg_box_last_awt_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_last_awt0.primr_testfunc(state)
    val rulestate = rg_box_last_awt0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Last-case await rule for the diamond.
  def rg_dia_last_awt_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_last_awt0.primr_testfunc(state)
    val rulestate = rg_dia_last_awt0.primr_appfunc(state, rulearg)
    rulestate
  }

 /*****************************************************/
 // program - formula
  def rg_box_exprprog_dual_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Removes a plain program box nested in a formula program; listed in rg_split_funs under
    // hashval_rgb_exprprog.
    val rulearg = rg_box_exprprog_dual0.primr_testfunc(state)
    val rulestate = rg_box_exprprog_dual0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond dual, listed in rg_split_funs under hashval_rgd_exprprog.
  def rg_dia_exprprog_dual_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_exprprog_dual0.primr_testfunc(state)
    val rulestate = rg_dia_exprprog_dual0.primr_appfunc(state, rulearg)
    rulestate
  }
  // The reverse dual from RgboxdiaLemmas, applied at once.
  def rg_box_progexpr_dual_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_box_progexpr_dual0.primr_testfunc(state)
    val rulestate = rg_box_progexpr_dual0.primr_appfunc(state, rulearg)
    rulestate
  }
  // Diamond reverse dual from RgboxdiaLemmas.
  def rg_dia_progexpr_dual_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = rg_dia_progexpr_dual0.primr_testfunc(state)
    val rulestate = rg_dia_progexpr_dual0.primr_appfunc(state, rulearg)
    rulestate
  }

 /*****************************************************/
 // programs are atomic
  def prg_rgbox_atomic_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Applies the atomic program rule for boxes from RgboxdiaLemmas.
    val rulearg = prg_rgbox_atomic_ptl_rule.primr_testfunc(state)
    val rulestate = prg_rgbox_atomic_ptl_rule.primr_appfunc(state, rulearg)
    rulestate
  }

  // Applies the atomic program rule for diamonds.
  def prg_rgdia_atomic_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = prg_rgdia_atomic_ptl_rule.primr_testfunc(state)
    val rulestate = prg_rgdia_atomic_ptl_rule.primr_appfunc(state, rulearg)
    rulestate
  }

  /*****************************************************/
  def set_hash_stratli[A, B](li : List[Strategy[A,B]], hashval : Hashval) : List[Strategy[A,B]] =
    // Maps s_set_hash over the list, keeping its order and length. For example, two strategies and
    // hashval_rgb_skip give the same two strategies tagged with hashval_rgb_skip.
    li.map(StrategyFct.s_set_hash(hashval, _))

  // Puts the hash first: List(f, g) with h gives List((h, f), (h, g)), which is the shape of
  // rg_lem_funs and rg_ctxtlem_funs.
  def pair_hash_stratli[A, B](li : List[A], hashval : B) : List[(B, A)] =
    li.map((hashval, _))

  /*****************************************************/
  // safe
  def rg_box_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    // Function form of rg_box_safe. The $vl and $tau of its right side come from sparam_marker.
    val rulearg = rg_box_safe0.primr_testfunc(state)
    val rulestate = rg_box_safe0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Returns rg_box_safe renamed through r_set_name to "rgbox extract safe".
  def rg_box_extract_safe[A, B](live_f : A, safe_f : B) : Tlrule[Tlseq, Tlseq] =
    r_set_name("rgbox extract safe", rg_box_safe)

  // Context form: rg_box_safe is passed through r_path_empty before it is renamed.
  def rg_box_extract_safe_ctxt[A, B](live_f : A, safe_f : B) : Tlrule[Tlseq, Tlseq] =
    r_set_name("rgbox extract safe ctxt", r_path_empty(rg_box_safe))
}
