/*
 * Builds the rewrite rules, lemma strategies and helper functions of the interval temporal logic
 * calculus over Tlseq goals. They cover the composition form [: vl | α; β], the star and pstar
 * loops, tlprefix and nested program expressions. Each rule has three layers: a Primtlrule made
 * from a parsed pattern lemma, with optional sparam side computations; a Tlrule that runs the test
 * at once and defers the rewrite in a thunk; and a _fun method that tests and rewrites in one
 * call. Lemma strategies step down into a sub-goal with prims_downfun, let a given rule work
 * there, then lift the result back with prims_upfun. The lists near the end pair these strategies,
 * rules and functions with their Hashval keys.
 */
package kiv.tl

import kiv.expr.{Expr, ExprConstrs, Variables, Xov}
import kiv.mvmatch._
import kiv.mvmatch.PatPair.toPatPair
import kiv.parser.Parse
import kiv.prog.{Prog, ProgConstrs}
import kiv.util.{Basicfuns, Hashval, Primitive}
import kiv.util.Hashval._
import kiv.signature.MVentry
import kiv.signature.GlobalSig._
import Genrule._
import Param._
import OperatorFct._
import StrategyFct._
import PropSimp._
import Prop._
import PropBasic.{prop_dis_lem_1, prop_con_lem_1, prop_dis_lem_1_fun}

import scala.collection.mutable.HashMap

/**
 * Rules of the ITL calculus.
 */
