package kiv.tl

import kiv.expr._
import kiv.instantiation._
import kiv.kivstate._
import kiv.mvmatch
import kiv.printer.Prettyprint._
import kiv.prog._
import kiv.proof._
import kiv.rewrite._
import kiv.rule._
import kiv.signature._
import kiv.simplifier._
import kiv.util._
import kiv.mvmatch._
import mvmatch.Mv._
import mvmatch.CompileMatch._
import PatPair._
import scala.reflect.ClassTag
import Primitive._
import Basicfuns._
import ListFct._
import TreeConstrs._
import Genrule._
import GlobalSig._
import DefNewSig._
import ExprConstrs._
import Exprfuns._

//#exclude
/**
 * Functions for generating parametric rules for TLs
 */
object Param {

  /**
   * Type of state to be used in the application-closures
   */
  //especially: should this be MVMatch or CMVMatch?
  type MT = MVMatch

  /**
   * lazy tl state, containing MT as state-object
   */
  type LTlstate[A] = () => Tlstate[A]
  type TLMT = Tlstate[MT]
  type LTLMT = LTlstate[MT]

  /**
   * mktype of the canonical function for constructing a
   * parametric rule. It gets a state with MVMatch obj,
   * modifies it according to its argument, and returns a
   * lazy state with MT obj - the MVMatch obj is just
   * carried around, such that the resulting
   * parametric-rule-closure can be used to
   * apply/substitute/match against the parameter values
   * only
   */
  type Paramfun = TLMT => LTLMT

  /**
   * type of the canonical function for constructing a
   * parametric rule. It gets a state with input obj,
   * and will return a lazy state with the output obj.
   * Its input obj is used to do the schematic variable
   * instantiation, and to match against the output schematic
   * variables. When the parametric rule gets applied, it is 
   * applied to the schematic variable instantion and 
   * output variables, thus returning a closure that returns
   * the result schematic variable instantiation.
   */
  type Paramf[IN,OUT] = Tlstate[IN] => LTlstate[OUT]

  type InstandRXvl = (Instlist, (List[Xov], List[Xov]))

  /**
   * Param obj that does not append or check anything
   */
  val sparam_default: Paramfun = (tlst:TLMT) => () => tlst

  /**
   * substitutions to remove blocked(!latstep) and laststep from formulas
   */
  val lastsubst = List((Laststep,true_op),(Blocked,false_op))
  val stuttersubst = List((Laststep,false_op),(Blocked,true_op))  

  /**
   * Create a PARAMfun closure from a pair of patterns.
   * The first pattern will be used to create the instantiation of
   * the object to work on, and the second pattern will be used for
   * matching afterwards, adding the result schematic variables
   * @param min pattern for input obj
   * @param mout pattern for output obj
   * @param tstf function that is executed when the outer PARAMfun gets
   * instantiated with an object - it should check the input object.
   * the returned closure should then return the result value when executed
   */
  def mksparam[IN:ClassTag,OUT:ClassTag](min:Pat[IN],mout:Pat[OUT],tstf:IN=>(()=>OUT)):Paramfun = {
    val subst_in_f = gen_comp_apply_patmatch(min)
    val match_out_f = gen_comp_patmatch(mout)
    (mtst:TLMT) => {
      val mt = mtst.st_obj
      // Failing to instantiate the input pattern from the current match is reported as a buggy TL
      // pattern, not silently treated as the rule not applying.
      val in = orl(subst_in_f(mt),print_error_anyfail(lformat("Buggy TL Pattern: Applying match ~A on pattern ~A fails",mt,min)))
      // tstf runs now, while the rule is tested, so its checks can reject the rule early; only the
      // closure it returns is deferred to application time.
      val outclosure = tstf(in)
      () => {
	val out = outclosure()
	/**
	 * The output pattern is matched against the result while extending the existing match, so the
	 * output schematic variables are added to the bindings the conclusion already fixed.
	 */
	val mt0 = match_out_f(out,mt)
        mtst.setSt_obj(mt0)
      }
    }
  }

  /**
   * Like mksparam, but the second argument is just a boolean function.
   * @param min pattern for input obj
   * @param tstf function that is executed when the outer parameter gets
   * instantiated with an object - it should check the input object
   */
  def mksparam_tst[IN:ClassTag](min:Pat[IN],tstf:IN=>Boolean):Paramfun = {
    val subst_in_f = gen_comp_apply_patmatch(min)
    (mtst:TLMT) => {
      val mt = mtst.st_obj
      val in = orl(subst_in_f(mt),print_error_anyfail(lformat("Buggy TL Pattern: Applying match ~A on pattern ~A fails",mt,min)))
      if (!tstf(in)) fail
      () => {
        mtst
      }
    }
  }

