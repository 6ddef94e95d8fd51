/*
 * Builds the sequent rules and lemma strategies for the parallel operators \||nf, \<||nf, \<||nfb,
 * \||nf> and \||nfb>, mostly from pattern equivalences or implications parsed once while the
 * object initializes. A primitive, whose name ends in 0, holds a test and an application. A Tlrule
 * wraps it so the test runs when the rule is called and the application waits in a thunk, while a
 * matching *_fun method runs both at once and returns a single state. Lemma strategies lower the
 * state through an implication lemma, run another rule there, and lift every result back with the
 * match table from the lowering step. Object fields initialize top to bottom, so each may read
 * only fields declared above it; nfpar_nfilv_true_com0 is lazy to escape that order.
 */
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
import kiv.signature.GlobalSig.{blck0mv, blckmv, false_op, phi0mv, phimv, tau0mv, tau3mv, taumv, true_op, vl0mv, vlmv}
import kiv.tl.Genrule.{r_make, r_path_starts_with}
import kiv.tl.Param._
import kiv.tl.ParprogsFct.par_ilv_stp_sparam
import kiv.tl.ParprogsFct.par_sparam_blockedp
import kiv.tl.StrategyFct.{prims_dnf, prims_lem, prims_path_prefix, s_path_prefix}
import kiv.util.Hashval.{hashval_vl_nfipar, hashval_vl_nfiparr}
import kiv.parser.Parse._
import kiv.signature.GlobalSig
import kiv.util.Hashval
import kiv.prog.Prog
import scala.collection.mutable.HashMap;
import Prop._
import Genrule._
import OperatorFct._
import StrategyFct._
import Param._
import kiv.util.Primitive.{find, remove, detunion}
import kiv.expr._
import kiv.mvmatch.PatPair
import kiv.tl.Param.{mksparam_state, mksparam_state_tst}
import kiv.printer.Prettyprint.{lformat}

object Nfpar {

   /**
    * Lemma primitive for \<||nfb. If [: $vl2 | $alpha1] -> [: $vl2 | $alpha2] holds under \E, the
    * same implication holds for the second program of a \<||nfb term while the first process stays
    * as it is. prims_dnf wraps the prims_lem result. The down and up functions of this value are
    * what nfpar_nfilvlb_lem, nfpar_nfilvlb_lem_fun and the rw helpers further down call.
    */
   val   nfpar_nfilvlb_lem0 =
        prims_dnf(prims_lem("vl-nfilvlb lem",
                            kiv.parser.Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- $alpha1]
                -> [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- $alpha2] )""")))
  
   /**
    * A strategy that takes a rule and returns a new rule. The new rule lowers the goal through
    * nfpar_nfilvlb_lem0, runs the given rule on the lowered goal, and lifts each alternative back
    * up. The hashval_vl_nfiparlb key is passed both to the Strategy and to the inner r_make. Every
    * other *_lem strategy in this object repeats this shape with its own primitive and key.
    */
   val  nfpar_nfilvlb_lem = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparlb,
     (rule: Tlrule[Tlseq, Tlseq]) => r_make("", state => {
       // prims_downfun returns the lowered state and mt, the metavariable table from matching. mt
       // must reach prims_upfun unchanged so that the lift uses the bindings made on the way down.
       val (downstate, mt) = nfpar_nfilvlb_lem0.prims_downfun(state)
       // r_func returns the rule's alternatives as (name, thunk) pairs. None of them has been
       // applied yet, so the lowering is the only work done so far.
       val opts = rule.r_func(downstate)
       //if opts is empty, then rule failed
       if (opts.isEmpty) throw fail
       // Each alternative keeps its own name. Its thunk is replaced by one that first forces the
       // inner rule and then lifts the result, so a lift happens only for the alternatives that
       // are actually chosen.
       opts.map(opt => (opt._1, () => {
         {
           // Forcing the inner thunk runs the inner rule's application on the lowered state.
           val rulestate = opt._2()
           val upstate =
             // The lift takes the original state, not downstate, together with mt, so the result
             // is rebuilt around the goal the strategy started from.
             nfpar_nfilvlb_lem0.prims_upfun(state, mt, rulestate)
           upstate
         }
       }))
     }, hashval_vl_nfiparlb))
  
  /**
   * Context form of the strategy. It works only at path List(3) of the goal term. Throughout this
   * object, path 3 goes with rules that change the second program of a parallel term, path 1 with
   * the first program, and paths 0 and 2 with the two labels.
   */
  val  nfpar_nfilvlb_ctxtlem = s_path_prefix(List(3), nfpar_nfilvlb_lem)
  /**
   * Primitive form at the same path. nfpar_nfilvlb_ctxtlem_fun builds an equal value for itself
   * instead of reading this field.
   */
  val  nfpar_nfilvlb_ctxtprimlem = prims_path_prefix(List(3), nfpar_nfilvlb_lem0)
   
   // Splits a disjunction in the second program. A \<||nfb term whose second process is [PL $phi1
   // or $phi2] becomes the disjunction of two \<||nfb terms, one for each disjunct, with the first
   // process copied into both.
   val  nfpar_nfilvlb_dis0 =
        primr_mlem("vl-nfilvlb dis",
                   kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1 or $phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi1]]
                or [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi2]]"""))
   // Tlrule form of the primitive. primr_testfunc runs as soon as the rule function is called, so
   // matching work and any exception from it happen at call time. primr_appfunc is held back in
   // the single alternative's thunk. Later rules in this object repeat this wrapper with other
   // primitives.
   val  nfpar_nfilvlb_dis = new Tlrule[Tlseq, Tlseq](nfpar_nfilvlb_dis0.primr_hash, nfpar_nfilvlb_dis0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvlb_dis0.primr_testfunc(state)
                                                     (nfpar_nfilvlb_dis0.primr_name,
                                                      () => nfpar_nfilvlb_dis0.primr_appfunc(state, rulearg))::Nil}
                                        )
   // Restricts nfpar_nfilvlb_dis to paths that start with 3, which is where the split program
   // sits.
   val  nfpar_ctxt_nfilvlb_dis = r_path_starts_with(nfpar_nfilvlb_dis, 3)
		  
   // Pulls an existential out of the second program: ex $vl. $phi inside becomes ex $vl0 outside
   // with body $phi0. $vl0 and $phi0 occur only on the right-hand side, so sparam_quant must
   // supply them from $vl and $phi. Here it receives the whole left-hand term as its third
   // argument.
   val  nfpar_nfilvlb_ex0 =
        primr_pmlem("vl-nfilvlb ex",
                    kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL $phi0]]""")  ,
                    sparam_quant(vlmv,phimv,Parse.parse_patexpr("[: $vl2 | $tau1 ::- $beta \\<||nfb $tau2 ::- [PL ex $vl. $phi]]"),vl0mv,phi0mv))
   // Same test-now, apply-later wrapper as nfpar_nfilvlb_dis.
   val  nfpar_nfilvlb_ex = new Tlrule[Tlseq, Tlseq](nfpar_nfilvlb_ex0.primr_hash, nfpar_nfilvlb_ex0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvlb_ex0.primr_testfunc(state)
                                                     (nfpar_nfilvlb_ex0.primr_name,
                                                      () => nfpar_nfilvlb_ex0.primr_appfunc(state, rulearg))::Nil}
                                        )
   // A \<||nfb term whose second program is [PL false] is equivalent to false, so a goal
   // containing it reduces at once.
   val  nfpar_nfilvlb_false0 =
        primr_mlem("vl-nfilvlb false",
                   kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL false]]
            <-> false"""))
   // The wrapper runs the false primitive's test eagerly and keeps its application in one deferred
   // alternative.
   val  nfpar_nfilvlb_false = new Tlrule[Tlseq, Tlseq](nfpar_nfilvlb_false0.primr_hash, nfpar_nfilvlb_false0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvlb_false0.primr_testfunc(state)
                                                     (nfpar_nfilvlb_false0.primr_name,
                                                      () => nfpar_nfilvlb_false0.primr_appfunc(state, rulearg))::Nil}
                                        )
   // Matches a second program tl-dnf($tau, true, last) under \<||nfb and rewrites the whole term
   // to false. The helper suffix h marks this rule as the one nfpar_nfilvlb_lst applies after the
   // lemma step.
   val  nfpar_nfilvlb_lst_h0 =
        primr_mlem("vl-nfilvlb lst",
                   kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, true, last)]]
            <-> false"""))
   // Used by nfpar_nfilvlb_lst, which first lowers through nfpar_nfilvlb_lem and then runs this
   // rule.
   val  nfpar_nfilvlb_lst_h = new Tlrule[Tlseq, Tlseq](nfpar_nfilvlb_lst_h0.primr_hash, nfpar_nfilvlb_lst_h0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvlb_lst_h0.primr_testfunc(state)
                                                     (nfpar_nfilvlb_lst_h0.primr_name,
                                                      () => nfpar_nfilvlb_lst_h0.primr_appfunc(state, rulearg))::Nil}
                                        )
   // A \X step of the second program under \<||nfb becomes a step of the whole term. The
   // right-hand side is ex $vl0 over tl-dnf($tau0, $blck, \X ...), whose continuation is the plain
   // \||nf term with [PL $phi0 and $phi]. par_ilv_stp_sparam receives $blck, $tau and $phi, plus
   // the \||nf pattern. It fills $vl0, $tau0 and $phi0, the metavariables present only on the
   // right.
   val  nfpar_nfilvlb_stp_h0 =
        primr_pmlem("vl-nfilvlb stp",
                    kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \<||nfb $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
             <-> ex $vl0. tl-dnf($tau0, $blck,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )""")  ,
                    par_ilv_stp_sparam(blckmv, taumv, phimv,
                              Parse.parse_patexpr("""[: $vl2 |    $tau1 ::- $beta
                                 \||nf $tau2 ::- [PL tl-dnf($tau,$blck, \X $phi)] ]"""),
                              vl0mv,tau0mv,phi0mv))
   // Applied by nfpar_nfilvlb_stp after the lemma step.
   val  nfpar_nfilvlb_stp_h = new Tlrule[Tlseq, Tlseq](nfpar_nfilvlb_stp_h0.primr_hash, nfpar_nfilvlb_stp_h0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvlb_stp_h0.primr_testfunc(state)
                                                     (nfpar_nfilvlb_stp_h0.primr_name,
                                                      () => nfpar_nfilvlb_stp_h0.primr_appfunc(state, rulearg))::Nil}
                                        )
  /**
   * Same right-hand side as the stp rule, but the left side matches a \W step. The parameter
   * function is given the same \X-shaped \||nf pattern as nfpar_nfilvlb_stp_h0.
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
  /**
   * Applied by nfpar_nfilvlb_wstp after the lemma step.
   */
  val nfpar_nfilvlb_wstp_h = new Tlrule[Tlseq, Tlseq](nfpar_nfilvlb_wstp_h0.primr_hash, nfpar_nfilvlb_wstp_h0.primr_name,
                                         state => {val rulearg = nfpar_nfilvlb_wstp_h0.primr_testfunc(state);
                                                   (nfpar_nfilvlb_wstp_h0.primr_name,
                                                    () => nfpar_nfilvlb_wstp_h0.primr_appfunc(state, rulearg))::Nil})

  /**
   * Mirror of nfpar_nfilvlb_lem0 for \||nfb>. The implication changes the first program, $alpha1
   * to $alpha2, and keeps $tau2 ::- $beta fixed.
   */
  val nfpar_nfilvrb_lem0 =
       prims_dnf(prims_lem("vl-nfilvrb lem",   
                         kiv.parser.Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \||nfb> $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \||nfb> $tau2 ::- $beta] )""")))

  /**
   * Same lower, run and lift strategy as nfpar_nfilvlb_lem, built on nfpar_nfilvrb_lem0 and keyed
   * by hashval_vl_nfiparrb.
   */
  val nfpar_nfilvrb_lem = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparrb,
                                               (rule : Tlrule[Tlseq,Tlseq]) => r_make("",
                                               state => { val (downstate, mt) = nfpar_nfilvrb_lem0.prims_downfun(state)
                                                          // The inner rule sees only the lowered goal. Its
                                                          // alternatives are collected without being applied.
                                                          val opts = rule.r_func(downstate)
                                                          //if opts is empty, then rule failed
                                                          if (opts.isEmpty)
                                                             // No alternatives means the inner rule did not
                                                             // apply, so the strategy fails as a whole.
                                                             throw fail
                                                          else opts.map(opt => (opt._1, () => {val rulestate = opt._2()
                                                                                // The lift uses the pre-lowering state and the table
                                                                                // captured by prims_downfun.
                                                                                val upstate = nfpar_nfilvrb_lem0.prims_upfun(state,mt,rulestate)
                                                                                upstate
                                                                               }))},
                                                hashval_vl_nfiparrb))

  /**
   * Path 1 is the first program, the one this lemma changes.
   */
  val nfpar_nfilvrb_ctxtlem = s_path_prefix(List(1),nfpar_nfilvrb_lem)
  /**
   * Primitive at path 1. nfpar_nfilvrb_ctxtlem_fun builds an equal one itself.
   */
  val nfpar_nfilvrb_ctxtprimlem = prims_path_prefix(List(1),nfpar_nfilvrb_lem0)

  /**
   * Splits [PL $phi1 or $phi2] in the first program of a \||nfb> term into two \||nfb> terms
   * joined by or.
   */
  val nfpar_nfilvrb_dis0 = primr_mlem("vl-nfilvrb dis",
                                      kiv.parser.Parse.parse_patexpr(
                                      """    [: $vl2 | $tau1 ::- [PL $phi1 or $phi2] \||nfb> $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $phi1] \||nfb> $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $phi2] \||nfb> $tau2 ::- $beta]"""))
  /**
   * Eager test and deferred application, as for the other split rules.
   */
  val nfpar_nfilvrb_dis = new Tlrule[Tlseq, Tlseq](nfpar_nfilvrb_dis0.primr_hash, nfpar_nfilvrb_dis0.primr_name,
                                     state => { val rulearg =  nfpar_nfilvrb_dis0.primr_testfunc(state)
                                                (nfpar_nfilvrb_dis0.primr_name,
                                                 () => nfpar_nfilvrb_dis0.primr_appfunc(state, rulearg))::Nil})
  /**
   * Limits the split to paths that start with 1.
   */
  val nfpar_ctxt_nfilvrb_dis = r_path_starts_with(nfpar_nfilvrb_dis, 1)

  /**
   * Moves ex $vl out of the first program of a \||nfb> term. sparam_quant supplies the right-only
   * $vl0 and $phi0 from $vl and $phi, given the full left-hand term.
   */
  val nfpar_nfilvrb_ex0 = primr_pmlem("vl-nfilvrb ex",
                                      kiv.parser.Parse.parse_patexpr(
                                      """    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \||nfb> $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \||nfb> $tau2 ::- $beta]""")  ,
                                      sparam_quant(vlmv,phimv,Parse.parse_patexpr("[: $vl2 | $tau1 ::- [PL ex $vl. $phi] \\||nfb> $tau2 ::- $beta]"),vl0mv,phi0mv))
  /**
   * Wrapper around nfpar_nfilvrb_ex0; nfpar_nfilvrb_ex_fun is the direct form.
   */
  val nfpar_nfilvrb_ex = new Tlrule[Tlseq, Tlseq](nfpar_nfilvrb_ex0.primr_hash, nfpar_nfilvrb_ex0.primr_name,
				    state => { val rulearg =  nfpar_nfilvrb_ex0.primr_testfunc(state)
                                               (nfpar_nfilvrb_ex0.primr_name,
                                                () => nfpar_nfilvrb_ex0.primr_appfunc(state, rulearg))::Nil})

  /**
   * [PL false] as the first program of a \||nfb> term makes the term false.
   */
  val nfpar_nfilvrb_false0 = primr_mlem("vl-nfilvrb false",
                                        kiv.parser.Parse.parse_patexpr(
                                        """    [: $vl2 | $tau1 ::- [PL false] \||nfb> $tau2 ::- $beta]
            <-> false"""))
  /**
   * Rule form of nfpar_nfilvrb_false0; nfpar_nfilvrb_false_fun is the direct form.
   */
  val nfpar_nfilvrb_false = new Tlrule[Tlseq, Tlseq](nfpar_nfilvrb_false0.primr_hash, nfpar_nfilvrb_false0.primr_name,
                                       state => { val rulearg =  nfpar_nfilvrb_false0.primr_testfunc(state)
                                                  (nfpar_nfilvrb_false0.primr_name,
                                                   () => nfpar_nfilvrb_false0.primr_appfunc(state, rulearg))::Nil})
  /**
   * Mirror of nfpar_nfilvlb_lst_h0 with the last-step formula in the first program. Within this
   * pattern the labels are written $tau2 for the first process and $tau1 for the second, which
   * only renames metavariables inside this rule.
   */
  val nfpar_nfilvrb_lst_h0 = primr_mlem("vl-nfilvrb lst",
                                        kiv.parser.Parse.parse_patexpr(
                                        """    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, true, last)] \||nfb> $tau1 ::- $beta]
            <-> false"""))
  /**
   * Rule form; nfpar_nfilvrb_lst_h_fun runs test and application directly.
   */
  val nfpar_nfilvrb_lst_h = new Tlrule[Tlseq, Tlseq](nfpar_nfilvrb_lst_h0.primr_hash, nfpar_nfilvrb_lst_h0.primr_name,
                                       state => { val rulearg =  nfpar_nfilvrb_lst_h0.primr_testfunc(state)
                                                  (nfpar_nfilvrb_lst_h0.primr_name,
                                                   () => nfpar_nfilvrb_lst_h0.primr_appfunc(state, rulearg))::Nil})
  /**
   * A \X step of the first program under \||nfb> becomes a step of the whole term, continuing as
   * \||nf. par_ilv_stp_sparam fills $vl0, $tau0 and $phi0 from $blck, $tau and $phi. Labels keep
   * the $tau2-first naming of the lst rule above.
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
  /**
   * Rule form; nfpar_nfilvrb_stp_h_fun is the direct form.
   */
  val nfpar_nfilvrb_stp_h = new Tlrule[Tlseq, Tlseq](nfpar_nfilvrb_stp_h0.primr_hash, nfpar_nfilvrb_stp_h0.primr_name,
                                       state => { val rulearg =  nfpar_nfilvrb_stp_h0.primr_testfunc(state)
                                                  (nfpar_nfilvrb_stp_h0.primr_name,
                                                   () => nfpar_nfilvrb_stp_h0.primr_appfunc(state, rulearg))::Nil})
  /**
   * Weak-step variant of nfpar_nfilvrb_stp_h0. The left side matches \W $phi, while the right side
   * and the parameter pattern are the same as for the \X step.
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

  /**
   * Rule form; nfpar_nfilvrb_wstp_h_fun is the direct form.
   */
  val nfpar_nfilvrb_wstp_h = new Tlrule[Tlseq, Tlseq](nfpar_nfilvrb_wstp_h0.primr_hash,nfpar_nfilvrb_wstp_h0.primr_name,
                                         state => { val rulearg = nfpar_nfilvrb_wstp_h0.primr_testfunc(state)
                                                    (nfpar_nfilvrb_wstp_h0.primr_name,
                                                     () => nfpar_nfilvrb_wstp_h0.primr_appfunc(state,rulearg))::Nil})

  /**
   * Lemma for \<||nf that changes the first program and keeps the second process fixed. Together
   * with nfpar_nfilvl_lem_20 it covers both program positions.
   */
  val nfpar_nfilvl_lem0 = prims_dnf(prims_lem("vl-nfilvl lem",
                                             kiv.parser.Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \<||nf $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \<||nf $tau2 ::- $beta] )""")))
  /**
   * Strategy over nfpar_nfilvl_lem0 keyed by hashval_vl_nfiparl. nfpar_nfilvl_lem_2 uses the same
   * key.
   */
  val  nfpar_nfilvl_lem = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparl,
                                             (rule: Tlrule[Tlseq,Tlseq]) => r_make("",
                                             state => {val (downstate, mt) =  nfpar_nfilvl_lem0.prims_downfun(state)
                                                       // Alternatives of the inner rule on the lowered
                                                       // state. Nothing is applied until a thunk is forced.
                                                       val opts = rule.r_func(downstate)
                                                       //if opts is empty, then rule failed
                                                       if (opts.isEmpty)
                                                          throw fail
                                                       else opts.map (opt => (opt._1, () => {val rulestate = opt._2()
                                                                              val upstate = nfpar_nfilvl_lem0.prims_upfun(state,mt,rulestate)
                                                                              upstate}))},
                                              hashval_vl_nfiparl))
  
  /**
   * Context form at path 1, the first program.
   */
  val  nfpar_nfilvl_ctxtlem = s_path_prefix(List(1),nfpar_nfilvl_lem)
  /**
   * Primitive at path 1. nfpar_nfilvl_ctxtlem_fun builds an equal one itself.
   */
  val  nfpar_nfilvl_ctxtprimlem = prims_path_prefix(List(1),nfpar_nfilvl_lem0)

  /**
   * Second-program lemma for \<||nf. The labels are written $tau2 first and $tau1 second, but the
   * program that changes is still the second one.
   */
  val  nfpar_nfilvl_lem_20 = prims_dnf(prims_lem("vl-nfilvl lem 2",
                                                kiv.parser.Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau2 ::- $beta \<||nf $tau1 ::- $alpha1]
                -> [: $vl2 | $tau2 ::- $beta \<||nf $tau1 ::- $alpha2] )""")))

  /**
   * Shares hashval_vl_nfiparl with nfpar_nfilvl_lem and differs only in the primitive it lowers
   * through.
   */
  val  nfpar_nfilvl_lem_2 = new Strategy[Tlseq, Tlseq](hashval_vl_nfiparl,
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
  
  /**
   * Path 3, because the lemma changes the second program.
   */
  val  nfpar_nfilvl_ctxtlem_2 = s_path_prefix(List(3),nfpar_nfilvl_lem_2)
  /**
   * Primitive at path 3. nfpar_nfilvl_ctxtlem_2_fun builds an equal one itself.
   */
  val  nfpar_nfilvl_ctxtprimlem_2 = prims_path_prefix(List(3),nfpar_nfilvl_lem_20)
   
   // Splits a disjunction in the first program of a \<||nf term into two \<||nf terms.
   val  nfpar_nfilvl_dis0 =
        primr_mlem("vl-nfilvl dis",
                   kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL $phi1 or $phi2] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $phi1] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $phi2] \<||nf $tau2 ::- $beta]"""))
   // Rule form; listed in nfpar_splits under hashval_vl_nfiparl.
   val  nfpar_nfilvl_dis = new Tlrule[Tlseq, Tlseq](nfpar_nfilvl_dis0.primr_hash, nfpar_nfilvl_dis0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvl_dis0.primr_testfunc(state)
                                                     (nfpar_nfilvl_dis0.primr_name,
                                                      () => nfpar_nfilvl_dis0.primr_appfunc(state, rulearg))::Nil}
                                        )
   // Context form at paths starting with 1; listed in nfpar_context_splits.
   val  nfpar_ctxt_nfilvl_dis = r_path_starts_with(nfpar_nfilvl_dis, 1)
		  
   // Moves ex $vl out of the first program of a \<||nf term. $vl0 and $phi0 come from
   // sparam_quant, given the full left-hand term.
   val  nfpar_nfilvl_ex0 =
        primr_pmlem("vl-nfilvl ex",
                    kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \<||nf $tau2 ::- $beta] """)  ,
                    sparam_quant(vlmv,phimv,Parse.parse_patexpr("""[: $vl2 | $tau1 ::- [PL ex $vl. $phi] \<||nf $tau2 ::- $beta]"""),vl0mv,phi0mv))
   // Rule form; nfpar_nfilvl_ex_fun is the direct form.
   val  nfpar_nfilvl_ex = new Tlrule[Tlseq, Tlseq](nfpar_nfilvl_ex0.primr_hash, nfpar_nfilvl_ex0.primr_name,
                                          state => { val rulearg =  nfpar_nfilvl_ex0.primr_testfunc(state)
                                                     (nfpar_nfilvl_ex0.primr_name,
                                                      () => nfpar_nfilvl_ex0.primr_appfunc(state, rulearg))::Nil}
                                        )
   // [PL false] as the first program of a \<||nf term is equivalent to false.
   val  nfpar_nfilvl_false0 =
        primr_mlem("vl-nfilvl false",
                   kiv.parser.Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL false] \<||nf $tau2 ::- $beta]
            <-> false"""))
		        
