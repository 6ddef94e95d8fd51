/*
 * Builds four Rely-Guarantee temporal-logic rules that rewrite a box or diamond formula whose
 * program is a `forall\||` or `forall\||nf` parallel composition. Each rule pairs a parsed
 * equivalence pattern with a parameter function. `primr_pmlem` turns that pair into a primitive
 * rule, which is then wrapped both as a `Tlrule` and as a direct state-to-state function. The
 * parameter function chains `sparam_forall_boxdia`, which derives the unmatched right-hand
 * variables `$vl1`, `$vl2`, `$psi0` and `$chi`, with `RGbasic.sparam_exc_bxp_esl`, which handles
 * `$Exc` and the remaining metavariables.
 */
package kiv.tl

import kiv.expr.{Exprfuns, Expr, FormulaFct,FormulaPattern, Xov}
import kiv.mvmatch.{PatPair, PatExpr, PatProg, PatVl}
import kiv.parser.Parse
import kiv.prog.Prog
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Primitive
import OperatorFct.primr_pmlem
import Param.{LTLMT, Paramfun, mksparam_state_app, sparam_seq}
import GlobalSig._

/* -------------------------------------------------------------------------- *
 *         Introduction and elimination rules for forall\\||                  *
 * -------------------------------------------------------------------------- */

object RGforall { 

/**
 * Fair box pattern: the right side is wrapped in `$Exc` and is guarded by `ex $vl. $psi`. One
 * branch fixes an instance through `$chi` and `$psi` and continues with `$alpha` interleaved with
 * a `forall\||` over the narrowed condition `$psi0`. The other branch is `last and not lastexc()
 * and $Phi`.
 */
private val excparsedvalue4801 = Parse.parse_patexpr("""    [: $vl0 | $Rely, $Guar, $INV, forall\|| $vl with $psi do $alpha ] ($Phi; $esl)
                   <->  $Exc((ex $vl. $psi) \:
                                (ex $vl. ex $vl2. $chi and $psi and [: $vl1 | $Rely, $Guar, $INV, $alpha \<|| forall\|| $vl with $psi0 do $alpha] ($Phi; $esl)) ;
                                last and not lastexc() and $Phi)""")
/**
 * The rule name string, the pattern and the chained parameter function are combined here. Both
 * parameter steps share the metavariables `vl0mv` and `psimv`, so their bindings must agree.
 */
val excrg_box_forall_fair0 = primr_pmlem[Tlseq, Tlseq]("rgbox forall||", excparsedvalue4801,
    sparam_seq(sparam_forall_boxdia(true, vl0mv,vlmv,psimv,alphamv,vl1mv,vl2mv,psi0mv,chimv),
               RGbasic.sparam_exc_bxp_esl(vl0mv, psimv,relymv,guarmv,invmv,eslmv,Excmv)))
val excrg_box_forall_fair =
  // `primr_testfunc` runs as soon as the rule is asked for its applications. `primr_appfunc` runs
  // only when the returned thunk is forced, and it reuses the test result.
  new Tlrule[Tlseq, Tlseq](excrg_box_forall_fair0.primr_hash,
    excrg_box_forall_fair0.primr_name, state => { val rulearg = (excrg_box_forall_fair0.primr_testfunc)(state); 
                                    List((excrg_box_forall_fair0.primr_name, () => (excrg_box_forall_fair0.primr_appfunc)(state,rulearg))) })
/**
 * Runs the same test-then-apply sequence as the rule, but immediately, returning the rewritten
 * state.
 */
def excrg_box_forall_fair_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = (excrg_box_forall_fair0.primr_testfunc)(state)
  val rulestate = (excrg_box_forall_fair0.primr_appfunc)(state, rulearg)
  rulestate
}

/**
 * Diamond counterpart of the fair rule; it carries the extra `$Run` argument through unchanged.
 */
private val excparsedvalue4802 = Parse.parse_patexpr("""    \<: $vl0 | $Rely, $Guar, $INV, $Run, forall\|| $vl with $psi do $alpha \> ($Phi; $esl)
                   <->  $Exc((ex $vl. $psi) \:
                                (ex $vl. ex $vl2. $chi and $psi and \<: $vl1 | $Rely, $Guar, $INV, $Run, $alpha \<|| forall\|| $vl with $psi0 do $alpha \> ($Phi; $esl)) ;
                                last and not lastexc() and $Phi)""")
