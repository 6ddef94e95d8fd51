package kiv.tl

import kiv.parser.Parse.parse_patexpr
import kiv.signature.GlobalSig
import kiv.tl.Param.{sparam_default, mksparam_app}
import kiv.tl.PropBasic.prop_dis_noenv_lem_1
import kiv.tl.PropSimp.prop_primmlem_pre
import kiv.tl.OperatorFct.{primr_mlem, primr_pmlem, r_post2, r_seq2}
import kiv.tl.StrategyFct.{prims_lem, prims_path_prefix, s_path_prefix, s_apply}
import kiv.tl.Genrule.r_make
import kiv.util.Basicfuns._
import kiv.util.Hashval

object Seqprogs {
  /**
   * The lemma states that a let program is false in the last state. The rule below offers it as a
   * single rewrite.
   */
  val prg_last_let0 = prop_primmlem_pre("last let", parse_patexpr("last -> ([: $vl2 | let $vdl in $alpha] <-> false)"))
  /**
   * Every Tlrule here follows one shape. It offers exactly one option, named after the lemma.
   */
  val prg_last_let = new Tlrule[Tlseq, Tlseq](prg_last_let0.primr_hash,
                            prg_last_let0.primr_name,
                            sub =>{
                               // The test runs as soon as options are requested, so a non-matching
                               // goal fails before any option is listed. Only the application
                               // waits in the thunk.
                               val rulearg = prg_last_let0.primr_testfunc(sub);
                               // rulearg is computed once by the test and reused when the option
                               // is applied.
                               List((prg_last_let0.primr_name, () => prg_last_let0.primr_appfunc(sub, rulearg)))});


  val prg_itlpor_lem_10 = prims_lem("or lem 1", parse_patexpr("   ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | $alpha1 or* $beta]\n               -> [: $vl2 | $alpha2 or* $beta] )"))