/**
 * Written with Tlrule(...) instead of new, but with the same arrangement: test at call time,
 * application in a one-element list of alternatives.
 */
val nfpar_nfilvl_false : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvl_false0.primr_hash, nfpar_nfilvl_false0.primr_name, state =>{val rulearg =
  nfpar_nfilvl_false0.primr_testfunc(state)
List((nfpar_nfilvl_false0.primr_name,() => nfpar_nfilvl_false0.primr_appfunc(state, rulearg)))})

/**
 * The first program under \<||nf takes its last step. The term becomes tl-dnf($tau0 and true and
 * $blck0, true, \W true) conjoined with [: $vl2 | $beta], so only the second program remains as a
 * parallel-free term. This value is private because only nfpar_nfilvl_lst_h0 reads it.
 */
private val parsedvalue4875 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, last)] \<||nf $tau2 ::- $beta]
             <-> tl-dnf($tau0 and true and $blck0, true, \W true) and [: $vl2 | $beta]""")

/**
 * sparam_and combines sparam_stp on $tau and $blck with sparam_last, which is given $tau0 and
 * $blck0. Those two metavariables appear only on the right-hand side, so the parameter function
 * has to bind them.
 */
val nfpar_nfilvl_lst_h0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvl lst", parsedvalue4875,
                                                          sparam_and(sparam_stp(taumv,blckmv), sparam_last(taumv,blckmv,tau0mv,blck0mv)))
/**
 * Rule form; nfpar_nfilvl_lst_h_fun is the direct form.
 */
val nfpar_nfilvl_lst_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvl_lst_h0.primr_hash, nfpar_nfilvl_lst_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvl_lst_h0.primr_testfunc(state)
  List((nfpar_nfilvl_lst_h0.primr_name,() => nfpar_nfilvl_lst_h0.primr_appfunc(state, rulearg)))})

/**
 * Case split instead of a step. A \W $phi first program becomes the disjunction of its last case
 * and its \X $phi case. The last case matches the lst pattern above, and the \X case matches the
 * blck, stp and bstp patterns below.
 */
private val parsedvalue4876 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, last)] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta] """)

/**
 * Plain equivalence with no parameter function, because both disjuncts reuse only metavariables
 * from the left.
 */
val nfpar_nfilvl_wstp_h0 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvl wstp", parsedvalue4876)
/**
 * Rule form; nfpar_nfilvl_wstp_h_fun is the direct form.
 */
val nfpar_nfilvl_wstp_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvl_wstp_h0.primr_hash, nfpar_nfilvl_wstp_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvl_wstp_h0.primr_testfunc(state)
  List((nfpar_nfilvl_wstp_h0.primr_name,() => nfpar_nfilvl_wstp_h0.primr_appfunc(state, rulearg)))})

/**
 * Applies only when the blocking argument is literally true. It splits that into a not blocked
 * case, for nfpar_nfilvl_stp_h, and a blocked case, for nfpar_nfilvl_bstp_h.
 */
private val parsedvalue4877 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, true, \X $phi)] \<||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, blocked, \X $phi)] \<||nf $tau2 ::- $beta] """)

/**
 * Equivalence without parameters; the two cases use only left-hand metavariables.
 */
val nfpar_nfilvl_blck_h0 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvl blck", parsedvalue4877)
/**
 * Rule form; nfpar_nfilvl_blck_h_fun is the direct form.
 */
val nfpar_nfilvl_blck_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvl_blck_h0.primr_hash, nfpar_nfilvl_blck_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvl_blck_h0.primr_testfunc(state)
  List((nfpar_nfilvl_blck_h0.primr_name,() => nfpar_nfilvl_blck_h0.primr_appfunc(state, rulearg)))})

/**
 * A not-blocked step of the first program becomes a step of the whole \||nf term. The guard is not
 * $tau2 and $tau0, with the step formula $phi0 and $phi left in the first process.
 */
private val parsedvalue4878 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. tl-dnf(not $tau2 and $tau0, not blocked,
                                 \X [: $vl2 | $tau1 ::- [PL $phi0 and $phi] \||nf $tau2 ::- $beta] )""")
/**
 * Side formula handed to par_ilv_stp_sparam. It pairs the first label with the implication from
 * the second label to [: $vl2 | $beta].
 */
private val parsedvalue4879 = Parse.parse_patexpr("""$tau1 and ($tau2 -> [: $vl2 | $beta])""")
/**
 * Where the \<||nfb step rules pass the $blck metavariable, this passes the constant false_op, and
 * the pattern writes not blocked directly. $vl0, $tau0 and $phi0 are filled here because only the
 * right-hand side uses them.
 */
val nfpar_nfilvl_stp_h0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvl stp", parsedvalue4878,
                                                               par_ilv_stp_sparam(false_op, taumv, phimv, parsedvalue4879,
                                                                                   vl0mv, tau0mv, phi0mv))