  /**
   * Like mksparam, but the second argument is just the canonical application function for the param obj
   * @param min pattern for input obj
   * @param mout pattern for output obj
   * @param appf canonical checker/function for the outer param obj
   */
  def mksparam_app[IN:ClassTag,OUT:ClassTag](min:Pat[IN],mout:Pat[OUT],appf:IN=>OUT):Paramfun = {
    val subst_in_f = gen_comp_apply_patmatch(min)
    val match_out_f = gen_comp_patmatch(mout)
    (mtst:TLMT) => {
      val mt = mtst.st_obj
      val in = orl(subst_in_f(mt),print_error_anyfail(lformat("Buggy TL Pattern: Applying match ~A on pattern ~A fails",mt,min)))
      () => {
        // Unlike mksparam, appf runs only when the lazy state is forced, so any failure inside it
        // surfaces at application time, not while testing.
        val out = appf(in)
        val mt0 = match_out_f(out,mt)
        mtst.setSt_obj(mt0)
      }
    }
  }

  def mksparam_state[IN:ClassTag,OUT:ClassTag](min:Pat[IN],mout:Pat[OUT],tstf:Tlstate[IN]=>(()=>Tlstate[OUT])):Paramfun = {
    val subst_in_f = gen_comp_apply_patmatch(min)
    val match_out_f = gen_comp_patmatch(mout)
    (mtst:TLMT) => {
      val mt = mtst.st_obj
      val in = orl(subst_in_f(mt),print_error_anyfail(lformat("Buggy TL Pattern: Applying match ~A on pattern ~A fails",mt,min)))
      // tstf sees the state carrying the input object, but the output is matched against the
      // original mt, not against anything tstf derives.
      val outclosure = tstf(mtst.setSt_obj(in))
      () => {
	val outst = outclosure()
	val mt0 = match_out_f(outst.st_obj,mt)
        // The rest of the state comes from tstf's result, so changes such as added used
        // declarations are kept; only the object is replaced by the extended match.
        outst.setSt_obj(mt0)
      }
    }
  }

  /**
   * Like mksparam_tst, but the function gets the full state
   * @param min pattern for input obj
   * @param tstf function that is executed when the outer parameter gets
   * instantiated with an object and a proof state - 
   * it should check the input obj
   */
  def mksparam_state_tst[IN:ClassTag](min:Pat[IN],tstf:Tlstate[IN]=>Boolean):Paramfun = {
    val subst_in_f = gen_comp_apply_patmatch(min)
    (mtst:TLMT) => {
      val mt = mtst.st_obj
      val in = orl(subst_in_f(mt),print_error_anyfail(lformat("Buggy TL Pattern: Applying match ~A on pattern ~A fails",mt,min)))
      if (!tstf(mtst.setSt_obj(in))) fail
      () => {
        mtst
      }
    }
  }

  def mksparam_state_app[IN:ClassTag,OUT:ClassTag](min:Pat[IN],mout:Pat[OUT],appf:Tlstate[IN]=>Tlstate[OUT]):Paramfun = {
    val subst_in_f = gen_comp_apply_patmatch(min)
    val match_out_f = gen_comp_patmatch(mout)
    (mtst:TLMT) => {
      val mt = mtst.st_obj
      val in = orl(subst_in_f(mt),print_error_anyfail(lformat("Buggy TL Pattern: Applying match ~A on pattern ~A fails",mt,min)))
      () => {
        val outst = appf(mtst.setSt_obj(in))
        val mt0 = match_out_f(outst.st_obj,mt)
        outst.setSt_obj(mt0)
      }
    }
  }

  /**
   * Generate new Paramfun that applies the two given Paramfuns
   * sequentially, the second one on the state returned by the first one.
   * @param paramfun1 first function
   * @param paramfun2 second function
   * @return the ``anded'' function
   */
  def sparam_and(paramfun1:Paramfun,paramfun2:Paramfun):Paramfun =
    (tlst:TLMT) =>{
      val ltlst1 = paramfun1(tlst)
      // The first closure is forced right away, so its work runs at test time and the second
      // parameter's tests run on its finished result.
      val ltlst2 = paramfun2(ltlst1())
      ltlst2
    }

  /**
   * Generate new Paramfun that applies the two given Paramfuns
   * sequentially, the second one on the state returned by the first one.
   * @param paramfun1 first function
   * @param paramfun2 second function
   * @return the ``composition'' function
   */
  def sparam_seq(paramfun1:Paramfun,paramfun2:Paramfun):Paramfun =
    (tlst:TLMT) =>{
      val ltlst1 = paramfun1(tlst)
      // Same eager forcing as sparam_and: only the second parameter's closure stays lazy.
      val ltlst2 = paramfun2(ltlst1())
      ltlst2
    }

  def param_seq_app[A,B](out1:A,appf2:()=>Tlstate[B]):Tlstate[(A,B)] = {
    val state2 = appf2()
    val out2 = state2.st_obj
    state2.setSt_obj((out1,out2))
  }

  /**
   * Conjunction of the equations v = v' for all given variables (nonempty list)
   */
  def mkprimedeqs_h(vs:List[Xov]):Expr = {
    // The pattern match throws on an empty list, so callers must pass at least one variable; [x,y]
    // gives x = x' ∧ y = y'.
    val v :: vstail = vs
    val peq = FormulaPattern.Eq(v, mkprime(v))
    if (vstail.isEmpty) peq
    else mkcon(peq, mkprimedeqs_h(vstail))
  }

