/*
 * Builds rely-guarantee rewrite rules for if and if* programs under the box [: ... ] and diamond
 * \<: ... \> operators, each with and without an else branch. Each rule starts as a pattern that
 * is parsed once, when the object is first used, and is turned into a primitive rule that carries
 * a hash, a name, a test function and an apply function. Every primitive rule is then wrapped
 * twice. One wrapper is a Tlrule that runs the test at once and defers the application in a
 * closure. The other is a plain function that runs the test and then the application straight
 * away. The with-else and without-else variants are paired through OperatorFct.r_or2 for the
 * Tlrules and through rfun_or2 for the functions.
 */
package kiv.tl

import kiv.parser.Parse.parse_patexpr
import kiv.signature.GlobalSig._
import kiv.tl.RGbasic.sparam_exc_bxp_esl

/**
 * Rely-guarantee rules for if and itlif under box and diamond,
 * each split into a variant with and one without an else branch.
 */
object RGif {

   /**
    * Scala initialises object vals from top to bottom, so this pattern must stay above the rule
    * that reads it, or that rule would see null. If $phi holds, the box over the if becomes the
    * box over skip; $alpha, otherwise the box over skip; $beta, with both cases under $Exc.
    */
   private val parsedvalue5112e = parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha else $beta] ($Phi; $esl)
                  <-> $Exc(   $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $alpha] ($Phi; $esl)
                           or not $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $beta] ($Phi; $esl))""")
   /**
    * sparam_exc_bxp_esl receives vl2mv, phimv, relymv, guarmv, invmv, eslmv and Excmv. $alpha,
    * $beta and $Phi are not in that list, although the pattern uses them.
    */
   val excrg_box_if0e = OperatorFct.primr_pmlem("rgbox if",parsedvalue5112e,sparam_exc_bxp_esl (vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

   /**
    * Without an else branch a false test still costs one step: the false branch goes on as a
    * lone skip.
    */
   private val parsedvalue5112ne = parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha] ($Phi; $esl)
                  <-> $Exc(   $phi and [: $vl2 | $Rely, $Guar, $INV, skip; $alpha] ($Phi; $esl)
                           or not $phi and [: $vl2 | $Rely, $Guar, $INV, skip] ($Phi; $esl))""")
   /**
    * Carries the name "rgbox if", the same name as the else variant, so the name alone does not
    * show which pattern matched.
    */
   val excrg_box_if0ne = OperatorFct.primr_pmlem("rgbox if",parsedvalue5112ne,
        sparam_exc_bxp_esl (vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

   /**
    * Reuses the primitive's hash and name. The function returns a one-element list that pairs the
    * name with a thunk.
    */
   val excrg_box_ife = new Tlrule(excrg_box_if0e.primr_hash,excrg_box_if0e.primr_name,
         (state : Tlstate[Tlseq]) => {
                 // The test result is computed as soon as the rule function is called, before any
                 // caller picks the entry. Only primr_appfunc waits inside the closure until the
                 // thunk is forced.
                 val rulearg = excrg_box_if0e.primr_testfunc(state)
                 (excrg_box_if0e.primr_name, () => excrg_box_if0e.primr_appfunc(state,rulearg)) :: Nil
             })

   val excrg_box_ifne = new Tlrule(excrg_box_if0ne.primr_hash,excrg_box_if0ne.primr_name,
         (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_box_if0ne.primr_testfunc(state)
                 (excrg_box_if0ne.primr_name, () => excrg_box_if0ne.primr_appfunc(state,rulearg)) :: Nil
             })

   /**
    * Pairs the with-else Tlrule (first) and the without-else Tlrule (second) under one value, so
    * callers use one name for both shapes of if.
    */
   val excrg_box_if = OperatorFct.r_or2(excrg_box_ife,excrg_box_ifne)
   /**
    * Gives the same result as forcing the thunk of excrg_box_ife, but runs the test and the
    * application back to back with no deferral. It returns the state from primr_appfunc unchanged.
    */
   def excrg_box_if_fune(state : Tlstate[Tlseq]) = {
      val rulearg = excrg_box_if0e.primr_testfunc(state)
      val rulestate = excrg_box_if0e.primr_appfunc(state,rulearg)
      rulestate
   }
   def excrg_box_if_funne(state : Tlstate[Tlseq]) = {
      val rulearg = excrg_box_if0ne.primr_testfunc(state)
      val rulestate = excrg_box_if0ne.primr_appfunc(state,rulearg)
      rulestate
   }
   /**
    * The function counterpart of excrg_box_if. It combines the two direct functions above in the
    * same order: else first, then no else.
    */
   val excrg_box_if_fun = OperatorFct.rfun_or2((state : Tlstate[Tlseq]) => excrg_box_if_fune(state),(state : Tlstate[Tlseq]) => excrg_box_if_funne(state))
   
    // The diamond counterpart of the box if lemma. It also carries $Run, which it keeps unchanged
    // on both sides, and it still inserts the skip step before either branch.
    private val parsedvalue5113e = parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, if $phi then $alpha else $beta \> ($Phi; $esl)
                  <-> $Exc(   $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $alpha \> ($Phi; $esl)
                           or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $beta \> ($Phi; $esl))""")
   /**
    * Passes the same seven metavariables as the box rule; $Run is not among them.
    */
   val excrg_dia_if0e = OperatorFct.primr_pmlem("rgdia if",parsedvalue5113e, sparam_exc_bxp_esl (vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

   /**
    * Like the box form, the diamond form without else keeps the step of the test on the false
    * branch as a lone skip. It does not end the program at once.
    */
   private val parsedvalue5113ne = parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, if $phi then $alpha \> ($Phi; $esl)
                  <-> $Exc(   $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip; $alpha \> ($Phi; $esl)
                           or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> ($Phi; $esl))""")
   val excrg_dia_if0ne = OperatorFct.primr_pmlem("rgdia if",parsedvalue5113ne, sparam_exc_bxp_esl (vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

   /**
    * Same wrapping as the box Tlrules: the test runs eagerly and the application is deferred in
    * the returned thunk.
    */
   val excrg_dia_ife = new Tlrule(excrg_dia_if0e.primr_hash,excrg_dia_if0e.primr_name,
         (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_dia_if0e.primr_testfunc(state)
                 (excrg_dia_if0e.primr_name, () => excrg_dia_if0e.primr_appfunc(state,rulearg)) :: Nil
             })

   val excrg_dia_ifne = new Tlrule(excrg_dia_if0ne.primr_hash,excrg_dia_if0ne.primr_name,
         (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_dia_if0ne.primr_testfunc(state)
                 (excrg_dia_if0ne.primr_name, () => excrg_dia_if0ne.primr_appfunc(state,rulearg)) :: Nil
             })

   /**
    * Joins the diamond if variants in the same else, then no-else order that excrg_box_if uses for
    * the box ones.
    */
   val excrg_dia_if = OperatorFct.r_or2(excrg_dia_ife,excrg_dia_ifne)
   /**
    * Runs the diamond else rule at once, test first and then application.
    */
   def excrg_dia_if_fune(state : Tlstate[Tlseq]) = {
      val rulearg = excrg_dia_if0e.primr_testfunc(state)
      val rulestate = excrg_dia_if0e.primr_appfunc(state,rulearg)
      rulestate
   }
   def excrg_dia_if_funne(state : Tlstate[Tlseq]) = {
      val rulearg = excrg_dia_if0ne.primr_testfunc(state)
      val rulestate = excrg_dia_if0ne.primr_appfunc(state,rulearg)
      rulestate
   }
   /**
    * The function counterpart of excrg_dia_if.
    */
   val excrg_dia_if_fun = OperatorFct.rfun_or2((state : Tlstate[Tlseq]) => excrg_dia_if_fune(state),(state : Tlstate[Tlseq]) => excrg_dia_if_funne(state))

   /**
    * When last holds, the box over an if with else reduces to true, whatever $phi, $alpha and
    * $beta are.
    */
   private val parsedvalue5116e = parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha else $beta] ($Phi; $esl) <-> true)""")
   /**
    * Built with PropSimp.prop_primmlem_pre instead of primr_pmlem, so no metavariable parameter
    * list is passed. The name "rgbox last if" is shared with the no-else variant.
    */
   val excrg_box_last_if0e = PropSimp.prop_primmlem_pre("rgbox last if",parsedvalue5116e)

   /**
    * The same simplification for an if with no else branch.
    */
   private val parsedvalue5116ne = parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, if $phi then $alpha] ($Phi; $esl) <-> true)""")
   val excrg_box_last_if0ne = PropSimp.prop_primmlem_pre("rgbox last if",parsedvalue5116ne)

   /**
    * The Tlrule wrapper for the last lemma: the test runs eagerly and the application is deferred.
    */
   val excrg_box_last_ife = new Tlrule(excrg_box_last_if0e.primr_hash,excrg_box_last_if0e.primr_name,
         (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_box_last_if0e.primr_testfunc(state)
                 (excrg_box_last_if0e.primr_name, () => excrg_box_last_if0e.primr_appfunc(state,rulearg)) :: Nil
             })

   val excrg_box_last_ifne = new Tlrule(excrg_box_last_if0ne.primr_hash,excrg_box_last_if0ne.primr_name,
         (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_box_last_if0ne.primr_testfunc(state)
                 (excrg_box_last_if0ne.primr_name, () => excrg_box_last_if0ne.primr_appfunc(state,rulearg)) :: Nil
             })

   /**
    * Pairs the two last rules. Neither of their patterns uses $Exc.
    */
   val excrg_box_last_if = OperatorFct.r_or2(excrg_box_last_ife,excrg_box_last_ifne)
   def excrg_box_last_if_fune(state : Tlstate[Tlseq]) = {
      val rulearg = excrg_box_last_if0e.primr_testfunc(state)
      val rulestate = excrg_box_last_if0e.primr_appfunc(state,rulearg)
      rulestate
   }
   def excrg_box_last_if_funne(state : Tlstate[Tlseq]) = {
      val rulearg = excrg_box_last_if0ne.primr_testfunc(state)
      val rulestate = excrg_box_last_if0ne.primr_appfunc(state,rulearg)
      rulestate
   }
   /**
    * Applies whichever last lemma matches, with no deferred thunk, through the functions just
    * above.
    */
   val excrg_box_last_if_fun = OperatorFct.rfun_or2((state : Tlstate[Tlseq]) => excrg_box_last_if_fune(state),(state : Tlstate[Tlseq]) => excrg_box_last_if_funne(state))


   /**
    * The diamond analogue: when last holds, the diamond over an if with else is also rewritten to
    * true.
    */
   private val parsedvalue5117e = parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar,  $INV, $Run, if $phi then $alpha else $beta \> ($Phi; $esl) <-> true)""")
   val excrg_dia_last_if0e = PropSimp.prop_primmlem_pre("rgdia last if",parsedvalue5117e)

   /**
    * Differs from the previous pattern only in the missing else branch.
    */
   private val parsedvalue5117ne = parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar,  $INV, $Run, if $phi then $alpha\> ($Phi; $esl) <-> true)""")
   val excrg_dia_last_if0ne = PropSimp.prop_primmlem_pre("rgdia last if",parsedvalue5117ne)

   val excrg_dia_last_ife = new Tlrule(excrg_dia_last_if0e.primr_hash,excrg_dia_last_if0e.primr_name,
         (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_dia_last_if0e.primr_testfunc(state) 
                 (excrg_dia_last_if0e.primr_name, () => excrg_dia_last_if0e.primr_appfunc(state,rulearg)) :: Nil
             })

   val excrg_dia_last_ifne = new Tlrule(excrg_dia_last_if0ne.primr_hash,excrg_dia_last_if0ne.primr_name,
         (state : Tlstate[Tlseq]) =>  {
                 val rulearg = excrg_dia_last_if0ne.primr_testfunc(state)
                 (excrg_dia_last_if0ne.primr_name, () => excrg_dia_last_if0ne.primr_appfunc(state,rulearg)) :: Nil
             })

   /**
    * Pairs the diamond last rules in the same else, then no-else order as the others.
    */
   val excrg_dia_last_if = OperatorFct.r_or2(excrg_dia_last_ife,excrg_dia_last_ifne)
   def excrg_dia_last_if_fune(state : Tlstate[Tlseq]) = {
      val rulearg = excrg_dia_last_if0e.primr_testfunc(state)
      val rulestate = excrg_dia_last_if0e.primr_appfunc(state,rulearg)
      rulestate
   }
   def excrg_dia_last_if_funne(state : Tlstate[Tlseq]) = {
      val rulearg = excrg_dia_last_if0ne.primr_testfunc(state)
      val rulestate = excrg_dia_last_if0ne.primr_appfunc(state,rulearg)
      rulestate
   }
   /**
    * The function counterpart of excrg_dia_last_if.
    */
   val excrg_dia_last_if_fun = OperatorFct.rfun_or2((state : Tlstate[Tlseq]) => excrg_dia_last_if_fune(state),(state : Tlstate[Tlseq]) => excrg_dia_last_if_funne(state))

   /**
    * For if* the test takes no step of its own, so a true $phi leads straight to $alpha, not to
    * skip; $alpha. For example, with x = 1, if* x > 0 then $alpha else $beta reduces to the box
    * over $alpha.
    */
   private val parsedvalue5118e = parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, if* $phi then $alpha else $beta] ($Phi; $esl)
                  <-> $Exc(   $phi and [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl)
                           or not $phi and [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")
   /**
    * Named "rgbox itlif" and takes the same parameter list as the if rules.
    */
   val excrg_box_itlif0e = OperatorFct.primr_pmlem("rgbox itlif",parsedvalue5118e,sparam_exc_bxp_esl (vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

   /**
    * Unlike plain if, a false test without else ends the program: last holds, lastexc() is false
    * and $Phi holds.
    */
   private val parsedvalue5118ne = parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, if* $phi then $alpha] ($Phi; $esl)
                  <-> $Exc(   $phi and [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl)
                           or not $phi and last and not lastexc() and $Phi)""")
   /**
    * In the false case no box formula is left after rewriting, only last, not lastexc() and $Phi
    * under $Exc.
    */
   val excrg_box_itlif0ne = OperatorFct.primr_pmlem("rgbox itlif",parsedvalue5118ne,
     sparam_exc_bxp_esl (vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

   /**
    * The Tlrule wrapper for the if* box lemma with else; the test runs before the thunk is built.
    */
   val excrg_box_itlife = new Tlrule(excrg_box_itlif0e.primr_hash,excrg_box_itlif0e.primr_name,
         (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_box_itlif0e.primr_testfunc(state)
                 (excrg_box_itlif0e.primr_name, () => excrg_box_itlif0e.primr_appfunc(state,rulearg)) :: Nil
             })

   val excrg_box_itlifne = new Tlrule(excrg_box_itlif0ne.primr_hash,excrg_box_itlif0ne.primr_name,
         (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_box_itlif0ne.primr_testfunc(state)
                 (excrg_box_itlif0ne.primr_name, () => excrg_box_itlif0ne.primr_appfunc(state,rulearg)) :: Nil
             })

   /**
    * Pairs the two if* box rules, else first.
    */
   val excrg_box_itlif = OperatorFct.r_or2(excrg_box_itlife,excrg_box_itlifne)
   /**
    * Runs the if* box rule with else at once, with no deferred thunk.
    */
   def excrg_box_itlif_fune(state : Tlstate[Tlseq]) = {
      val rulearg = excrg_box_itlif0e.primr_testfunc(state)
      val rulestate = excrg_box_itlif0e.primr_appfunc(state,rulearg)
      rulestate
   }
   def excrg_box_itlif_funne(state : Tlstate[Tlseq]) = {
      val rulearg = excrg_box_itlif0ne.primr_testfunc(state)
      val rulestate = excrg_box_itlif0ne.primr_appfunc(state,rulearg)
      rulestate
   }
   /**
    * The function counterpart of excrg_box_itlif.
    */
   val excrg_box_itlif_fun = OperatorFct.rfun_or2((state : Tlstate[Tlseq]) => excrg_box_itlif_fune(state),(state : Tlstate[Tlseq]) => excrg_box_itlif_funne(state))

   /**
    * The diamond if* with else: like the box form, both branches drop the skip step, and $Run is
    * kept on both sides.
    */
   private val parsedvalue5119e = parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, if* $phi then $alpha else $beta \> ($Phi; $esl)
                  <-> $Exc(   $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl)
                           or not $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))""")
   val excrg_dia_itlif0e = OperatorFct.primr_pmlem("rgdia itlif",parsedvalue5119e, sparam_exc_bxp_esl (vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

   /**
    * With $phi false this gives the same conjunction as the box form, so $Run plays no part in
    * that case.
    */
   private val parsedvalue5119ne = parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, if* $phi then $alpha\> ($Phi; $esl)
                  <-> $Exc(   $phi and \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl)
                           or not $phi and last and not lastexc() and $Phi)""")
   /**
    * The same parameter list as every other primr_pmlem call here.
    */
   val excrg_dia_itlif0ne = OperatorFct.primr_pmlem("rgdia itlif",parsedvalue5119ne,
                                                    sparam_exc_bxp_esl (vl2mv, phimv, relymv, guarmv, invmv, eslmv, Excmv))

   /**
    * The Tlrule wrapper for the diamond if* with else.
    */
   val excrg_dia_itlife = new Tlrule(excrg_dia_itlif0e.primr_hash,excrg_dia_itlif0e.primr_name,
         (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_dia_itlif0e.primr_testfunc(state)
                 (excrg_dia_itlif0e.primr_name, () => excrg_dia_itlif0e.primr_appfunc(state,rulearg)) :: Nil
             })

   val excrg_dia_itlifne = new Tlrule(excrg_dia_itlif0ne.primr_hash,excrg_dia_itlif0ne.primr_name,
         (state : Tlstate[Tlseq]) => {
                 val rulearg = excrg_dia_itlif0ne.primr_testfunc(state)
                 (excrg_dia_itlif0ne.primr_name, () => excrg_dia_itlif0ne.primr_appfunc(state,rulearg)) :: Nil
             })

   /**
    * Pairs the diamond if* rules, else first.
    */
   val excrg_dia_itlif = OperatorFct.r_or2(excrg_dia_itlife,excrg_dia_itlifne)
   /**
    * Runs the diamond if* rule with else through test and application immediately.
    */
   def excrg_dia_itlif_fune(state : Tlstate[Tlseq]) = {
      val rulearg = excrg_dia_itlif0e.primr_testfunc(state)
      val rulestate = excrg_dia_itlif0e.primr_appfunc(state,rulearg)
      rulestate
   }
   def excrg_dia_itlif_funne(state : Tlstate[Tlseq]) = {
      val rulearg = excrg_dia_itlif0ne.primr_testfunc(state)
      val rulestate = excrg_dia_itlif0ne.primr_appfunc(state,rulearg)
      rulestate
   }
   /**
    * The function counterpart of excrg_dia_itlif, built from the two direct functions above.
    */
   val excrg_dia_itlif_fun = OperatorFct.rfun_or2((state : Tlstate[Tlseq]) => excrg_dia_itlif_fune(state),(state : Tlstate[Tlseq]) => excrg_dia_itlif_funne(state))
}