/**
 * Rule form; nfpar_nfilvl_stp_h_fun is the direct form.
 */
val nfpar_nfilvl_stp_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvl_stp_h0.primr_hash, nfpar_nfilvl_stp_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvl_stp_h0.primr_testfunc(state)
  List((nfpar_nfilvl_stp_h0.primr_name,() => nfpar_nfilvl_stp_h0.primr_appfunc(state, rulearg)))})

/**
 * Step of the first program when its blocking argument passes the blocked test. The term becomes
 * ex $vl0 with $tau0 and the \<||nfb form, which the nfpar_nfilvlb_* rules then continue.
 */
private val parsedvalue4880 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<||nf $tau2 ::- $beta]
             <-> ex $vl0. $tau0 and [: $vl2 | $tau1 ::- [PL $phi0 and $phi] \<||nfb $tau2 ::- $beta] """)
/**
 * Same side formula as for the not-blocked step, read by the parameter function on the blocked
 * path.
 */
private val parsedvalue4881 = Parse.parse_patexpr("""$tau1 and ($tau2 -> [: $vl2 | $beta])""")
/**
 * par_sparam_blockedp tests $blck. $tau3 appears on neither side of the equivalence:
 * sparam_stutter produces it from $tau and par_ilv_stp_sparam consumes it. That is why the two sit
 * in sparam_seq with the stutter first, and swapping them would leave $tau3 unbound.
 */
val nfpar_nfilvl_bstp_h0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvl bstp", parsedvalue4880,
                                                                sparam_and(par_sparam_blockedp(blckmv),
                                                                           sparam_seq(sparam_stutter(taumv,true_op,tau3mv,true_op),
                                                                                      par_ilv_stp_sparam(true_op,tau3mv,phimv,parsedvalue4881,
                                                                                                         vl0mv,tau0mv,phi0mv))))
/**
 * Rule form; nfpar_nfilvl_bstp_h_fun is the direct form.
 */
val nfpar_nfilvl_bstp_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvl_bstp_h0.primr_hash, nfpar_nfilvl_bstp_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvl_bstp_h0.primr_testfunc(state)
  List((nfpar_nfilvl_bstp_h0.primr_name,() => nfpar_nfilvl_bstp_h0.primr_appfunc(state, rulearg)))})

/**
 * Lemma for \||nf> that changes the second program under the same \E implication used by the other
 * lemmas.
 */
private val parsedvalue4882 = Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- $alpha1]
                -> [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- $alpha2] )""")

  // prims_dnf over prims_lem, like the other one-sided lemmas.
  val nfpar_nfilvr_lem0 = prims_dnf(prims_lem("vl-nfilvr lem", parsedvalue4882))

  // Built with Strategy(...) rather than new, with the same lower, run and lift logic, keyed by
  // hashval_vl_nfiparr.
  val nfpar_nfilvr_lem = Strategy[Tlseq,Tlseq](hashval_vl_nfiparr,
                                               rule => r_make("", state =>
                                               { val (downstate, mt) = nfpar_nfilvr_lem0.prims_downfun(state)
                                               val opts = rule.r_func(downstate)
                                               if (opts.isEmpty) throw kiv.util.Basicfuns.fail else
                                               opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                               val upstate = nfpar_nfilvr_lem0.prims_upfun(state,mt,rulestate)
                                                                               upstate}))
                                               }, hashval_vl_nfiparr))
  // Path 3, because the second program changes.
  val nfpar_nfilvr_ctxtlem = s_path_prefix(List(3),nfpar_nfilvr_lem)
  // Primitive at path 3, matching nfpar_nfilvr_ctxtlem_fun.
  val nfpar_nfilvr_ctxtprimlem = prims_path_prefix(List(3),nfpar_nfilvr_lem0)

/**
 * Companion lemma that changes the first program of a \||nf> term.
 */
private val parsedvalue4883 = Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \||nf> $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \||nf> $tau2 ::- $beta] )""")

  // Primitive for the first-program lemma; nfpar_nfilvr_lem_2 and nfpar_nfilvr_lem_2_fun both
  // lower through it.
  val nfpar_nfilvr_lem_20 = prims_dnf(prims_lem("vl-nfilvr lem 2", parsedvalue4883))

  // Shares hashval_vl_nfiparr with nfpar_nfilvr_lem and lowers through nfpar_nfilvr_lem_20.
  val nfpar_nfilvr_lem_2 = Strategy[Tlseq,Tlseq](hashval_vl_nfiparr,
                                                 rule => r_make("", state =>
                                                 { val (downstate, mt) = nfpar_nfilvr_lem_20.prims_downfun(state)
                                                 val opts = rule.r_func(downstate)
                                                 if (opts.isEmpty) throw kiv.util.Basicfuns.fail else
                                                 opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                 val upstate = nfpar_nfilvr_lem_20.prims_upfun(state,mt,rulestate)
                                                                                 upstate}))
                                                 }, hashval_vl_nfiparr))
  // Path 1, because this lemma changes the first program.
  val nfpar_nfilvr_ctxtlem_2 = s_path_prefix(List(1),nfpar_nfilvr_lem_2)
  // Primitive at path 1, matching nfpar_nfilvr_ctxtlem_2_fun.
  val nfpar_nfilvr_ctxtprimlem_2 = prims_path_prefix(List(1),nfpar_nfilvr_lem_20)

/**
 * Splits [PL $phi1 or $phi2] in the second program of a \||nf> term into two \||nf> terms.
 */
private val parsedvalue4884 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1 or $phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi1]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi2]]""")

  // No parameter function; the right side reuses left-hand metavariables only.
  val nfpar_nfilvr_dis0 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvr dis", parsedvalue4884)

/**
 * Rule form; listed in nfpar_splits under hashval_vl_nfiparr.
 */
val nfpar_nfilvr_dis : Tlrule[Tlseq,Tlseq] = Tlrule(
  nfpar_nfilvr_dis0.primr_hash,nfpar_nfilvr_dis0.primr_name, state =>
    {val rulearg = nfpar_nfilvr_dis0.primr_testfunc(state)
    List((nfpar_nfilvr_dis0.primr_name, () => nfpar_nfilvr_dis0.primr_appfunc(state, rulearg)))})
/**
 * Context form at paths starting with 3.
 */
val nfpar_ctxt_nfilvr_dis = r_path_starts_with(nfpar_nfilvr_dis, 3)

/**
 * Moves ex $vl out of the second program of a \||nf> term.
 */
private val parsedvalue4885 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL $phi0]]""")
/**
 * Unlike the \<||nfb and \||nfb> ex rules, which pass the whole left-hand term, sparam_quant here
 * receives a side formula built from the labels and [: $vl2 | $beta].
 */
private val parsedvalue4886 = Parse.parse_patexpr("""($tau1 -> [: $vl2 | $beta]) and $tau2""")

/**
 * Fills $vl0 and $phi0, the right-only metavariables, from $vl and $phi.
 */
val nfpar_nfilvr_ex0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvr ex", parsedvalue4885,
                                                            sparam_quant(vlmv,phimv,parsedvalue4886,vl0mv,phi0mv))
/**
 * Rule form; nfpar_nfilvr_ex_fun is the direct form.
 */
val nfpar_nfilvr_ex : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_ex0.primr_hash, nfpar_nfilvr_ex0.primr_name, state => {val rulearg =
  nfpar_nfilvr_ex0.primr_testfunc(state)
List((nfpar_nfilvr_ex0.primr_name,() => nfpar_nfilvr_ex0.primr_appfunc(state, rulearg)))})

/**
 * [PL false] as the second program of a \||nf> term makes the term false.
 */
private val parsedvalue4887 = Parse.parse_patexpr("""[: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL false]] <-> false""")
/**
 * Plain equivalence with no parameter function.
 */
val nfpar_nfilvr_false0 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvr false", parsedvalue4887)
/**
 * Rule form; nfpar_nfilvr_false_fun is the direct form.
 */
val nfpar_nfilvr_false : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_false0.primr_hash, nfpar_nfilvr_false0.primr_name, state => {val rulearg =
  nfpar_nfilvr_false0.primr_testfunc(state)
List((nfpar_nfilvr_false0.primr_name,() => nfpar_nfilvr_false0.primr_appfunc(state, rulearg)))})

/**
 * Last step of the second program under \||nf>, leaving [: $vl2 | $beta]. The guard is $tau0 and
 * $blck0, without the extra and true that the \<||nf version carries.
 */
private val parsedvalue4889 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, last)]]
             <-> tl-dnf($tau0 and $blck0, true, \W true) and [: $vl2 | $beta]""")

/**
 * Same parameter combination as nfpar_nfilvl_lst_h0, binding the right-only $tau0 and $blck0.
 */
val nfpar_nfilvr_lst_h0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvr lst", parsedvalue4889,
                                                          sparam_and(sparam_stp(taumv,blckmv), sparam_last(taumv,blckmv,tau0mv,blck0mv)))
/**
 * Rule form; nfpar_nfilvr_lst_h_fun is the direct form.
 */
val nfpar_nfilvr_lst_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_lst_h0.primr_hash, nfpar_nfilvr_lst_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvr_lst_h0.primr_testfunc(state)
  List((nfpar_nfilvr_lst_h0.primr_name,() => nfpar_nfilvr_lst_h0.primr_appfunc(state, rulearg)))})

/**
 * Splits a \W $phi second program into its last case and its \X $phi case, mirroring
 * nfpar_nfilvl_wstp_h0.
 */
private val parsedvalue4890 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, last)]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] """)

/**
 * Plain equivalence with no parameter function.
 */
val nfpar_nfilvr_wstp_h0 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvr wstp", parsedvalue4890)
/**
 * Rule form; nfpar_nfilvr_wstp_h_fun is the direct form.
 */
val nfpar_nfilvr_wstp_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_wstp_h0.primr_hash, nfpar_nfilvr_wstp_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvr_wstp_h0.primr_testfunc(state)
  List((nfpar_nfilvr_wstp_h0.primr_name,() => nfpar_nfilvr_wstp_h0.primr_appfunc(state, rulearg)))})

/**
 * Splits a literal true blocking argument into the not blocked and blocked cases for the second
 * program.
 */
private val parsedvalue4891 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, true, \X $phi)]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
                or [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, blocked, \X $phi)]] """)

/**
 * Primitive for the split; its name and field carry a 1 suffix, unlike the \<||nf counterpart.
 */
val nfpar_nfilvr_blck_h_10 = OperatorFct.primr_mlem[Tlseq,Tlseq]("vl-nfilvr blck 1", parsedvalue4891)
/**
 * Rule form; nfpar_nfilvr_blck_h_1_fun is the direct form.
 */
val nfpar_nfilvr_blck_h_1 : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_blck_h_10.primr_hash, nfpar_nfilvr_blck_h_10.primr_name, state => {val rulearg =
  nfpar_nfilvr_blck_h_10.primr_testfunc(state)
List((nfpar_nfilvr_blck_h_10.primr_name,() => nfpar_nfilvr_blck_h_10.primr_appfunc(state, rulearg)))})

/**
 * Not-blocked step of the second program, with guard not $tau1 and $tau0, continuing as the plain
 * \||nf term.
 */
private val parsedvalue4893 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
             <-> ex $vl0. tl-dnf(not $tau1 and $tau0, not blocked,
                                 \X [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $phi0 and $phi]] )""")
/**
 * Side formula with the roles of the labels swapped relative to the \<||nf step.
 */
private val parsedvalue4894 = Parse.parse_patexpr("""($tau1 -> [: $vl2 | $beta]) and $tau2""")

/**
 * false_op takes the blocking position, as in nfpar_nfilvl_stp_h0, and $vl0, $tau0 and $phi0 are
 * filled for the right-hand side.
 */
val nfpar_nfilvr_stp_h0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvr stp", parsedvalue4893,
                                                               par_ilv_stp_sparam(false_op, taumv, phimv, parsedvalue4894,
                                                                                   vl0mv, tau0mv, phi0mv))
/**
 * Rule form; nfpar_nfilvr_stp_h_fun is the direct form.
 */
val nfpar_nfilvr_stp_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_stp_h0.primr_hash, nfpar_nfilvr_stp_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvr_stp_h0.primr_testfunc(state)
  List((nfpar_nfilvr_stp_h0.primr_name,() => nfpar_nfilvr_stp_h0.primr_appfunc(state, rulearg)))})

/**
 * Blocked step of the second program, moving the term to the \||nfb> form that the nfpar_nfilvrb_*
 * rules continue.
 */
private val parsedvalue4895 = Parse.parse_patexpr("""    [: $vl2 | $tau1 ::- $beta \||nf> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
             <-> ex $vl0. $tau0 and [: $vl2 | $tau1 ::- $beta \||nfb> $tau2 ::- [PL $phi0 and $phi]]""")
/**
 * Side formula read on the blocked path.
 */
private val parsedvalue4896 = Parse.parse_patexpr("""($tau1 -> [: $vl2 | $beta]) and $tau2""")
/**
 * Same order requirement as in nfpar_nfilvl_bstp_h0: sparam_stutter binds $tau3 before
 * par_ilv_stp_sparam reads it, after the blockedp test on $blck.
 */
val nfpar_nfilvr_bstp_h0 = OperatorFct.primr_pmlem[Tlseq,Tlseq]("vl-nfilvr bstp", parsedvalue4895,
                                                                sparam_and(par_sparam_blockedp(blckmv),
                                                                           sparam_seq(sparam_stutter(taumv,true_op,tau3mv,true_op),
                                                                                      par_ilv_stp_sparam(true_op,tau3mv,phimv,parsedvalue4896,
                                                                                                         vl0mv,tau0mv,phi0mv))))
/**
 * Rule form; nfpar_nfilvr_bstp_h_fun is the direct form.
 */
val nfpar_nfilvr_bstp_h : Tlrule[Tlseq,Tlseq] = Tlrule(nfpar_nfilvr_bstp_h0.primr_hash, nfpar_nfilvr_bstp_h0.primr_name, state =>{val rulearg =
  nfpar_nfilvr_bstp_h0.primr_testfunc(state)
  List((nfpar_nfilvr_bstp_h0.primr_name,() => nfpar_nfilvr_bstp_h0.primr_appfunc(state, rulearg)))})

  //---------------------------------------------------------------------------------------------------------------
  //vl-nfilv

private val parsedvalue4897 = Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> ([: $vl2 | $tau1 ::- $alpha1 \||nf $tau2 ::- $beta] -> [: $vl2 | $tau1 ::- $alpha2 \||nf $tau2 ::- $beta])""")

  // Unlike the one-sided lemmas, the \||nf lemmas use prims_lem directly, with no prims_dnf
  // wrapper. This one changes the first program.
  val nfpar_nfilv_lem_10 = prims_lem("vl-nfilv lem 1", parsedvalue4897)

  // Lower, run and lift strategy keyed by hashval_vl_nfipar, the key shared by all four \||nf
  // lemmas.
  val nfpar_nfilv_lem_1 = Strategy[Tlseq,Tlseq](hashval_vl_nfipar,
                                                rule => r_make("", state =>
                                                { val (downstate, mt) = nfpar_nfilv_lem_10.prims_downfun(state)
                                                val opts = rule.r_func(downstate)
                                                if (opts.isEmpty) throw kiv.util.Basicfuns.fail else
                                                opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                val upstate = nfpar_nfilv_lem_10.prims_upfun(state,mt,rulestate)
                                                                                upstate}))
                                                }, hashval_vl_nfipar))
  // Path 1, because the first program changes.
  val nfpar_nfilv_ctxtlem_1 = s_path_prefix(List(1),nfpar_nfilv_lem_1)
  // Primitive at path 1, matching nfpar_nfilv_ctxtlem_1_fun.
  val nfpar_nfilv_ctxtprimlem_1 = prims_path_prefix(List(1),nfpar_nfilv_lem_10)