  /**
   * Conjunction of the equations v = v' for all given variables, true for the empty list
   */
  def mkprimedeqs(vs:List[Xov]):Expr =
    if (vs.isEmpty) true_op
    else vs.tail.foldLeft(FormulaPattern.Eq(vs.head, mkprime(vs.head)))((res, v) => mkcon(FormulaPattern.Eq(v, mkprime(v)), res))

  /**
   * Returns the free flexible variables of the formula
   */
  def param_quantify_freeflex_app(state:Tlstate[Expr]):Tlstate[List[Xov]] = {
    val phi = state.st_obj
    val fv = phi.free.filter(_.flexiblep)
    state.setSt_obj(fv)
  }

  def sparam_quantify_freeflex(phi:PatExpr,vl:PatVl):Paramfun =
    mksparam_state_app(phi, vl, param_quantify_freeflex_app _)

  def param_eqlist_app(in:List[Xov]):Expr = mkprimedeqs(in)

  def sparam_eqlist(vl:PatVl,eqli:PatExpr):Paramfun =
    mksparam_app(vl, eqli, param_eqlist_app _)

  /**
   * Renames the variables vs of phi to new ones that clash neither with
   * the other variables of phi nor with the variables of psi
   */
  def param_quant_app(in:((List[Xov],Expr),Expr)):(List[Xov],Expr) = {
    val ((vs,phi),psi) = in
    // The new names must avoid every variable of phi except the ones being renamed, plus every
    // variable of psi; the same list serves as both patterns and forbidden names.
    val pats = detunion_eq(detdifference_eq(phi.vars,vs),psi.vars)
    val forbs = pats
    val vs0 = new_xov_list(vs,pats,forbs,true)
    val phi0 = phi.replace(vs,vs0,true)
    (vs0,phi0)
  }

  def sparam_quant(mvl:PatVl,mphi:PatExpr,mpsi:PatExpr,mvl0:PatVl,mphi0:PatExpr):Paramfun =
    mksparam_app(toPatPair((new PatPair(mvl,mphi),mpsi)),toPatPair((mvl0,mphi0)),param_quant_app _)

  def param_varlist_norm_app[A](vs:List[Xov],fvs:List[Xov],state:Tlstate[A]):Tlstate[List[Xov]] =
    state.setSt_obj(detintersection_eq(vs,fvs))

  /**
   * Fails unless some of the variables are not free in the formula
   */
  def sparam_varlist_norm_tst(state:Tlstate[(List[Xov],Expr)]):()=>Tlstate[List[Xov]] = {
    val in = state.st_obj
    val vs = in._1
    val phi = in._2
    val fvs = phi.free
    // The rule applies only if it actually drops something: it fails when every variable of vs is
    // free in phi.
    if (detdifference_eq(vs,fvs).isEmpty) fail
    () => param_varlist_norm_app(vs,fvs,state)
  }

  def sparam_varlist_norm(mvl:PatVl,mphi:PatExpr,mvl0:PatVl):Paramfun =
    mksparam_state(toPatPair((mvl,mphi)),mvl0,sparam_varlist_norm_tst _)

  def param_varlist_unite_app(in:(List[Xov],List[Xov])):List[Xov] =
    detunion2_eq(in._1,in._2)

  /**
   * Both lists must contain only static or only flexible variables
   */
  def sparam_varlist_unite_tst(in:(List[Xov],List[Xov])):()=>List[Xov] =
    // Accepted cases: both lists free of flexible variables, or both entirely flexible. A static
    // first list with any flexible variable in the second fails, and so does a mixed first list.
    if (!in._1.exists(_.flexiblep))
      if (!in._2.exists(_.flexiblep)) () => param_varlist_unite_app(in)
      else fail
    else if (in._1.forall(_.flexiblep) && in._2.forall(_.flexiblep)) () => param_varlist_unite_app(in)
    else fail

  def sparam_varlist_unite(mvl1:PatVl,mvl2:PatVl,mvl0:PatVl):Paramfun =
    mksparam(toPatPair((mvl1,mvl2)),mvl0,sparam_varlist_unite_tst _)

  def param_varlist_intersect_app(in:(List[Xov],List[Xov])):List[Xov] =
    detintersection_eq(in._1,in._2)

  /**
   * Param obj that simply checks whether the given formula is a conditional formula.
   */
  def sparam_cnd(mtau:PatExpr):Paramfun = 
    mksparam_tst(mtau, (x:Expr) => x.tl_condp)

  /**
   * Param obj that simply checks whether the given formula is a modal TL term
   */
  def sparam_tau(mtau:PatExpr):Paramfun = 
    mksparam_tst(mtau, (x:Expr) => x.tl_wtaup)

  /**
   * Param obj that simply checks whether the given formula is not tt and is a modal TL term
   */
  def sparam_tau_not_true(mtau:PatExpr):Paramfun = 
    mksparam_tst(mtau, (phi:Expr) => !phi.truep && phi.tl_taup)