val excrg_dia_forall_fair0 = primr_pmlem[Tlseq, Tlseq]("rgdia forall||", excparsedvalue4802,
      sparam_seq(sparam_forall_boxdia(true, vl0mv,vlmv,psimv,alphamv,vl1mv,vl2mv,psi0mv,chimv),
             RGbasic.sparam_exc_bxp_esl(vl0mv, psimv,relymv,guarmv,invmv,eslmv,Excmv)))
val excrg_dia_forall_fair = 
  new Tlrule[Tlseq, Tlseq](excrg_dia_forall_fair0.primr_hash,
    excrg_dia_forall_fair0.primr_name, state => { val rulearg = (excrg_dia_forall_fair0.primr_testfunc)(state);
                                         List((excrg_dia_forall_fair0.primr_name, () =>(excrg_dia_forall_fair0.primr_appfunc)(state, rulearg)))})
def excrg_dia_forall_fair_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = (excrg_dia_forall_fair0.primr_testfunc)(state)
  val rulestate = (excrg_dia_forall_fair0.primr_appfunc)(state, rulearg)
  rulestate
}


/**
 * Non-fair box variant, where both the original and the continuation use `forall\||nf` and the
 * interleaving `\<||nf`.
 */
private val excparsedvalue4803 = Parse.parse_patexpr("""    [: $vl0 | $Rely, $Guar, $INV, forall\||nf $vl with $psi do $alpha ] ($Phi; $esl)
                   <->  $Exc((ex $vl. $psi) \:
                                (ex $vl. ex $vl2. $chi and $psi and [: $vl1 | $Rely, $Guar, $INV, $alpha \<||nf forall\||nf $vl with $psi0 do $alpha] ($Phi; $esl)) ;
                                last and not lastexc() and $Phi)""")
val excrg_box_forall_nfair0 = primr_pmlem[Tlseq, Tlseq]("rgbox forall||nf", excparsedvalue4803,
    sparam_seq(sparam_forall_boxdia(true, vl0mv,vlmv,psimv,alphamv,vl1mv,vl2mv,psi0mv,chimv),
               RGbasic.sparam_exc_bxp_esl(vl0mv, psimv,relymv,guarmv,invmv,eslmv,Excmv)))
val excrg_box_forall_nfair =
  new Tlrule[Tlseq, Tlseq](excrg_box_forall_nfair0.primr_hash,
    excrg_box_forall_nfair0.primr_name, state => { val rulearg = (excrg_box_forall_nfair0.primr_testfunc)(state); 
                                    List((excrg_box_forall_nfair0.primr_name, () => (excrg_box_forall_nfair0.primr_appfunc)(state,rulearg))) })
def excrg_box_forall_nfair_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = (excrg_box_forall_nfair0.primr_testfunc)(state)
  val rulestate = (excrg_box_forall_nfair0.primr_appfunc)(state, rulearg)
  rulestate
}

/**
 * Non-fair diamond variant, which combines `$Run` with the `\<||nf` continuation.
 */
private val excparsedvalue4804 = Parse.parse_patexpr("""    \<: $vl0 | $Rely, $Guar, $INV, $Run, forall\||nf $vl with $psi do $alpha \> ($Phi; $esl)
                   <->  $Exc((ex $vl. $psi) \:
                                (ex $vl. ex $vl2. $chi and $psi and \<: $vl1 | $Rely, $Guar, $INV, $Run, $alpha \<||nf forall\||nf $vl with $psi0 do $alpha \> ($Phi; $esl)) ;
                                last and not lastexc() and $Phi)""")
val excrg_dia_forall_nfair0 = primr_pmlem[Tlseq, Tlseq]("rgdia forall||nf", excparsedvalue4804,
      sparam_seq(sparam_forall_boxdia(true, vl0mv,vlmv,psimv,alphamv,vl1mv,vl2mv,psi0mv,chimv),
             RGbasic.sparam_exc_bxp_esl(vl0mv, psimv,relymv,guarmv,invmv,eslmv,Excmv)))