private val parsedvalue4898 = Parse.parse_patexpr("""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
           -> ([: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- $alpha1] -> [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- $alpha2])""")

  // Second-program lemma for \||nf, again without prims_dnf.
  val nfpar_nfilv_lem_20 = prims_lem("vl-nfilv lem 2", parsedvalue4898)

  // Same strategy shape over nfpar_nfilv_lem_20.
  val nfpar_nfilv_lem_2 = Strategy[Tlseq,Tlseq](hashval_vl_nfipar,
                                                rule => r_make("", state =>
                                                { val (downstate, mt) = nfpar_nfilv_lem_20.prims_downfun(state)
                                                val opts = rule.r_func(downstate)
                                                if (opts.isEmpty) throw kiv.util.Basicfuns.fail else
                                                opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                val upstate = nfpar_nfilv_lem_20.prims_upfun(state,mt,rulestate)
                                                                                upstate}))
                                                }, hashval_vl_nfipar))
  // Path 3, because the second program changes.
  val nfpar_nfilv_ctxtlem_2 = s_path_prefix(List(3),nfpar_nfilv_lem_2)
  // Primitive at path 3, matching nfpar_nfilv_ctxtlem_2_fun.
  val nfpar_nfilv_ctxtprimlem_2 = prims_path_prefix(List(3),nfpar_nfilv_lem_20)

/**
 * Label lemma: under \G ($Phi2 -> $Phi1), a \||nf term with first label $Phi1 implies the same
 * term with first label $Phi2. This lets the first process's label be replaced by a stronger one.
 */
private val parsedvalue4899 = Parse.parse_patexpr("""   \G ($Phi2 -> $Phi1)
           -> ([: $vl2 | $Phi1 ::- $alpha \||nf $tau2 ::- $beta] -> [: $vl2 | $Phi2 ::- $alpha \||nf $tau2 ::- $beta])""")

  // Primitive for the first-label lemma.
  val nfpar_nfilv_lem_lbl10 = prims_lem("vl-nfilv lem lbl1", parsedvalue4899)

  // Strategy over the first-label lemma, keyed by hashval_vl_nfipar.
  val nfpar_nfilv_lem_lbl1 = Strategy[Tlseq,Tlseq](hashval_vl_nfipar,
                                                   rule => r_make("", state =>
                                                   { val (downstate, mt) = nfpar_nfilv_lem_lbl10.prims_downfun(state)
                                                   val opts = rule.r_func(downstate)
                                                   if (opts.isEmpty) throw kiv.util.Basicfuns.fail else
                                                   opts.map(opt => (opt._1, () => { val rulestate = opt._2()
                                                                                   val upstate = nfpar_nfilv_lem_lbl10.prims_upfun(state,mt,rulestate)
                                                                                   upstate}))
                                                   }, hashval_vl_nfipar))
  // Path 0, the position of the first label.
  val nfpar_nfilv_ctxtlem_lbl1 = s_path_prefix(List(0),nfpar_nfilv_lem_lbl1)

  import Param._
  import StrategyFct._
  import Genrule._
  import OperatorFct._
  import PropSimp._
/**
 * Primitive at path 0, matching nfpar_nfilv_ctxtlem_lbl1_fun.
 */
val nfpar_nfilv_ctxtprimlem_lbl1 = 
     prims_path_prefix(List(0), nfpar_nfilv_lem_lbl10)

/**
 * Second-label lemma: under \G ($Phi2 -> $Phi1), the label of the second process may go from $Phi1
 * to $Phi2.
 */
private val parsedvalue4900 = parse_patexpr(
"""   \G ($Phi2 -> $Phi1)
           -> ([: $vl2 | $tau1 ::- $alpha \||nf $Phi1 ::- $beta] -> [: $vl2 | $tau1 ::- $alpha \||nf $Phi2 ::- $beta])""")
/**
 * Primitive for the second-label lemma.
 */
val nfpar_nfilv_lem_lbl20 = prims_lem("vl-nfilv lem lbl2",parsedvalue4900)

// runs the given rule below the lemma and maps each result back up through it
val nfpar_nfilv_lem_lbl2   = new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_nfipar,
         (rule: Tlrule[Tlseq, Tlseq]) => r_make("",
           (state: Tlstate[Tlseq]) => {val (downstate, mt) = nfpar_nfilv_lem_lbl20.prims_downfun(state)
                             // Alternatives of the given rule, computed on the goal after it has
                             // been lowered through the second-label lemma.
                             val opts = rule.r_func(downstate)
                             if (opts.isEmpty) fail
                             // Each alternative is lifted only when its thunk is forced, using the
                             // state and table from before the rule ran.
                             opts.map(opt => (opt._1, () => {val rulestate = opt._2()
                                                             nfpar_nfilv_lem_lbl20.prims_upfun(state, mt, rulestate)}))},
           Hashval.hashval_vl_nfipar))
/**
 * Path 2, the position of the second label.
 */
val nfpar_nfilv_ctxtlem_lbl2 = s_path_prefix(List(2), nfpar_nfilv_lem_lbl2) 
/**
 * Primitive at path 2, matching nfpar_nfilv_ctxtlem_lbl2_fun.
 */
val nfpar_nfilv_ctxtprimlem_lbl2 = prims_path_prefix(List(2), nfpar_nfilv_lem_lbl20) 

/**
 * Splits \||nf into two cases, \<||nf or \||nf>. After this split, the one-sided rules above take
 * over in each disjunct.
 */
private val parsedvalue4901 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- $alpha \<||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- $alpha \||nf> $tau2 ::- $beta]""")
/**
 * Plain equivalence with no parameter function.
 */
val nfpar_nfilv0 = primr_mlem ("vl-nfilv", parsedvalue4901)

/**
 * Rule form of the split. It is also the rule that nfpar_nfilv_weak_left and
 * nfpar_nfilv_weak_right post-process.
 */
val nfpar_nfilv = new Tlrule(nfpar_nfilv0.primr_hash, nfpar_nfilv0.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv0.primr_testfunc(state)
                              List((nfpar_nfilv0.primr_name, () => nfpar_nfilv0.primr_appfunc(state, rulearg)))}) 

/**
 * Pattern that sparam_quantify_freeflex reads to choose $vl1.
 */
private val parsedvalue4904 = parse_patexpr(
"""[: $vl2 | $alpha]""")
/**
 * Whole \||nf term given to sparam_marker, which binds $vl and $tau from it.
 */
private val parsedvalue4903 = parse_patexpr(
"""[: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]""")
/**
 * Splits a \||nf term into two cases. In the first, after ex $vl, eventually $tau holds and the
 * first label is widened to $tau ∨ $tau1. In the second, the second program is finished while \G
 * (not last and not blocked) holds and \E ex $vl1 [: $vl2 | $alpha].
 */
private val parsedvalue4902 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]
             <-> (ex $vl. \F $tau and [: $vl2 | $tau ∨ $tau1 ::- $alpha \||nf $tau2 ::- $beta])
                 or [: $vl2 | $beta ] and \G (not last and not blocked) and \E ex $vl1. [: $vl2 | $alpha]""")
/**
 * $vl, $tau and $vl1 occur only on the right, so the two parameter functions in sparam_and have to
 * supply all three.
 */
val nfpar_nfilv_live_10 = primr_pmlem ("vl-nfilv live 1", parsedvalue4902,
         sparam_and(sparam_marker(parsedvalue4903, GlobalSig.vlmv, GlobalSig.taumv),
                    sparam_quantify_freeflex(parsedvalue4904, GlobalSig.vl1mv)) ) 

/**
 * Rule form; combined with nfpar_nfilv_live_2 in the extract live rules.
 */
val nfpar_nfilv_live_1 = new Tlrule(nfpar_nfilv_live_10.primr_hash, nfpar_nfilv_live_10.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_live_10.primr_testfunc(state)
                              List((nfpar_nfilv_live_10.primr_name, () => nfpar_nfilv_live_10.primr_appfunc(state, rulearg)))}) 

/**
 * Pattern that sparam_quantify_freeflex reads to choose $vl1, here over the second program.
 */
private val parsedvalue4907 = parse_patexpr(
"""[: $vl2 | $beta]""")
/**
 * Term handed to sparam_marker to bind $vl and $tau.
 */
private val parsedvalue4906 = parse_patexpr(
"""[: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]""")
/**
 * Mirror of the first liveness split: $tau widens the second label, and the alternative keeps
 * $alpha with \E ex $vl1 [: $vl2 | $beta].
 */
private val parsedvalue4905 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- $beta]
             <-> (ex $vl. \F $tau and [: $vl2 |  $tau1 ::- $alpha \||nf $tau ∨ $tau2 ::- $beta])
                  or [: $vl2 | $alpha] and \G (not last and not blocked) and \E ex $vl1. [: $vl2 | $beta]""")
/**
 * Same parameter combination as nfpar_nfilv_live_10, binding $vl, $tau and $vl1.
 */
val nfpar_nfilv_live_20 = primr_pmlem ("vl-nfilv live 2", parsedvalue4905,
         sparam_and(sparam_marker(parsedvalue4906, GlobalSig.vlmv, GlobalSig.taumv),
                    sparam_quantify_freeflex(parsedvalue4907, GlobalSig.vl1mv)) ) 

/**
 * Rule form; combined with nfpar_nfilv_live_1 in the extract live rules.
 */
val nfpar_nfilv_live_2 = new Tlrule(nfpar_nfilv_live_20.primr_hash, nfpar_nfilv_live_20.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_live_20.primr_testfunc(state)
                              List((nfpar_nfilv_live_20.primr_name, () => nfpar_nfilv_live_20.primr_appfunc(state, rulearg)))}) 

/**
 * A program pattern is parsed here, not an expression pattern, because sparam_nonblocking takes a
 * PatProg.
 */
private val parsedvalue4909 = parse_patprog(
"""[PL $chi]""")
/**
 * The first program [PL $chi] is rewritten into a form with a fresh counter. ex $vl quantifies it,
 * \G $tau3 constrains it, the first process runs $tau until $phi together with $psi, and the
 * second keeps \G $tau0. param_nfilv_ev_app computes all of these.
 */
private val parsedvalue4908 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- [PL $chi] \||nf $tau2 ::- $beta]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau1 ::-  [PL ($tau until $phi) and $psi]
                                        \||nf $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]]""")
/**
 * Two conditions must hold. [PL $chi] must pass nonblocking_tst, and sparam_nfilv_ev then reads
 * $chi to fill $vl, $tau3, $tau, $tau0, $phi and $psi.
 */
val nfpar_nfilv_ev_10 = primr_pmlem ("vl-nfilv ev 1", parsedvalue4908,
    sparam_and(sparam_nonblocking(parsedvalue4909),
               sparam_nfilv_ev(GlobalSig.chimv, GlobalSig.vlmv, GlobalSig.tau3mv, GlobalSig.taumv, GlobalSig.tau0mv, GlobalSig.phimv, GlobalSig.psimv)))

/**
 * Rule form; nfpar_nfilv_ev_1_fun is the direct form.
 */
val nfpar_nfilv_ev_1 = new Tlrule(nfpar_nfilv_ev_10.primr_hash, nfpar_nfilv_ev_10.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_ev_10.primr_testfunc(state)
                              List((nfpar_nfilv_ev_10.primr_name, () => nfpar_nfilv_ev_10.primr_appfunc(state, rulearg)))}) 

/**
 * Program pattern for the nonblocking test on the second program.
 */
private val parsedvalue4912 = parse_patprog(
"""[PL $chi]""")
/**
 * Mirror of the first rule: the [PL $chi] that is rewritten is the second program, and the first
 * gets \G $tau0.
 */
private val parsedvalue4911 = parse_patexpr(
"""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $chi]]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]
                                        \||nf $tau1 ::-  [PL ($tau until $phi) and $psi]]""")
/**
 * Same two-part parameter as the first rule, applied to the second program's $chi.
 */
val nfpar_nfilv_ev_20 = primr_pmlem ("vl-nfilv ev 2", parsedvalue4911,
    sparam_and(sparam_nonblocking(parsedvalue4912),
               sparam_nfilv_ev(GlobalSig.chimv, GlobalSig.vlmv, GlobalSig.tau3mv, GlobalSig.taumv, GlobalSig.tau0mv, GlobalSig.phimv, GlobalSig.psimv)))

/**
 * Rule form; nfpar_nfilv_ev_2_fun is the direct form.
 */
val nfpar_nfilv_ev_2 = new Tlrule(nfpar_nfilv_ev_20.primr_hash, nfpar_nfilv_ev_20.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_ev_20.primr_testfunc(state)
                              List((nfpar_nfilv_ev_20.primr_name, () => nfpar_nfilv_ev_20.primr_appfunc(state, rulearg)))}) 

/**
 * Same pattern as nfpar_nfilv_ev_10, paired below with different counter formulas.
 */