object ITL {
  // First some basic rewrite rules
  val itl_lst0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("lst", Parse.parse_patexpr("last <-> true and last"))
  // a rule offering the single result of applying its primitive rule
  val itl_lst: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_lst0.primr_hash, itl_lst0.primr_name, (state: Tlstate[Tlseq]) => {
    // primr_testfunc runs as soon as the rule is asked for its options, so a goal that does not
    // match is rejected before any option exists. Only the rewrite in primr_appfunc waits inside
    // the thunk, which reuses the rulearg found here.
    val rulearg = itl_lst0.primr_testfunc(state)
    List((itl_lst0.primr_name, () => itl_lst0.primr_appfunc(state, rulearg)))
  })

  /**
   * tl-dnf takes three parts, which the later rules match as $tau, $blck and a continuation such
   * as last, \X $Phi or \W $Phi. Here the form is tl-dnf(true, true, last), which lets the _h
   * rules below match a bare last.
   */
  val itl_lst_dnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("last dnf", Parse.parse_patexpr("last <-> tl-dnf(true, true, last)"))
  val itl_lst_dnf_new: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_lst_dnf_new0.primr_hash, itl_lst_dnf_new0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_lst_dnf_new0.primr_testfunc(state)
    List((itl_lst_dnf_new0.primr_name, () => itl_lst_dnf_new0.primr_appfunc(state, rulearg)))
  })
  /**
   * r_dnfp wraps the plain rule. itl_lst_dnf_new is still kept for callers that want the unwrapped
   * version.
   */
  val itl_lst_dnf = r_dnfp(itl_lst_dnf_new)

  /**
   * Counterpart of the dnf form in tl-cnf shape, with false parts and a \W false continuation,
   * wrapped by r_cnfp below.
   */
  val itl_lst_cnf_new0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("last cnf", Parse.parse_patexpr("last <-> tl-cnf(false, false, \\W false)"))
  val itl_lst_cnf_new: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_lst_cnf_new0.primr_hash, itl_lst_cnf_new0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_lst_cnf_new0.primr_testfunc(state)
    List((itl_lst_cnf_new0.primr_name, () => itl_lst_cnf_new0.primr_appfunc(state, rulearg)))
  })
  val itl_lst_cnf = r_cnfp(itl_lst_cnf_new)

  /**
   * The lemma is an implication: if $alpha1 implies $alpha2 under every Boolvar continuation, then
   * $alpha1; $beta implies $alpha2; $beta. As a Primstrategy it does not rewrite. It reduces the
   * goal through prims_downfun, and prims_dnf is applied around the lemma before it is used.
   */
  val itl_comp_lem0: Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem[Tlseq, Tlseq]("comp lem",
    Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])]; [PL Boolvar]])
             -> ([: $vl2 | $alpha1; $beta] -> [: $vl2 | $alpha2; $beta])""")))
  // applies the lemma, runs the rule on the reduced goal and lifts each of its results back
  val itl_comp_lem: Strategy[Tlseq, Tlseq] = new Strategy[Tlseq, Tlseq](hashval_vl_comp, (rule: Tlrule[Tlseq, Tlseq]) =>
    r_make("", (state: Tlstate[Tlseq]) => {
      // mt is the match table found on the way down. It is captured in every option thunk below,
      // because prims_upfun needs the same table to rebuild the composition around the rule's
      // result.
      val (downstate, mt) = itl_comp_lem0.prims_downfun(state)
      // The caller's rule sees only the reduced goal, not the surrounding composition.
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) Basicfuns.fail
      // Each option keeps the inner rule's name. Both the inner rule's work and the lift back up
      // happen only when the thunk is forced, so options that are never chosen cost nothing beyond
      // the descent.
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        // prims_upfun gets the original state as well as the rule's result, so the rebuilt goal
        // can reuse parts of the original that were not passed down.
        val upstate = itl_comp_lem0.prims_upfun(state, mt, rulestate)
        upstate
      }))
    }, hashval_vl_comp))

  /**
   * Prefix List(0) goes with the lemma that varies the first component ($alpha1; $beta). The
   * second-component lemma below takes List(1), matching the way comp dis and comp dis 2 are given
   * 0 and 1.
   */
  val itl_comp_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(List(0), itl_comp_lem)
  /**
   * Prim form of the same path-prefixed lemma. itl_comp_ctxtlem_1_fun rebuilds it itself instead
   * of using this value.
   */
  val itl_comp_ctxtprimlem_1: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(List(0), itl_comp_lem0)

  /**
   * Mirror of comp lem for the second component ($beta; $alpha1). Its premise is stated with \G
   * directly rather than through a Boolvar continuation.
   */
  val itl_comp_lem_20: Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem[Tlseq, Tlseq]("comp lem 2",
    Parse.parse_patexpr("""    \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
             -> ([: $vl2 | $beta; $alpha1] -> [: $vl2 | $beta; $alpha2])""")))
  /**
   * Same down, rule, lift scheme as itl_comp_lem, but it descends with itl_comp_lem_20, so the
   * rule works on the second component.
   */
  val itl_comp_lem_2: Strategy[Tlseq, Tlseq] = new Strategy[Tlseq, Tlseq](hashval_vl_comp, (rule: Tlrule[Tlseq, Tlseq]) =>
    r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = itl_comp_lem_20.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        val upstate = itl_comp_lem_20.prims_upfun(state, mt, rulestate)
        upstate
      }))
    }, hashval_vl_comp))

  /**
   * Path prefix 1 corresponds to the second component that comp lem 2 varies.
   */
  val itl_comp_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(List(1), itl_comp_lem_2)
  val itl_comp_ctxtprimlem_2: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(List(1), itl_comp_lem_20)

  /**
   * Splits a disjunction inside the first component into two compositions that share $beta.
   */
  val itl_comp_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("comp dis",
    Parse.parse_patexpr("[: $vl2 | [PL $Phi1 or $Phi2]; $beta] <-> [: $vl2 | [PL $Phi1]; $beta] or [: $vl2 | [PL $Phi2]; $beta]"))
  /**
   * Single-option wrapper like the others. Its path-restricted form itl_ctxt_comp_dis is the one
   * listed in itl_context_splits.
   */
  val itl_comp_dis: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_dis0.primr_hash, itl_comp_dis0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_dis0.primr_testfunc(state)
    List((itl_comp_dis0.primr_name, () => itl_comp_dis0.primr_appfunc(state, rulearg)))
  })
  /**
   * r_path_starts_with with 0 restricts this rule to positions whose path begins with 0, the same
   * index the first-component lemma uses.
   */
  val itl_ctxt_comp_dis = r_path_starts_with(itl_comp_dis, 0)

  /**
   * Same split as comp dis, but on the second component.
   */
  val itl_comp_dis_20: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("comp dis 2",
    Parse.parse_patexpr("[: $vl2 | $alpha; [PL $Phi1 or $Phi2]] <-> [: $vl2 | $alpha; [PL $Phi1]] or [: $vl2 | $alpha; [PL $Phi2]]"))
  val itl_comp_dis_2: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_dis_20.primr_hash, itl_comp_dis_20.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_dis_20.primr_testfunc(state)
    List((itl_comp_dis_20.primr_name, () => itl_comp_dis_20.primr_appfunc(state, rulearg)))
  })
  /**
   * Index 1 goes with the second-component split, as in itl_comp_ctxtlem_2.
   */
  val itl_ctxt_comp_dis_2 = r_path_starts_with(itl_comp_dis_2, 1)

  /**
   * Pulls an existential out of the first component. sparam_quant derives $vl0 and $Phi0 from $vl
   * and $Phi, and it receives the pattern [: $vl2 | $beta] that the quantifier is moved across.
   */
  val itl_comp_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("comp ex",
    Parse.parse_patexpr("[: $vl2 | [PL ex $vl. $Phi]; $beta] <-> ex $vl0. [: $vl2 | [PL $Phi0]; $beta]"),
    sparam_quant(vlmv, bigphimv, Parse.parse_patexpr("[: $vl2 | $beta]"), vl0mv, bigphi0mv))
  val itl_comp_ex: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_ex0.primr_hash, itl_comp_ex0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_ex0.primr_testfunc(state)
    List((itl_comp_ex0.primr_name, () => itl_comp_ex0.primr_appfunc(state, rulearg)))
  })

  /**
   * sparam_and joins two side computations. sparam_lst checks $tau, and sparam_last derives $tau0
   * from $tau with true_op in both block positions. $tau0 is what remains once the first component
   * has ended.
   */
  val itl_comp_lst0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("comp lst",
    Parse.parse_patexpr("[: $vl2 | [PL $tau and last]; $beta] <-> $tau0 and [: $vl2 | $beta]"),
    sparam_and(sparam_lst(taumv), sparam_last(taumv, true_op, tau0mv, true_op)))
  val itl_comp_lst: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_lst0.primr_hash, itl_comp_lst0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_lst0.primr_testfunc(state)
    List((itl_comp_lst0.primr_name, () => itl_comp_lst0.primr_appfunc(state, rulearg)))
  })

  /**
   * A step in the first component moves out in front of the composition. sparam_stp checks $tau
   * and $blck, and both appear unchanged on the right, so nothing new is computed.
   */
  val itl_comp_stp0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("comp stp",
    Parse.parse_patexpr("""    [: $vl2 | [PL $tau and $blck and \X $Phi]; $beta]
                        <-> $tau and $blck and \X [: $vl2 | [PL $Phi]; $beta]"""),
    sparam_stp(taumv, blckmv))
  val itl_comp_stp: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_stp0.primr_hash, itl_comp_stp0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_stp0.primr_testfunc(state)
    List((itl_comp_stp0.primr_name, () => itl_comp_stp0.primr_appfunc(state, rulearg)))
  })

  /**
   * This lemma is an implication, not an equivalence, so primr_weakenp wraps it. sparam_markerp
   * checks the marker $tau, and sparam_quant renames over the whole "(\F $tau) and $phi" body so
   * that $tau0 and $phi0 stay consistent.
   */
  val itl_comp_live0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_weakenp(primr_pmlem("comp live",
    Parse.parse_patexpr("""   [: $vl2 | [PL ex $vl. \F $tau and $phi]; $beta]
             -> ex $vl0. \F $tau0 and [: $vl2 | [PL $phi0]; $beta]"""),
    sparam_and(sparam_markerp(vlmv, taumv),
      sparam_quant(vlmv, Parse.parse_patexpr("(\\F $tau) and $phi"),
        Parse.parse_patexpr("[: $vl2 | $beta]"), vl0mv,
        Parse.parse_patexpr("(\\F $tau0) and $phi0")))))
  val itl_comp_live: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_live0.primr_hash, itl_comp_live0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_live0.primr_testfunc(state)
    List((itl_comp_live0.primr_name, () => itl_comp_live0.primr_appfunc(state, rulearg)))
  })

  /**
   * Reuses the side computations of comp live unchanged, for the form where the eventual marker
   * also requires not blocked.
   */
  val itl_comp_slive0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_weakenp(primr_pmlem("comp slive",
    Parse.parse_patexpr("""   [: $vl2 | [PL ex $vl. \F ($tau and not blocked) and $phi]; $beta]
             -> ex $vl0. \F ($tau0 and not blocked) and [: $vl2 | [PL $phi0]; $beta]"""),
    sparam_and(sparam_markerp(vlmv, taumv),
      sparam_quant(vlmv, Parse.parse_patexpr("(\\F $tau) and $phi"),
        Parse.parse_patexpr("[: $vl2 | $beta]"), vl0mv,
        Parse.parse_patexpr("(\\F $tau0) and $phi0")))))
  val itl_comp_slive: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_slive0.primr_hash, itl_comp_slive0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_slive0.primr_testfunc(state)
    List((itl_comp_slive0.primr_name, () => itl_comp_slive0.primr_appfunc(state, rulearg)))
  })

  /**
   * This implication reads from the right side to the left side of the goal shape, so
   * primr_strengthenp wraps it. The \F \G $tau0 premise sits under a universal over $vl0 built by
   * the same sparam_quant scheme as in comp live.
   */
  val itl_comp_safe0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_strengthenp(primr_pmlem("comp safe",
    Parse.parse_patexpr("""   (all $vl0. \F \G $tau0 -> [: $vl2 | [PL $phi0]; [PL $tau0 or [: $vl2 | $beta]]])
          -> [: $vl2 | [PL all $vl. \F $tau -> $phi]; $beta]"""),
    sparam_and(sparam_markerp(vlmv, taumv),
      sparam_quant(vlmv, Parse.parse_patexpr("(\\F \\G $tau) -> $phi"),
        Parse.parse_patexpr("[: $vl2 | $beta]"), vl0mv,
        Parse.parse_patexpr("(\\F \\G $tau0) -> $phi0")))))
  val itl_comp_safe: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_safe0.primr_hash, itl_comp_safe0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_safe0.primr_testfunc(state)
    List((itl_comp_safe0.primr_name, () => itl_comp_safe0.primr_appfunc(state, rulearg)))
  })

  /**
   * A composition whose first component is false is false as a whole.
   */
  val itl_comp_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("comp false",
    Parse.parse_patexpr("[: $vl2 | [PL false]; $beta] <-> false"))
  val itl_comp_false: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_false0.primr_hash, itl_comp_false0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_false0.primr_testfunc(state)
    List((itl_comp_false0.primr_name, () => itl_comp_false0.primr_appfunc(state, rulearg)))
  })

  // Now the derived ITL rules

  val lst_comp0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("lst comp",
    Parse.parse_patexpr(" last -> ([: $vl2 | $alpha; $beta] <-> [: $vl2 | $alpha] and [: $vl2 | $beta])"))
  val lst_comp: Tlrule[Tlseq, Tlseq] = new Tlrule(lst_comp0.primr_hash, lst_comp0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = lst_comp0.primr_testfunc(state)
    List((lst_comp0.primr_name, () => lst_comp0.primr_appfunc(state, rulearg)))
  })

  /**
   * Splits a composition into the case where the first part never ends (\G not last) and the case
   * where it ends at a point marked by a fresh $tau. sparam_marker derives $vl and $tau from the
   * whole composition.
   */
  val itl_comp_term0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("comp term",
    Parse.parse_patexpr("""    [: $vl2 | $alpha; $beta]
             <->    [: $vl2 | $alpha] and \G not last
                 or ex $vl. \F $tau and [: $vl2 | [PL [: $vl2 | $alpha] and \G ($tau <-> last)]; $beta]"""),
    sparam_marker(Parse.parse_patexpr("[: $vl2 | $alpha; $beta]"), vlmv, taumv))
  val itl_comp_term: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_term0.primr_hash, itl_comp_term0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_term0.primr_testfunc(state)
    List((itl_comp_term0.primr_name, () => itl_comp_term0.primr_appfunc(state, rulearg)))
  })

  /**
   * The _h rules expect the first component already in tl-dnf form. This one handles the last
   * continuation: sparam_stp checks $tau and $blck, and sparam_last derives $tau0 and $blck0 for
   * the state where the first part stops.
   */
  val itl_comp_last_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("comp last",
    Parse.parse_patexpr("""    [: $vl2 | [PL tl-dnf($tau, $blck, last)]; $beta]
                         <-> tl-dnf($tau0 and $blck0, true, \W true) and [: $vl2 | $beta]"""),
    sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  val itl_comp_last_h: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_last_h0.primr_hash, itl_comp_last_h0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_last_h0.primr_testfunc(state)
    List((itl_comp_last_h0.primr_name, () => itl_comp_last_h0.primr_appfunc(state, rulearg)))
  })

  /**
   * A \X continuation of the first component keeps its tl-dnf guard, and the composition moves
   * under the \X.
   */
  val itl_comp_step_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("comp step",
    Parse.parse_patexpr("""    [: $vl2 | [PL tl-dnf($tau, $blck, \X $Phi)]; $beta]
                        <-> tl-dnf($tau, $blck, \X [: $vl2 | [PL $Phi]; $beta])"""))
  val itl_comp_step_h: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_step_h0.primr_hash, itl_comp_step_h0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_step_h0.primr_testfunc(state)
    List((itl_comp_step_h0.primr_name, () => itl_comp_step_h0.primr_appfunc(state, rulearg)))
  })

  /**
   * When the next state of the first component is already last, the rest is just [: $vl2 | $beta]
   * under the \X, and no empty first part remains.
   */
  val itl_comp_step_last_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("comp step last",
    Parse.parse_patexpr("""    [: $vl2 | [PL tl-dnf($tau, $blck, \X last)]; $beta]
                        <-> tl-dnf($tau, $blck, \X [: $vl2 | $beta])"""))
  val itl_comp_step_last_h: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_step_last_h0.primr_hash, itl_comp_step_last_h0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_step_last_h0.primr_testfunc(state)
    List((itl_comp_step_last_h0.primr_name, () => itl_comp_step_last_h0.primr_appfunc(state, rulearg)))
  })

  /**
   * A weak step \W splits into both outcomes: the first part ends now (as in comp last) or it
   * takes a step (as in comp step). It uses the same side computations as comp last.
   */
  val itl_comp_wstep_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("comp wstep",
    Parse.parse_patexpr("""    [: $vl2 | [PL tl-dnf($tau, $blck, \W $Phi)]; $beta]
             <->    tl-dnf($tau0 and $blck0, true, \W true) and [: $vl2 | $beta]
                 or tl-dnf($tau, $blck, \X [: $vl2 | [PL $Phi]; $beta])"""),
    sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  val itl_comp_wstep_h: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_comp_wstep_h0.primr_hash, itl_comp_wstep_h0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_comp_wstep_h0.primr_testfunc(state)
    List((itl_comp_wstep_h0.primr_name, () => itl_comp_wstep_h0.primr_appfunc(state, rulearg)))
  })

  /**
   * Lemma for replacing the body of a star loop. Unlike comp lem, it is used without a prims_dnf
   * wrapper.
   */
  val prg_star_lem0: Primstrategy[Tlseq, Tlseq] = prims_lem[Tlseq, Tlseq]("star lem",
    Parse.parse_patexpr("""  (all Boolvar. [: | [PL \G ($Phi1 -> $Phi2)]; [PL Boolvar]])
       -> ($Phi1 star -> $Phi2 star)"""))
  /**
   * Same down, rule, lift scheme as itl_comp_lem, keyed by hashval_star.
   */
  val prg_star_lem: Strategy[Tlseq, Tlseq] = new Strategy[Tlseq, Tlseq](hashval_star, (rule: Tlrule[Tlseq, Tlseq]) =>
    r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prg_star_lem0.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        val upstate = prg_star_lem0.prims_upfun(state, mt, rulestate)
        upstate
      }))
    }, hashval_star))

  /**
   * The star lemma is placed under path prefix 0, like the first-component composition lemma.
   */
  val prg_star_ctxtlem: Strategy[Tlseq, Tlseq] = s_path_prefix(List(0), prg_star_lem)
  val prg_star_ctxtprimlem: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(List(0), prg_star_lem0)

  /**
   * Unwinds a star into one non-empty iteration followed by the loop again, or last. The "not
   * last" conjunct keeps the unwound iteration from being empty.
   */
  val prg_star0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("unwind star",
    Parse.parse_patexpr("$Phi star  <-> [: | [PL $Phi and not last]; [PL $Phi star]] or last"))
  val prg_star: Tlrule[Tlseq, Tlseq] = new Tlrule(prg_star0.primr_hash, prg_star0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = prg_star0.primr_testfunc(state)
    List((prg_star0.primr_name, () => prg_star0.primr_appfunc(state, rulearg)))
  })

  /**
   * When last holds, any star loop is true.
   */
  val prg_last_star0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last star",
    Parse.parse_patexpr("last -> ($Phi star <-> true)"))
  val prg_last_star: Tlrule[Tlseq, Tlseq] = new Tlrule(prg_last_star0.primr_hash, prg_last_star0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = prg_last_star0.primr_testfunc(state)
    List((prg_last_star0.primr_name, () => prg_last_star0.primr_appfunc(state, rulearg)))
  })

  /**
   * When not last holds, only the unwound branch of prg_star remains, with no "or last" disjunct.
   */
  val prg_nlast_star0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("notlast star",
    Parse.parse_patexpr("not last -> ($Phi star  <-> [: | [PL $Phi and not last]; [PL $Phi star]])"))
  val prg_nlast_star: Tlrule[Tlseq, Tlseq] = new Tlrule(prg_nlast_star0.primr_hash, prg_nlast_star0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = prg_nlast_star0.primr_testfunc(state)
    List((prg_nlast_star0.primr_name, () => prg_nlast_star0.primr_appfunc(state, rulearg)))
  })

  /**
   * Form of prg_nlast_star for program loops {$alpha} star. The unwound iteration is the program
   * wrapped back into a formula by [PL ...].
   */
  val prg_nlast_pstar0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("notlast pstar",
    Parse.parse_patexpr("not last -> ([: $vl2 | {$alpha} star] <-> [: $vl2 | [PL [: $vl2 | $alpha] and not last]; {$alpha} star])"))
  val prg_nlast_pstar: Tlrule[Tlseq, Tlseq] = new Tlrule(prg_nlast_pstar0.primr_hash, prg_nlast_pstar0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = prg_nlast_pstar0.primr_testfunc(state)
    List((prg_nlast_pstar0.primr_name, () => prg_nlast_pstar0.primr_appfunc(state, rulearg)))
  })

  /**
   * Unwinds the star first, then post-processes with prop_dis_lem_1 around itl_comp_lem around
   * prop_simplifier. This simplifies inside the first component of each resulting disjunct.
   * prg_star_dnf_new_fun follows the same nesting.
   */
  val prg_star_dnf_new = r_set_name("star dnf", r_post2(prg_star,
    s_apply(prop_dis_lem_1, s_apply(itl_comp_lem, prop_simplifier))))
  /**
   * Both weak variants unwind and then apply a prop_weaken_dis_false rule; they differ only in _1
   * or _2. r_strengthenp marks the result as a strengthening rather than an equivalence.
   */
  val prg_star_weak_term = r_set_name("weak star term", r_strengthenp(r_post2(prg_star, prop_weaken_dis_false_1)))
  val prg_star_weak_loop = r_set_name("weak star loop", r_strengthenp(r_post2(prg_star, prop_weaken_dis_false_2)))

  /**
   * Program-loop counterpart of star lem. The premise relates the two loop bodies under \G for
   * every Boolvar continuation.
   */
  val prg_pstar_lem0: Primstrategy[Tlseq, Tlseq] = prims_lem[Tlseq, Tlseq]("pstar lem", Parse.parse_patexpr("""  (all Boolvar. [: | [PL \G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])]; [PL Boolvar]])
       -> ([: $vl2 | {$alpha1} star] -> [: $vl2 | {$alpha2} star])"""))
  /**
   * Same down, rule, lift scheme keyed by hashval_vl_pstar. The reduced goal is built by
   * prg_pstar_lem0.
   */
  val prg_pstar_lem: Strategy[Tlseq, Tlseq] = new Strategy[Tlseq, Tlseq](hashval_vl_pstar, (rule: Tlrule[Tlseq, Tlseq]) =>
    r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prg_pstar_lem0.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        val upstate = prg_pstar_lem0.prims_upfun(state, mt, rulestate)
        upstate
      }))
    }, hashval_vl_pstar))

  /**
   * Path prefix 0, as for the plain star lemma.
   */
  val prg_pstar_ctxtlem: Strategy[Tlseq, Tlseq] = s_path_prefix(List(0), prg_pstar_lem)
  val prg_pstar_ctxtprimlem: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(List(0), prg_pstar_lem0)

  /**
   * Unwinds a program loop like prg_star does, with the first iteration written as the program
   * turned back into a formula.
   */
  val prg_pstar0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("unwind pstar",
    Parse.parse_patexpr("[: $vl2 | {$alpha} star] <-> [: $vl2 | [PL [: $vl2 | $alpha] and not last]; {$alpha} star] or last"))
  val prg_pstar: Tlrule[Tlseq, Tlseq] = new Tlrule(prg_pstar0.primr_hash, prg_pstar0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = prg_pstar0.primr_testfunc(state)
    List((prg_pstar0.primr_name, () => prg_pstar0.primr_appfunc(state, rulearg)))
  })

  /**
   * When last holds, any program loop is true.
   */
  val prg_last_pstar0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("last pstar", Parse.parse_patexpr("last -> ([: $vl2 | {$alpha} star] <-> true)"))
  val prg_last_pstar: Tlrule[Tlseq, Tlseq] = new Tlrule(prg_last_pstar0.primr_hash, prg_last_pstar0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = prg_last_pstar0.primr_testfunc(state)
    List((prg_last_pstar0.primr_name, () => prg_last_pstar0.primr_appfunc(state, rulearg)))
  })

  /**
   * r_set_name only renames prg_pstar. prg_pstar_dnf_new_fun is likewise just prg_pstar_fun.
   */
  val prg_pstar_dnf_new = r_set_name("pstar dnf", prg_pstar)
  /**
   * The pstar dnf chain adds prop_con_lem_1 between the composition lemma and the simplifier, one
   * more level than the star version at the start of this group.
   */
  val prg_pstar_dnf = r_post2(r_dnfp(prg_pstar_dnf_new),
    s_apply(prop_dis_lem_1, s_apply(itl_comp_lem, s_apply(prop_con_lem_1, prop_simplifier))))

  // Rules for tlprefix

  val itl_prfx_lem0: Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem[Tlseq, Tlseq]("prfx lem",
    Parse.parse_patexpr("(\\A ($Phi1 -> $Phi2)) -> (tlprefix($Phi1, $Psi) -> tlprefix($Phi2, $Psi))")))
  /**
   * The tlprefix lemma strategy uses the same down, rule, lift scheme. It descends with
   * itl_prfx_lem0, whose premise uses \A and which is wrapped in prims_dnf like comp lem.
   */
  val itl_prfx_lem: Strategy[Tlseq, Tlseq] = new Strategy[Tlseq, Tlseq](hashval_tlprefix, (rule: Tlrule[Tlseq, Tlseq]) =>
    r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = itl_prfx_lem0.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        val upstate = itl_prfx_lem0.prims_upfun(state, mt, rulestate)
        upstate
      }))
    }, hashval_tlprefix))

  /**
   * Index 0 refers to the first argument of tlprefix, which is the one itl_prfx_lem varies.
   */
  val itl_prfx_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(List(0), itl_prfx_lem)
  val itl_prfx_ctxtprimlem_1: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(List(0), itl_prfx_lem0)

  /**
   * Lemma for the second argument of tlprefix. Like star lem, it is not wrapped in prims_dnf.
   */
  val itl_prfx_lem_20: Primstrategy[Tlseq, Tlseq] = prims_lem[Tlseq, Tlseq]("prfx lem 2",
    Parse.parse_patexpr("\\G ($Phi1 -> $Phi2) -> (tlprefix($Psi, $Phi1) -> tlprefix($Psi, $Phi2))"))
  /**
   * Same scheme as itl_prfx_lem, but it descends with itl_prfx_lem_20 into the second argument.
   */
  val itl_prfx_lem_2: Strategy[Tlseq, Tlseq] = new Strategy[Tlseq, Tlseq](hashval_tlprefix, (rule: Tlrule[Tlseq, Tlseq]) =>
    r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = itl_prfx_lem_20.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        val upstate = itl_prfx_lem_20.prims_upfun(state, mt, rulestate)
        upstate
      }))
    }, hashval_tlprefix))

  /**
   * Path prefix 1 for the second tlprefix argument.
   */
  val itl_prfx_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(List(1), itl_prfx_lem_2)
  val itl_prfx_ctxtprimlem_2: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(List(1), itl_prfx_lem_20)

  /**
   * Splits a disjunction in the first tlprefix argument.
   */
  val itl_prfx_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("prfx dis",
    Parse.parse_patexpr("tlprefix($Phi1 or $Phi2, $Psi) <-> tlprefix($Phi1, $Psi) or tlprefix($Phi2, $Psi)"))
  val itl_prfx_dis: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_dis0.primr_hash, itl_prfx_dis0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_dis0.primr_testfunc(state)
    List((itl_prfx_dis0.primr_name, () => itl_prfx_dis0.primr_appfunc(state, rulearg)))
  })
  /**
   * Restricted to paths starting with 0, the first tlprefix argument, like itl_ctxt_comp_dis.
   */
  val itl_ctxt_prfx_dis = r_path_starts_with(itl_prfx_dis, 0)

  /**
   * Splits a disjunction in the second tlprefix argument.
   */
  val itl_prfx_dis_20: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("prfx dis 2",
    Parse.parse_patexpr("tlprefix($Psi, $Phi1 or $Phi2) <-> tlprefix($Psi, $Phi1) or tlprefix($Psi, $Phi2)"))
  val itl_prfx_dis_2: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_dis_20.primr_hash, itl_prfx_dis_20.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_dis_20.primr_testfunc(state)
    List((itl_prfx_dis_20.primr_name, () => itl_prfx_dis_20.primr_appfunc(state, rulearg)))
  })
  /**
   * Restricted to paths starting with 1.
   */
  val itl_ctxt_prfx_dis_2 = r_path_starts_with(itl_prfx_dis_2, 1)

  /**
   * Pulls an existential out of the first tlprefix argument. sparam_quant gets $Psi as the formula
   * the quantifier moves across and derives $vl0 and $Phi0.
   */
  val itl_prfx_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("prfx ex",
    Parse.parse_patexpr("tlprefix(ex $vl. $Phi, $Psi) <-> ex $vl0. tlprefix($Phi0, $Psi)"),
    sparam_quant(vlmv, bigphimv, bigpsimv, vl0mv, bigphi0mv))
  val itl_prfx_ex: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_ex0.primr_hash, itl_prfx_ex0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_ex0.primr_testfunc(state)
    List((itl_prfx_ex0.primr_name, () => itl_prfx_ex0.primr_appfunc(state, rulearg)))
  })

  /**
   * tlprefix of an ending $tau keeps only $tau0, which sparam_last derives, together with last or
   * $Psi. It has the same side computations as comp lst.
   */
  val itl_prfx_lst0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("prfx lst",
    Parse.parse_patexpr("tlprefix($tau and last, $Psi) <-> $tau0 and (last or $Psi)"),
    sparam_and(sparam_lst(taumv), sparam_last(taumv, true_op, tau0mv, true_op)))
  val itl_prfx_lst: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_lst0.primr_hash, itl_prfx_lst0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_lst0.primr_testfunc(state)
    List((itl_prfx_lst0.primr_name, () => itl_prfx_lst0.primr_appfunc(state, rulearg)))
  })

  /**
   * tlprefix of a step splits on $Psi. If $Psi holds, the prefix may stop here, given not last and
   * \E of the original step. Otherwise the step is taken and tlprefix moves under \X.
   */
  val itl_prfx_stp0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("prfx stp",
    Parse.parse_patexpr("""    tlprefix($tau and $blck and \X $Phi, $Psi)
                        <->    ($Psi and not last and (\E $tau and $blck and \X $Phi))
                            or (not $Psi and $tau and $blck and \X (tlprefix($Phi, $Psi)))"""),
    sparam_stp(taumv, blckmv))
  val itl_prfx_stp: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_stp0.primr_hash, itl_prfx_stp0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_stp0.primr_testfunc(state)
    List((itl_prfx_stp0.primr_name, () => itl_prfx_stp0.primr_appfunc(state, rulearg)))
  })

  /**
   * tlprefix of false is false.
   */
  val itl_prfx_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("prfx false",
    Parse.parse_patexpr("tlprefix(false, $Psi) <-> false"))
  val itl_prfx_false: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_false0.primr_hash, itl_prfx_false0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_false0.primr_testfunc(state)
    List((itl_prfx_false0.primr_name, () => itl_prfx_false0.primr_appfunc(state, rulearg)))
  })

  /**
   * Two more definitions below reuse the name "prfx last": itl_prfx_last_h0 and
   * itl_prfx_last_h_notpsinotlast0. This name alone does not tell them apart.
   */
  val itl_prfx_last_10: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("prfx last",
    Parse.parse_patexpr("tlprefix(last, $Psi) <-> $Psi or last"))
  val itl_prfx_last_1: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_last_10.primr_hash, itl_prfx_last_10.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_last_10.primr_testfunc(state)
    List((itl_prfx_last_10.primr_name, () => itl_prfx_last_10.primr_appfunc(state, rulearg)))
  })

  /**
   * tl-dnf form of prfx lst. sparam_stp and sparam_last derive $tau0 and $blck0, as comp last
   * does.
   */
  val itl_prfx_last_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("prfx last",
    Parse.parse_patexpr("""    tlprefix(tl-dnf($tau, $blck, last), $psi)
                         <-> ($psi or last) and tl-dnf($tau0 and $blck0, true, \W true)"""),
    sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  val itl_prfx_last_h: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_last_h0.primr_hash, itl_prfx_last_h0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_last_h0.primr_testfunc(state)
    List((itl_prfx_last_h0.primr_name, () => itl_prfx_last_h0.primr_appfunc(state, rulearg)))
  })

  /**
   * Step case of tlprefix in tl-dnf form, with the same split on $Psi as prfx stp.
   */
  val itl_prfx_step_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("prfx step",
    Parse.parse_patexpr("""    tlprefix(tl-dnf($tau, $blck, \X $Phi), $Psi)
            <->     not $Psi and tl-dnf($tau,$blck, \X tlprefix($Phi,$Psi))
                or $Psi and not last and (\E ($tau and $blck and \X $Phi)) """))
  val itl_prfx_step_h: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_step_h0.primr_hash, itl_prfx_step_h0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_step_h0.primr_testfunc(state)
    List((itl_prfx_step_h0.primr_name, () => itl_prfx_step_h0.primr_appfunc(state, rulearg)))
  })

  /**
   * A weak step is expressed through the two other tlprefix rules, the last case and the \X case.
   * Applying the _h rules again afterwards breaks it down further.
   */
  val itl_prfx_wstep_h0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("prfx wstep",
    Parse.parse_patexpr("""    tlprefix(tl-dnf($tau, $blck, \W $Phi), $Psi)
            <->    tlprefix(tl-dnf($tau, $blck, last), $Psi)
                or tlprefix(tl-dnf($tau, $blck, \X $Phi), $Psi)"""))
  val itl_prfx_wstep_h: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_wstep_h0.primr_hash, itl_prfx_wstep_h0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_wstep_h0.primr_testfunc(state)
    List((itl_prfx_wstep_h0.primr_name, () => itl_prfx_wstep_h0.primr_appfunc(state, rulearg)))
  })

  /**
   * When last holds, tlprefix reduces to its first argument.
   */
  val itl_tlprefix_lst0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("tlprefix lst",
    Parse.parse_patexpr("last -> (tlprefix($Phi, $Psi) <-> $Phi)"))
  val itl_tlprefix_lst: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_tlprefix_lst0.primr_hash, itl_tlprefix_lst0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_tlprefix_lst0.primr_testfunc(state)
    List((itl_tlprefix_lst0.primr_name, () => itl_tlprefix_lst0.primr_appfunc(state, rulearg)))
  })

  /**
   * Splits tlprefix on $psi into an or of two cases. The not $psi case keeps tlprefix unchanged,
   * so applying it again reproduces the same disjunct.
   */
  val itl_prfx_to_or0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("prfx to or",
    Parse.parse_patexpr("tlprefix($phi, $psi) <-> $psi and \\E $phi or not $psi and tlprefix($phi, $psi)"))
  val itl_prfx_to_or: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_to_or0.primr_hash, itl_prfx_to_or0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_to_or0.primr_testfunc(state)
    List((itl_prfx_to_or0.primr_name, () => itl_prfx_to_or0.primr_appfunc(state, rulearg)))
  })

  /**
   * Same split as prfx to or, written with the "::" conditional form and $psi as the condition.
   */
  val itl_prfx_to_ite0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("prfx to ite",
    Parse.parse_patexpr("tlprefix($phi, $psi) <-> ($psi :: \\E $phi ; tlprefix($phi, $psi))"))
  val itl_prfx_to_ite: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_to_ite0.primr_hash, itl_prfx_to_ite0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_to_ite0.primr_testfunc(state)
    List((itl_prfx_to_ite0.primr_name, () => itl_prfx_to_ite0.primr_appfunc(state, rulearg)))
  })

  /**
   * Under not $psi, the last case of tlprefix reduces to last together with the derived $tau0 and
   * $blck0 guard. It uses prop_primpmlem_pre because side parameters are needed.
   */
  val itl_prfx_last_h_notpsi0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primpmlem_pre[Tlseq, Tlseq]("prfx last not psi",
 Parse.parse_patexpr("""not $psi -> (     tlprefix(tl-dnf($tau, $blck, last), $psi)
                               <->  last and tl-dnf($tau0 and $blck0, true, true))"""),
  sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  val itl_prfx_last_h_notpsi: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_last_h_notpsi0.primr_hash, itl_prfx_last_h_notpsi0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_last_h_notpsi0.primr_testfunc(state)
    List((itl_prfx_last_h_notpsi0.primr_name, () => itl_prfx_last_h_notpsi0.primr_appfunc(state, rulearg)))
  })

  /**
   * Under not $Psi, a step case of tlprefix passes straight under the \X.
   */
  val itl_prfx_step_h_notpsi0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("prfx step not psi",
    Parse.parse_patexpr(""" not $Psi -> (    tlprefix(tl-dnf($tau, $blck, \X $Phi), $Psi)
                          <-> tl-dnf($tau, $blck, \X tlprefix($Phi,$Psi)))"""))
  val itl_prfx_step_h_notpsi: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_step_h_notpsi0.primr_hash, itl_prfx_step_h_notpsi0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_step_h_notpsi0.primr_testfunc(state)
    List((itl_prfx_step_h_notpsi0.primr_name, () => itl_prfx_step_h_notpsi0.primr_appfunc(state, rulearg)))
  })

  /**
   * Under not $Psi, tlprefix moves under the \W.
   */
  val itl_prfx_wstep_h_notpsi0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("prfx wstep not psi",
      Parse.parse_patexpr("""not $Psi -> (tlprefix(tl-dnf($tau, $blck, \W $Phi), $Psi)
            <->    tl-dnf($tau, $blck, \W tlprefix($Phi, $Psi)))"""))
  val itl_prfx_wstep_h_notpsi: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_wstep_h_notpsi0.primr_hash, itl_prfx_wstep_h_notpsi0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_wstep_h_notpsi0.primr_testfunc(state)
    List((itl_prfx_wstep_h_notpsi0.primr_name, () => itl_prfx_wstep_h_notpsi0.primr_appfunc(state, rulearg)))
  })

  /**
   * Also named "prfx last". With not $psi and not last as the premise, the last case is false. The
   * side parameters match the lemma but bind names that do not appear in it.
   */
  val itl_prfx_last_h_notpsinotlast0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primpmlem_pre[Tlseq, Tlseq]("prfx last",
    Parse.parse_patexpr("""not $psi and not last -> (    tlprefix(tl-dnf($tau, $blck, last), $psi)
                                                      <->  false)"""),
      sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  val itl_prfx_last_h_notpsinotlast: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_last_h_notpsinotlast0.primr_hash, itl_prfx_last_h_notpsinotlast0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_last_h_notpsinotlast0.primr_testfunc(state)
    List((itl_prfx_last_h_notpsinotlast0.primr_name, () => itl_prfx_last_h_notpsinotlast0.primr_appfunc(state, rulearg)))
  })

  /**
   * Under not $Psi and not last, only the step case of the weak step remains.
   */
  val itl_prfx_wstep_h_notpsinotlast0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("prfx wstep not last",
    Parse.parse_patexpr("""not $Psi and not last -> (    tlprefix(tl-dnf($tau, $blck, \W $Phi), $Psi)
                             <-> tl-dnf($tau, $blck, \X tlprefix($Phi, $Psi)))"""))
  /**
   * Single-option wrapper for the not $Psi and not last weak step rule.
   */
  val itl_prfx_wstep_h_notpsinotlast: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_prfx_wstep_h_notpsinotlast0.primr_hash, itl_prfx_wstep_h_notpsinotlast0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_prfx_wstep_h_notpsinotlast0.primr_testfunc(state)
    List((itl_prfx_wstep_h_notpsinotlast0.primr_name, () => itl_prfx_wstep_h_notpsinotlast0.primr_appfunc(state, rulearg)))
  })

  /**
   * Lemma for the formula inside [: $vl2 | [PL ...]]. The premise is a plain implication with no
   * \G or continuation, so the reduced goal is $Phi1 -> $Phi2.
   */
  val itl_progexpr_lem0: Primstrategy[Tlseq, Tlseq] = prims_lem[Tlseq, Tlseq]("progexpr lem",
    Parse.parse_patexpr("($Phi1 -> $Phi2) -> ([: $vl2 | [PL $Phi1]] -> [: $vl2 | [PL $Phi2]])"))
  /**
   * Same down, rule, lift scheme keyed by hashval_vl_exprprog.
   */
  val itl_progexpr_lem: Strategy[Tlseq, Tlseq] = new Strategy[Tlseq, Tlseq](hashval_vl_exprprog, (rule: Tlrule[Tlseq, Tlseq]) =>
    r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = itl_progexpr_lem0.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        val upstate = itl_progexpr_lem0.prims_upfun(state, mt, rulestate)
        upstate
      }))
    }, hashval_vl_exprprog))

  /**
   * The program-expression lemma has no path-prefixed form; the context version is the same
   * strategy. itl_exprprogctxtlem below works the same way.
   */
  val itl_progexpr_ctxtlem = itl_progexpr_lem

  /**
   * A program expression that only wraps a formula is that formula.
   */
  val itl_progexpr_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("progexpr dual",
    Parse.parse_patexpr("[: $vl2 | [PL $Phi]] <-> $Phi"))
  val itl_progexpr_dual: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_progexpr_dual0.primr_hash, itl_progexpr_dual0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_progexpr_dual0.primr_testfunc(state)
    List((itl_progexpr_dual0.primr_name, () => itl_progexpr_dual0.primr_appfunc(state, rulearg)))
  })

  /**
   * Hand-written Primstrategy for a program expression whose program is itself a program
   * expression around a formula. The down function strips two layers. The up function rebuilds
   * them around whatever the rule returns.
   */
  val itl_exprproglem0 = new Primstrategy[Tlseq, Tlseq](hashval_vl_exprprog, (concstate: Tlstate[Tlseq]) => {
    val conc = concstate.st_obj
    // The goal's expression must be a varprogexpr. If not, the Basicfuns.fail result is thrown and
    // the strategy does not apply.
    if (!conc.tlseq_expr.varprogexprp) throw Basicfuns.fail
    val concprog = conc.tlseq_expr.prog
    // The inner program must be an exprprog whose formula is again a varprogexpr. The environment
    // is kept and that inner formula becomes the new goal. The match table is fresh because
    // nothing is matched here.
    if (!concprog.exprprogp || !concprog.fma.varprogexprp) throw Basicfuns.fail
    else (concstate.setSt_obj(new Tlseq(conc.tlseq_env, concprog.fma)), Mv.newMVMatch)
  }, (concstate: Tlstate[Tlseq], mt: HashMap[MVentry, Any], subprmstate: Tlstate[Tlseq]) => {
    // The original goal is read again here to recover both variable lists; the match table is not
    // used.
    val concexpr = concstate.st_obj.tlseq_expr
    val subprm = subprmstate.st_obj
    val subprme0 = subprm.tlseq_expr
    // If the rule returned a varprogexpr it is used as is. Otherwise it is wrapped with the inner
    // variable list taken from the original goal. Example: [: x | [PL [: y | α]]] goes down to [:
    // y | α]; if the rule returns ψ, this step makes [: y | [PL ψ]].
    val subprme = if (subprme0.varprogexprp) subprme0 else
      ExprConstrs.mkvarprogexpr(concexpr.prog.fma.vl, ProgConstrs.mkexprprog(subprme0))
    // The outer layer is rebuilt with the original outer list. The example above ends as [: x |
    // [PL [: y | [PL ψ]]]] in the rule's environment.
    subprmstate.setSt_obj(new Tlseq(subprm.tlseq_env,
      ExprConstrs.mkvarprogexpr(concexpr.vl, ProgConstrs.mkexprprog(subprme))))
  })
  /**
   * Same down, rule, lift scheme around the hand-written itl_exprproglem0.
   */
  val itl_exprproglem: Strategy[Tlseq, Tlseq] = new Strategy[Tlseq, Tlseq](hashval_vl_exprprog, (rule: Tlrule[Tlseq, Tlseq]) =>
    r_make("", (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = itl_exprproglem0.prims_downfun(state)
      val opts = rule.r_func(downstate)
      if (opts.isEmpty) Basicfuns.fail
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        val upstate = itl_exprproglem0.prims_upfun(state, mt, rulestate)
        upstate
      }))
    }, hashval_vl_exprprog))

  val itl_exprprogctxtlem: Strategy[Tlseq, Tlseq] = itl_exprproglem

  /**
   * Collapses a program expression that wraps another program expression with the same $vl2.
   */
  val itl_exprprog_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("exprprog dual",
    Parse.parse_patexpr("[: $vl2 | [PL [: $vl2 | $alpha]]] <-> [: $vl2 | $alpha]"))
  val itl_exprprog_dual: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_exprprog_dual0.primr_hash, itl_exprprog_dual0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_exprprog_dual0.primr_testfunc(state)
    List((itl_exprprog_dual0.primr_name, () => itl_exprprog_dual0.primr_appfunc(state, rulearg)))
  })

  /**
   * Builds the right side of extract vars. $phi becomes the formula Param.mkprimedeqs makes from
   * alwvars, and $vl0 keeps the vars not in alwvars. Example: vars [x, y, z] and alwvars [y, z]
   * give redvars [x].
   */
  def itl_varprogexpr_extractvars_app[A](vars: List[Xov], varsalpha: A, alwvars: List[Xov]): (List[Xov], Expr) = {
    val phi = Param.mkprimedeqs(alwvars)
    val redvars = Primitive.detdifference_eq(vars, alwvars)
    (redvars, phi)
  }

  /**
   * Test part of the extract-vars side parameter. It receives the matched $vl2 and $alpha and
   * returns a thunk, so the application step does the building later.
   */
  def itl_varprogexpr_extractvars_tst(in: (List[Xov], Prog)): () => (List[Xov], Expr) = {
    val vars = in._1
    val alpha = in._2
    val varsalpha = alpha.asgvars
    // alwvars are the listed variables that do not occur in alpha.asgvars. With vars [x, y, z] and
    // asgvars [x], alwvars is [y, z].
    val alwvars = Primitive.detdifference_eq(vars, varsalpha)
    if (alwvars.isEmpty) Basicfuns.fail
    () => itl_varprogexpr_extractvars_app(vars, varsalpha, alwvars)
  }

  /**
   * Splits the composition's variable list. The part in alwvars goes into a \G $phi conjunct, and
   * the rest stays on the program as $vl0. mksparam ties ($vl2, $alpha) to ($vl0, $phi) through
   * the test and apply functions above.
   */
  val itl_varprogexpr_extractvars0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("extract vars",
    Parse.parse_patexpr("[: $vl2 | $alpha] <-> [: $vl0 | $alpha] and \\G $phi"),
    mksparam[(List[Xov], Prog), (List[Xov], Expr)]((vl2mv, alphamv), (vl0mv, phimv),
      (tst => itl_varprogexpr_extractvars_tst(tst)))
    )
  val itl_varprogexpr_extractvars: Tlrule[Tlseq, Tlseq] = new Tlrule(itl_varprogexpr_extractvars0.primr_hash, itl_varprogexpr_extractvars0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = itl_varprogexpr_extractvars0.primr_testfunc(state)
    List((itl_varprogexpr_extractvars0.primr_name, () => itl_varprogexpr_extractvars0.primr_appfunc(state, rulearg)))
  })

  /**
   * Eight lemma strategies, each paired with its Hashval through s_to_hs. itl_lem_funs below lists
   * their function forms in the same order.
   */
  val itl_lems: List[Strategy[Tlseq, Tlseq]] = List(s_to_hs(hashval_vl_comp, itl_comp_lem), s_to_hs(hashval_vl_comp, itl_comp_lem_2),
    s_to_hs(hashval_tlprefix, itl_prfx_lem), s_to_hs(hashval_tlprefix, itl_prfx_lem_2),
    s_to_hs(hashval_vl_exprprog, itl_progexpr_lem), s_to_hs(hashval_vl_exprprog, itl_exprproglem),
    s_to_hs(hashval_star, prg_star_lem), s_to_hs(hashval_vl_pstar, prg_pstar_lem))

  /**
   * Function forms of itl_lems in the same order and with the same keys. Each maps a rule function
   * to a function over states.
   */
  val itl_lem_funs: List[(Hashval, ((Tlstate[Tlseq]) => Tlstate[Tlseq]) => (Tlstate[Tlseq]) => Tlstate[Tlseq])] =
    List((hashval_vl_comp, itl_comp_lem_fun _), (hashval_vl_comp, itl_comp_lem_2_fun _), (hashval_tlprefix, itl_prfx_lem_fun _),
      (hashval_tlprefix, itl_prfx_lem_2_fun _), (hashval_vl_exprprog, itl_progexpr_lem_fun _),
      (hashval_vl_exprprog, itl_exprproglem_fun _), (hashval_star, prg_star_lem_fun _),
      (hashval_vl_pstar, prg_pstar_lem_fun _))

  /**
   * Only the composition lemma and the first tlprefix lemma.
   */
  val itl_first_lems = List(itl_comp_lem, itl_prfx_lem)

  /**
   * Function forms of itl_first_lems in the same order.
   */
  val itl_first_lem_funs: List[(Hashval, ((Tlstate[Tlseq]) => Tlstate[Tlseq]) => (Tlstate[Tlseq]) => Tlstate[Tlseq])] =
    List((hashval_vl_comp, itl_comp_lem_fun _),  (hashval_tlprefix, itl_prfx_lem_fun _))

  /**
   * Uses the path-prefixed strategies for composition, tlprefix, star and pstar, and the plain
   * strategies for the two program-expression lemmas. itl_exprproglem appears twice.
   */
  val itl_ctxtlems = List(itl_comp_ctxtlem_1, itl_comp_ctxtlem_2, itl_prfx_ctxtlem_1, itl_prfx_ctxtlem_2, itl_exprproglem, itl_progexpr_lem,
     itl_exprproglem, prg_star_ctxtlem, prg_pstar_ctxtlem)

  /**
   * Function forms keyed by Hashval: ctxt funs for composition, tlprefix, star and pstar, and
   * plain funs for the program-expression lemmas. It has eight entries, while itl_ctxtlems has
   * nine.
   */
  val itl_ctxtlem_funs: List[(Hashval, ((Tlstate[Tlseq]) => Tlstate[Tlseq]) => (Tlstate[Tlseq]) => Tlstate[Tlseq])] =
    List((hashval_vl_comp, itl_comp_ctxtlem_1_fun _), (hashval_vl_comp, itl_comp_ctxtlem_2_fun _), (hashval_tlprefix, itl_prfx_ctxtlem_1_fun _),
      (hashval_tlprefix, itl_prfx_ctxtlem_2_fun _), (hashval_vl_exprprog, itl_progexpr_lem_fun _),
      (hashval_vl_exprprog, itl_exprproglem_fun _), (hashval_star, prg_star_ctxtlem_fun _), (hashval_vl_pstar, prg_pstar_ctxtlem_fun _))

  /**
   * Path-prefixed counterparts of itl_first_lems.
   */
  val itl_first_ctxtlems = List(itl_comp_ctxtlem_1, itl_prfx_ctxtlem_1)

  /**
   * Six splitting rules, each wrapped by r_to_nhr with its Hashval and name: the four
   * path-restricted dis rules and the two dual rules. itl_context_split_funs lists their function
   * forms in the same order.
   */
  val itl_context_splits: List[Tlrule[Tlseq, Tlseq]] = List(r_to_nhr(hashval_vl_comp, "comp dis", itl_ctxt_comp_dis),
    r_to_nhr(hashval_vl_comp, "comp dis 2", itl_ctxt_comp_dis_2),
    r_to_nhr(hashval_tlprefix, "prfx dis", itl_ctxt_prfx_dis),
    r_to_nhr(hashval_tlprefix, "prfx dis 2", itl_ctxt_prfx_dis_2),
    r_to_nhr(hashval_vl_exprprog, "progexpr dual", itl_progexpr_dual),
    r_to_nhr(hashval_vl_exprprog, "exprprog dual", itl_exprprog_dual))

  /**
   * Function forms of itl_context_splits in the same order and with the same keys.
   */
  val itl_context_split_funs: List[(Hashval, (Tlstate[Tlseq]) => Tlstate[Tlseq])] =
    List((hashval_vl_comp, itl_ctxt_comp_dis_fun _), (hashval_vl_comp, itl_ctxt_comp_dis_2_fun _),
      (hashval_tlprefix, itl_ctxt_prfx_dis_fun _), (hashval_tlprefix, itl_ctxt_prfx_dis_2_fun _),
      (hashval_vl_exprprog, itl_progexpr_dual_fun _), (hashval_vl_exprprog, itl_exprprog_dual_fun _))

  /**
   * Each entry takes a live rule and a safe rule. The extract helpers ignore the argument they do
   * not use, so all four lists share one function type.
   */
  val itl_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = List(itl_comp_extract_live)
  val itl_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = List(itl_comp_extract_live_ctxt)
  val itl_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = List(itl_comp_extract_safe)
  val itl_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = List(itl_comp_extract_safe_ctxt)

  /**
   * Empty lists typed List[Nothing], so they fit wherever a list of any element type is expected.
   */
  val itl_pres: List[Nothing] = List()
  val itl_pre_funs: List[Nothing] = List()
  val itl_posts: List[Nothing] = List()
  val itl_post_funs: List[Nothing] = List()
  val itl_unws: List[Nothing] = List()

  /**
   * The _fun methods do test and rewrite in one call with no option list. A failing test ends the
   * call before primr_appfunc runs.
   */
  def itl_lst_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_lst0.primr_testfunc(state)
    val rulestate = itl_lst0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_lst_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_lst_dnf_new0.primr_testfunc(state)
    val rulestate = itl_lst_dnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_lst_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_lst_cnf_new0.primr_testfunc(state)
    val rulestate = itl_lst_cnf_new0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Function form of itl_comp_lem. It returns a function that descends, applies ruf once and lifts
   * the result with the same match table, without the per-option thunks of the Strategy form.
   */
  def itl_comp_lem_fun(ruf: (Tlstate[Tlseq]) => Tlstate[Tlseq]): (Tlstate[Tlseq]) => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = itl_comp_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = itl_comp_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * The path-prefixed Primstrategy is built once for each call of this method, outside the
   * returned function. The returned function then reuses it for every state.
   */
  def itl_comp_ctxtlem_1_fun(ruf: (Tlstate[Tlseq] => Tlstate[Tlseq])): Tlstate[Tlseq] => Tlstate[Tlseq] =  {
    val pstrat = prims_path_prefix(List(0), itl_comp_lem0)

    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Function form of itl_comp_lem_2, descending with itl_comp_lem_20 into the second component.
   */
  def itl_comp_lem_2_fun(ruf: (Tlstate[Tlseq]) => Tlstate[Tlseq]): (Tlstate[Tlseq]) => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = itl_comp_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = itl_comp_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Same pattern as itl_comp_ctxtlem_1_fun, with prefix 1 and the second-component lemma.
   */
  def itl_comp_ctxtlem_2_fun(ruf: (Tlstate[Tlseq] => Tlstate[Tlseq])): Tlstate[Tlseq] => Tlstate[Tlseq] =  {
    val pstrat = prims_path_prefix(List(1), itl_comp_lem_20)

    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Test and rewrite for comp dis. The path-restricted form below builds on this method.
   */
  def itl_comp_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_dis0.primr_testfunc(state)
    val rulestate = itl_comp_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Function form of itl_ctxt_comp_dis, built on itl_comp_dis_fun with index 0.
   */
  def itl_ctxt_comp_dis_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with(itl_comp_dis_fun _, 0)(x0)

  def itl_comp_dis_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_dis_20.primr_testfunc(state)
    val rulestate = itl_comp_dis_20.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Index 1 form, matching itl_ctxt_comp_dis_2.
   */
  def itl_ctxt_comp_dis_2_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with(itl_comp_dis_2_fun _, 1)(x0)

  def itl_comp_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_ex0.primr_testfunc(state)
    val rulestate = itl_comp_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_comp_lst_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_lst0.primr_testfunc(state)
    val rulestate = itl_comp_lst0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_comp_stp_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_stp0.primr_testfunc(state)
    val rulestate = itl_comp_stp0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_comp_live_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_live0.primr_testfunc(state)
    val rulestate = itl_comp_live0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_comp_slive_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_slive0.primr_testfunc(state)
    val rulestate = itl_comp_slive0.primr_appfunc(state, rulearg)
    rulestate
  }


  def itl_comp_safe_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_safe0.primr_testfunc(state)
    val rulestate = itl_comp_safe0.primr_appfunc(state, rulearg)
    rulestate
  }


  def itl_comp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_false0.primr_testfunc(state)
    val rulestate = itl_comp_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Function form of lst comp. The last premise of its lemma is handled inside prop_primmlem_pre's
   * test and rewrite.
   */
  def lst_comp_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = lst_comp0.primr_testfunc(state)
    val rulestate = lst_comp0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_comp_term_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_term0.primr_testfunc(state)
    val rulestate = itl_comp_term0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * First runs pre_rule inside the first component of a composition through itl_comp_lem; r_opt
   * lets that step be skipped. Then rw_rule runs on the whole goal. The result carries rw_rule's
   * name.
   */
  def itl_comp_rw[A](pre_rule: Tlrule[Tlseq, Tlseq], rw_rule: Tlrule[Tlseq, A]):Tlrule[Tlseq, A] =
    r_set_name(rw_rule.r_name, r_seq2(s_apply(itl_comp_lem, r_opt(pre_rule)), rw_rule))

  /**
   * Function form of itl_comp_rw with the same order: the optional pre_rule under the composition
   * lemma, then rw_rule.
   */
  def itl_comp_rw_fun[A](pre_rule: (Tlstate[Tlseq]) => Tlstate[Tlseq],
                         rw_rule: (Tlstate[Tlseq]) => A): (Tlstate[Tlseq]) => A =
    rfun_seq2(itl_comp_lem_fun(rfun_opt[Tlstate[Tlseq]](pre_rule)), rw_rule)

  def itl_comp_last_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_last_h0.primr_testfunc(state)
    val rulestate = itl_comp_last_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The comp last, step and wstep rule builders all pass a _h rule to itl_comp_rw. So pre_rule
   * should bring the first component into the tl-dnf shape that rule expects.
   */
  def itl_comp_last(pre_rule: Tlrule[Tlseq, Tlseq]) = itl_comp_rw[Tlseq](pre_rule, itl_comp_last_h)
  def itl_comp_last_fun(pre_rule: (Tlstate[Tlseq]) => Tlstate[Tlseq]) =
    itl_comp_rw_fun(pre_rule, itl_comp_last_h_fun _)

  def itl_comp_step_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_step_h0.primr_testfunc(state)
    val rulestate = itl_comp_step_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_comp_step_last_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_step_last_h0.primr_testfunc(state)
    val rulestate = itl_comp_step_last_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_comp_step(pre_rule: Tlrule[Tlseq, Tlseq]) = itl_comp_rw[Tlseq](pre_rule, itl_comp_step_h)
  def itl_comp_step_fun(pre_rule: (Tlstate[Tlseq]) => Tlstate[Tlseq]) =
    itl_comp_rw_fun(pre_rule, itl_comp_step_h_fun _)

  def itl_comp_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_comp_wstep_h0.primr_testfunc(state)
    val rulestate = itl_comp_wstep_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_comp_wstep(pre_rule: Tlrule[Tlseq, Tlseq]) = itl_comp_rw[Tlseq](pre_rule, itl_comp_wstep_h)

  /**
   * Like itl_comp_rw, but after the optional pre step it offers all three _h rules through r_list
   * instead of one fixed rule.
   */
  def itl_comp_exec(pre_rule: Tlrule[Tlseq, Tlseq]): Tlrule[Tlseq, Tlseq] =
    r_seq2(s_apply(itl_comp_lem, r_opt(pre_rule)), r_list(List(itl_comp_last_h, itl_comp_step_h, itl_comp_wstep_h)))

  /**
   * Brings the first component into the live form with live_f under the composition lemma, then
   * applies comp live. The safe_f argument is not used.
   */
  def itl_comp_extract_live[A](live_f: Tlrule[Tlseq, Tlseq], safe_f: A) : Tlrule[Tlseq, Tlseq] =
    r_set_name("comp extract live", r_seq2(s_apply(itl_comp_lem, live_f), itl_comp_live))

  /**
   * Same as itl_comp_extract_live, but through the path-prefixed lemma itl_comp_ctxtlem_1.
   */
  def itl_comp_extract_live_ctxt[A](live_f: Tlrule[Tlseq, Tlseq], safe_f: A): Tlrule[Tlseq, Tlseq] =
    r_set_name("comp extract live ctxt", r_seq2(s_apply(itl_comp_ctxtlem_1, live_f), itl_comp_live))

  /**
   * Safe counterpart: safe_f runs under the composition lemma and comp safe follows. The live_f
   * argument is not used.
   */
  def itl_comp_extract_safe[A](live_f: A, safe_f: Tlrule[Tlseq, Tlseq]): Tlrule[Tlseq, Tlseq] =
    r_set_name("comp extract safe", r_seq2(s_apply(itl_comp_lem, safe_f), itl_comp_safe))

  /**
   * Path-prefixed form of itl_comp_extract_safe.
   */
  def itl_comp_extract_safe_ctxt[A](live_f: A, safe_f: Tlrule[Tlseq, Tlseq]): Tlrule[Tlseq, Tlseq] =
    r_set_name("comp extract safe ctxt", r_seq2(s_apply(itl_comp_ctxtlem_1, safe_f), itl_comp_safe))

  /**
   * Function form of prg_star_lem with the same descend, apply, lift order.
   */
  def prg_star_lem_fun(ruf: (Tlstate[Tlseq]) => Tlstate[Tlseq]): (Tlstate[Tlseq]) => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = prg_star_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_star_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Builds the prefix-0 star strategy once for each call, as the composition ctxt functions do.
   */
  def prg_star_ctxtlem_fun(ruf: (Tlstate[Tlseq] => Tlstate[Tlseq])): Tlstate[Tlseq] => Tlstate[Tlseq] =  {
    val pstrat = prims_path_prefix(List(0), prg_star_lem0)

    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  def prg_star_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_star0.primr_testfunc(state)
    val rulestate = prg_star0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_last_star_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_last_star0.primr_testfunc(state)
    val rulestate = prg_last_star0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_nlast_star_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_nlast_star0.primr_testfunc(state)
    val rulestate = prg_nlast_star0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_nlast_pstar_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_nlast_pstar0.primr_testfunc(state)
    val rulestate = prg_nlast_pstar0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Unwinds with prg_star_fun, then passes the result through the nested post function:
   * prop_dis_lem_1_fun around itl_comp_lem_fun around prop_simplifier_fun.
   */
  def prg_star_dnf_new_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_post2(prg_star_fun _,
      prop_dis_lem_1_fun(itl_comp_lem_fun(prop_simplifier_fun _)))(x0)

  def prg_pstar_lem_fun(ruf: (Tlstate[Tlseq]) => Tlstate[Tlseq]): (Tlstate[Tlseq]) => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = prg_pstar_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = prg_pstar_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Prefix-0 form of prg_pstar_lem_fun. The strategy is built once for each call.
   */
  def prg_pstar_ctxtlem_fun(ruf: (Tlstate[Tlseq] => Tlstate[Tlseq])): Tlstate[Tlseq] => Tlstate[Tlseq] =  {
    val pstrat = prims_path_prefix(List(0), prg_pstar_lem0)

    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  def prg_pstar_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_pstar0.primr_testfunc(state)
    val rulestate = prg_pstar0.primr_appfunc(state, rulearg)
    rulestate
  }

  def prg_last_pstar_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = prg_last_pstar0.primr_testfunc(state)
    val rulestate = prg_last_pstar0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The pstar dnf function is the bare unwind and adds nothing to prg_pstar_fun.
   */
  def prg_pstar_dnf_new_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = prg_pstar_fun(x0)

  /**
   * Function form of itl_prfx_lem, descending into the first tlprefix argument.
   */
  def itl_prfx_lem_fun(ruf: (Tlstate[Tlseq]) => Tlstate[Tlseq]): (Tlstate[Tlseq]) => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = itl_prfx_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = itl_prfx_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Prefix-0 tlprefix strategy, built once for each call of this method.
   */
  def itl_prfx_ctxtlem_1_fun(ruf: (Tlstate[Tlseq] => Tlstate[Tlseq])): Tlstate[Tlseq] => Tlstate[Tlseq] =  {
    val pstrat = prims_path_prefix(List(0), itl_prfx_lem0)

    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  def itl_prfx_lem_2_fun(ruf: (Tlstate[Tlseq]) => Tlstate[Tlseq]): (Tlstate[Tlseq]) => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = itl_prfx_lem_20.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = itl_prfx_lem_20.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Prefix-1 form, built from itl_prfx_lem_20.
   */
  def itl_prfx_ctxtlem_2_fun(ruf: (Tlstate[Tlseq] => Tlstate[Tlseq])): Tlstate[Tlseq] => Tlstate[Tlseq] =  {
    val pstrat = prims_path_prefix(List(1), itl_prfx_lem_20)

    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = pstrat.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  def itl_prfx_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_dis0.primr_testfunc(state)
    val rulestate = itl_prfx_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Function form of itl_ctxt_prfx_dis, built on itl_prfx_dis_fun with index 0.
   */
  def itl_ctxt_prfx_dis_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with(itl_prfx_dis_fun _, 0)(x0)

  def itl_prfx_dis_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_dis_20.primr_testfunc(state)
    val rulestate = itl_prfx_dis_20.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_ctxt_prfx_dis_2_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with(itl_prfx_dis_2_fun _, 1)(x0)

  def itl_prfx_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_ex0.primr_testfunc(state)
    val rulestate = itl_prfx_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_prfx_lst_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_lst0.primr_testfunc(state)
    val rulestate = itl_prfx_lst0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_prfx_stp_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_stp0.primr_testfunc(state)
    val rulestate = itl_prfx_stp0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_prfx_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_false0.primr_testfunc(state)
    val rulestate = itl_prfx_false0.primr_appfunc(state, rulearg)
    rulestate
  }


  def itl_prfx_last_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_last_10.primr_testfunc(state)
    val rulestate = itl_prfx_last_10.primr_appfunc(state, rulearg)
    rulestate
  }


  /**
   * tlprefix counterpart of itl_comp_rw: the optional pre_rule runs in the first tlprefix argument
   * through itl_prfx_lem, then rw_rule runs.
   */
  def itl_prfx_rw[A](pre_rule: Tlrule[Tlseq, Tlseq], rw_rule: Tlrule[Tlseq, A]):Tlrule[Tlseq, A] =
    r_set_name(rw_rule.r_name, r_seq2(s_apply(itl_prfx_lem, r_opt(pre_rule)), rw_rule))

  /**
   * Function form of itl_prfx_rw with the same order of steps.
   */
  def itl_prfx_rw_fun[A](pre_rule: (Tlstate[Tlseq]) => Tlstate[Tlseq],
                         rw_rule: (Tlstate[Tlseq]) => A): (Tlstate[Tlseq]) => A =
    rfun_seq2(itl_prfx_lem_fun(rfun_opt[Tlstate[Tlseq]](pre_rule)), rw_rule)

  def itl_prfx_last_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_last_h0.primr_testfunc(state)
    val rulestate = itl_prfx_last_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * The prfx last builder passes itl_prfx_last_h to itl_prfx_rw. The step and wstep builders below
   * do the same with their _h rules.
   */
  def itl_prfx_last(pre_rule: Tlrule[Tlseq, Tlseq]) = itl_prfx_rw[Tlseq](pre_rule, itl_prfx_last_h)
  def itl_prfx_last_fun(pre_rule: (Tlstate[Tlseq]) => Tlstate[Tlseq]) =
    itl_prfx_rw_fun[Tlstate[Tlseq]](pre_rule, itl_prfx_last_h_fun _)

  def itl_prfx_step_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_step_h0.primr_testfunc(state)
    val rulestate = itl_prfx_step_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_prfx_step(pre_rule: Tlrule[Tlseq, Tlseq]) = itl_prfx_rw[Tlseq](pre_rule, itl_prfx_step_h)

  def itl_prfx_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_wstep_h0.primr_testfunc(state)
    val rulestate = itl_prfx_wstep_h0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_prfx_wstep(pre_rule: Tlrule[Tlseq, Tlseq]) = itl_prfx_rw[Tlseq](pre_rule, itl_prfx_wstep_h)

  def itl_tlprefix_lst_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_tlprefix_lst0.primr_testfunc(state)
    val rulestate = itl_tlprefix_lst0.primr_appfunc(state, rulearg)
    rulestate
  }


  def itl_prfx_to_or_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_to_or0.primr_testfunc(state)
    val rulestate = itl_prfx_to_or0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_prfx_to_ite_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_to_ite0.primr_testfunc(state)
    val rulestate = itl_prfx_to_ite0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_prfx_last_h_notpsi_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_last_h_notpsi0.primr_testfunc(state)
    val rulestate = itl_prfx_last_h_notpsi0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_prfx_step_h_notpsi_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_step_h_notpsi0.primr_testfunc(state)
    val rulestate = itl_prfx_step_h_notpsi0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_prfx_wstep_h_notpsi_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_wstep_h_notpsi0.primr_testfunc(state)
    val rulestate = itl_prfx_wstep_h_notpsi0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_prfx_last_h_notpsinotlast_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_last_h_notpsinotlast0.primr_testfunc(state)
    val rulestate = itl_prfx_last_h_notpsinotlast0.primr_appfunc(state, rulearg)
    rulestate
  }

  def itl_prfx_wstep_h_notpsinotlast_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_prfx_wstep_h_notpsinotlast0.primr_testfunc(state)
    val rulestate = itl_prfx_wstep_h_notpsinotlast0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Function form of itl_progexpr_lem. It descends into the formula inside [: $vl2 | [PL ...]].
   */
  def itl_progexpr_lem_fun(ruf: (Tlstate[Tlseq]) => Tlstate[Tlseq]): (Tlstate[Tlseq]) => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = itl_progexpr_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = itl_progexpr_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  /**
   * Alias, like itl_progexpr_ctxtlem: there is no path-prefixed program-expression function.
   */
  def itl_progexpr_ctxtlem_fun(x0: (Tlstate[Tlseq]) => Tlstate[Tlseq]) = itl_progexpr_lem_fun(x0)

  def itl_progexpr_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_progexpr_dual0.primr_testfunc(state)
    val rulestate = itl_progexpr_dual0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Function form of the hand-written itl_exprproglem0. A goal that is not a doubly nested program
   * expression fails in prims_downfun before ruf runs.
   */
  def itl_exprproglem_fun(ruf: (Tlstate[Tlseq]) => Tlstate[Tlseq]): (Tlstate[Tlseq]) => Tlstate[Tlseq] = {
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt): (Tlstate[Tlseq], HashMap[MVentry, Any]) = itl_exprproglem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      val upstate = itl_exprproglem0.prims_upfun(state, mt, rulestate)
      upstate
    }
  }

  def itl_exprprogctxtlem_fun(x0: (Tlstate[Tlseq]) => Tlstate[Tlseq]) = itl_exprproglem_fun(x0)


  def itl_exprprog_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_exprprog_dual0.primr_testfunc(state)
    val rulestate = itl_exprprog_dual0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Function form of extract vars. It fails in the test when no listed variable is left over
   * outside alpha.asgvars.
   */
  def itl_varprogexpr_extractvars_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = itl_varprogexpr_extractvars0.primr_testfunc(state)
    val rulestate = itl_varprogexpr_extractvars0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Returns one variable for each expression, in the same order. An expression that is already a
   * variable is reused unchanged. Any other expression gets a new variable of its type from
   * Variables.get_new_vars_for_types. An empty list gives Nil. The recursion is not
   * tail-recursive, so its depth grows with the length of es.
   */
  def new_vars_for_exprs(es: List[kiv.expr.Expr], forbs: List[kiv.expr.Xov], spvars: List[Xov], flexp: Boolean, mk_current: Boolean):List[kiv.expr.Xov] = {
    if (es.isEmpty) Nil else
      // Variables are taken as they are and not added to forbs, so a repeated variable appears
      // twice in the result.
      if (es.head.xovp) {
        val xov = es.head.asInstanceOf[Xov]
        (xov :: new_vars_for_exprs (es.tail, forbs, spvars, flexp, mk_current))
      } else {
        // Asks for one new variable of the expression's type. flexp and mk_current are passed
        // through, each wrapped as a single-element list for the one type.
        val newv = Variables.get_new_vars_for_types(List(es.head.typ), List(flexp), spvars, forbs, mk_current).head
        // The new variable joins forbs for the rest of the list, so two non-variable expressions
        // of the same type get different variables. Example: [f(a), g(b)] gives [v1, v2] with v1 ≠
        // v2.
        newv :: new_vars_for_exprs (es.tail, newv::forbs, spvars, flexp, mk_current)
      }
  }

  /**
   * Three alternatives for a composition goal: the executing form with pre_rule, pstar unwinding,
   * and the termination split of comp term.
   */
  def itl_complex_case(pre_rule: Tlrule[Tlseq, Tlseq]) =
    List(itl_comp_exec(pre_rule), prg_pstar, itl_comp_term)

}
