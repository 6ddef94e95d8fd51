/*
 * Builds proof-rule pieces for rely-guarantee box [: :] and diamond \<: :> formulas that carry
 * exception lists. Each lemma pattern is parsed once, turned into a primitive strategy, and
 * offered in two shapes: a Strategy wrapping an inner rule, and a plain state-to-state function.
 * Both shapes follow one order. The primitive's down function rewrites the goal and returns a
 * match table, the inner rule works on that rewritten goal, and the up function lifts the result
 * back using the original state and that table. The param_exc_* functions compute formulas from
 * exception lists, and each has an sparam_exc_* partner registered through mksparam_app.
 */
package kiv.tl

import kiv.expr._
import kiv.expr.FormulaFct._
import kiv.parser.Parse
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.mvmatch._
import kiv.mvmatch.PatPair.toPatPair
import kiv.util.{Basicfuns, Hashval}
import StrategyFct._
import OperatorFct._
import Param._


/**
 * Scala initialises this object on first access, so every pattern below is parsed and every
 * strategy built at that moment rather than at each use.
 */
object RGbasic {

   /***************************************
    * RG rules
    ***************************************/

   /*
    Auxiliary lemmas for rely-guarantee formulas [: :] and <: :> with exception specifications.
   */
   private val parsedvalue5015: PatExpr =
      // In this pattern the first slot is weakened. If $Phi2 implies $Phi1 at every non-last step,
      // the box formula with $Phi1 in the first slot yields the same formula with $Phi2 there. The
      // $-names are pattern variables bound by matching.
      Parse.parse_patexpr("""   \G (not last -> ($Phi2 -> $Phi1))
             -> (   [: $vl2 | $Phi1, $Guar, $INV, $alpha ] ($Phi; $esl)
                 -> [: $vl2 | $Phi2, $Guar, $INV, $alpha ] ($Phi; $esl) )""")
   /**
    * Named "rgbox lem1". excrg_box_lem1, excrg_box_lem1_fun and excrg_box_ctxtlem1_fun all reuse
    * this one primitive, so they share its matching and its down and up functions.
    */
   val excrg_box_lem10: Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem[Tlseq, Tlseq]("rgbox lem1", parsedvalue5015))
   /**
    * Turns the lemma into a Strategy. Given an inner rule, it yields an unnamed rule that moves
    * the goal down through the lemma, runs the inner rule there and lifts each result back up. The
    * Strategy and the built rule both get Hashval.hashval_none.
    */
   val excrg_box_lem1: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_none, ((rule: Tlrule[Tlseq, Tlseq]) =>
      Genrule.r_make[Tlseq, Tlseq]("", ((state: Tlstate[Tlseq]) => {
         // downstate is the goal as rewritten by the lemma. mt records the match and must reach
         // prims_upfun unchanged, because the up step rebuilds the result from it and from the
         // original state.
         val (downstate, mt) = excrg_box_lem10.prims_downfun(state)
         // If the inner rule offers no options, the whole strategy fails with Basicfuns.fail
         // instead of returning an empty option list.
         val opts = rule.r_func(downstate); if (opts.isEmpty)
            throw Basicfuns.fail; opts map (((opt: Rulefuntype[Tlseq]) =>
         (opt._1, (() => {
            // The inner application and the lift both sit inside the thunk, so nothing runs until
            // an option is chosen. Each option keeps its label opt._1 and is lifted against the
            // state this rule was called with, not the rewritten one.
            val rulestate = opt._2();
            excrg_box_lem10.prims_upfun(state, mt, rulestate)
         })))) }), Hashval.hashval_none)))
   /**
    * This is the same strategy with path prefix List(1) added by s_path_prefix. Every ctxt variant
    * in this object uses the path number equal to its lemma number: 1, 2, 4 or 5.
    */
   val excrg_box_ctxtlem1: Strategy[Tlseq, Tlseq] = s_path_prefix(List(1), excrg_box_lem1)

   private val parsedvalue5016: PatExpr =
      // Diamond counterpart of rgbox lem1: the first slot is weakened in the same way, and the
      // extra $Run argument passes through untouched.
      Parse.parse_patexpr("""   \G (not last -> ($Phi2 -> $Phi1))
             -> (   \<: $vl2 | $Phi1, $Guar, $INV, $Run, $alpha \> ($Phi; $esl)
                 -> \<: $vl2 | $Phi2, $Guar, $INV, $Run, $alpha \> ($Phi; $esl) )""")
   val excrg_dia_lem10: Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem[Tlseq, Tlseq]("rgdia lem1", parsedvalue5016))
   /**
    * Same down, inner rule, up wrapper as excrg_box_lem1, but built on excrg_dia_lem10.
    */
   val excrg_dia_lem1: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_none, ((rule: Tlrule[Tlseq, Tlseq]) =>
      Genrule.r_make[Tlseq, Tlseq]("", ((state: Tlstate[Tlseq]) => {
         val (downstate, mt) = excrg_dia_lem10.prims_downfun(state)
         val opts = rule.r_func(downstate); if (opts.isEmpty)
            throw Basicfuns.fail; opts map (((opt: Rulefuntype[Tlseq]) =>
         (opt._1, (() => {
            val rulestate = opt._2();
            excrg_dia_lem10.prims_upfun(state, mt, rulestate)
         })))) }), Hashval.hashval_none)))
   val excrg_dia_ctxtlem1: Strategy[Tlseq, Tlseq] = s_path_prefix(List(1), excrg_dia_lem1)

   private val parsedvalue5017: PatExpr =
      // Here the second slot changes, and the implication runs the other way from lem1. If $Phi1
      // implies $Phi2 at every non-last step, the formula with $Phi1 in the second slot yields the
      // one with $Phi2 there.
      Parse.parse_patexpr("""   \G (not last -> ($Phi1 -> $Phi2))
             -> (   [: $vl2 | $Rely, $Phi1, $INV, $alpha ] ($Phi; $esl)
                 -> [: $vl2 | $Rely, $Phi2, $INV, $alpha ] ($Phi; $esl) )""")
   val excrg_box_lem20: Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem[Tlseq, Tlseq]("rgbox lem2", parsedvalue5017))
   val excrg_box_lem2: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_none, ((rule: Tlrule[Tlseq, Tlseq]) =>
      Genrule.r_make[Tlseq, Tlseq]("", ((state: Tlstate[Tlseq]) => {
         val (downstate, mt) = excrg_box_lem20.prims_downfun(state)
         val opts = rule.r_func(downstate); if (opts.isEmpty)
            throw Basicfuns.fail; opts map (((opt: Rulefuntype[Tlseq]) =>
         (opt._1, (() => {
            val rulestate = opt._2();
            excrg_box_lem20.prims_upfun(state, mt, rulestate)
         })))) }), Hashval.hashval_none)))
   val excrg_box_ctxtlem2: Strategy[Tlseq, Tlseq] = s_path_prefix(List(2), excrg_box_lem2)

   private val parsedvalue5018: PatExpr =
      Parse.parse_patexpr("""   \G (not last -> ($Phi1 -> $Phi2))
             -> (   \<: $vl2 | $Rely, $Phi1, $INV, $Run, $alpha \> ($Phi; $esl)
                 -> \<: $vl2 | $Rely, $Phi2, $INV, $Run, $alpha \> ($Phi; $esl) )""")
   val excrg_dia_lem20: Primstrategy[Tlseq, Tlseq] =
      // Registered as "dia lem2", without the "rg" prefix that the rgbox lem1, rgdia lem1 and
      // lemma-5 names carry.
      prims_dnf(prims_lem[Tlseq, Tlseq]("dia lem2", parsedvalue5018))
   val excrg_dia_lem2: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_none, ((rule: Tlrule[Tlseq, Tlseq]) =>
      Genrule.r_make[Tlseq, Tlseq]("", ((state: Tlstate[Tlseq]) => {
         val (downstate, mt) = excrg_dia_lem20.prims_downfun(state)
         val opts = rule.r_func(downstate); if (opts.isEmpty)
            throw Basicfuns.fail; opts map (((opt: Rulefuntype[Tlseq]) =>
         (opt._1, (() => {
            val rulestate = opt._2();
            excrg_dia_lem20.prims_upfun(state, mt, rulestate)
         })))) }), Hashval.hashval_none)))
   val excrg_dia_ctxtlem2: Strategy[Tlseq, Tlseq] = s_path_prefix(List(2), excrg_dia_lem2)

   private val parsedvalue5019: PatExpr =
      // Program replacement with no \G premise. If the plain box formula of $alpha2 implies that
      // of $alpha1 over the same $vl2, the RG formula for $alpha1 carries over to $alpha2.
      Parse.parse_patexpr("""   ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])
             -> (   [: $vl2 | $Rely, $Guar, $INV, $alpha1 ] ($Phi; $esl)
                 -> [: $vl2 | $Rely, $Guar, $INV, $alpha2 ] ($Phi; $esl) )""")
   val excrg_box_lem40: Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem[Tlseq, Tlseq]("box lem4", parsedvalue5019))
   val excrg_box_lem4: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_none, ((rule: Tlrule[Tlseq, Tlseq]) =>
      Genrule.r_make[Tlseq, Tlseq]("", ((state: Tlstate[Tlseq]) => {
         val (downstate, mt) = excrg_box_lem40.prims_downfun(state)
         val opts = rule.r_func(downstate); if (opts.isEmpty)
            throw Basicfuns.fail; opts map (((opt: Rulefuntype[Tlseq]) =>
         (opt._1, (() => {
            val rulestate = opt._2();
            excrg_box_lem40.prims_upfun(state, mt, rulestate)
         })))) }), Hashval.hashval_none)))
   val excrg_box_ctxtlem4: Strategy[Tlseq, Tlseq] = s_path_prefix(List(4), excrg_box_lem4)
   /**
    * A Primstrategy form of the context lemma, built with prims_path_prefix instead of
    * s_path_prefix. Lemma 4 is the only lemma with this form, for both box and dia.
    */
   val excrg_box_ctxtprimlem4: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(List(4), excrg_box_lem40)

   private val parsedvalue5020: PatExpr =
      Parse.parse_patexpr("""   ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])
             -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1 \> ($Phi; $esl)
                 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2 \> ($Phi; $esl) )""")
   val excrg_dia_lem40: Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem[Tlseq, Tlseq]("dia lem4", parsedvalue5020))
   val excrg_dia_lem4: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_none, ((rule: Tlrule[Tlseq, Tlseq]) =>
      Genrule.r_make[Tlseq, Tlseq]("", ((state: Tlstate[Tlseq]) => {
         val (downstate, mt) = excrg_dia_lem40.prims_downfun(state)
         val opts = rule.r_func(downstate); if (opts.isEmpty)
            throw Basicfuns.fail; opts map (((opt: Rulefuntype[Tlseq]) =>
         (opt._1, (() => {
            val rulestate = opt._2();
            excrg_dia_lem40.prims_upfun(state, mt, rulestate)
         })))) }), Hashval.hashval_none)))
   val excrg_dia_ctxtlem4: Strategy[Tlseq, Tlseq] = s_path_prefix(List(4), excrg_dia_lem4)
   val excrg_dia_ctxtprimlem4: Primstrategy[Tlseq, Tlseq] = prims_path_prefix(List(4), excrg_dia_lem40)

   private val parsedvalue5021: PatExpr =
      // Here the formula after the program changes. \G (last -> ($Phi1 -> $Phi2)) turns $Phi1 into
      // $Phi2 before the exception list, and $esl itself stays the same.
      Parse.parse_patexpr("""   \G (last -> ($Phi1 -> $Phi2))
             -> (   [: $vl2 | $Rely, $Guar, $INV, $alpha ] ($Phi1; $esl)
                 -> [: $vl2 | $Rely, $Guar, $INV, $alpha ] ($Phi2; $esl) )""")
   val excrg_box_lem50: Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem[Tlseq, Tlseq]("rgbox lem5", parsedvalue5021))
   val excrg_box_lem5: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_none, ((rule: Tlrule[Tlseq, Tlseq]) =>
      Genrule.r_make[Tlseq, Tlseq]("", ((state: Tlstate[Tlseq]) => {
         val (downstate, mt) = excrg_box_lem50.prims_downfun(state)
         val opts = rule.r_func(downstate); if (opts.isEmpty)
            throw Basicfuns.fail; opts map (((opt: Rulefuntype[Tlseq]) =>
         (opt._1, (() => {
            val rulestate = opt._2();
            excrg_box_lem50.prims_upfun(state, mt, rulestate)
         })))) }), Hashval.hashval_none)))
   val excrg_box_ctxtlem5: Strategy[Tlseq, Tlseq] = s_path_prefix(List(5), excrg_box_lem5)

   private val parsedvalue5022: PatExpr =
      Parse.parse_patexpr("""   \G (last -> ($Phi1 -> $Phi2))
             -> (   \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi1; $esl)
                 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi2; $esl) )""")
   val excrg_dia_lem50: Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem[Tlseq, Tlseq]("rgdia lem5", parsedvalue5022))
   val excrg_dia_lem5: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_none, ((rule: Tlrule[Tlseq, Tlseq]) =>
      Genrule.r_make[Tlseq, Tlseq]("", ((state: Tlstate[Tlseq]) => {
         val (downstate, mt) = excrg_dia_lem50.prims_downfun(state)
         val opts = rule.r_func(downstate); if (opts.isEmpty)
            throw Basicfuns.fail; opts map (((opt: Rulefuntype[Tlseq]) =>
         (opt._1, (() => {
            val rulestate = opt._2();
            excrg_dia_lem50.prims_upfun(state, mt, rulestate)
         })))) }), Hashval.hashval_none)))
   val excrg_dia_ctxtlem5: Strategy[Tlseq, Tlseq] = s_path_prefix(List(5), excrg_dia_lem5)

   private val parsedvalue5023: PatExpr =
      // Like lem4, but only the first part of the sequence $alpha1; $beta is replaced while $beta
      // is kept. The premise is quantified over Boolvar and uses [PL ...] terms, which none of the
      // other lemmas do.
      Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha1; $beta] ($Phi; $esl) -> [: $vl2 | $Rely, $Guar, $INV, $alpha2; $beta] ($Phi; $esl))""")
   val excrg_box_comp_lem0: Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem[Tlseq, Tlseq]("rgbox comp lem", parsedvalue5023))
   /**
    * Unlike lemmas 1 to 5, this strategy and its rule both carry Hashval.hashval_rgb_comp rather
    * than hashval_none.
    */
   val excrg_box_comp_lem: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_rgb_comp, ((rule: Tlrule[Tlseq, Tlseq]) =>
      Genrule.r_make[Tlseq, Tlseq]("", ((state: Tlstate[Tlseq]) => {
         val (downstate, mt) = excrg_box_comp_lem0.prims_downfun(state)
         val opts = rule.r_func(downstate); if (opts.isEmpty)
            throw Basicfuns.fail; opts map (((opt: Rulefuntype[Tlseq]) =>
         (opt._1, (() => {
            val rulestate = opt._2();
            excrg_box_comp_lem0.prims_upfun(state, mt, rulestate)
         })))) }), Hashval.hashval_rgb_comp)))

   private val parsedvalue5024: PatExpr =
      Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1; $beta \> ($Phi; $esl) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2; $beta \> ($Phi; $esl))""")
   val excrg_dia_comp_lem0: Primstrategy[Tlseq, Tlseq] =
      prims_dnf(prims_lem[Tlseq, Tlseq]("rgdia comp lem", parsedvalue5024))
   /**
    * Carries Hashval.hashval_rgd_comp, the diamond counterpart of the box comp hash.
    */
   val excrg_dia_comp_lem: Strategy[Tlseq, Tlseq] = new Strategy(Hashval.hashval_rgd_comp, ((rule: Tlrule[Tlseq, Tlseq]) =>
      Genrule.r_make[Tlseq, Tlseq]("", ((state: Tlstate[Tlseq]) => {
         val (downstate, mt) = excrg_dia_comp_lem0.prims_downfun(state)
         val opts = rule.r_func(downstate); if (opts.isEmpty)
            throw Basicfuns.fail; opts map (((opt: Rulefuntype[Tlseq]) =>
         (opt._1, (() => {
            val rulestate = opt._2();
            excrg_dia_comp_lem0.prims_upfun(state, mt, rulestate)
         })))) }), Hashval.hashval_rgd_comp)))

   private val parsedvalue5025: PatExpr =
      // An equivalence that regroups {$alpha1; $alpha2}; $beta as $alpha1; {$alpha2; $beta} inside
      // a diamond formula. primr_mlem turns it directly into a rule, not a strategy.
      Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, {$alpha1; $alpha2}; $beta \> ($phi; $esl)
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1; {$alpha2; $beta} \> ($phi; $esl)""")
   val excrg_dia_assoc0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
      primr_mlem("rgdia assoc", parsedvalue5025)

   /**
    * primr_testfunc runs as soon as the rule is applied to a state, so any failure of the test
    * happens then. Only primr_appfunc is deferred into the single option, and it reuses the
    * rulearg found by the test.
    */
   val excrg_dia_assoc: Tlrule[Tlseq, Tlseq] = new Tlrule(excrg_dia_assoc0.primr_hash, excrg_dia_assoc0.primr_name,
      ((state: Tlstate[Tlseq]) => {
         val rulearg = excrg_dia_assoc0.primr_testfunc(state)

         List((excrg_dia_assoc0.primr_name, (() => excrg_dia_assoc0.primr_appfunc(state, rulearg))))}))

   /**
    * r_plus builds the repeated form of the one-step rule. excrg_dia_max_assoc_fun mirrors it on
    * the function form with rfun_plus.
    */
   val excrg_dia_max_assoc: Tlrule[Tlseq, Tlseq] = r_plus(excrg_dia_assoc)

   private val parsedvalue5026: PatExpr =
      // Box counterpart of rgdia assoc, without the $Run argument.
      Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, {$alpha1; $alpha2}; $beta ] ($phi; $esl)
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha1; {$alpha2; $beta}] ($phi; $esl)""")
   val excrg_box_assoc0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] =
      primr_mlem("rgbox assoc", parsedvalue5026)

   val excrg_box_assoc: Tlrule[Tlseq, Tlseq] = new Tlrule(excrg_box_assoc0.primr_hash, excrg_box_assoc0.primr_name,
      ((state: Tlstate[Tlseq]) => {
         val rulearg = excrg_box_assoc0.primr_testfunc(state)

         List((excrg_box_assoc0.primr_name, (() => excrg_box_assoc0.primr_appfunc(state, rulearg))))}))

   val excrg_box_max_assoc: Tlrule[Tlseq, Tlseq] = r_plus(excrg_box_assoc)

   /**
    * Box and dia lemma strategies in the order 1, 2, 4, 5. Every list of lemma strategies or
    * functions in this object keeps this order.
    */
   val excrgb_lems0 = List(excrg_box_lem1, excrg_box_lem2, excrg_box_lem4, excrg_box_lem5)
   val excrgd_lems0 = List(excrg_dia_lem1, excrg_dia_lem2, excrg_dia_lem4, excrg_dia_lem5)

   /**
    * Builds an if-then-else on the negation of LastExc(None). It gives phi when that negation
    * holds and otherwise the case split over esl. Example: (p, [Default(d)]) gives ite(not
    * LastExc(None), p, d).
    */
   def param_exc_phi_esl_app(in: (Expr, List[ExceptionSpecification])) = {
     val (phi, esl) = in
     mk_t_f_ite(FormulaPattern.Neg(LastExc(None)), phi, param_exc_esl_app(esl))
   }

   /**
    * Every sparam_exc_* function pairs pattern parts with toPatPair and PatPair. That nesting must
    * mirror the tuple that the matching *_app function destructures, or the parts reach the wrong
    * components.
    */
   def sparam_exc_phi_esl(mphi : PatExpr, mesl : PatEsl, mphi0 : PatExpr) = mksparam_app(toPatPair(mphi, mesl), mphi0, param_exc_phi_esl_app)

  /**
   * Walks esl from its head. Each op entry adds an ite on LastExc(Some(op)), a default entry ends
   * the chain with its formula, and the empty list ends it with false. Example: [Op(a, e1), Op(b,
   * e2)] gives ite(LastExc(a), e1, ite(LastExc(b), e2, false)). Entries after a default are never
   * reached.
   */
  def param_exc_esl_app(esl: List[ExceptionSpecification]): Expr = {
    if(esl.isEmpty) GlobalSig.false_op
    else esl.head match{
      case OpExceptionSpecification(op, e) => mk_t_f_ite(LastExc(Some(op)), e, param_exc_esl_app(esl.tail))
      case DefaultExceptionSpecification(e) => e
  }
  }
  def sparam_exc_esl(mesl : PatEsl, mphi1 : PatExpr) = mksparam_app(mesl, mphi1, param_exc_esl_app)

  /**
   * Keeps the entries whose op equals op, plus every default entry, in list order, and returns the
   * formula of the first one. An earlier default therefore wins over a later matching entry. If
   * nothing is kept, relevant_esls.head throws on the empty list.
   */
  def param_exc_op_esl_app(in: (List[ExceptionSpecification], Op)) = {
   val (esl, op) = in
   val relevant_esls = esl.flatMap((es) => es match{
     case OpExceptionSpecification(o, phi) => if(o==op) List(es) else List()
     case DefaultExceptionSpecification(_) => List(es)
   })
   relevant_esls.head.fma
  }

  def sparam_exc_op_esl(mesl: PatEsl, mop : PatOp, mphi0 : PatExpr) = mksparam_app(toPatPair(mesl, mop), mphi0, param_exc_op_esl_app)

  /**
   * Conjoins psi with the formula of every exception entry, defaults included. It then hands ((vs,
   * phi), new_psi) to param_quant_app, whose result is returned unchanged.
   */
  def param_exc_quant_esl_app(in : ((List[Xov], Expr), (Expr, List[ExceptionSpecification]))) : (List[Xov], Expr)= {
    val((vs, phi), (psi, esl)) = in
    val new_psi = mk_t_f_conjunction(psi :: esl.map((e) => e.fma))
    param_quant_app(((vs, phi), new_psi))
  }

  def sparam_exc_quant_esl(mvl : PatVl, mphi : PatExpr, mpsi : PatExpr, mesl: PatEsl, mvl0 : PatVl, mphi0 : PatExpr) =
                               mksparam_app(toPatPair(PatPair(mvl, mphi), PatPair(mpsi, mesl)), toPatPair(mvl0, mphi0),
                                            param_exc_quant_esl_app)

  /**
   * Formulas for which tl_condp holds are returned as they are; every other formula is wrapped by
   * ExprConstrs.mkpall.
   */
  def param_exc_pall_app(phi : Expr) : Expr = if(phi.tl_condp) phi else ExprConstrs.mkpall(phi)

  def sparam_exc_pall(mphi: PatExpr, mphi0 : PatExpr) = mksparam_app(mphi, mphi0, param_exc_pall_app)

   // Returns the primed and double-primed forms of phi, in that order. param_exc_bxp_esl_app uses
   // them as invp and invd.
   def param_exc_invpd_app(phi : Expr) : (Expr, Expr) =
      (phi.prime_plfma(), phi.dprime_plfma())

   def sparam_exc_invpd(inv: PatExpr, invp: PatExpr, invd: PatExpr) =
                            mksparam_app(inv, toPatPair(invp, invd), param_exc_invpd_app)

   // Builds a lambda over one fresh boolean variable b. Its body conjoins delta -> b with one
   // clause per (op, eps) pair from bxp.deltaEpsilon. Each clause says eps and the step premise
   // imply the guarantee, that the invariant holds primed, and that rely plus the invariant lead
   // to op's exception formula in the next step.
   def param_exc_bxp_esl_app(in: ((List[Xov], Expr), ((Expr, Expr), (Expr, List[ExceptionSpecification])))): Expr = {
      val ((vl2, bxp), ((rely, guar), (inv, esl))) = in;
      // tau0 is taken from the variable list vl2 by param_eqlist_app and opens every step premise.
      val tau0 = param_eqlist_app(vl2)
      val (invp, invd) = param_exc_invpd_app(inv)
      val (delta, opeps) = bxp.deltaEpsilon
      val opeps_elems =
        for ((op, eps) <- opeps) yield {
          // The exception formula is looked up per op. An op with no entry and no default in esl
          // makes the lookup throw, and the whole computation fails with it.
          val phi = param_exc_op_esl_app((esl, op))
           // Premise: tau0, not Blocked, and, in the next step, Laststep together with
           // LastExc(Some(op)).
           val prem = mk_t_f_conjunction(List(tau0, FormulaPattern.Neg(Blocked), Snx(FormulaPattern.Con(Laststep, LastExc(Some(op))))))
          val conc = mk_t_f_conjunction(List(guar, mk_t_f_imp(inv, invp),
                                             mk_t_f_imp(mk_t_f_con(rely, mk_t_f_imp(inv, invd)), Snx(phi))))
          mk_t_f_imp(eps, mk_t_f_imp(prem, conc))
        }
      // The fresh variable must avoid every variable of rely, guar, inv, bxp and vl2, so all of
      // them go into one conjunction only to collect forbs.
      val forbs = mk_t_f_conjunction(rely :: guar :: inv :: bxp :: vl2).vars
      // Exactly one new variable of GlobalSig.bool_var's kind is asked for, so onebvar.head is
      // that variable.
      val onebvar = DefNewSig.new_xov_list(List(GlobalSig.bool_var), List(), forbs, true)
      Lambda(onebvar, mk_t_f_conjunction(mk_t_f_imp(delta, onebvar.head) :: opeps_elems))
   }

   def sparam_exc_bxp_esl(mvl2 : PatVl, mphi : PatExpr, mrely : PatExpr, mguar : PatExpr, minv: PatExpr, mesl : PatEsl, mexc : PatExpr) =
                          mksparam_app(toPatPair(PatPair(mvl2, mphi), PatPair(PatPair(mrely, mguar), PatPair(minv, mesl))), mexc, param_exc_bxp_esl_app)

  /**
   * A disjunction of delta and phi with not LastExc(None), plus one eps and LastExc(Some(op))
   * disjunct per (op, eps) pair from phi.deltaEpsilon. With no pairs, only the first disjunct
   * remains in the list.
   */
  def param_exc_phi_progexpr_app(phi : Expr) = {
    val (delta, opeps) = phi.deltaEpsilon
    mk_t_f_disjunction(
      mk_t_f_conjunction(List(delta, phi, FormulaPattern.Neg(LastExc(None)))) ::
        opeps.map(oe => mk_t_f_con(oe._2, LastExc(Some(oe._1)))))
  }

  def sparam_exc_phi_progexpr(mphi: PatExpr, mtau: PatExpr) =
     mksparam_app(mphi, mtau, param_exc_phi_progexpr_app)


  // same rules, but as functions
  def excrg_box_lem1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) =
    ((state: Tlstate[Tlseq]) => {
      // Function form of excrg_box_lem1 with the same down, apply, up order. Because ruf returns
      // one state, there is no option list, no empty check and no deferral, and an exception from
      // ruf passes straight through.
      val (downstate, mt) = excrg_box_lem10.prims_downfun(state)
      val rulestate = ruf(downstate)
      excrg_box_lem10.prims_upfun(state, mt, rulestate)
    })
  def excrg_box_ctxtlem1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    // pstrat is built once per call of this def and captured by the returned function, not rebuilt
    // for each state.
    val pstrat = prims_path_prefix(List(1), excrg_box_lem10)
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    })
  }

  /**
   * Function form of excrg_dia_lem1. It follows the same order as excrg_box_lem1_fun, and so do
   * all the _fun definitions below that wrap one primitive.
   */
  def excrg_dia_lem1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) =
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = excrg_dia_lem10.prims_downfun(state)
      val rulestate = ruf(downstate)
      excrg_dia_lem10.prims_upfun(state, mt, rulestate)
    })
    def excrg_dia_ctxtlem1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(1), excrg_dia_lem10)
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    })
    }

  def excrg_box_lem2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) =
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = excrg_box_lem20.prims_downfun(state)
      val rulestate = ruf(downstate)
      excrg_box_lem20.prims_upfun(state, mt, rulestate)
    })
  def excrg_box_ctxtlem2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(2), excrg_box_lem20)
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    })
  }


  def excrg_dia_lem2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) =
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = excrg_dia_lem20.prims_downfun(state)
      val rulestate = ruf(downstate)
      excrg_dia_lem20.prims_upfun(state, mt, rulestate)
    })
  def excrg_dia_ctxtlem2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(2), excrg_dia_lem20)
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    })
  }


  def excrg_box_lem4_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) =
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = excrg_box_lem40.prims_downfun(state)
      val rulestate = ruf(downstate)
      excrg_box_lem40.prims_upfun(state, mt, rulestate)
    })
  def excrg_box_ctxtlem4_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(4), excrg_box_lem40)
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    })
  }


  def excrg_dia_lem4_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) =
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = excrg_dia_lem40.prims_downfun(state)
      val rulestate = ruf(downstate)
      excrg_dia_lem40.prims_upfun(state, mt, rulestate)
    })
  def excrg_dia_ctxtlem4_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(4), excrg_dia_lem40)
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    })
  }


  def excrg_box_lem5_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) =
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = excrg_box_lem50.prims_downfun(state)
      val rulestate = ruf(downstate)
      excrg_box_lem50.prims_upfun(state, mt, rulestate)
    })
  def excrg_box_ctxtlem5_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(5), excrg_box_lem50)
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    })
  }


  def excrg_dia_lem5_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) =
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = excrg_dia_lem50.prims_downfun(state)
      val rulestate = ruf(downstate)
      excrg_dia_lem50.prims_upfun(state, mt, rulestate)
    })
  def excrg_dia_ctxtlem5_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val pstrat = prims_path_prefix(List(5), excrg_dia_lem50)
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      val rulestate = ruf(downstate)
      pstrat.prims_upfun(state, mt, rulestate)
    })
  }



  /**
   * The comp lemma gets a function form only. No ctxt or path-prefixed version of it is built
   * here.
   */
  def excrg_box_comp_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) =
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = excrg_box_comp_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      excrg_box_comp_lem0.prims_upfun(state, mt, rulestate)
    })

  def excrg_dia_comp_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]) =
    ((state: Tlstate[Tlseq]) => {
      val (downstate, mt) = excrg_dia_comp_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      excrg_dia_comp_lem0.prims_upfun(state, mt, rulestate)
    })



  /**
   * Runs the test and the application back to back. Any failure of primr_testfunc surfaces
   * directly from this call.
   */
  def excrg_dia_assoc_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_dia_assoc0.primr_testfunc(state)
    val rulestate = excrg_dia_assoc0.primr_appfunc(state, rulearg)
    rulestate}
  /**
   * The function counterpart of excrg_dia_max_assoc, built with rfun_plus over the single-step
   * function.
   */
  def excrg_dia_max_assoc_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = OperatorFct.rfun_plus(excrg_dia_assoc_fun)(x0)

  def excrg_box_assoc_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = excrg_box_assoc0.primr_testfunc(state)
    val rulestate = excrg_box_assoc0.primr_appfunc(state, rulearg)
    rulestate}
  def excrg_box_max_assoc_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = OperatorFct.rfun_plus(excrg_box_assoc_fun)(x0)

  /**
   * The trailing _ turns each def into a function value, so these lists hold functions from a ruf
   * to a state function.
   */
  val rgb_lem_funs0 = List(excrg_box_lem1_fun _, excrg_box_lem2_fun _, excrg_box_lem4_fun _, excrg_box_lem5_fun _)
  val rgd_lem_funs0 = List(excrg_dia_lem1_fun _, excrg_dia_lem2_fun _, excrg_dia_lem4_fun _, excrg_dia_lem5_fun _)

  /**
   * Context-lemma strategies in the order 1, 2, 4, 5, matching excrgb_lems0 and excrgd_lems0.
   */
  val rgb_ctxtlems0 = List(excrg_box_ctxtlem1, excrg_box_ctxtlem2, excrg_box_ctxtlem4, excrg_box_ctxtlem5)
  val rgd_ctxtlems0 = List(excrg_dia_ctxtlem1, excrg_dia_ctxtlem2, excrg_dia_ctxtlem4, excrg_dia_ctxtlem5)

  val rgb_ctxtlem_funs0 = List(excrg_box_ctxtlem1_fun _, excrg_box_ctxtlem2_fun _, excrg_box_ctxtlem4_fun _, excrg_box_ctxtlem5_fun _)
  val rgd_ctxtlem_funs0 = List(excrg_dia_ctxtlem1_fun _, excrg_dia_ctxtlem2_fun _, excrg_dia_ctxtlem4_fun _, excrg_dia_ctxtlem5_fun _)

  /**
   * Returns a new list in which s_set_hash has given every strategy the same hashval. The input
   * list itself is not touched.
   */
  def set_hash_stratli[A,B](li : List[Strategy[A,B]], hashval : Hashval) =
    li.map(x => StrategyFct.s_set_hash(hashval, x))

  /**
   * Pairs each element with hashval, hashval first. The same value goes with every element, and
   * the order of li is kept.
   */
  def pair_hash_stratli[A,B](li : List[A], hashval : B) =
    li.map((hashval, _))
}