private val parsedvalue4914 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- [PL $chi] \||nf $tau2 ::- $beta]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau1 ::-  [PL ($tau until $phi) and $psi]
                                        \||nf $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]]""")
/**
 * There is no nonblocking test here, and the counter formulas come from param_nfilv_newev_app. The
 * primitive's name lacks the vl- prefix the other rules carry.
 */
val nfpar_nfilv_newev_10 = primr_pmlem ("nfilv ev 1", parsedvalue4914,
               sparam_nfilv_newev(GlobalSig.chimv, GlobalSig.vlmv, GlobalSig.tau3mv, GlobalSig.taumv, GlobalSig.tau0mv, GlobalSig.phimv, GlobalSig.psimv)) 

/**
 * Rule form; nfpar_nfilv_newev_1_fun is the direct form.
 */
val nfpar_nfilv_newev_1 = new Tlrule(nfpar_nfilv_newev_10.primr_hash, nfpar_nfilv_newev_10.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_newev_10.primr_testfunc(state)
                              List((nfpar_nfilv_newev_10.primr_name, () => nfpar_nfilv_newev_10.primr_appfunc(state, rulearg)))}) 

/**
 * Second-program counterpart of the pattern above.
 */
private val parsedvalue4916 = parse_patexpr(
"""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $chi]]
             <-> ex $vl.     (\G $tau3)
                          and [: $vl2 |     $tau2 ::- [PL \G $tau0 and [: $vl2 | $beta]]
                                        \||nf $tau1 ::-  [PL ($tau until $phi) and $psi]]""")
/**
 * Same parameter function without a nonblocking test.
 */
val nfpar_nfilv_newev_20 = primr_pmlem ("nfilv ev 2", parsedvalue4916,
               sparam_nfilv_newev(GlobalSig.chimv, GlobalSig.vlmv, GlobalSig.tau3mv, GlobalSig.taumv, GlobalSig.tau0mv, GlobalSig.phimv, GlobalSig.psimv)) 

/**
 * Rule form; nfpar_nfilv_newev_2_fun is the direct form.
 */
val nfpar_nfilv_newev_2 = new Tlrule(nfpar_nfilv_newev_20.primr_hash, nfpar_nfilv_newev_20.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_newev_20.primr_testfunc(state)
                              List((nfpar_nfilv_newev_20.primr_name, () => nfpar_nfilv_newev_20.primr_appfunc(state, rulearg)))}) 

/**
 * A \||nf term whose first program is [PL false] is equivalent to false.
 */
private val parsedvalue4918 = parse_patexpr(
"""[: $vl2 | $tau1 ::- [PL false] \||nf $tau2 ::- $beta] <-> false""")
/**
 * Primitive for the first-program false case.
 */
val nfpar_nfilv_false_10 = primr_mlem ("vl-nfilv false 1", parsedvalue4918) 

/**
 * Rule form; nfpar_nfilv_false_1_fun is the direct form.
 */
val nfpar_nfilv_false_1 = new Tlrule(nfpar_nfilv_false_10.primr_hash, nfpar_nfilv_false_10.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_false_10.primr_testfunc(state)
                              List((nfpar_nfilv_false_10.primr_name, () => nfpar_nfilv_false_10.primr_appfunc(state, rulearg)))}) 

/**
 * The same for a [PL false] second program.
 */
private val parsedvalue4919 = parse_patexpr(
"""[: $vl2 | $tau1 ::- $alpha \||nf $tau2 ::- [PL false]] <-> false""")
/**
 * Primitive for the second-program false case.
 */
val nfpar_nfilv_false_20 = primr_mlem ("vl-nfilv false 2", parsedvalue4919) 

/**
 * Rule form; nfpar_nfilv_false_2_fun is the direct form.
 */
val nfpar_nfilv_false_2 = new Tlrule(nfpar_nfilv_false_20.primr_hash, nfpar_nfilv_false_20.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_false_20.primr_testfunc(state)
                              List((nfpar_nfilv_false_20.primr_name, () => nfpar_nfilv_false_20.primr_appfunc(state, rulearg)))}) 

/**
 * Two unlabelled [PL true] programs in parallel are equivalent to true.
 */
private val parsedvalue4920 = parse_patexpr(
"""[: $vl2 | [PL true] \||nf [PL true]] <-> true""")
/**
 * Primitive for the true case.
 */
val nfpar_nfilv_true0 = primr_mlem ("vl-nfilv true", parsedvalue4920) 
/**
 * Rule form; nfpar_nfilv_true_fun is the direct form.
 */
val nfpar_nfilv_true = new Tlrule(nfpar_nfilv_true0.primr_hash, nfpar_nfilv_true0.primr_name,
                     (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_true0.primr_testfunc(state)
                                          List((nfpar_nfilv_true0.primr_name, () => nfpar_nfilv_true0.primr_appfunc(state, rulearg)))}) 

/**
 * A [PL true] process with false labels, nested inside another \||nf whose first process is also
 * [PL true], collapses one level of nesting.
 */
private val parsedvalue4921 = parse_patexpr(
"""    [: $vl2 | false ::- [PL true] \||nf false ::- false ::- [PL true] \||nf false ::- $beta]
            <-> [: $vl2 | false ::- [PL true] \||nf false ::- $beta]""")
/**
 * Primitive for the nested true case.
 */
val nfpar_nfilv_true_20 = primr_mlem ("vl-nfilv true 2", parsedvalue4921) 

/**
 * Rule form; nfpar_nfilv_true_2_fun is the direct form.
 */
val nfpar_nfilv_true_2 = new Tlrule(nfpar_nfilv_true_20.primr_hash, nfpar_nfilv_true_20.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_true_20.primr_testfunc(state)
                              List((nfpar_nfilv_true_20.primr_name, () => nfpar_nfilv_true_20.primr_appfunc(state, rulearg)))}) 

/**
 * Moves a [PL true] second process in front, swapping it with $alpha while keeping the false
 * labels.
 */
private val parsedvalue4922 = parse_patexpr(
"""[: $vl2 | false ::- $alpha \||nf false ::- [PL true]] <-> [: $vl2 | false ::- [PL true] \||nf false ::- $alpha]""")
/**
 * Reads nfpar_nfilv_true_com0, which is declared further down as a lazy val. Because it is lazy,
 * this forward reference forces it here instead of reading a field that is still null during
 * initialization.
 */
val nfpar_nfilv_true_com = new Tlrule(nfpar_nfilv_true_com0.primr_hash, nfpar_nfilv_true_com0.primr_name,
                         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_true_com0.primr_testfunc(state)
                                              List((nfpar_nfilv_true_com0.primr_name, () => nfpar_nfilv_true_com0.primr_appfunc(state, rulearg)))}) 

/**
 * A \||nf term whose first program is [PL last] reduces to [: $vl2 | $beta]. The labels are
 * dropped with it.
 */
private val parsedvalue4923 = parse_patexpr(
"""[: $vl2 | $tau1 ::- [PL last] \||nf $tau2 ::- $beta] <-> [: $vl2 | $beta]""")
/**
 * Primitive for the first-program last case.
 */
val nfpar_nfilv_last_10 = primr_mlem ("vl-nfilv last 1", parsedvalue4923) 
/**
 * Rule form; nfpar_nfilv_last_1_fun is the direct form.
 */
val nfpar_nfilv_last_1 = new Tlrule(nfpar_nfilv_last_10.primr_hash, nfpar_nfilv_last_10.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_last_10.primr_testfunc(state)
                              List((nfpar_nfilv_last_10.primr_name, () => nfpar_nfilv_last_10.primr_appfunc(state, rulearg)))}) 

/**
 * Same reduction when the second program is [PL last].
 */
private val parsedvalue4924 = parse_patexpr(
"""[: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL last]] <-> [: $vl2 | $beta]""")
/**
 * Primitive for the second-program last case.
 */
val nfpar_nfilv_last_20 = primr_mlem ("vl-nfilv last 2", parsedvalue4924) 

/**
 * Rule form; nfpar_nfilv_last_2_fun is the direct form.
 */
val nfpar_nfilv_last_2 = new Tlrule(nfpar_nfilv_last_20.primr_hash, nfpar_nfilv_last_20.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_last_20.primr_testfunc(state)
                              List((nfpar_nfilv_last_20.primr_name, () => nfpar_nfilv_last_20.primr_appfunc(state, rulearg)))}) 

/**
 * Side formula for sparam_quant in the first-program ex rule.
 */
private val parsedvalue4926 = parse_patexpr(
"""$tau1 and ($tau2 -> [: $vl2 | $beta])""")
/**
 * Moves ex $vl out of the first program of a \||nf term.
 */
private val parsedvalue4925 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- [PL ex $vl. $phi] \||nf $tau2 ::- $beta]
             <-> ex $vl0. [: $vl2 | $tau1 ::- [PL $phi0] \||nf $tau2 ::- $beta]""")
/**
 * sparam_quant fills $vl0 and $phi0 from $vl and $phi.
 */
val nfpar_nfilv_ex_10 = primr_pmlem ("vl-nfilv ex 1", parsedvalue4925,
           sparam_quant(GlobalSig.vlmv, GlobalSig.phimv, parsedvalue4926, GlobalSig.vl0mv, GlobalSig.phi0mv)) 

/**
 * Rule form; nfpar_nfilv_ex_1_fun is the direct form.
 */
val nfpar_nfilv_ex_1 = new Tlrule(nfpar_nfilv_ex_10.primr_hash, nfpar_nfilv_ex_10.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_ex_10.primr_testfunc(state)
                              List((nfpar_nfilv_ex_10.primr_name, () => nfpar_nfilv_ex_10.primr_appfunc(state, rulearg)))}) 

/**
 * Side formula with the conjuncts in the opposite order, for the second-program ex rule.
 */
private val parsedvalue4928 = parse_patexpr(
"""($tau2 -> [: $vl2 | $beta]) and $tau1""")
/**
 * Moves ex $vl out of the second program. Within this pattern the labels are written $tau2 first
 * and $tau1 second.
 */
private val parsedvalue4927 = parse_patexpr(
"""    [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL ex $vl. $phi]]
             <-> ex $vl0. [: $vl2 | $tau2 ::- $beta \||nf $tau1 ::- [PL $phi0]]""")
/**
 * Same quantifier parameter, using the swapped side formula.
 */
val nfpar_nfilv_ex_20 = primr_pmlem ("vl-nfilv ex 2", parsedvalue4927,
           sparam_quant(GlobalSig.vlmv, GlobalSig.phimv, parsedvalue4928, GlobalSig.vl0mv, GlobalSig.phi0mv)) 

/**
 * Rule form; nfpar_nfilv_ex_2_fun is the direct form.
 */
val nfpar_nfilv_ex_2 = new Tlrule(nfpar_nfilv_ex_20.primr_hash, nfpar_nfilv_ex_20.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_ex_20.primr_testfunc(state)
                              List((nfpar_nfilv_ex_20.primr_name, () => nfpar_nfilv_ex_20.primr_appfunc(state, rulearg)))}) 

/**
 * Splits [PL $Phi1 or $Phi2] in the first program of a \||nf term.
 */