  /**
   * Param obj that simply checks whether the given formula is not ff and is a modal TL term
   */
  def sparam_tau_not_false(mtau:PatExpr):Paramfun = 
    mksparam_tst(mtau, (phi:Expr) => !phi.falsep && phi.tl_taup)

  // Accepted forms are true, false, blocked and ¬blocked; any other formula is rejected.
  def TL_blckp(phi: Expr): Boolean = phi.truep || phi.falsep || phi.blockedp || (phi.negp && phi.fma.blockedp)
  /**
   * Parameter that holds when the TL-term satisfies the blocked-function
   */
  def sparam_blck(mblck:PatExpr):Paramfun = 
    mksparam_tst(mblck, (phi:Expr) => TL_blckp(phi))

  /**
   * parameter function for last rule. Checks the condition of
   * the last rule, i.e. the input should be a temporal formula.
   */
  def sparam_lst(x0:PatExpr):Paramfun = 
    sparam_tau(x0)

  /**
   * parameter object for stp(top) rule. Checks that form is modal
   */
  def sparam_stp(mtau:PatExpr,mblck:PatExpr):Paramfun = 
    sparam_and(sparam_tau(mtau),sparam_blck(mblck))

  /**
   * Replaces laststep and blocked by true and false, and primed and
   * double primed variables by the unprimed ones
   */
  def param_last_tau(tau:Expr):Expr = {
    val vs1 = tau.primedvars;
    val theta1 = vs1 map mkprime zip vs1;
    val vs2 = tau.dprimedvars;
    val theta2 = vs2 map mkdprime zip vs2;
    // laststep becomes true and blocked becomes false, and theta1 and theta2 map x' and x'' back
    // to x. For example, x' = x + 1 ∧ laststep becomes x = x + 1 ∧ true.
    val tau0 = tau mapping_apply_expr (lastsubst:::theta1:::theta2);
    tau0
  }

  def param_last_blck(blck:Expr):Expr = 
    // blocked maps to false and ¬blocked to true; any other formula is returned unchanged.
    if (blck.blockedp) false_op
    else if (blck.negp && blck.fma.blockedp) true_op
    else blck

  def param_last_app(taublck:(Expr,Expr)):(Expr,Expr) = {
    val (tau,blck) = taublck
    (param_last_tau(tau),param_last_blck(blck))
  }

  def sparam_last(mtau:PatExpr,mblck:PatExpr,mtau0:PatExpr,mblck0:PatExpr):Paramfun = {
    mksparam_app(toPatPair((mtau,mblck)),toPatPair((mtau0,mblck0)),param_last_app _)
  }


  def param_stutter_tau(tau:Expr):Expr = {
    val vs1 = tau.primedvars;
    val theta1 = vs1 map mkprime zip vs1;
    // For stuttering, laststep becomes false and blocked becomes true, and only single-primed
    // variables are unprimed; double-primed ones stay.
    val tau0 = tau mapping_apply_expr (stuttersubst:::theta1);
    tau0 
  }
  def param_stutter_app(state:Tlstate[(Expr,Expr)]):Tlstate[(Expr,Expr)] = {
    val (tau,blck) = state.st_obj
    state.setSt_obj((param_stutter_tau(tau),
      if (blck.blockedp) true_op
      else if (blck.negp && blck.fma.blockedp) false_op
      else blck))
  }


  def sparam_stutter(mtau:PatExpr,mblck:PatExpr,mtau0:PatExpr,mblck0:PatExpr):Paramfun = {
    mksparam_state_app(toPatPair((mtau,mblck)),toPatPair((mtau0,mblck0)), param_stutter_app _)
  }

  /**
   * checks whether the input is an all-flexible variable list
   */
  def param_yl_tst(vl:List[Xov]):Boolean = vl.forall(_.flexiblep)

  def sparam_yl(mvl:PatVl):Paramfun =
    mksparam_tst(mvl, (vl:List[Xov]) => param_yl_tst(vl) )

  def param_notxl_tst(vl:List[Xov]):Boolean = vl.exists(_.flexiblep)

  def sparam_notxl(mvl:PatVl):Paramfun =
    mksparam_tst(mvl, (vl:List[Xov]) => param_notxl_tst(vl) )

  def param_xl_tst(vl:List[Xov]):Boolean = !vl.exists(_.flexiblep)

  def sparam_xl(mvl:PatVl):Paramfun =
    mksparam_tst(mvl, (vl:List[Xov]) => param_xl_tst(vl) )

  /**
   * Adds the given declarations as used ones to the state, the result obj is true
   */
  def sparam_safe_app[A](decls:List[Anydeclaration],state:Tlstate[A]):Tlstate[Expr] =
    // The declarations tl_safep reports are recorded as used in the state, and the formula itself
    // is replaced by true.
    st_add_useds(decls map(x => CsimpDeclaration(x.pre,x.declprocdecl)),state).setSt_obj(true_op)