val excrg_dia_forall_nfair = 
  new Tlrule[Tlseq, Tlseq](excrg_dia_forall_nfair0.primr_hash,
    excrg_dia_forall_nfair0.primr_name, state => { val rulearg = (excrg_dia_forall_nfair0.primr_testfunc)(state);
                                         List((excrg_dia_forall_nfair0.primr_name, () =>(excrg_dia_forall_nfair0.primr_appfunc)(state, rulearg)))})
def excrg_dia_forall_nfair_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
  val rulearg = (excrg_dia_forall_nfair0.primr_testfunc)(state)
  val rulestate = (excrg_dia_forall_nfair0.primr_appfunc)(state, rulearg)
  rulestate
}

/* -------------------------------------------------------------------------- *
 *         Parameters and supporting functions for the above rules            *
 * -------------------------------------------------------------------------- */

/* forall\\||xl - boxdia */
def sparam_forall_boxdia(dis : Boolean,mvl0 : PatVl,mvl : PatVl,mpsi : PatExpr,malpha : PatProg,
  mvl1 : PatVl,mvl2 : PatVl,mpsi0 : PatExpr,mchi : PatExpr)  : Paramfun =
  // Reads `$vl0`, `$vl`, `$psi` and `$alpha` from the match. It binds the computed results to
  // `$vl1`, `$vl2`, `$psi0` and `$chi`, in the nesting order of the two `PatPair` shapes.
  mksparam_state_app((PatPair(mvl0,mvl),PatPair(mpsi,malpha)),
                     (PatPair(mvl1,mvl2),PatPair(mpsi0,mchi)),param_forall_boxdia_app(dis) _)  

/**
 * Example: take `progvl` = [x], `forallvl` = [i] and `forallbxp` = `i < n` with `n` flexible. Then
 * `newvl` is [x, i], and the two fresh statics are s1 for i and s2 for n. This gives `psi0` = `i <
 * s2 and not i = s1` and `chi` = `n = s2 and i = s1`.
 */
def param_forall_boxdia_app(dis : Boolean)(state : Tlstate[((List[Xov],List[Xov]),(Expr,Prog))])
      : Tlstate[((List[Xov],List[Xov]),(Expr,Expr))] = {
  val ((progvl,forallvl),(forallbxp,alpha)) = state.st_obj
  val newvl = (progvl ::: forallvl)
// guess all new static variables
  val forallvl_static = DefNewSig.new_static_xov_list(forallvl, newvl, newvl )
// States that forallstaticvar are equal to forallvar
  val forallvl_static_eqs = (forallvl zip forallvl_static) map (fs  => 
                            FormulaPattern.Eq(fs._1,fs._2))
// States that one forallstaticvar is not equal to forallvar
  val forallvl_static_neqs = (forallvl zip forallvl_static) map (fs => 
                              Exprfuns.mkneg(FormulaPattern.Eq(fs._1,fs._2)))

  // Only flexible free variables of the condition that are not quantified are frozen, because
  // their values may change while the remaining instances run.
  val bxp_free = Primitive.detdifference_eq((forallbxp.free).filter(_.flexiblep),forallvl)
  val patsforbs0 = newvl ::: forallvl_static
  // The fresh names must avoid both the program and quantified variables and the statics just
  // created for `forallvl`.
  val bxpstaticvl = DefNewSig.new_static_xov_list(bxp_free,patsforbs0,patsforbs0 )
  val bxp_flex_static_eqs = (bxp_free zip bxpstaticvl) map (fs => FormulaPattern.Eq(fs._1,fs._2))

  val bxp_subst = forallbxp.subst(bxp_free,bxpstaticvl,true,false) 
  // `psi0` conjoins the frozen condition with every negated equation from `forallvl_static_neqs`,
  // one for each quantified variable.
  val psi0 = FormulaFct.mk_t_f_conjunction( bxp_subst :: forallvl_static_neqs)
  // `chi` records the current values of the frozen flexible variables and of the quantified
  // variables in their statics.
  val chi = FormulaFct.mk_t_f_conjunction (bxp_flex_static_eqs:::forallvl_static_eqs)

  // `$vl1` becomes `progvl ::: forallvl`, and `$vl2` lists the condition statics before the
  // quantified-variable statics.
  state.setSt_obj(((newvl,bxpstaticvl ::: forallvl_static),(psi0,chi)))
}

}