private val parsedvalue4930 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- [PL $Phi1 or $Phi2] \||nf $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL $Phi1] \||nf $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL $Phi2] \||nf $tau2 ::- $beta] """)
/**
 * Primitive for the first-program split.
 */
val nfpar_nfilv_dis_10 = primr_mlem ("vl-nfilv dis 1", parsedvalue4930) 

/**
 * Rule form; first entry of nfpar_splits.
 */
val nfpar_nfilv_dis_1 = new Tlrule(nfpar_nfilv_dis_10.primr_hash, nfpar_nfilv_dis_10.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_dis_10.primr_testfunc(state)
                              List((nfpar_nfilv_dis_10.primr_name, () => nfpar_nfilv_dis_10.primr_appfunc(state, rulearg)))}) 

/**
 * Context form at paths starting with 1.
 */
val nfpar_ctxt_nfilv_dis_1 = r_path_starts_with(nfpar_nfilv_dis_1, 1) 

/**
 * Splits a disjunction in the second program of a \||nf term.
 */
private val parsedvalue4931 = parse_patexpr(
"""    [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi1 or $Phi2]]
            <->    [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi1]]
                or [: $vl2 | $tau1 ::- $beta \||nf $tau2 ::- [PL $Phi2]] """)
/**
 * Primitive for the second-program split.
 */
val nfpar_nfilv_dis_20 = primr_mlem ("vl-nfilv dis 2", parsedvalue4931) 

/**
 * Rule form; second entry of nfpar_splits.
 */
val nfpar_nfilv_dis_2 = new Tlrule(nfpar_nfilv_dis_20.primr_hash, nfpar_nfilv_dis_20.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_dis_20.primr_testfunc(state)
                              List((nfpar_nfilv_dis_20.primr_name, () => nfpar_nfilv_dis_20.primr_appfunc(state, rulearg)))}) 

/**
 * Context form at paths starting with 3.
 */
val nfpar_ctxt_nfilv_dis_2 = r_path_starts_with(nfpar_nfilv_dis_2, 3) 

/**
 * When the await condition $phi is false, a \||nf term led by { await $phi; $alpha } is equivalent
 * to the \||nf> form.
 */
private val parsedvalue4932 = parse_patexpr(
"""not $phi -> (    [: $vl2 | { await $phi; $alpha } \||nf $beta]
                                <-> [: $vl2 | { await $phi; $alpha } \||nf> $beta] )""")
/**
 * prop_primmlem_pre is used here rather than primr_mlem because the lemma carries the premise not
 * $phi in front of the equivalence.
 */
val nfpar_nfilv_blck_10 = prop_primmlem_pre("vl-nfilv blck 1", parsedvalue4932)

/**
 * Rule form; nfpar_nfilv_blck_1_fun is the direct form.
 */
val nfpar_nfilv_blck_1 = new Tlrule(nfpar_nfilv_blck_10.primr_hash, nfpar_nfilv_blck_10.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_blck_10.primr_testfunc(state)
                              List((nfpar_nfilv_blck_10.primr_name, () => nfpar_nfilv_blck_10.primr_appfunc(state, rulearg)))}) 

/**
 * Mirror for an await in the second program, which leads to the \<||nf form.
 */
private val parsedvalue4933 = parse_patexpr(
"""not $phi -> (    [: $vl2 | $beta \||nf { await $phi; $alpha }]
                                <-> [: $vl2 | $beta \<||nf { await $phi; $alpha }] )""")
/**
 * Primitive with the premise not $phi, as for the first program.
 */
val nfpar_nfilv_blck_20 = prop_primmlem_pre("vl-nfilv blck 2", parsedvalue4933)

/**
 * Rule form; nfpar_nfilv_blck_2_fun is the direct form.
 */
val nfpar_nfilv_blck_2 = new Tlrule(nfpar_nfilv_blck_20.primr_hash, nfpar_nfilv_blck_20.primr_name,
         (state: Tlstate[Tlseq]) => {val rulearg = nfpar_nfilv_blck_20.primr_testfunc(state)
                              List((nfpar_nfilv_blck_20.primr_name, () => nfpar_nfilv_blck_20.primr_appfunc(state, rulearg)))}) 

/**
 * Commutes the two programs of a \||nf term. The pattern has no labels.
 */
private val parsedvalue4934 = parse_patexpr(
"""    [: $vl2 | $alpha1 \||nf $alpha2]
            <-> [: $vl2 | $alpha2 \||nf $alpha1]""")
/**
 * Primitive for commutation. nfpar_nfilv_com uses it directly as a Tlrule.
 */
val nfpar_nfilv_com0 = primr_mlem ("vl-nfilv com", parsedvalue4934) 

  
  /* Applies ruf below the lemma and lifts the resulting state back up */
  def nfpar_nfilvlb_lem_fun(ruf: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    (state: Tlstate[Tlseq ]) => {
      {
        // The cast gives the pair a fixed static type, so that downstate is a Tlstate and mt is
        // the table prims_upfun takes.
        val (downstate, mt) = nfpar_nfilvlb_lem0.prims_downfun(state).asInstanceOf[Pair[Tlstate[Tlseq ], HashMap[kiv.signature.MVentry, Any]]];
        // ruf runs once and returns one state. There are no alternatives and no thunk, unlike in
        // nfpar_nfilvlb_lem.
        val rulestate = ruf(downstate);
        // The lift pairs the original state with mt from the lowering step.
        val upstate = nfpar_nfilvlb_lem0.prims_upfun(state, mt, rulestate);
        upstate
      }
    } ;

  // Path-restricted form of the lemma function. pstrat is built once each time this method is
  // called and is shared by every call of the closure it returns.
  def nfpar_nfilvlb_ctxtlem_fun(ruf: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    {
      // Same path and primitive as nfpar_nfilvlb_ctxtprimlem.
      val pstrat = prims_path_prefix(List(3), nfpar_nfilvlb_lem0);
      (state: Tlstate[Tlseq ]) => {
        {
          // Lowering goes through pstrat rather than the bare lemma, so only the subterm at path 3
          // is involved.
          val (downstate, mt) = pstrat.prims_downfun(state).asInstanceOf[Pair[Tlstate[Tlseq ], HashMap[kiv.signature.MVentry, Any]]];
          val rulestate = ruf(downstate);
          // The lift uses the same pstrat, so the path used going down and coming up cannot
          // differ.
          val upstate = pstrat.prims_upfun(state, mt, rulestate);
          upstate
        }
      }
    } ;
 
  // Direct form of nfpar_nfilvlb_dis: the test result feeds the application at once. It is listed
  // in nfpar_split_funs.
  def nfpar_nfilvlb_dis_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      // rulearg carries whatever the test found; the application needs it.
      val rulearg = nfpar_nfilvlb_dis0.primr_testfunc(state);
      // A single resulting state. Unlike the Tlrule, there is no named alternative list.
      val rulestate = nfpar_nfilvlb_dis0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

/* Function form of nfpar_ctxt_nfilvlb_dis */
  def nfpar_ctxt_nfilvlb_dis_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = rfun_path_starts_with(nfpar_nfilvlb_dis_fun, 3)(state) ;

  // Direct form of nfpar_nfilvlb_false.
  def nfpar_nfilvlb_false_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvlb_false0.primr_testfunc(state);
      val rulestate = nfpar_nfilvlb_false0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

  // Rule that lowers through nfpar_nfilvlb_lem, optionally runs pre_rule underneath, and then runs
  // rw_rule. r_opt lets a pre_rule that does not apply be skipped. The combined rule takes
  // rw_rule's name.
  def nfpar_nfilvlb_rw[A](pre_rule: Tlrule[Tlseq , Tlseq], rw_rule: Tlrule[Tlseq , A]): Tlrule[Tlseq , A] =
    r_set_name(rw_rule.r_name,
               r_seq2(s_apply(nfpar_nfilvlb_lem, r_opt(pre_rule)),
                      rw_rule)) ;

  // Function counterpart of nfpar_nfilvlb_rw: rfun_opt wraps pre_rule inside the lemma function
  // and rfun_seq2 follows with rw_rule.
  def nfpar_nfilvlb_rw_fun[A](pre_rule: (Tlstate[Tlseq ]) => Tlstate[Tlseq ],
                              rw_rule: (Tlstate[Tlseq ]) => A): (Tlstate[Tlseq ]) => A =
    rfun_seq2(nfpar_nfilvlb_lem_fun(rfun_opt(pre_rule)), rw_rule) ;

  // Lemma step plus pre_rule, then the \<||nfb last-step rewrite to false.
  def nfpar_nfilvlb_lst_fun(pre_rule: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    nfpar_nfilvlb_rw_fun(pre_rule, nfpar_nfilvlb_lst_h_fun) ;

  // Rule form of the same chain, with nfpar_nfilvlb_lst_h as the final rule.
  def nfpar_nfilvlb_lst(pre_rule: Tlrule[Tlseq , Tlseq]): Tlrule[Tlseq , Tlseq] =
    nfpar_nfilvlb_rw(pre_rule, nfpar_nfilvlb_lst_h) ;

  // Direct form of the last-step rule, without the lemma step.
  def nfpar_nfilvlb_lst_h_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvlb_lst_h0.primr_testfunc(state);
      val rulestate = nfpar_nfilvlb_lst_h0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

  // Lemma step plus pre_rule, then the \<||nfb \X step rewrite.
  def nfpar_nfilvlb_stp_fun(pre_rule: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    nfpar_nfilvlb_rw_fun(pre_rule, nfpar_nfilvlb_stp_h_fun) ;

  // Rule form of the step chain.
  def nfpar_nfilvlb_stp(pre_rule: Tlrule[Tlseq , Tlseq]): Tlrule[Tlseq , Tlseq] =
    nfpar_nfilvlb_rw(pre_rule, nfpar_nfilvlb_stp_h) ;

  // Direct form of the \X step rule.
  def nfpar_nfilvlb_stp_h_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvlb_stp_h0.primr_testfunc(state);
      val rulestate = nfpar_nfilvlb_stp_h0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

  // Lemma step plus pre_rule, then the \W step rewrite.
  def nfpar_nfilvlb_wstp_fun(pre_rule: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    nfpar_nfilvlb_rw_fun(pre_rule, nfpar_nfilvlb_wstp_h_fun) ;

  // Rule form of the weak-step chain.
  def nfpar_nfilvlb_wstp(pre_rule: Tlrule[Tlseq , Tlseq]): Tlrule[Tlseq , Tlseq] =
    nfpar_nfilvlb_rw(pre_rule, nfpar_nfilvlb_wstp_h) ;

  // Direct form of the \W step rule.
  def nfpar_nfilvlb_wstp_h_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvlb_wstp_h0.primr_testfunc(state);
      val rulestate = nfpar_nfilvlb_wstp_h0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

  // Direct form of nfpar_nfilvlb_ex, outside the lemma chain.
  def nfpar_nfilvlb_ex_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvlb_ex0.primr_testfunc(state);
      val rulestate = nfpar_nfilvlb_ex0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

  // Function form of nfpar_nfilvrb_lem: lower, run ruf once, lift. It is listed in nfpar_lem_funs
  // under hashval_vl_nfiparrb.
  def nfpar_nfilvrb_lem_fun(ruf: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    (state: Tlstate[Tlseq ]) => {
      {
        // The cast fixes the pair's types for destructuring, as in nfpar_nfilvlb_lem_fun.
        val (downstate, mt) = nfpar_nfilvrb_lem0.prims_downfun(state).asInstanceOf[Pair[Tlstate[Tlseq ], HashMap[kiv.signature.MVentry, Any]]];
        val rulestate = ruf(downstate);
        val upstate = nfpar_nfilvrb_lem0.prims_upfun(state, mt, rulestate);
        upstate
      }
    } ;

  // Path-1 form of the \||nfb> lemma function. It appears in nfpar_ctxtlem_funs and
  // nfpar_first_ctxtlem_funs.
  def nfpar_nfilvrb_ctxtlem_fun(ruf: (Tlstate[Tlseq ]) => Tlstate[Tlseq ]): (Tlstate[Tlseq ]) => Tlstate[Tlseq ] =
    {
      // Built per call of the method, with the same arguments as nfpar_nfilvrb_ctxtprimlem.
      val pstrat = prims_path_prefix(List(1), nfpar_nfilvrb_lem0);
      (state: Tlstate[Tlseq ]) => {
        {
          val (downstate, mt) = pstrat.prims_downfun(state).asInstanceOf[Pair[Tlstate[Tlseq ], HashMap[kiv.signature.MVentry, Any]]];
          val rulestate = ruf(downstate);
          val upstate = pstrat.prims_upfun(state, mt, rulestate);
          upstate
        }
      }
    } ;
  
  // Direct form of the \||nfb> split, listed in nfpar_split_funs.
  def nfpar_nfilvrb_dis_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvrb_dis0.primr_testfunc(state);
      val rulestate = nfpar_nfilvrb_dis0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

/* Function form of nfpar_ctxt_nfilvrb_dis */
  def nfpar_ctxt_nfilvrb_dis_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = rfun_path_starts_with(nfpar_nfilvrb_dis_fun, 1)(state) ;

  // Direct form of nfpar_nfilvrb_false.
  def nfpar_nfilvrb_false_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvrb_false0.primr_testfunc(state);
      val rulestate = nfpar_nfilvrb_false0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;

  // Direct form of nfpar_nfilvrb_ex.
  def nfpar_nfilvrb_ex_fun(state: Tlstate[Tlseq ]): Tlstate[Tlseq ] = (
    {
      val rulearg = nfpar_nfilvrb_ex0.primr_testfunc(state);
      val rulestate = nfpar_nfilvrb_ex0.primr_appfunc(state, rulearg);
      rulestate
    }
  ) ;
  /* applicable unless $alpha is the formula true */
  lazy val nfpar_nfilv_true_com0: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
    // If $alpha were [PL true], both sides of the pattern would be the same term, so the test
    // excludes that case. The || short-circuits, so fma is read only when exprprogp holds.
    primr_pmlem("vl-nfilv true com", parsedvalue4922, 
		mksparam_tst(GlobalSig.alphamv,
			     (p: Prog) => !p.exprprogp || !p.fma.truep))

   // The primitive is used directly where a Tlrule is expected; no test-and-thunk wrapper is
   // written for it.
   val nfpar_nfilv_com: Tlrule[Tlseq , Tlseq] = nfpar_nfilv_com0 ;

  /* nfpar_nfilv_ass */
  private val parsedvalue4935 = Parse.parse_patexpr("""    [: $vl2 | { $alpha1 \|| $alpha2 } \|| $alpha3]
            <-> [: $vl2 | $alpha1 \|| { $alpha2 \|| $alpha3 }]""")
   // Reassociates a \|| nested on the left into one nested on the right.
   val nfpar_nfilv_ass_10: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
    primr_mlem("vl-nfilv ass 1", parsedvalue4935);
    
   // Used directly as a Tlrule and combined below with the other direction.
   val nfpar_nfilv_ass_1: Tlrule[Tlseq , Tlseq] = nfpar_nfilv_ass_10 ;

  private val parsedvalue4936 = Parse.parse_patexpr("""    [: $vl2 | $alpha1 \|| { $alpha2 \|| $alpha3 }]
            <-> [: $vl2 | { $alpha1 \|| $alpha2 } \|| $alpha3]""")
  // The opposite direction, from right nesting to left nesting.
  val nfpar_nfilv_ass_20: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
    primr_mlem("vl-nfilv ass 2", parsedvalue4936);
    
   // Used directly as a Tlrule.
   val nfpar_nfilv_ass_2: Tlrule[Tlseq , Tlseq] = nfpar_nfilv_ass_20 ;

   // r_or2 joins both reassociation directions into one rule.
   val nfpar_nfilv_ass: Tlrule[Tlseq , Tlseq] =
    r_or2(nfpar_nfilv_ass_1, nfpar_nfilv_ass_2) ;

   // Runs nfpar_nfilv and post-processes its result with prop_weaken_dis_false_2. The whole rule
   // is wrapped by r_strengthenp and renamed.
   val nfpar_nfilv_weak_left: Tlrule[Tlseq , Tlseq] =
    r_set_name("weak nfilv left", r_strengthenp(r_post2(nfpar_nfilv,
                                                        prop_weaken_dis_false_2))) ;

   // Same as the left variant, but post-processing with prop_weaken_dis_false_1.
   val nfpar_nfilv_weak_right: Tlrule[Tlseq , Tlseq] =
    r_set_name("weak nfilv right", r_strengthenp(r_post2(nfpar_nfilv,
                                                         prop_weaken_dis_false_1))) ;
  // Program pattern whose match is handed to nfpar_nfilv_weak_app.
  private val parsedvalue4938 = Parse.parse_patprog("$alpha \\||nf $beta")
  // The right-hand side is a single program $alpha0, bound by the parameter function.
  private val parsedvalue4937 = Parse.parse_patexpr("[: $vl2 | $alpha \\||nf $beta] <-> [: $vl2 | $alpha0]")
    // mksparam_app applies nfpar_nfilv_weak_app to the program matching $alpha \||nf $beta and
    // binds the result to $alpha0. The user dialog in that method is therefore part of applying
    // this rule. primr_strengthenp wraps the primitive.
    val nfpar_nfilv_weak0: Primtlrule[Tlseq , Tlseq , Function0[Tlstate[HashMap[kiv.signature.MVentry, Any]]]] =
      primr_strengthenp(primr_pmlem("weak nfilv", parsedvalue4937, 
				    mksparam_app(parsedvalue4938, 
						 GlobalSig.alpha0mv, 
						 Nfpar.nfpar_nfilv_weak_app))) ;

   // Used directly as a Tlrule.
   val nfpar_nfilv_weak: Tlrule[Tlseq , Tlseq] = nfpar_nfilv_weak0 ;

   // One rule that tries both liveness splits, combined by r_or2.
   val nfpar_nfilv_extract_live: Tlrule[Tlseq , Tlseq] =
    r_set_name("vl-nfilv extract live",
               r_or2(nfpar_nfilv_live_1, nfpar_nfilv_live_2)) ;

   // Like the rule above, but live_1 is allowed only at path List(1) and live_2 only at List(3).
   // r_path_equal matches these exact paths, not prefixes.
   val nfpar_nfilv_extract_live_ctxt: Tlrule[Tlseq , Tlseq] =
    r_set_name("vl-nfilv extract live ctxt",
               r_or2(r_path_equal(List(1), nfpar_nfilv_live_1),
                     r_path_equal(List(3), nfpar_nfilv_live_2))) ;

   // The three weakening rules for \||nf, gathered in one list.
   val nfpar_weak_execution: List[Tlrule[Tlseq , Tlseq]] =
    List(nfpar_nfilv_weak_left,
         nfpar_nfilv_weak_right,
         nfpar_nfilv_weak) ;

   // All ten lemma strategies, each turned into a hashed strategy under its Hashval: four for
   // \||nf, two each for \<||nf and \||nf>, one each for \<||nfb and \||nfb>.
   val nfpar_lems: List[Strategy[Tlseq , Tlseq]] =
    List(s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_lem_1),
         s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_lem_2),
         s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_lem_lbl1),
         s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_lem_lbl2),
         s_to_hs(Hashval.hashval_vl_nfiparl, nfpar_nfilvl_lem),
         s_to_hs(Hashval.hashval_vl_nfiparl, nfpar_nfilvl_lem_2),
         s_to_hs(Hashval.hashval_vl_nfiparlb, nfpar_nfilvlb_lem),
         s_to_hs(Hashval.hashval_vl_nfiparr, nfpar_nfilvr_lem),
         s_to_hs(Hashval.hashval_vl_nfiparr, nfpar_nfilvr_lem_2),
         s_to_hs(Hashval.hashval_vl_nfiparrb, nfpar_nfilvrb_lem)) ;

   // Function forms of the same ten lemmas, with the same order and keys as nfpar_lems, so entries
   // at equal positions belong together.
   val nfpar_lem_funs: List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]] =
    List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]](Pair(Hashval.hashval_vl_nfipar,
                                                                                                                nfpar_nfilv_lem_1_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfipar,
                                                                                                                nfpar_nfilv_lem_2_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfipar,
                                                                                                                nfpar_nfilv_lem_lbl1_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfipar,
                                                                                                                nfpar_nfilv_lem_lbl2_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparl,
                                                                                                                nfpar_nfilvl_lem_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparl,
                                                                                                                nfpar_nfilvl_lem_2_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparlb,
                                                                                                                nfpar_nfilvlb_lem_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparr,
                                                                                                                nfpar_nfilvr_lem_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparr,
                                                                                                                nfpar_nfilvr_lem_2_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparrb,
                                                                                                                nfpar_nfilvrb_lem_fun)) ;

   // Subset of nfpar_lems: only the first lemma of each one-sided operator, leaving out the \||nf
   // lemmas and the _2 variants.
   val nfpar_first_lems: List[Strategy[Tlseq , Tlseq]] =
    List(s_to_hs(Hashval.hashval_vl_nfiparl, nfpar_nfilvl_lem),
         s_to_hs(Hashval.hashval_vl_nfiparlb, nfpar_nfilvlb_lem),
         s_to_hs(Hashval.hashval_vl_nfiparr, nfpar_nfilvr_lem),
         s_to_hs(Hashval.hashval_vl_nfiparrb, nfpar_nfilvrb_lem)) ;

   // Function forms matching nfpar_first_lems entry by entry.
   val nfpar_first_lem_funs: List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]] =
    List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]](Pair(Hashval.hashval_vl_nfiparl,
                                                                                                                nfpar_nfilvl_lem_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparlb,
                                                                                                                nfpar_nfilvlb_lem_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparr,
                                                                                                                nfpar_nfilvr_lem_fun),
                                                                                                           Pair(Hashval.hashval_vl_nfiparrb,
                                                                                                                nfpar_nfilvrb_lem_fun)) ;

   // Path-restricted counterparts of nfpar_lems, in the same order with the same keys.
   val nfpar_ctxtlems: List[Strategy[Tlseq , Tlseq]] =
    List(s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_ctxtlem_1),
         s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_ctxtlem_2),
         s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_ctxtlem_lbl1),
         s_to_hs(Hashval.hashval_vl_nfipar, nfpar_nfilv_ctxtlem_lbl2),
         s_to_hs(Hashval.hashval_vl_nfiparl, nfpar_nfilvl_ctxtlem),
         s_to_hs(Hashval.hashval_vl_nfiparl, nfpar_nfilvl_ctxtlem_2),
         s_to_hs(Hashval.hashval_vl_nfiparlb, nfpar_nfilvlb_ctxtlem),
         s_to_hs(Hashval.hashval_vl_nfiparr, nfpar_nfilvr_ctxtlem),
         s_to_hs(Hashval.hashval_vl_nfiparr, nfpar_nfilvr_ctxtlem_2),
         s_to_hs(Hashval.hashval_vl_nfiparrb, nfpar_nfilvrb_ctxtlem)) ;

   // Function forms matching nfpar_ctxtlems entry by entry. Each one builds its path strategy when
   // called.
   val nfpar_ctxtlem_funs: List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]] =
    List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]](Pair(Hashval.hashval_vl_nfipar,
                                                                                                                 nfpar_nfilv_ctxtlem_1_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfipar,
                                                                                                                 nfpar_nfilv_ctxtlem_2_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfipar,
                                                                                                                 nfpar_nfilv_ctxtlem_lbl1_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfipar,
                                                                                                                 nfpar_nfilv_ctxtlem_lbl2_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparl,
                                                                                                                 nfpar_nfilvl_ctxtlem_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparl,
                                                                                                                 nfpar_nfilvl_ctxtlem_2_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparlb,
                                                                                                                 nfpar_nfilvlb_ctxtlem_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparr,
                                                                                                                 nfpar_nfilvr_ctxtlem_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparr,
                                                                                                                 nfpar_nfilvr_ctxtlem_2_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparrb,
                                                                                                                 nfpar_nfilvrb_ctxtlem_fun)) ;

   // Path-restricted counterparts of nfpar_first_lems.
   val nfpar_first_ctxtlems: List[Strategy[Tlseq , Tlseq]] =
    List(s_to_hs(Hashval.hashval_vl_nfiparl, nfpar_nfilvl_ctxtlem),
         s_to_hs(Hashval.hashval_vl_nfiparlb, nfpar_nfilvlb_ctxtlem),
         s_to_hs(Hashval.hashval_vl_nfiparr, nfpar_nfilvr_ctxtlem),
         s_to_hs(Hashval.hashval_vl_nfiparrb, nfpar_nfilvrb_ctxtlem)) ;

   // Function forms matching nfpar_first_ctxtlems entry by entry.
   val nfpar_first_ctxtlem_funs: List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]] =
    List[Pair[Hashval, (((Tlstate[Tlseq ]) => Tlstate[Tlseq ])) => ((Tlstate[Tlseq ]) => Tlstate[Tlseq ])]](Pair(Hashval.hashval_vl_nfiparl,
                                                                                                                 nfpar_nfilvl_ctxtlem_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparlb,
                                                                                                                 nfpar_nfilvlb_ctxtlem_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparr,
                                                                                                                 nfpar_nfilvr_ctxtlem_fun),
                                                                                                            Pair(Hashval.hashval_vl_nfiparrb,
                                                                                                                 nfpar_nfilvrb_ctxtlem_fun)) ;

   // The six disjunction splits, made into named hashed rules. Each name string equals the name
   // given to its primitive.
   val nfpar_splits: List[Tlrule[Tlseq , Tlseq]] =
    List(r_to_nhr(Hashval.hashval_vl_nfipar, "vl-nfilv dis 1", nfpar_nfilv_dis_1),
         r_to_nhr(Hashval.hashval_vl_nfipar, "vl-nfilv dis 2", nfpar_nfilv_dis_2),
         r_to_nhr(Hashval.hashval_vl_nfiparl, "vl-nfilvl dis", nfpar_nfilvl_dis),
         r_to_nhr(Hashval.hashval_vl_nfiparlb, "vl-nfilvlb dis", nfpar_nfilvlb_dis),
         r_to_nhr(Hashval.hashval_vl_nfiparr, "vl-nfilvr dis", nfpar_nfilvr_dis),
         r_to_nhr(Hashval.hashval_vl_nfiparrb, "vl-nfilvrb dis", nfpar_nfilvrb_dis)) ;

   // Direct split functions in the same order and with the same keys as nfpar_splits.
   val nfpar_split_funs: List[Pair[Hashval, ((Tlstate[Tlseq ])) => (Tlstate[Tlseq ])]] =
    List[Pair[Hashval, ((Tlstate[Tlseq ])) => (Tlstate[Tlseq ])]](Pair(Hashval.hashval_vl_nfipar,
                                                                       nfpar_nfilv_dis_1_fun),
                                                                  Pair(Hashval.hashval_vl_nfipar,
                                                                       nfpar_nfilv_dis_2_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparl,
                                                                       nfpar_nfilvl_dis_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparlb,
                                                                       nfpar_nfilvlb_dis_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparr,
                                                                       nfpar_nfilvr_dis_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparrb,
                                                                       nfpar_nfilvrb_dis_fun)) ;

   // Path-restricted splits in the same order as nfpar_splits.
   val nfpar_context_splits: List[Tlrule[Tlseq , Tlseq]] =
    List(r_to_nhr(Hashval.hashval_vl_nfipar, "vl-nfilv dis 1", nfpar_ctxt_nfilv_dis_1),
         r_to_nhr(Hashval.hashval_vl_nfipar, "vl-nfilv dis 2", nfpar_ctxt_nfilv_dis_2),
         r_to_nhr(Hashval.hashval_vl_nfiparl, "vl-nfilvl dis", nfpar_ctxt_nfilvl_dis),
         r_to_nhr(Hashval.hashval_vl_nfiparlb, "vl-nfilvlb dis", nfpar_ctxt_nfilvlb_dis),
         r_to_nhr(Hashval.hashval_vl_nfiparr, "vl-nfilvr dis", nfpar_ctxt_nfilvr_dis),
         r_to_nhr(Hashval.hashval_vl_nfiparrb, "vl-nfilvrb dis", nfpar_ctxt_nfilvrb_dis)) ;

   // Direct path-restricted split functions matching nfpar_context_splits entry by entry.
   val nfpar_context_split_funs: List[Pair[Hashval, ((Tlstate[Tlseq ])) => (Tlstate[Tlseq ])]] =
    List[Pair[Hashval, ((Tlstate[Tlseq ])) => (Tlstate[Tlseq ])]](Pair(Hashval.hashval_vl_nfipar,
                                                                       nfpar_ctxt_nfilv_dis_1_fun),
                                                                  Pair(Hashval.hashval_vl_nfipar,
                                                                       nfpar_ctxt_nfilv_dis_2_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparl,
                                                                       nfpar_ctxt_nfilvl_dis_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparlb,
                                                                       nfpar_ctxt_nfilvlb_dis_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparr,
                                                                       nfpar_ctxt_nfilvr_dis_fun),
                                                                  Pair(Hashval.hashval_vl_nfiparrb,
                                                                       nfpar_ctxt_nfilvrb_dis_fun)) ;

   // Empty list; any iteration over it contributes no rules.
   val nfpar_extract_lives: List[Nothing] =
    List() ;

   // Empty list, like nfpar_extract_lives.
   val nfpar_extract_lives_ctxt: List[Nothing] =
    List() ;

   // Empty list.
   val nfpar_extract_safes: List[Nothing] =
    List() ;

   // Empty list.
   val nfpar_extract_safes_ctxt: List[Nothing] =
    List() ;

  // Direct form of nfpar_nfilvrb_lst_h.
  def nfpar_nfilvrb_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvrb_lst_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvrb_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of nfpar_nfilvrb_stp_h.
  def nfpar_nfilvrb_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvrb_stp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvrb_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of nfpar_nfilvrb_wstp_h.
  def nfpar_nfilvrb_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvrb_wstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvrb_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Function form of nfpar_nfilvl_lem. Here no cast is written, because prims_downfun's result is
  // destructured as it stands.
  def nfpar_nfilvl_lem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      // Lowering through the first-program \<||nf lemma yields the state and table used for the
      // lift.
      val (downstate, mt) = nfpar_nfilvl_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilvl_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Path-1 function form for the first-program \<||nf lemma.
  def nfpar_nfilvl_ctxtlem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    // Rebuilt on each call of the method, with the same path and primitive as
    // nfpar_nfilvl_ctxtprimlem.
    val pstrat = StrategyFct.prims_path_prefix(List(1), nfpar_nfilvl_lem0)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of the second-program \<||nf lemma.
  def nfpar_nfilvl_lem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilvl_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilvl_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Path-3 function form for the second-program \<||nf lemma.
  def nfpar_nfilvl_ctxtlem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    val pstrat = StrategyFct.prims_path_prefix(List(3), nfpar_nfilvl_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Direct form of the \<||nf first-program split, listed in nfpar_split_funs.
  def nfpar_nfilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_dis0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Limits the direct split to paths starting with 1, mirroring nfpar_ctxt_nfilvl_dis.
  def nfpar_ctxt_nfilvl_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilvl_dis_fun, 1)(state)

  // Direct form of nfpar_nfilvl_ex.
  def nfpar_nfilvl_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_ex0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of nfpar_nfilvl_false.
  def nfpar_nfilvl_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_false0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the \<||nf last-step rule.
  def nfpar_nfilvl_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_lst_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the \W case split for \<||nf.
  def nfpar_nfilvl_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_wstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the blocked or not-blocked split for \<||nf.
  def nfpar_nfilvl_blck_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_blck_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_blck_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the not-blocked step for \<||nf.
  def nfpar_nfilvl_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_stp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the blocked step for \<||nf. Its parameter chain binds $tau3 before reading it.
  def nfpar_nfilvl_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvl_bstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvl_bstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Function form of nfpar_nfilvr_lem, listed under hashval_vl_nfiparr.
  def nfpar_nfilvr_lem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilvr_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilvr_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Path-3 function form for the second-program \||nf> lemma.
  def nfpar_nfilvr_ctxtlem_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    val pstrat = StrategyFct.prims_path_prefix(List(3), nfpar_nfilvr_lem0)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of the first-program \||nf> lemma.
  def nfpar_nfilvr_lem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilvr_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilvr_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Path-1 function form for the first-program \||nf> lemma.
  def nfpar_nfilvr_ctxtlem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1), nfpar_nfilvr_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Direct form of the \||nf> split, listed in nfpar_split_funs.
  def nfpar_nfilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_dis0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Limits the direct split to paths starting with 3.
  def nfpar_ctxt_nfilvr_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilvr_dis_fun, 3)(state)

  // Direct form of nfpar_nfilvr_ex.
  def nfpar_nfilvr_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_ex0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of nfpar_nfilvr_false.
  def nfpar_nfilvr_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_false0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the \||nf> last-step rule.
  def nfpar_nfilvr_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_lst_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_lst_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the \W case split for \||nf>.
  def nfpar_nfilvr_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_wstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_wstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the blocked or not-blocked split for \||nf>.
  def nfpar_nfilvr_blck_h_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_blck_h_10.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_blck_h_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the not-blocked step for \||nf>.
  def nfpar_nfilvr_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_stp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_stp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the blocked step for \||nf>.
  def nfpar_nfilvr_bstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilvr_bstp_h0.primr_testfunc(state)
    val rulestate = nfpar_nfilvr_bstp_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Function form of the first-program \||nf lemma, first entry of nfpar_lem_funs.
  def nfpar_nfilv_lem_1_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilv_lem_10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilv_lem_10.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Path-1 function form, first entry of nfpar_ctxtlem_funs.
  def nfpar_nfilv_ctxtlem_1_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    val pstrat = StrategyFct.prims_path_prefix(List(1), nfpar_nfilv_lem_10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of the second-program \||nf lemma.
  def nfpar_nfilv_lem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilv_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilv_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Path-3 function form for the second-program \||nf lemma.
  def nfpar_nfilv_ctxtlem_2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    val pstrat = StrategyFct.prims_path_prefix(List(3), nfpar_nfilv_lem_20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of the first-label lemma.
  def nfpar_nfilv_lem_lbl1_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilv_lem_lbl10.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilv_lem_lbl10.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Path-0 function form for the first-label lemma.
  def nfpar_nfilv_ctxtlem_lbl1_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    // Same path and primitive as nfpar_nfilv_ctxtprimlem_lbl1, rebuilt per call.
    val pstrat = StrategyFct.prims_path_prefix(List(0), nfpar_nfilv_lem_lbl10)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Function form of the second-label lemma.
  def nfpar_nfilv_lem_lbl2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = nfpar_nfilv_lem_lbl20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = nfpar_nfilv_lem_lbl20.prims_upfun(state, mt, rulestate)
      upstate
    }

  // Path-2 function form for the second-label lemma.
  def nfpar_nfilv_ctxtlem_lbl2_fun(ruf: Function1[Tlstate[Tlseq], Tlstate[Tlseq]]):
  Function1[Tlstate[Tlseq], Tlstate[Tlseq]] = {
    // Same path and primitive as nfpar_nfilv_ctxtprimlem_lbl2.
    val pstrat = StrategyFct.prims_path_prefix(List(2), nfpar_nfilv_lem_lbl20)
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  // Direct form of the \<||nf or \||nf> case split for \||nf.
  def nfpar_nfilv_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv0.primr_testfunc(state)
    val rulestate = nfpar_nfilv0.primr_appfunc(state, rulearg)
    rulestate
  }

  // State test used by sparam_nonblocking: true when the matched program passes nonblockingp
  // against the procedure declarations of the current unit's specification.
  def nonblocking_tst(state: Tlstate[Prog]): Boolean = {
    // The matched program, bound from the [PL $chi] pattern.
    val mbeta = state.st_obj
    // Collects the procedure declaration of each specification declaration, so calls inside the
    // program can be checked against them.
    val pdecls = state.st_devinfo.devinfounit.specdecls.map(_.declprocdecl)
    // The second argument is an empty list, so only pdecls are supplied to the check.
    mbeta.nonblockingp(pdecls, List())
  }

  // Turns nonblocking_tst into a parameter function that only tests a program matched by mbeta.
  // The ev rules pair it with sparam_nfilv_ev.
  def sparam_nonblocking(mbeta: kiv.mvmatch.PatProg): Param.Paramfun = {
    // The method reference is eta-expanded into the function value mksparam_state_tst expects.
    mksparam_state_tst(mbeta, nonblocking_tst _)
  }

  // Direct form of the first liveness split.
  def nfpar_nfilv_live_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_live_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_live_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the second liveness split.
  def nfpar_nfilv_live_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_live_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_live_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // introduces a fresh nat counter and the formulas relating its primed and double-primed versions
  def param_nfilv_ev_app[A](state: Tlstate[A], phis: List[Expr], evphi: Expr) = {
    // The conjunct that was picked for the until formula is dropped from the rest, so it does not
    // also end up in $psi.
    val restphis = remove(evphi, phis)
    // Every variable of the state. The new counter has to avoid all of them.
    val forbidden = state.st_allvars
    val devinfo = state.st_devinfo
    // Variables of the enclosing specification, which are also kept away from the new name.
    val spec_patvs =
      // Inside a module, the module's specification variables are used. Otherwise the union of the
      // system data specification's variables and BoolSpec's is used.
      if (devinfo.devinfocurrentunit.modulenamep)
        devinfo.devinfodvg.get_module_dvg(devinfo.devinfocurrentunit.name).modulespec.specvars
      else
        // detunion merges the two variable lists.
        detunion(devinfo.devinfosysinfo.sysdatas.dataspec.specvars, kiv.spec.ComplexspecConstr.BoolSpec.specvars)
    // Names to steer clear of: state variables first, then specification variables.
    val pats = forbidden ::: spec_patvs

    // A new natural-number variable, chosen against pats and forbidden. It is the counter that $vl
    // quantifies.
    val cxp = Variables.get_new_var_for_type(GlobalSig.nat_type,true,pats,forbidden,true)
    // Primed copy of the counter, used in the step formulas.
    val cxp1 = ExprConstrs.mkprime(cxp)
    // Double-primed copy of the counter.
    val cxp2 = ExprConstrs.mkdprime(cxp)
    // Body of the selected conjunct, as given by fma. It becomes $phi, the target of the until.
    val phi = evphi.fma
    // All remaining conjuncts joined by mk_t_f_conjunction. They become $psi, conjoined next to
    // the until formula.
    val psi =  FormulaFct.mk_t_f_conjunction(restphis)
    // The quantified variable list holds just the counter.
    val vl = List(cxp)
    // For a counter written n, $tau3 is n' = n''. In the pattern it is required with \G.
    val tau3 = Exprfuns.mkeq(cxp1,cxp2)
    // $tau is n = succ(n'), so each step of the first process until $phi lowers the counter by one
    // from one state to the next.
    val tau = Exprfuns.mkeq(cxp,ExprConstrs.mkap(GlobalSig.nat_succ_op,List(cxp1)))
    // $tau0 is n = n', the formula the other process keeps under \G.
    val tau0 = Exprfuns.mkeq(cxp,cxp1)

    // The tuple is nested as (((tau3, tau), tau0), (vl, (phi, psi))). This must match the PatPair
    // nesting in sparam_nfilv_ev so each value binds the metavariable in the same position.
    state.setSt_obj((((tau3, tau), tau0), (vl, (phi, psi))))
  }

  // Test half of the ev parameter. Splitting $chi and picking the conjunct happen now, at test
  // time, while the fresh counter is created only when the returned thunk is forced.
  def param_nfilv_ev_tst(state: Tlstate[Expr]): Function0[Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))]] = {
    val chi = state.st_obj
    // $chi is read as a conjunction and split into its conjuncts.
    val phis = chi.split_conjunction
    // The first conjunct for which evp holds becomes evphi.
    val evphi = find((phi: Expr) => phi.evp, phis)
    () => {
      // Deferred so that the variable search and formula building run only if the rule is actually
      // applied.
      param_nfilv_ev_app(state,phis,evphi)
    }
  }

  // Binds the six ev metavariables from the $chi match, with param_nfilv_ev_tst as the test and
  // application pair.
  def sparam_nfilv_ev(chi: kiv.mvmatch.PatExpr, vl: kiv.mvmatch.PatVl, tau3: kiv.mvmatch.PatExpr,
                     tau: kiv.mvmatch.PatExpr, tau0: kiv.mvmatch.PatExpr, phi: kiv.mvmatch.PatExpr, psi: kiv.mvmatch.PatExpr): Param.Paramfun = {
    // The PatPair tree mirrors the tuple built in param_nfilv_ev_app: tau3, tau and tau0 on the
    // left, and vl, phi and psi on the right.
    mksparam_state(chi,
      PatPair.toPatPair((new PatPair(new PatPair(tau3, tau), tau0), new PatPair(vl, new PatPair(phi, psi)))),
      param_nfilv_ev_tst _)
  }

  // Direct form of the first ev rule, including its nonblocking test.
  def nfpar_nfilv_ev_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_ev_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_ev_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the second ev rule.
  def nfpar_nfilv_ev_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_ev_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_ev_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Same set-up as param_nfilv_ev_app: the conjunct is removed, fresh-name context is collected
  // and the nat counter is created. Only the three counter formulas differ.
  def param_nfilv_newev_app[A](state: Tlstate[A], phis: List[Expr], evphi: Expr) = {
    val restphis = remove(evphi, phis)
    val forbidden = state.st_allvars
    val devinfo = state.st_devinfo
    val spec_patvs =
      if (devinfo.devinfocurrentunit.modulenamep)
        devinfo.devinfodvg.get_module_dvg(devinfo.devinfocurrentunit.name).modulespec.specvars
      else
        detunion(devinfo.devinfosysinfo.sysdatas.dataspec.specvars, kiv.spec.ComplexspecConstr.BoolSpec.specvars)
    val pats = forbidden ::: spec_patvs

    // The fresh counter, chosen against state and specification variables exactly as in the ev
    // version.
    val cxp = Variables.get_new_var_for_type(GlobalSig.nat_type,true,pats,forbidden,true)
    val cxp1 = ExprConstrs.mkprime(cxp)
    val cxp2 = ExprConstrs.mkdprime(cxp)
    val phi = evphi.fma
    val psi = FormulaFct.mk_t_f_conjunction(restphis)
    val vl = List(cxp)
    // For a counter n, $tau is n' = succ(n''): from primed to double-primed, the counter drops by
    // one during the until.
    val tau = Exprfuns.mkeq(cxp1,ExprConstrs.mkap(GlobalSig.nat_succ_op,List(cxp2)))
    // $tau3 is n = n' and not n' < n'', which is required under \G.
    val tau3 = Exprfuns.mkcon(Exprfuns.mkeq(cxp,cxp1),
      Exprfuns.mkneg(ExprConstrs.mkap(GlobalSig.nat_less_op,List(cxp1,cxp2))))
    // $tau0 is not n' < n'', the formula the other process keeps under \G.
    val tau0 = Exprfuns.mkneg(ExprConstrs.mkap(GlobalSig.nat_less_op,List(cxp1,cxp2))) 

    // The tuple shape is the same as in the ev version, so sparam_nfilv_newev uses the same
    // PatPair layout.
    state.setSt_obj((((tau3, tau), tau0), (vl, (phi, psi))))
  }

  // Test half for the newev rules. The conjunct split and search run now, and the counter formulas
  // are built later in the thunk.
  def param_nfilv_newev_tst(state: Tlstate[Expr]): Function0[Tlstate[(((Expr, Expr), Expr), (List[Xov], (Expr, Expr)))]] = {
    val chi = state.st_obj
    val phis = chi.split_conjunction
    // As in param_nfilv_ev_tst, the first conjunct for which evp holds is the one turned into the
    // until target.
    val evphi = find((phi: Expr) => phi.evp, phis)
    () => {
      param_nfilv_newev_app(state,phis,evphi)
    }
  }

  // Same metavariable layout as sparam_nfilv_ev, with the newev formulas.
  def sparam_nfilv_newev(chi: kiv.mvmatch.PatExpr, vl: kiv.mvmatch.PatVl, tau3: kiv.mvmatch.PatExpr,
                     tau: kiv.mvmatch.PatExpr, tau0: kiv.mvmatch.PatExpr, phi: kiv.mvmatch.PatExpr, psi: kiv.mvmatch.PatExpr): Param.Paramfun = {
    // The PatPair nesting matches the tuple from param_nfilv_newev_app.
    mksparam_state(chi,
      PatPair.toPatPair((new PatPair(new PatPair(tau3, tau), tau0), new PatPair(vl, new PatPair(phi, psi)))),
      param_nfilv_newev_tst _)
  }

  // Direct form of the first newev rule, which has no nonblocking test.
  def nfpar_nfilv_newev_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_newev_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_newev_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the second newev rule.
  def nfpar_nfilv_newev_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_newev_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_newev_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the first-program false rule.
  def nfpar_nfilv_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_false_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_false_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the second-program false rule.
  def nfpar_nfilv_false_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_false_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_false_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the [PL true] \||nf [PL true] rule.
  def nfpar_nfilv_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_true0.primr_testfunc(state)
    val rulestate = nfpar_nfilv_true0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the nested true collapse.
  def nfpar_nfilv_true_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_true_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_true_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the true swap. Reading nfpar_nfilv_true_com0 here forces the lazy primitive if
  // nothing has yet.
  def nfpar_nfilv_true_com_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_true_com0.primr_testfunc(state)
    val rulestate = nfpar_nfilv_true_com0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the first-program last rule.
  def nfpar_nfilv_last_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_last_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_last_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the second-program last rule.
  def nfpar_nfilv_last_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_last_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_last_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the first-program ex rule.
  def nfpar_nfilv_ex_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_ex_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_ex_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the second-program ex rule.
  def nfpar_nfilv_ex_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_ex_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_ex_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the first-program \||nf split, listed in nfpar_split_funs.
  def nfpar_nfilv_dis_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_dis_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_dis_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Limits it to paths starting with 1, mirroring nfpar_ctxt_nfilv_dis_1.
  def nfpar_ctxt_nfilv_dis_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilv_dis_1_fun, 1)(state)

  // Direct form of the second-program \||nf split.
  def nfpar_nfilv_dis_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_dis_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_dis_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Limits it to paths starting with 3.
  def nfpar_ctxt_nfilv_dis_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with(nfpar_nfilv_dis_2_fun, 3)(state)

  // Direct form of the first-program await rule, with its not $phi premise.
  def nfpar_nfilv_blck_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_blck_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_blck_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the second-program await rule.
  def nfpar_nfilv_blck_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_blck_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_blck_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of \||nf commutation.
  def nfpar_nfilv_com_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_com0.primr_testfunc(state)
    val rulestate = nfpar_nfilv_com0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of left-to-right reassociation.
  def nfpar_nfilv_ass_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_ass_10.primr_testfunc(state)
    val rulestate = nfpar_nfilv_ass_10.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of right-to-left reassociation.
  def nfpar_nfilv_ass_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_ass_20.primr_testfunc(state)
    val rulestate = nfpar_nfilv_ass_20.primr_appfunc(state, rulearg)
    rulestate
  }

  // lets the user pick which interleaved process takes the step
  def nfpar_nfilv_weak_app(in: Prog): Prog = {
    // Splits the interleaving into its component processes, one for each button offered.
    val subs = tl_split_interleave(in)
    // Shows one button per process, each formatted with lformat, and takes the first component of
    // the result as the chosen index. The rule stops here until the user answers.
    val no = kiv.gui.OutputFunctions.print_buttonlist("Nfilv", "Which process shall take a step?", subs.map(sub => lformat("~A", sub)))._1
    // The chosen index is applied to the original program, not to subs, to build the program that
    // replaces $alpha \||nf $beta.
    tl_choose_interleave(no, in)
  }

  // Direct form of the interactive weak rule. The dialog runs during this call.
  def nfpar_nfilv_weak_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = nfpar_nfilv_weak0.primr_testfunc(state)
    val rulestate = nfpar_nfilv_weak0.primr_appfunc(state, rulearg)
    rulestate
  }
}