  def sparam_safe_tst(state:Tlstate[Expr]):()=>Tlstate[Expr]= {
    val phi = state.st_obj;
    val pdecls = state.st_devinfo.devinfounit.specdecls;
    // Only always, until, unless, sustains, rely-guarantee box/diamond and program formulas
    // qualify; anything else fails before tl_safep is called.
    if (!phi.rgboxp && !phi.rgdiap && !phi.varprogexprp && !phi.alwp && !phi.untilp && !phi.sustainsp && ! phi.unlessp) {
      fail
    }
    val res = phi.tl_safep(pdecls);
    // An empty result from tl_safep means the formula could not be shown safe, so the rule does
    // not apply.
    if (res.isEmpty) fail
    () => sparam_safe_app(res.get,state) 
  }

  def sparam_safe(mphi:PatExpr):Paramfun = 
    mksparam_state(mphi, true_op, (state:Tlstate[Expr]) => sparam_safe_tst(state))

  //Checks that the formula is the only variable of the list
  def param_markerp_tst(in:(List[Xov],Expr)):Boolean = {
    val (vs,tau) = in
    // Holds only when the list is a single variable and the formula is exactly that variable.
    vs.length == 1 && tau == vs.head
  }


  def sparam_markerp(mvl:PatVl,mtau:PatExpr):Paramfun =
    mksparam_tst(toPatPair((mvl,mtau)),param_markerp_tst _)

  def param_marker_app(phi:Expr):(List[Xov],Expr) = {
    val pats = phi.vars
    val forbs =  phi.allvars 
    // The fresh boolean variable avoids every variable of phi, and it becomes both the one-element
    // list and the formula.
    val y:Xov = newxov("Boolvar",bool_type,true,pats,forbs,true,false)
    (List(y),y)    
  }

  def sparam_marker(mphi:PatExpr,mvl:PatVl,mtau:PatExpr):Paramfun =
    mksparam_app(mphi,toPatPair((mvl,mtau)),param_marker_app _)

  //prules

  def prule_app[A,B,C](appf:()=>Tlstate[A],cmatchmv_f2: ((B,A))=>C,conc:B):Tlstate[C] = {
    val pstate = appf()
    val out = pstate.st_obj
    val prm = cmatchmv_f2(conc,out)
    pstate.setSt_obj(prm) 
  }

  /**
   * Applies the rule prule_f to the input obj computed from the conclusion,
   * and builds the premise from the conclusion and each resulting output obj.
   * @param name name of the rule, if empty the names of the results of prule_f are used
   * @param prule_f the rule that is applied on the input obj
   * @return the named lazy premises
   */
  def prule_tst_f[A,B,C,D](cmatchmv_f1: A=>B,cmatchmv_f2: ((A,C))=>D,name:String,prule_f:Tlrule[B,C],
    state:Tlstate[A]):List[(String,()=>Tlstate[D])] = {
    val conc = state.st_obj
    val in = cmatchmv_f1(conc)
    val opts = r_test(prule_f,state.setSt_obj(in) )
    opts map(opt => {
      // An empty rule name keeps each option's own name, so several results stay distinguishable.
      val optname = if (name == "") opt._1 else name  
      (optname,() => prule_app(opt._2,cmatchmv_f2,conc))
    })
  }

  /**
   * Compiles the matching functions for prule_tst_f.
   */
  def prule_tst[A:ClassTag,B:ClassTag,C:ClassTag,D:ClassTag](mconc:Pat[A],mprm:Pat[B],min:Pat[C],mout:Pat[D]):
      (String,Tlrule[C,D])=>Tlstate[A]=>List[(String,()=>Tlstate[B])] =  {
    // The first matcher derives the input object from the conclusion; the second builds the
    // premise from the conclusion paired with the output object.
    val cmatchmv_f1 = compile_patmatch(mconc,min)
    val cmatchmv_f2 = compile_patmatch(toPatPair((mconc,mout)),mprm)
    (name:String,prule_f:Tlrule[C,D]) => (state:Tlstate[A]) =>
      prule_tst_f(cmatchmv_f1,cmatchmv_f2,name,prule_f,state)
  }

  def primrule_app[A,B,C](state:Tlstate[A],cmatchmv_f2: ((A,B))=>C,pappf:()=>Tlstate[B]):Tlstate[C] =  {
    val pstate = pappf()
    val conc = state.st_obj
    val out = pstate.st_obj
    val prm = cmatchmv_f2(conc,out)
    pstate.setSt_obj(prm)
  }

  def primrule_tst_f[A,B,C,D](cmatchmv_f1:A=>B,name:C,prule_f: Tlstate[B]=>D,state:Tlstate[A]):D= {
    val conc = state.st_obj
    val in = cmatchmv_f1(conc)
    prule_f(state.setSt_obj(in))
  }

  /**
   * Translate a generic primrule to a parametric primrule. The conclusion is matched
   * against the pattern mconc, and the premise is built by substituting the resulting
   * match (after applying paramf) into the pattern mprem.
   * @param name name of the rule
   * @param mconc the conclusion of the rule, containing schematic variables
   * @param mprem the premise of the rule, containing schematic variables
   * @param paramf function that is used to match against the user-provided parameters
   * @return the rule that can be applied
   */

