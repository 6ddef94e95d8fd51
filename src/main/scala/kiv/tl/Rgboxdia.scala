package kiv.tl
import kiv.util._
import Hashval._
import Basicfuns.fail

import kiv.parser._
import StrategyFct._
import Genrule._
import OperatorFct._
import kiv.signature.GlobalSig

/* -------------------------------------------
 * tl/rgboxdia: rules and strategies for rely-guarantee logic.
 * ------------------------------------------- */

object Rgboxdia {

    /**
     * Rely strengthening: if $Phi2 implies $Phi1 wherever not last holds, a box proved under rely
     * $Phi1 also holds under $Phi2.
     */
    val rg_box_lem10: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgbox lem1",
 		Parse.parse_patexpr("""   \G (not last -> ($Phi2 -> $Phi1))
             -> (   [: $vl2 | $Phi1, $Guar, $INV, $alpha ] $Phi
                 -> [: $vl2 | $Phi2, $Guar, $INV, $alpha ] $Phi )""")))

    /**
     * Wraps lem1 as a strategy. The lemma's downfun runs first and its match data mt is kept. The
     * inner rule then runs on the reduced state. Each of its options keeps its label but gets a
     * continuation that finishes the inner step and then lifts the result back through upfun. If
     * the inner rule offers no option, the strategy throws fail instead of returning an empty
     * list.
     */
    val rg_box_lem1: Strategy[Tlseq,Tlseq] = new Strategy(hashval_none, rule => r_make("",
                 state => { val (downstate,mt) = rg_box_lem10.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    // upfun gets the original state and mt, not downstate, because
                        		    // it rebuilds the goal around the inner result.
                        		    val upstate = rg_box_lem10.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail },
                               hashval_none))

    /**
     * Restricted to paths starting with 1. The lem2, lem4 and lem5 context strategies use 2, 4 and
     * 5, and the prefix is the only thing that tells them apart.
     */
    val rg_box_ctxtlem1: Strategy[Tlseq,Tlseq] = s_path_prefix(List(1), rg_box_lem1)

    val rg_dia_lem10: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgdia lem1",
 		Parse.parse_patexpr("""   \G (not last -> ($Phi2 -> $Phi1))
             -> (   \<: $vl2 | $Phi1, $Guar, $INV, $Run, $alpha \> $Phi
                 -> \<: $vl2 | $Phi2, $Guar, $INV, $Run, $alpha \> $Phi )""")))

    val rg_dia_lem1: Strategy[Tlseq,Tlseq] = new Strategy(hashval_none, rule => r_make("",
                 state => {  val (downstate,mt) = rg_dia_lem10.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_dia_lem10.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail},
                              hashval_none))

    val rg_dia_ctxtlem1: Strategy[Tlseq,Tlseq] = s_path_prefix(List(1), rg_dia_lem1)

    /**
     * Guarantee weakening: the step implication runs from the proved guarantee $Phi1 to $Phi2, the
     * opposite direction to lem1.
     */
    val rg_box_lem20: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgbox lem2",
 		Parse.parse_patexpr("""   \G (not last -> ($Phi1 -> $Phi2))
             -> (   [: $vl2 | $Rely, $Phi1, $INV, $alpha ] $Phi
                 -> [: $vl2 | $Rely, $Phi2, $INV, $alpha ] $Phi )""")))

    val rg_box_lem2: Strategy[Tlseq,Tlseq] = new Strategy(hashval_none, rule => r_make("",
                 state => { val (downstate,mt) = rg_box_lem20.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_box_lem20.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail },
                               hashval_none))

    val rg_box_ctxtlem2: Strategy[Tlseq,Tlseq] = s_path_prefix(List(2), rg_box_lem2)

    val rg_dia_lem20: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("dia lem2",
 		Parse.parse_patexpr("""   \G (not last -> ($Phi1 -> $Phi2))
             -> (   \<: $vl2 | $Rely, $Phi1, $INV, $Run, $alpha \> $Phi
                 -> \<: $vl2 | $Rely, $Phi2, $INV, $Run, $alpha \> $Phi )""")))

    val rg_dia_lem2: Strategy[Tlseq,Tlseq] = new Strategy(hashval_none, rule => r_make("",
                 state => {  val (downstate,mt) = rg_dia_lem20.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_dia_lem20.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail},
                              hashval_none))

    val rg_dia_ctxtlem2: Strategy[Tlseq,Tlseq] = s_path_prefix(List(2), rg_dia_lem2)

    /**
     * The premise compares the plain programs from $alpha2 to $alpha1, while the conclusion moves
     * the property from $alpha1 to $alpha2.
     */
    val rg_box_lem40: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("box lem4",
 		Parse.parse_patexpr("""   ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])
             -> (   [: $vl2 | $Rely, $Guar, $INV, $alpha1 ] $Phi
                 -> [: $vl2 | $Rely, $Guar, $INV, $alpha2 ] $Phi )""")))

    val rg_box_lem4: Strategy[Tlseq,Tlseq] = new Strategy(hashval_none, rule => r_make("",
                 state => {  val (downstate,mt) = rg_box_lem40.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_box_lem40.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail},
                              hashval_none))

    val rg_box_ctxtlem4: Strategy[Tlseq,Tlseq] = s_path_prefix(List(4), rg_box_lem4)
    /**
     * Primstrategy form of the same path-restricted lemma, for callers that compose Primstrategies
     * rather than Strategies.
     */
    val rg_box_ctxtprimlem4: Primstrategy[Tlseq,Tlseq] = prims_path_prefix(List(4), rg_box_lem40)

    val rg_dia_lem40: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("dia lem4",
 		Parse.parse_patexpr("""   ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])
             -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1 \> $Phi
                 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2 \> $Phi )""")))

    val rg_dia_lem4: Strategy[Tlseq,Tlseq] = new Strategy(hashval_none, rule => r_make("",
                 state => {  val (downstate,mt) = rg_dia_lem40.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_dia_lem40.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail},
                              hashval_none))

    val rg_dia_ctxtlem4: Strategy[Tlseq,Tlseq] = s_path_prefix(List(4), rg_dia_lem4)
    val rg_dia_ctxtprimlem4: Primstrategy[Tlseq,Tlseq] = prims_path_prefix(List(4), rg_dia_lem40)

    /**
     * Postcondition weakening; the implication is required only where last holds.
     */
    val rg_box_lem50: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgbox lem5",
 		Parse.parse_patexpr("""   \G (last -> ($Phi1 -> $Phi2))
             -> (   [: $vl2 | $Rely, $Guar, $INV, $alpha ] $Phi1
                 -> [: $vl2 | $Rely, $Guar, $INV, $alpha ] $Phi2 )""")))

    val rg_box_lem5: Strategy[Tlseq,Tlseq] = new Strategy(hashval_none, rule => r_make("",
                 state => {  val (downstate,mt) = rg_box_lem50.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_box_lem50.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail},
                              hashval_none))

    val rg_box_ctxtlem5: Strategy[Tlseq,Tlseq] = s_path_prefix(List(5), rg_box_lem5)

    val rg_dia_lem50: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgdia lem5",
 		Parse.parse_patexpr("""   \G (last -> ($Phi2 -> $Phi1))
             -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi1
                 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi2 )""")))

    val rg_dia_lem5: Strategy[Tlseq,Tlseq] = new Strategy(hashval_none, rule => r_make("",
                 state => {  val (downstate,mt) = rg_dia_lem50.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_dia_lem50.prims_upfun(state, mt, rulestate);
                                            upstate }  )

                               else throw fail},
                              hashval_none))

    val rg_dia_ctxtlem5: Strategy[Tlseq,Tlseq] = s_path_prefix(List(5), rg_dia_lem5)

    /**
     * Like lem4, but only the first part of a sequence $alpha1; $beta is replaced. The premise
     * quantifies over Boolvar, so the implication must hold whatever follows. The strategy carries
     * hashval_rgb_comp rather than hashval_none.
     */
    val rg_box_comp_lem0: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgbox comp lem",
 		Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha1; $beta] $Phi -> [: $vl2 | $Rely, $Guar, $INV, $alpha2; $beta] $Phi)""")))

    /**
     * Same wrapper shape as rg_box_lem1; only the lemma and the hash value differ.
     */
    val rg_box_comp_lem: Strategy[Tlseq,Tlseq] = new Strategy(hashval_rgb_comp, rule => r_make("",
                 state => {  val (downstate,mt) = rg_box_comp_lem0.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_box_comp_lem0.prims_upfun(state, mt, rulestate);
                                            upstate } )
                               else throw fail },
                              hashval_rgb_comp))

    /**
     * Diamond counterpart of rg box comp lem, with its own hash value hashval_rgd_comp.
     */
    val rg_dia_comp_lem0: Primstrategy[Tlseq,Tlseq] = prims_dnf(prims_lem("rgdia comp lem",
 		Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1; $beta \> $Phi -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2; $beta \> $Phi)""")))

    val rg_dia_comp_lem: Strategy[Tlseq,Tlseq] = new Strategy(hashval_rgd_comp, rule => r_make("",
                 state => {  val (downstate,mt) = rg_dia_comp_lem0.prims_downfun(state);
                                val opts = rule.r_func(downstate);
                                if(!opts.isEmpty) for (opt <- opts) yield
                        	       (opt._1, () => { val rulestate = opt._2();
                        		    val upstate = rg_dia_comp_lem0.prims_upfun(state, mt, rulestate);
                                            upstate } )
                               else throw fail },
                              hashval_rgd_comp))

    /**
     * Moves the grouping of a nested sequence from the left part to the right, keeping $beta last.
     */
    val rg_dia_assoc0 = primr_mlem("rgdia assoc",
            Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, {$alpha1; $alpha2}; $beta \> $phi
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1; {$alpha2; $beta} \> $phi"""))

    /**
     * testfunc runs as soon as options are requested, so a goal that does not match fails here.
     * Its result is captured, so the deferred appfunc reuses that match instead of testing again.
     * Exactly one option is offered, named after the lemma.
     */
    val rg_dia_assoc = new Tlrule(rg_dia_assoc0.primr_hash,
        rg_dia_assoc0.primr_name,
        state => { val rulearg = rg_dia_assoc0.primr_testfunc(state);
                           List(( rg_dia_assoc0.primr_name,
                           () => rg_dia_assoc0.primr_appfunc(state,rulearg))) } )

    /**
     * r_plus wraps the single-step rg_dia_assoc rule.
     */
    val rg_dia_max_assoc = r_plus(rg_dia_assoc)

    val rg_box_assoc0 = primr_mlem("rgbox assoc",
            Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, {$alpha1; $alpha2}; $beta ] $phi
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha1; {$alpha2; $beta}] $phi"""))

    val rg_box_assoc = new Tlrule(rg_box_assoc0.primr_hash,
        rg_box_assoc0.primr_name,
        state => { val rulearg = rg_box_assoc0.primr_testfunc(state);
                           List(( rg_box_assoc0.primr_name,
                           () => rg_box_assoc0.primr_appfunc(state,rulearg))) } )

    /**
     * r_plus wraps the single-step rg_box_assoc rule.
     */
    val rg_box_max_assoc = r_plus(rg_box_assoc)

   /**
    * $INVp and $INVd occur only on the right side, so matching cannot bind them. sparam_invpd
    * supplies them from the invariant metavariables of GlobalSig, which is why this uses
    * primr_pmlem and not primr_mlem.
    */
   val rg_dia_expand0 = primr_pmlem("rgdia expand",
            Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $Phi
            <-> (   [: $vl2 | $alpha ]
                 -> ((          ($Rely and ($INVp -> $INVd))
                          -+-> (last :: $Phi; $Guar and ($INV -> $INVp) and ($Run -> not blocked)))
                     and ((\G ($Rely and $INV and $INVp)) -> (\F (last or \G not $Run) ))))"""),
           sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))

    val rg_dia_expand = new Tlrule(rg_dia_expand0.primr_hash,
        rg_dia_expand0.primr_name,
        state => { val rulearg = rg_dia_expand0.primr_testfunc(state);
                           List(( rg_dia_expand0.primr_name,
                           () => rg_dia_expand0.primr_appfunc(state,rulearg))) } )

    // This box expansion has no $Run conjunct and no \F part, unlike rg dia expand. A change to
    // one expansion should be checked against the other.
    val rg_box_expand0 = primr_pmlem("rgbox expand",
            Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $alpha ] $Phi
            <-> (    [: $vl2 | $alpha ]
                 -> (($Rely and ($INVp -> $INVd)) -+-> (last :: $Phi; $Guar and ($INV -> $INVp))))"""),
           sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))

    val rg_box_expand = new Tlrule(rg_box_expand0.primr_hash,
        rg_box_expand0.primr_name,
        state => { val rulearg = rg_box_expand0.primr_testfunc(state);
                           List(( rg_box_expand0.primr_name,
                           () => rg_box_expand0.primr_appfunc(state,rulearg))) } )

   /**
    * Splits a diamond into the box with the same rely, guarantee and invariant. It adds a separate
    * claim that the program reaches last when the rely and the invariant premise hold throughout.
    * Like the expand rules, it needs $INVp and $INVd as parameters.
    */
   val rg_dia_to_box0 = primr_pmlem("rgdia-to-box",
            Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> $phi
            <->      [: $vl2 | $Rely, $Guar, $INV, $alpha ] $phi
                 and ([: $vl2 | $alpha ] and (\G ($Rely and ($INVp -> $INVd))) -> \F last)"""),
           sparam_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv))

    val rg_dia_to_box = new Tlrule(rg_dia_to_box0.primr_hash,
        rg_dia_to_box0.primr_name,
        state => { val rulearg = rg_dia_to_box0.primr_testfunc(state);
                           List(( rg_dia_to_box0.primr_name,
                           () => rg_dia_to_box0.primr_appfunc(state,rulearg))) } )


    // A program that is a disjunction splits into two diamond goals joined by and. Both goals keep
    // the same rely, guarantee, invariant and $Run.
    val rg_dia_dis0 = primr_mlem("rgdia dis",
            Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2] \> $phi
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] \> $phi"""))

    val rg_dia_dis = new Tlrule(rg_dia_dis0.primr_hash,
        rg_dia_dis0.primr_name,
        state => { val rulearg = rg_dia_dis0.primr_testfunc(state);
                           List(( rg_dia_dis0.primr_name,
                           () => rg_dia_dis0.primr_appfunc(state,rulearg))) } )

    // Fires only on paths starting with 4.
    val rg_dia_ctxt_dis = r_path_starts_with (rg_dia_dis, 4)

    val rg_box_dis0 = primr_mlem("rgbox dis",
            Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]] $phi
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]] $phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]] $phi"""))

    val rg_box_dis = new Tlrule(rg_box_dis0.primr_hash,
        rg_box_dis0.primr_name,
        state => { val rulearg = rg_box_dis0.primr_testfunc(state);
                           List(( rg_box_dis0.primr_name,
                           () => rg_box_dis0.primr_appfunc(state,rulearg))) } )

    val rg_box_ctxt_dis = r_path_starts_with (rg_box_dis, 4)


    // The disjunction is the first part of the sequence and $beta follows unchanged in both
    // resulting goals.
    val rg_dia_comp_dis0 = primr_mlem("rgdia comp dis",
            Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2]; $beta \> $phi
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1]; $beta \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2]; $beta \> $phi"""))

    val rg_dia_comp_dis = new Tlrule(rg_dia_comp_dis0.primr_hash,
        rg_dia_comp_dis0.primr_name,
        state => { val rulearg = rg_dia_comp_dis0.primr_testfunc(state);
                           List(( rg_dia_comp_dis0.primr_name,
                           () => rg_dia_comp_dis0.primr_appfunc(state,rulearg))) } )

    // The disjunction stands first in the sequence, so the path must start with 4 then 0. The dis2
    // variants below use 4 then 1 for the second part.
    val rg_dia_ctxt_comp_dis = r_path_starts_with_prefix (rg_dia_comp_dis, List(4,0))

    val rg_box_comp_dis0 = primr_mlem("rgbox comp dis",
            Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]; $beta] $phi
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]; $beta] $phi
                and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]; $beta] $phi"""))

    val rg_box_comp_dis = new Tlrule(rg_box_comp_dis0.primr_hash,
        rg_box_comp_dis0.primr_name,
        state => { val rulearg = rg_box_comp_dis0.primr_testfunc(state);
                           List(( rg_box_comp_dis0.primr_name,
                           () => rg_box_comp_dis0.primr_appfunc(state,rulearg))) } )

    // Same prefix 4 then 0 as the diamond form, since the disjunction is again the first part.
    val rg_box_ctxt_comp_dis = r_path_starts_with_prefix (rg_box_comp_dis, List(4,0))

    // Mirror of rgdia comp dis, with the disjunction after $beta.
    val rg_dia_comp_dis_20 = primr_mlem("rgdia comp dis2",
            Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi1 or $Phi2] \> $phi
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi1] \> $phi
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi2] \> $phi"""))

    val rg_dia_comp_dis_2 = new Tlrule(rg_dia_comp_dis_20.primr_hash,
        rg_dia_comp_dis_20.primr_name,
        state => { val rulearg = rg_dia_comp_dis_20.primr_testfunc(state);
                           List(( rg_dia_comp_dis_20.primr_name,
                           () => rg_dia_comp_dis_20.primr_appfunc(state,rulearg))) } )

    // Path 4 then 1 selects the second part of the sequence, where the disjunction stands here.
    val rg_dia_ctxt_comp_dis_2 = r_path_starts_with_prefix (rg_dia_comp_dis_2, List(4,1))

    val rg_box_comp_dis_20 = primr_mlem("rgbox comp dis2",
            Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi1 or $Phi2]] $phi
            <->     [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi1]] $phi
                and [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi2]] $phi"""))

    val rg_box_comp_dis_2 = new Tlrule(rg_box_comp_dis_20.primr_hash,
        rg_box_comp_dis_20.primr_name,
        state => { val rulearg = rg_box_comp_dis_20.primr_testfunc(state);
                           List(( rg_box_comp_dis_20.primr_name,
                           () => rg_box_comp_dis_20.primr_appfunc(state,rulearg))) } )

    // Path 4 then 1, matching the diamond form for the second part.
    val rg_box_ctxt_comp_dis_2 = r_path_starts_with_prefix (rg_box_comp_dis_2, List(4,1))

}