  val prg_itlpor_lem_1 =
    // Lifts a rule to work inside the first operand of or*. The goal is reduced with the lemma,
    // the given rule runs on the reduced goal, and each result is rebuilt through the same lemma.
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlpor,
                   rule => r_make("",
                                           state =>{
                                              // mt is the match produced going down. It must reach
                                              // prims_upfun unchanged, or the rebuilt goal would
                                              // not line up with the reduced one the rule worked
                                              // on.
                                              val (downstate, mt) = prg_itlpor_lem_10.prims_downfun(state);
                                              // The wrapped rule sees only the reduced goal, never
                                              // the original state.
                                              val opts = rule.r_func(downstate);
                                              // A rule with no options stops here through fail, so
                                              // the strategy never returns an empty option list.
                                              if(opts.isEmpty) fail;
                                              // Option names pass through unchanged. Only the
                                              // application thunk is wrapped.
                                              opts.map((opt) => (opt._1, () =>{
                                                        // The inner thunk is forced only when this option is
                                                        // chosen, so options that are never picked cost
                                                        // nothing.
                                                        val rulestate = opt._2();
                                                        // The generated rule carries the same hash value as
                                                        // the Strategy itself. Change both together.
                                                        prg_itlpor_lem_10.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_itlpor));

  /**
   * The path index must match the operand the lemma varies. Lemma 1 rewrites $alpha1 on the left
   * of or*, at position 0.
   */
  val prg_itlpor_ctxtlem_1 = s_path_prefix(List(0), prg_itlpor_lem_1);
  val prg_itlpor_ctxtprimlem_1 = prims_path_prefix(List(0), prg_itlpor_lem_10);

  val prg_itlpor_lem_20 = prims_lem("or lem 2", parse_patexpr("   ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | $beta or* $alpha1]\n               -> [: $vl2 | $beta or* $alpha2] )"));

   // Same down, apply, up pattern as prg_itlpor_lem_1, driven by lemma 2.
   val prg_itlpor_lem_2 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlpor,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_itlpor_lem_20.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_itlpor_lem_20.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_itlpor));
  /**
   * Lemma 2 rewrites the right operand of or*, so its path is 1 where lemma 1 uses 0.
   */
  val prg_itlpor_ctxtlem_2 = s_path_prefix(List(1), prg_itlpor_lem_2);
  val prg_itlpor_ctxtprimlem_2 = prims_path_prefix(List(1), prg_itlpor_lem_20);

  val prg_itlpor0 = primr_mlem("itlpor", parse_patexpr("    [: $vl2 | $alpha or* $beta] <-> [: $vl2 | $alpha] or [: $vl2 | $beta]"));
  val prg_itlpor =
  new Tlrule[Tlseq, Tlseq](prg_itlpor0.primr_hash,
         prg_itlpor0.primr_name,
         sub =>{
             val rulearg = prg_itlpor0.primr_testfunc(sub);
             List((prg_itlpor0.primr_name, () => prg_itlpor0.primr_appfunc(sub, rulearg)))});

   //prog_itlpor:
   //[=>] a or* b <--> [=>] a or [=>]b

   val prg_por_lem_10 = prims_lem("or lem 1", parse_patexpr("  \\W ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | $alpha1 or $beta]\n               -> [: $vl2 | $alpha2 or $beta] )"))
   // Same pattern as prg_itlpor_lem_1, keyed on the plain or hash instead of or*.
   val prg_por_lem_1 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_por,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_por_lem_10.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_por_lem_10.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_por));

   // Paths 0 and 1 choose the left and right operand of the plain or, as for or*.
   val prg_por_ctxtlem_1 = s_path_prefix(List(0), prg_por_lem_1)
   val prg_por_ctxtprimlem_1 = prims_path_prefix(List(0), prg_por_lem_10)

   val prg_por_lem_20 = prims_lem("or lem 2", parse_patexpr(" \\W ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | $beta or $alpha1]\n               -> [: $vl2 | $beta or $alpha2] )"))
   val prg_por_lem_2 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_por,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_por_lem_20.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_por_lem_20.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_por));

   val prg_por_ctxtlem_2 = s_path_prefix(List(1), prg_por_lem_2)
   val prg_por_ctxtprimlem_2 = prims_path_prefix(List(1), prg_por_lem_20)
   // Unlike the or* rule, each branch here begins with skip.
   val prg_por0 = primr_mlem("por", parse_patexpr("    [: $vl2 | $alpha or $beta] <-> [: $vl2 | skip;$alpha] or [: $vl2 | skip;$beta]"))
   val prg_por =
    new Tlrule[Tlseq, Tlseq](prg_por0.primr_hash,
           prg_por0.primr_name,
           sub =>{
             val rulearg = prg_por0.primr_testfunc(sub);
             List((prg_por0.primr_name, () => prg_por0.primr_appfunc(sub, rulearg)))});

   //prog_por:
   //[=>] a or b <--> [=>] (skip ; a) or [=>]( skip ; b)

  val prg_last_por0 = prop_primmlem_pre("last or", parse_patexpr("last -> ([: $vl2 | $alpha or $beta] <-> false)"));
  val prg_last_porx =
    new Tlrule[Tlseq, Tlseq](prg_last_por0.primr_hash,
           prg_last_por0.primr_name,
           sub =>{
             val rulearg = prg_last_por0.primr_testfunc(sub);
             List((prg_last_por0.primr_name, () => prg_last_por0.primr_appfunc(sub, rulearg)))});

   // Splits a predicate-logic disjunction inside a program into two boxed programs.
   val exprprog_or_dis0 = primr_mlem("exprprog or dis", parse_patexpr("    [: $vl2 | [PL $Phi1 or $Phi2]]\n                      <-> [: $vl2 | [PL $Phi1]] or [: $vl2 | [PL $Phi2]]"))
   val exprprog_or_dis = new Tlrule[Tlseq, Tlseq](exprprog_or_dis0.primr_hash,
                                         exprprog_or_dis0.primr_name,
         sub =>{
             val rulearg = exprprog_or_dis0.primr_testfunc(sub);
             List((exprprog_or_dis0.primr_name, () => exprprog_or_dis0.primr_appfunc(sub, rulearg)))});

   //exprprog_or_dis:
   //[=>] [PL phi or psi] <--> [=>] [PL phi] or [=>] [PL psi]

   val prg_pl0 = primr_pmlem("prg-pl", parse_patexpr("    [: $vl2 | [PL $phi]] <-> $phi"), sparam_default);
   val prg_pl =
    new Tlrule[Tlseq, Tlseq](prg_pl0.primr_hash,
           prg_pl0.primr_name,
           sub =>{
             val rulearg = prg_pl0.primr_testfunc(sub);
             List((prg_pl0.primr_name, () => prg_pl0.primr_appfunc(sub, rulearg)))});

   //prg-pl:
   //[=>] [PL phi] <-> phi

   val prg_itlchs_lem_10 = prims_lem("itlchs lem 1", parse_patexpr("   \\A \\W ($Phi1 -> $Phi2)\n           -> (   [: $vl2 | choose* $vl with $Phi1 in $alpha]\n               -> [: $vl2 | choose* $vl with $Phi2 in $alpha] )"));
  val prg_itlchs_lem_1 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlchoose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_itlchs_lem_10.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_itlchs_lem_10.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_itlchoose));
  /**
   * Lemma 1 varies the choose condition, so its path is 1. The body is at 2 and is handled by
   * lemma 2.
   */
  val prg_itlchs_ctxtlem_1 = s_path_prefix(List(1), prg_itlchs_lem_1);
  val prg_itlchs_ctxtprimlem_1 = prims_path_prefix(List(1), prg_itlchs_lem_10);

  val prg_itlchs_lem_20 = prims_lem("itlchs lem 2", parse_patexpr("   \\A ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | choose* $vl with $phi in $alpha1]\n               -> [: $vl2 | choose* $vl with $phi in $alpha2] )"));
  val prg_itlchs_lem_2 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_itlchoose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_itlchs_lem_20.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_itlchs_lem_20.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_itlchoose));
  /**
   * Path 2 is the choose body $alpha, the subterm lemma 2 replaces.
   */
  val prg_itlchs_ctxtlem_2 = s_path_prefix(List(2), prg_itlchs_lem_2);
  val prg_itlchs_ctxtprimlem_2 = prims_path_prefix(List(2), prg_itlchs_lem_20);
   // $vdl0 occurs only on the right side and cannot come from matching. The parameter builds it
   // from the matched $vl through prg_chs_app.
   val prg_itlchs0 = primr_pmlem("choose*", parse_patexpr("    [: $vl2 | choose* $vl with $psi in $alpha]\n                   <-> [: $vl2 | let* $vdl0 in [PL $psi and [: $vl2 | $alpha]]] or (not ex $vl. $psi) and [: $vl2 | abort]"),
                                 mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, prg_chs_app _));

   val prg_itlchs =
    new Tlrule[Tlseq, Tlseq](prg_itlchs0.primr_hash,
           prg_itlchs0.primr_name,
           sub =>{
             val rulearg = prg_itlchs0.primr_testfunc(sub);
             List((prg_itlchs0.primr_name, () => prg_itlchs0.primr_appfunc(sub, rulearg)))});

  /**
   * After prg_itlchs, the disjunction lemma is applied together with prg_itllet. If either step
   * yields nothing, no rule option results.
   */
  val prg_itlchslet = r_post2(prg_itlchs, s_apply(prop_dis_noenv_lem_1, prg_itllet));

   //prg-itlchs:
   //[=>] choose_1 x_1,..,x_n satisfying Phi in alpha
   //  <-->
   //  [=>] < x_1:=*; ...; x_n:=*; ?Phi > alpha
   //       or
   //       (not(Ex x_1,...,x_n . Phi)) and []abort

  val prg_fullitlchs_lem_10 = prims_lem("fullitlchs lem 1", parse_patexpr("   \\A \\G ($Phi1 -> $Phi2)\n           -> (   [: $vl2 | choose* $vl with $Phi1 in $alpha ifnone $beta]\n               -> [: $vl2 | choose* $vl with $Phi2 in $alpha ifnone $beta] )"));
  val prg_fullitlchs_lem_1 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_fullitlchoose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_fullitlchs_lem_10.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_fullitlchs_lem_10.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_fullitlchoose));
  /**
   * Path 1 is the condition, matching the $Phi1 to $Phi2 step in lemma 1.
   */
  val prg_fullitlchs_ctxtlem_1 = s_path_prefix(List(1), prg_fullitlchs_lem_1);
  val prg_fullitlchs_ctxtprimlem_1 = prims_path_prefix(List(1), prg_fullitlchs_lem_10);

  val prg_fullitlchs_lem_20 = prims_lem("fullitlchs lem 2", parse_patexpr("   \\A \\G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | choose* $vl with $phi in $alpha1 ifnone $beta]\n               -> [: $vl2 | choose* $vl with $phi in $alpha2 ifnone $beta] )"));
  val prg_fullitlchs_lem_2 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_fullitlchoose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_fullitlchs_lem_20.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_fullitlchs_lem_20.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_fullitlchoose));
  /**
   * Path 2 is the body $alpha1. The ifnone branch is at 3.
   */
  val prg_fullitlchs_ctxtlem_2 = s_path_prefix(List(2), prg_fullitlchs_lem_2);
  val prg_fullitlchs_ctxtprimlem_2 = prims_path_prefix(List(2), prg_fullitlchs_lem_20);

  val prg_fullitlchs_lem_30 = prims_lem("fullitlchs lem 3", parse_patexpr("   \\A ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | choose* $vl with $phi in $beta ifnone $alpha1]\n               -> [: $vl2 | choose* $vl with $phi in $beta ifnone $alpha2] )"));
  val prg_fullitlchs_lem_3 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_fullitlchoose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_fullitlchs_lem_30.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_fullitlchs_lem_30.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_fullitlchoose));
  /**
   * Lemma 3 varies the ifnone program, the fourth component, so its path is 3.
   */
  val prg_fullitlchs_ctxtlem_3 = s_path_prefix(List(3), prg_fullitlchs_lem_3);
  val prg_fullitlchs_ctxtprimlem_3 = prims_path_prefix(List(3), prg_fullitlchs_lem_30);

   val prg_fullitlchs0 = primr_pmlem("choose*", parse_patexpr("    [: $vl2 | choose* $vl with $psi in $alpha ifnone $beta]\n                       <-> [: $vl2 | let* $vdl0 in [PL $psi and [: $vl2 | $alpha]]] or (not ex $vl. $psi) and [: $vl2 | $beta]"),
                                     mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, prg_chs_app _));
  val prg_fullitlchs =
    new Tlrule[Tlseq, Tlseq](prg_fullitlchs0.primr_hash,
           prg_fullitlchs0.primr_name,
           sub =>{
             val rulearg = prg_fullitlchs0.primr_testfunc(sub);
             List((prg_fullitlchs0.primr_name, () => prg_fullitlchs0.primr_appfunc(sub, rulearg)))});

  /**
   * Same follow-up as prg_itlchslet. The ifnone branch $beta takes the place of abort in the
   * second disjunct.
   */
  val prg_fullitlchslet = r_post2(prg_fullitlchs, s_apply(prop_dis_noenv_lem_1, prg_itllet));

   //prg-fullitlchs:
   //[=>] choose_1 x_1,..,x_n satisfying Phi in alpha ifnone gamma
   //  <-->
   //  [=>] < x_1:=*; ...; x_n:=*; ?Phi > alpha
   //       or
   //       (   (not(Ex x_1,...,x_n . Phi)) and []gamma )

   val prg_chs_lem_10 = prims_lem("chs lem 1", parse_patexpr("   \\A \\G ($Phi1 -> $Phi2)\n           -> (   [: $vl2 | choose $vl with $Phi1 in $alpha]\n               -> [: $vl2 | choose $vl with $Phi2 in $alpha] )"))
  val prg_chs_lem_1 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_choose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_chs_lem_10.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_chs_lem_10.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_choose));
  /**
   * Path 1 is the condition and path 2 the body, as for choose*.
   */
  val prg_chs_ctxtlem_1 = s_path_prefix(List(1), prg_chs_lem_1);
  val prg_chs_ctxtprimlem_1 = prims_path_prefix(List(1), prg_chs_lem_10);

  val prg_chs_lem_20 = prims_lem("chs lem 2", parse_patexpr("   \\A \\G ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> (   [: $vl2 | choose $vl with $phi in $alpha1]\n               -> [: $vl2 | choose $vl with $phi in $alpha2] )"));
   val prg_chs_lem_2 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_choose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_chs_lem_20.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_chs_lem_20.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_choose));
   // Path 2 is the body $alpha1 that lemma 2 replaces.
   val prg_chs_ctxtlem_2 = s_path_prefix(List(2), prg_chs_lem_2)
   val prg_chs_ctxtprimlem_2 = prims_path_prefix(List(2), prg_chs_lem_20)
   // Unlike choose*, the body runs after a skip. The same $vdl0 parameter applies.
   val prg_chs0 = primr_pmlem("choose", parse_patexpr("    [: $vl2 | choose $vl with $psi in $alpha]\n                   <-> [: $vl2 | let* $vdl0 in [PL $psi and [: $vl2 | skip;$alpha]]] or (not ex $vl. $psi) and [: $vl2 | abort]"),
                              mksparam_app(GlobalSig.vlmv, GlobalSig.vdl0mv, prg_chs_app _));
   val prg_chs =
    new Tlrule[Tlseq, Tlseq](prg_chs0.primr_hash,
           prg_chs0.primr_name,
           sub =>{
             val rulearg = prg_chs0.primr_testfunc(sub);
             List((prg_chs0.primr_name, () => prg_chs0.primr_appfunc(sub, rulearg)))});

  /**
   * Here the let is first passed through prg_let_to_itllet, and r_seq2 then hands its result to
   * prg_itllet. The starred variants apply prg_itllet directly.
   */
  val prg_chslet = r_post2(prg_chs, s_apply(prop_dis_noenv_lem_1, r_seq2(prg_let_to_itllet, prg_itllet)));

   //prg-chs:
   //[=>] choose x_1,..,x_n satisfying Phi in alpha
   //  <-->
   //  [=>] < x_1:=*; ...; x_n:=*; ?Phi > (skip;alpha)
   //       or
   //       (not(Ex x_1,...,x_n . Phi)) and []abort

   val prg_fullchs_lem_10 = prims_lem("fullchs lem 1", parse_patexpr("   \\A \\G ($Phi1 -> $Phi2)\n           -> (   [: $vl2 | choose $vl with $Phi1 in $alpha ifnone $beta]\n               -> [: $vl2 | choose $vl with $Phi2 in $alpha ifnone $beta] )"))
  val prg_fullchs_lem_1 =
    new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_fullchoose,
                   rule => r_make("",
                                           state =>{
                                              val (downstate, mt) = prg_fullchs_lem_10.prims_downfun(state);
                                              val opts = rule.r_func(downstate);
                                              if(opts.isEmpty) fail;
                                              opts.map((opt) => (opt._1, () =>{
                                                        val rulestate = opt._2();
                                                        prg_fullchs_lem_10.prims_upfun(state, mt, rulestate)}))}, Hashval.hashval_vl_fullchoose));
  /**
   * Path 1 is the condition, as in the other choose lemmas with ifnone.
   */
  val prg_fullchs_ctxtlem_1 = s_path_prefix(List(1), prg_fullchs_lem_1);
}