  def pprimrule[A:ClassTag,B:ClassTag](name:String,mconc:Pat[A],mprem:Pat[B],paramf:Paramfun):Primtlrule[A,B,LTLMT] = {
    val match_conc_f = gen_comp_patmatch(mconc)
    val subst_prem_f = gen_comp_apply_patmatch(mprem)
    Primtlrule(name,
      (state:Tlstate[A]) =>
        {
          // Every application starts from a fresh match, so no bindings carry over from earlier
          // applications.
          val mt = match_conc_f(state.st_obj,newMVMatch())
          paramf(state.setSt_obj(mt))
        },
      (state:Tlstate[A],arg:LTLMT) =>
        {
          // Forcing the lazy state runs the deferred parameter work; the premise is then
          // instantiated from the final, extended match.
          val mtst = arg()
          mtst.setSt_obj(subst_prem_f(mtst.st_obj))
        },
      Hashval.hashval_none
    )
  }

  def prule[A:ClassTag,B:ClassTag](name:String,mconc:Pat[A],mprm:Pat[B],paramfun:Paramfun):Tlrule[A,B] =
    primrule_to_rule(pprimrule[A,B](name,mconc,mprm,paramfun))

  def pprimrule_both[A:ClassTag](name:String,mconc:Pat[A],mprem:Pat[A],paramf:Paramfun):Primtlrule[A,A,LTLMT] = {
    val match_conc_f = gen_comp_patmatch(mconc)
    val match_prm_f = gen_comp_patmatch(mprem)
    val subst_prem_f = gen_comp_apply_patmatch(mprem)
    val subst_conc_f = gen_comp_apply_patmatch(mconc)
    new Primtlrule(name,
      (state:Tlstate[A]) =>
        {
          val mt =
            // st_weakenp 1 matches the conclusion pattern and 0 matches the premise pattern, so
            // the rule can run in either direction. Any other value fails, and the apply step
            // below must branch the same way.
            if(state.st_weakenp == 1)
              match_conc_f(state.st_obj,newMVMatch())
          else
            if(state.st_weakenp == 0)
              match_prm_f(state.st_obj,newMVMatch())
          else fail
          paramf(state.setSt_obj(mt))
        },
      (state:Tlstate[A],arg:LTLMT) =>
        {
          val mtst = arg()
          val mt = mtst.st_obj
          val prm =
            if(state.st_weakenp == 1)
              subst_prem_f(mt)
          else
            if(state.st_weakenp == 0)
              subst_conc_f(mt)
          else fail
          mtst.setSt_obj(prm)
        },
      Hashval.hashval_none
    )
  }

  def primrule[A:ClassTag,B:ClassTag](name:String,mconc:Pat[A],mprm:Pat[B]):Primtlrule[A,B,LTLMT] =
    pprimrule(name,mconc,mprm,sparam_default)

  def primr_pmrw(name:String,left:PatExpr,right:PatExpr,paramfun:Paramfun):Primtlrule[Tlseq,Tlseq,LTLMT] = {
    // The same context schematic variable is used on both sides, so the sequent's context passes
    // unchanged into the premise.
    val env = envmv
    // The hash is taken from the left pattern only; pprimrule_both rules carry no hash.
    primr_set_hash(left.rw_hash_string_ext_patexpr)(
      pprimrule(name,PatTlseq(env,left),PatTlseq(env,right),paramfun))
  }

  def primr_pmrw_both(name:String,left:PatExpr,right:PatExpr,paramfun:Paramfun):Primtlrule[Tlseq,Tlseq,LTLMT] = {
    val env = envmv
    pprimrule_both(name,PatTlseq(env,left),PatTlseq(env,right),paramfun)
  }

  def acmatch_expr_ext(left:Expr, patleft:Expr,acilist:ACIList): InstandRXvl =
    // Program formulas need extra handling of their variable lists. Any other formula is a plain
    // AC match with empty rvl and xvl.
    if(left.varprogexprp) {
      if(patleft.varprogexprp) {
        val inst = left.prog.acmatch_pexpr(patleft.prog,acilist)._1
        val (vs,ts) = unzipMap(inst.subst)
        val varl = left.vl
        val patvarl = patleft.vl
        val patvarl0 = patleft.prog.asgv
        // A pattern variable of the vl bound to a non-variable is dropped, unless the pattern
        // program assigns it; in that case the match fails.
        val theta0 = FlatMap2((x:Xov,y:Expr) =>
          if(patvarl.contains(x))
            if(y.xovp) List((x,y.asInstanceOf[Xov]))
            else if(patvarl0.contains(x)) fail else Nil
          else Nil,vs,ts)
        val theta0dom = fsts(theta0)
        val restpatvarl0 = detdifference_eq(patvarl0,theta0dom)
        //now all the schematic program variables (written at least once) have been instantiated only with xovs
        val xvl = detdifference_eq(varl,snds(theta0))
        val rvl = detdifference_eq(patvarl,theta0dom)
        // Every variable the pattern program assigns must have been bound to a variable, or the
        // match fails.
        if(!restpatvarl0.isEmpty) fail else  (inst,(rvl,xvl))
      }
      else fail
    }
  else {
    (left.acmatch_expr(patleft,acilist)._1,(Nil,Nil))
  }

  /**
   * Matches cleft against left and returns a closure that computes the
   * rewritten formula together with the instantiation of the extra variables.
   */
   def r_vrw_tst_f(left:Expr,right:Expr,vs:List[Xov],cleft:Expr,arg:Rulearg,env:Expr,goalvars:List[Xov],devinfo:Devinfo):()=>(Expr,Instlist) = {
     val (insttheta,(rvl,xvl)) = acmatch_expr_ext(cleft,left,Simpllist.null_acilist)
     // Only bindings for vs are kept and identity bindings are dropped; any other non-trivial
     // binding makes the rule fail.
     val theta1 = Instlist(insttheta.subst filter(x => x match {
       case (v:Xov,te:Expr) if vs.contains(v) => true
       case (v:Xov,te:Expr) if v == te => false
       case (v:Xov,va:Expr) => fail 
     }
     ),insttheta.tysubst) //only instantiate vs meta vars, no prog meta vars
     // An instantiation supplied with an apply-lemma argument is reused for the extra variables of
     // the right side.
     val optinst = if (arg.applylemmaargp) Some(arg.applylemmainst) else None

     () => primr_rw_app(right,theta1,rvl,xvl,optinst,env,goalvars,devinfo)
   }

   def r_vrw_tst(left:Expr,right:Expr,vs:List[Xov],arg:Rulearg,env:Expr,goalvars:List[Xov],devinfo:Devinfo)(phi:Expr):()=>(Expr,Instlist) = 
     r_vrw_tst_f(left,right,vs,phi,arg,env,goalvars,devinfo)

   def r_vrw(name:String,left:Expr,right:Expr,vs:List[Xov]):Tlrule[Tlseq,Tlseq]  = {
      val rule = r_mk_state(name, 
                       (state:Tlstate[Tlseq]) =>
                         {
                           val conc = state.st_obj
                           val gamma = conc.tlseq_env
                           val cleft = conc.tlseq_expr
                           // Matching runs here, during the test, so a non-matching sequent
                           // rejects the rule before anything is applied.
                           val appf=r_vrw_tst(left,right,vs,state.st_thearg,gamma,state.st_allvars,state.st_devinfo)(cleft)
                           () =>
                             {
                               val (cright,instlist) = appf()
                               val prm = Tlseq(gamma,cright)
                               state.setSt_obj(prm).setSt_thearg(ApplyLemmaarg(None,name,Seq.null_seq,instlist,false))
                             }
                         }
                       )
      val hash = left.rw_hash_string_ext
    r_set_hash(hash)(rule) 
   }

   def primr_rw_app(right:Expr,theta:Instlist,rvl0:List[Xov],xvl:List[Xov],
     extrainst:Option[Instlist],env:Expr,goalvars:List[Xov],devinfo:Devinfo):(Expr,Instlist) = {
     val (vs1,ts1) = unzipMap(theta.subst)
     // Free variables of right that the match leaves unbound have to be instantiated separately.
     val extravars = detdifference_eq(right.free,vs1)
     val instlist =
       if(extravars.isEmpty) Instlist(Map(),theta.tysubst)
     else {
         // The supplied instantiation is used only when it covers exactly these variables;
         // otherwise ∀ extravars. right is instantiated, using the context's conjuncts as
         // antecedents.
         if(extrainst.isEmpty || !set_equal_eq(extrainst.get.instvarlist,extravars)){
           val allphi = All(extravars,right)
           val seq = mkseq(allphi::env.split_conjunction,Nil)
           val ((insts1,closingp1),abortedp1) =
             try {(Quants.match_quant_inst_both(seq,1,allphi,extravars,devinfo,Nil,true),false)}
             catch {case Stoperror => ((Nil,false),true)
             }
           if(closingp1)
             insts1.head
           else
             RuleIO.get_quantinst_input(allphi,devinfo,extravars,insts1,Nil,goalvars,abortedp1,devinfo.get_unitinfo.unitinfocursig,false)._1
         }
         else extrainst.get
       }
     val Instlist(extrasubst,restysubst) = instlist
     val ressubst = theta.subst++extrasubst
     // Only unbound pattern variables whose binding is a variable from xvl are kept.
     val rvl = rvl0.filter((rv:Xov) => {val optsrv = ressubst.get(rv)
                                        !optsrv.isEmpty && optsrv.get.xovp && xvl.contains(optsrv.get)
	})
     val xright = if (rvl.isEmpty) right
     else mkimp(mkalw(mkprimedeqs(rvl)),right)
     val psi = xright.inst(ressubst,restysubst,true,false)
     (if (xvl.isEmpty) psi else mkcon(psi,mkalw(mkprimedeqs(xvl))),Instlist(extrasubst,restysubst))
   }

   def primr_rw(name:String,left:Expr,right:Expr):Primtlrule[Tlseq,Tlseq,InstandRXvl] = {
     val rule = primr_mk_state(name,
                               (state:Tlstate[Tlseq]) =>
                                 acmatch_expr_ext(state.st_obj.tlseq_expr,left,Simpllist.null_acilist),
                               (state:Tlstate[Tlseq],thetaandrxvl:InstandRXvl) =>
                                 {
                                   val (theta,(rvl,xvl)) = thetaandrxvl
                                   val conc = state.st_obj
                                   val optsubst = if (state.st_thearg.applylemmaargp) Some(state.st_thearg.applylemmainst) else None
                                   val (sigma2,extrasubst) =
                                     primr_rw_app(right,theta,rvl,xvl,optsubst,conc.tlseq_env,state.st_allvars,state.st_devinfo)
                                   val prm = Tlseq(conc.tlseq_env,sigma2)
                                   state.setSt_obj(prm).setSt_thearg(ApplyLemmaarg(None,name,Seq.null_seq,extrasubst,false))
	}
      )
    val hash = left.rw_hash_string_ext
    primr_set_hash(hash)(rule)
   }

   /**
    * rewrite ( a,b ) = (c,d) into a=c, b=d. 
    */
   def primr_expandtuple: Primtlrule[Tlseq, Tlseq, (Instlist, (List[Xov], List[Xov]))] = {
     val rule: Primtlrule[Tlseq, Tlseq, InstandRXvl] = primr_mk_state("expand tuple",
       (state: Tlstate[Tlseq]) => {
         //check that the rule is applicable
         val e = state.st_obj.tlseq_expr
         // The rule applies only to an equation whose two sides are both tuple-constructor
         // applications.
         if(! e.eqp) fail
         val left = e.term1
         val right = e.term2
         if(!(left.app && left.fct.opp && left.fct.rawop.tupconstropp &&
           right.app && right.fct.opp && right.fct.rawop.tupconstropp)) fail
         (Instlist(Map(),Map()),(Nil,Nil))
       },(state: Tlstate[Tlseq], emptyinstandvs: InstandRXvl) => {
         val tlseq = state.st_obj
         val e = tlseq.tlseq_expr
         // Equates the components pairwise: (a,b) = (c,d) becomes a = c ∧ b = d.
         val coneq = mk_con_equation(e.term1.termlist,e.term2.termlist)
         val prm = Tlseq(tlseq.tlseq_env, coneq)
         state.setSt_obj(prm).setSt_thearg(ApplyLemmaarg(None,"",Seq.null_seq,emptyinstandvs._1,false))
       })
     rule
   }

   def primr_rw_both(name:String,left:Expr,right:Expr):Primtlrule[Tlseq,Tlseq,InstandRXvl] = {
     val rule = primr_mk_state(name,
                               (state:Tlstate[Tlseq]) =>
                                 if(state.st_weakenp == 1)
                                   acmatch_expr_ext(state.st_obj.tlseq_expr,left,Simpllist.null_acilist)
                               else
                                 if(state.st_weakenp == 0)
                                   acmatch_expr_ext(state.st_obj.tlseq_expr,right,Simpllist.null_acilist)
                               else
                                 fail,
                               (state:Tlstate[Tlseq],thetaandrxvl:InstandRXvl) =>
                                 {
                                   val (theta,(rvl,xvl)) = thetaandrxvl
                                   val conc = state.st_obj
                                   val optsubst = if (state.st_thearg.applylemmaargp) Some(state.st_thearg.applylemmainst) else None
                                   // Direction 1 rewrites left to right and direction 0 right to
                                   // left; the matching step above must use the opposite side for
                                   // the same value.
                                   val expr = if(state.st_weakenp == 1) right
                                   else
                                     if(state.st_weakenp == 0) left
                                   else
                                     fail
                                   val (sigma2,restsubst) =
                                     primr_rw_app(expr,theta,rvl,xvl,optsubst,conc.tlseq_env,state.st_allvars,state.st_devinfo)
                                   val prm = Tlseq(conc.tlseq_env,sigma2)
                                   state.setSt_obj(prm).setSt_thearg(ApplyLemmaarg(None,name,Seq.null_seq,restsubst,false))
	}
      )
    val hash = left.rw_hash_string_ext
    primr_set_hash(hash)(rule)
   }

   
  //ctxt rewriting
  def primr_pctxtrw(name:String,vs:List[Xov],left:Expr,right:Expr,paramfun:Paramfun):
     Primtlrule[Tlseq,Tlseq,LTLMT] = {
       // Only the variables in vs become schematic; all other variables must match literally.
       val mleft = left.mvtize_selected(vs)
       val mright = right.mvtize_selected(vs)
       primr_pmrw(name,mleft,mright,paramfun)
   }

  def primr_ctxtrw(name:String,vs: List[Xov],left:Expr,right:Expr):
    Primtlrule[Tlseq,Tlseq,LTLMT] =
    primr_pctxtrw(name,vs,left,right,sparam_default)

  def r_ctxtrw(name:String,vs:List[Xov],left:Expr,right:Expr):Tlrule[Tlseq,Tlseq] = 
    primrule_to_rule(primr_ctxtrw(name,vs,left,right))
}
