/*
 * Builds proof rules and strategies for temporal-logic sequents whose expression is a program
 * formula with a let* or let block. Lemma strategies project a goal down into the let body, or
 * into the i-th initial term, under an environment derived from the declarations, and then lift
 * the rewritten result back into the let. Rewrite rules come from pattern equivalences passed to
 * primr_mlem or primr_pmlem; each is wrapped in a Tlrule that runs the match test eagerly and
 * defers the rewrite to a thunk, and a matching *_fun method runs test and rewrite directly. The
 * parameter functions at the end compute the pattern values these rules need: the lemma
 * environment, and the renamed variables and conjuncts used when a let is unfolded.
 */
package kiv.tl

import kiv.expr.{DeltaEpsilon, Expr, FormulaFct, FormulaPattern, PExpr, Vars, Xov}
import kiv.mvmatch.{Mv, PatExpr, PatPair, PatProg, PatVdl, PatVl}
import kiv.prog.{Itllet, Let, Prog, Skip, Vardecl, Vdecl}
import kiv.signature.{DefNewSig, GlobalSig, MVentry}
import kiv.util.{Basicfuns, Hashval, ListFct, Primitive}
import kiv.util.ScalaExtensions._

import scala.collection.mutable.HashMap
import kiv.prog.ProgConstrs.mkvardecl
import kiv.expr.ExprConstrs.{mkdprime, mkprime, mkvarprogexpr}
import kiv.parser.Parse.parse_patexpr
import kiv.parser.Parse.parse_patprog
import kiv.tl.Genrule.{primr_strengthenp, primr_weakenp, r_make, r_set_hash, r_set_name, r_test}
import kiv.tl.OperatorFct.{primr_mlem, primr_pmlem, r_seq2}
import kiv.tl.Param.{mksparam, mksparam_app, mksparam_state_app, mksparam_tst, sparam_and, sparam_quant}
import kiv.tl.StrategyFct.{Strategy_fold, mkstratfun_fold, prims_dnf, prims_path_prefix, prims_to_sfun, primsubplem, s_abort, s_apply, s_or2, s_path_prefix, s_try2, sfun_abort, sfun_or2, sfun_try2}
import kiv.printer.Prettyprint.lformat

/**
 * Holds only immutable values and pure builders. Each Tlrule wrapper calls primr_testfunc before
 * it returns anything, so a failed match throws Basicfuns.fail and never yields an option list.
 */
object TLLet {
  /**
   * Primitive lemma strategy for let*. If $Env0 -> [: $vl2 | $alpha1] always implies the same with
   * $alpha2, then the let* over $alpha1 can be replaced by the let* over $alpha2 under $Env. $Env0
   * is not matched; sparam_exc_itllet_lem computes it from $Env and $vdl.
   */
  val excprg_itllet_lem0 =
    prims_dnf(	 primsubplem("lem lem",
					     parse_patexpr("""   \A \G (($Env0 -> [: $vl2 | $alpha1]) -> ($Env0 -> [: $vl2 | $alpha2]))
              -> (   ($Env -> [: $vl2 | let* $vdl in $alpha1])
                  -> ($Env -> [: $vl2 | let* $vdl in $alpha2]) )"""),				   
				       sparam_exc_itllet_lem (GlobalSig.envmv, GlobalSig.vdlmv, GlobalSig.env0mv)))

  /**
   * Turns a rule for the let* body into a rule for the whole let* formula. Its down function
   * yields the body subgoal and a match table, the rule runs there, and each chosen option is
   * lifted back with the same table.
   */
  val excprg_itllet_lem = new Strategy(Hashval.hashval_vl_itllet,
		(rule: Tlrule[Tlseq, Tlseq]) =>
			r_make("", 
			       (state: Tlstate[Tlseq]) =>
					 {
					   // The match table mt from the down step must reach prims_upfun together
					   // with the original state, because the up step rebuilds the let* from both.
					   val (downstate, mt) = excprg_itllet_lem0.prims_downfun(state)
					   val opts = rule.r_func(downstate)
					   // An inner rule with no options makes the whole strategy fail, so it never
					   // yields an empty choice list.
					   if (opts.isEmpty) throw Basicfuns.fail
					   opts.map((opt: (String, () => Tlstate[Tlseq])) =>
						   (opt._1,
						    () =>
							    {
							      // The inner rule's application is forced only when this option
							      // is chosen. The lift back into the let* happens right after it,
							      // inside the same thunk.
							      val rulestate = opt._2()
							      excprg_itllet_lem0.prims_upfun(state, mt, rulestate)					      
							    }))
					 },
				       Hashval.hashval_vl_itllet))

  /**
   * State-function form of excprg_itllet_lem: down, then ruf on the body subgoal, then up. There
   * are no option lists; a failure in any step propagates as an exception.
   */
  def excprg_itllet_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) =>
      {
	val (downstate, mt) = excprg_itllet_lem0.prims_downfun(state)
	val rulestate = ruf(downstate)
	val upstate = excprg_itllet_lem0.prims_upfun(state, mt, rulestate)
	upstate
      }

  // Context variants of the let* lemma, applied under the path prefix List(1) rather than at the
  // top of the goal.
  val excprg_itllet_ctxtlem = s_path_prefix(List(1), excprg_itllet_lem)
  val excprg_itllet_ctxtprimlem = prims_path_prefix(List(1), excprg_itllet_lem0)

  // The prefixed primitive strategy is built once per call, before any state is seen, and is
  // shared by every application of the returned function.
  def excprg_itllet_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
  {
    val pstrat = prims_path_prefix(List(1), excprg_itllet_lem0)
    (state: Tlstate[Tlseq]) =>
      {
	val (downstate, mt) = pstrat.prims_downfun(state)
	val rulestate = ruf(downstate)
	val upstate = pstrat.prims_upfun(state, mt, rulestate)
	upstate
      }
  }

  // Rebuilds the let* after a rule has rewritten the i-th initial term. It forces appf, takes the
  // expression of the resulting sequent as the new term, and writes vari := term back through
  // Basicfuns.set with the same i the test used to read inits(i - 1). The body prog.prog, the
  // variable list a_vl and the original env are kept. Example: vdl = [x = a + 0, y = b], i = 1,
  // and the subrule yields a, giving let* x = a, y = b in the unchanged body.
  def excprg_itllet_lem_tau_app(appf: () => Tlstate[Tlseq],
				i: Int,
				env: Expr,
				a_vl: List[Xov],
				prg: PExpr,
				vdcl: Vdecl): Tlstate[Tlseq] =
  {
    val pstate = appf()
    val out = pstate.st_obj
    val pxpr = mkvarprogexpr(a_vl, Itllet(Basicfuns.set(i, mkvardecl(vdcl.vari, out.tlseq_expr), prg.vdl), prg.prog))
    val prm = Tlseq(env, pxpr)
    // setSt_obj swaps only the object, so any other data the subrule left in pstate stays in the
    // result.
    pstate.setSt_obj(prm)
  }

  // Same rebuild as excprg_itllet_lem_tau_app, but it takes a state that has already been
  // rewritten instead of a thunk. The up function of primstrat_itllet_tau_i uses it.
  def excprg_itllet_lem_tau_app_fun(pstate:Tlstate[Tlseq],i: Int, env: Expr, a_vl: List[Xov], prg: PExpr, vdcl: Vdecl):Tlstate[Tlseq]=
  {
    val out = pstate.st_obj
    val pxpr = mkvarprogexpr(a_vl, Itllet(Basicfuns.set(i, mkvardecl(vdcl.vari, out.tlseq_expr), prg.vdl), prg.prog))
    val prm = Tlseq(env, pxpr)
    pstate.setSt_obj(prm)
  }

  // Test for the i-th initial-term lemma. It requires a let* program formula, a position 1 <= i <=
  // number of declarations, and a plain vardecl at that position. It then runs subrule_f on the
  // sequent env |- tau, where tau is that declaration's term, and maps each option to a thunk that
  // rebuilds the let*.
  def excprg_itllet_lem_tau_tst(name: String,
				i: Int,
				subrule_f: Tlrule[Tlseq, Tlseq],
				state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] =
  {
    val conc = state.st_obj
    val env = conc.tlseq_env
    val xpr = conc.tlseq_expr
    
    if (!xpr.vlitlletp) throw Basicfuns.fail
    val prg = xpr.prog
    val a_vl = xpr.vl
    
    val inits = prg.vdl
    // Positions are 1-based. With two declarations, i = 0 or i = 3 fails here before any indexing.
    if (!(i >= 1 && inits.length >= i)) throw Basicfuns.fail
    val vdcl = inits(i - 1)
    
    // Only a declaration that passes vardeclp supplies a term through termAsExpr here; any other
    // kind fails.
    if (!vdcl.vardeclp) throw Basicfuns.fail
    val tau = vdcl.termAsExpr
    val subconc = Tlseq(env, tau)
    
    val opts = r_test(subrule_f, state.setSt_obj(subconc))
    opts.map((opt: (String, () => Tlstate[Tlseq])) =>
	      {
		// Options without a name take the strategy's own name, so every choice shown carries a
		// label.
		val optname = if (opt._1 == "") name else opt._1
		(optname, 
		 () => excprg_itllet_lem_tau_app(opt._2, i, env, a_vl, prg, vdcl))
	      })
  }

  // Primitive form of the i-th initial-term step. The down function performs the same checks as
  // excprg_itllet_lem_tau_tst and returns the term subgoal with a fresh, empty match table. The up
  // function re-reads declaration i from oldstate without checking again, because it relies on
  // oldstate being the state the down function already accepted.
  def primstrat_itllet_tau_i(i:Int):Primstrategy[Tlseq,Tlseq]=
    new Primstrategy[Tlseq, Tlseq](Hashval.hashval_vl_itllet,
    (state:Tlstate[Tlseq])=>
      {
	val conc = state.st_obj
	val env = conc.tlseq_env
	var xpr = conc.tlseq_expr
	if (!xpr.vlitlletp) throw Basicfuns.fail;
	val prg = xpr.prog
	val inits = prg.vdl
	if (!(i >= 1 && inits.length >= i)) throw Basicfuns.fail
	val vdcl = inits(i - 1)
	if (!vdcl.vardeclp) throw Basicfuns.fail
	val tau = vdcl.termAsExpr
	val subconc = Tlseq(env, tau)
	(state.setSt_obj(subconc),Mv.newMVMatch)
      },
    (oldstate:Tlstate[Tlseq], mt : HashMap[MVentry, Any], state : Tlstate[Tlseq])=>
      {
	val conc = oldstate.st_obj
	val env = conc.tlseq_env
	var xpr = conc.tlseq_expr
	val prg = xpr.prog
	val a_vl = xpr.vl
	val inits = prg.vdl
	val vdcl = inits(i - 1)
	excprg_itllet_lem_tau_app_fun(state, i, env, a_vl, prg, vdcl)
      })


  
  // Wraps the test in a Strategy whose rule name includes i, so each position gets its own label.
  def excprg_itllet_lem_tau_i(i:Int) = {
    val name = lformat("let* lem tau ~A", i)
    new Strategy(Hashval.hashval_vl_itllet,
		 (subrule_f: Tlrule[Tlseq, Tlseq])  =>
			 r_make(name, 
				(state: Tlstate[Tlseq]) => excprg_itllet_lem_tau_tst(name, i, subrule_f, state),
				Hashval.hashval_vl_itllet))
		
  }
  
  // State-function form of the i-th initial-term step, produced from the primitive strategy by
  // prims_to_sfun.
  def excprg_itllet_lem_tau_i_fun(i:Int)  =prims_to_sfun(primstrat_itllet_tau_i(i))

  // Context variant: the step is applied under a path built from i through ListFct.dec, so each
  // declaration position has its own path.
  def excprg_itllet_ctxtlem_tau_i(i:Int) =
    s_path_prefix(List(0, 0, ListFct.dec(i), 1), excprg_itllet_lem_tau_i(i))

  def excprg_itllet_ctxtlem_tau_i_fun(i:Int)  = 
    prims_to_sfun(prims_path_prefix(List(0, 0, ListFct.dec(i), 1), primstrat_itllet_tau_i(i)))

  // Tries the i-th initialisation of the let* for every i, one after the other
  val excprg_itllet_lem_tau =
    // The position list is computed from the current goal. A let* with three declarations gives
    // List(1, 2, 3). An empty declaration list gives Nil, which leaves only s_abort.
    Strategy_fold[Tlseq, Tlseq](Hashval.hashval_vl_itllet,
		  (state: Tlstate[Tlseq]) =>
		    {
		      val left = state.st_obj.tlseq_expr
		      if (!left.vlitlletp) throw Basicfuns.fail
		      // List.range excludes its upper bound, hence the + 1.
		      List.range(1, left.prog.vdl.length + 1)
		    },
		  excprg_itllet_lem_tau_i,
		  s_or2,
		  s_abort)

  // Same fold as excprg_itllet_lem_tau, but over the context variant of each position.
  val excprg_itllet_ctxtlem_tau =
    Strategy_fold[Tlseq, Tlseq](Hashval.hashval_vl_itllet,
		  (state: Tlstate[Tlseq]) =>
		    {
		      val left = state.st_obj.tlseq_expr
		      if (!left.vlitlletp) throw Basicfuns.fail
		      List.range(1, left.prog.vdl.length + 1)
		    },
		  excprg_itllet_ctxtlem_tau_i,
		  s_or2,
		  s_abort)

  // State-function form of the context fold, combined with sfun_or2 and sfun_abort and then
  // applied to ruf.
  def excprg_itllet_ctxtlem_tau_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = 
    mkstratfun_fold[Tlseq, Tlseq]((state: Tlstate[Tlseq]) =>
		      {
			val left = state.st_obj.tlseq_expr
			if (!left.vlitlletp) throw Basicfuns.fail
			List.range(1, left.prog.vdl.length + 1)
		      },
					excprg_itllet_ctxtlem_tau_i_fun,
					sfun_or2, 
					sfun_abort)(ruf)

  // Applies the rule to every initialisation of the let* that it fits
  val excprg_itllet_traverse_tau =
    // Differs from excprg_itllet_lem_tau only in combining the positions with s_try2 instead of
    // s_or2.
    Strategy_fold[Tlseq, Tlseq](Hashval.hashval_vl_itllet,
		  (state: Tlstate[Tlseq]) =>
		    {
		      val left = state.st_obj.tlseq_expr
		      if (!left.vlitlletp) throw Basicfuns.fail
		      List.range(1, left.prog.vdl.length + 1)
		    },
		  excprg_itllet_lem_tau_i,
		  s_try2,
		  s_abort)

  // State-function form of the traverse fold, built from excprg_itllet_lem_tau_i_fun with
  // sfun_try2.
  def excprg_itllet_traverse_tau_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    mkstratfun_fold[Tlseq, Tlseq]((state: Tlstate[Tlseq]) =>
		      {
			val left = state.st_obj.tlseq_expr
			if (!left.vlitlletp) throw Basicfuns.fail
			List.range(1, left.prog.vdl.length + 1)
		      },
					excprg_itllet_lem_tau_i_fun,
					sfun_try2, 
					sfun_abort)(ruf)

  // Pattern rule that splits a let* whose body is a disjunction [PL $Phi1 or $Phi2] into two let*
  // formulas joined by or.
  val excprg_itllet_dis0 =
    primr_mlem("let* dis",
			parse_patexpr("""    [: $vl2 | let* $vdl in [PL $Phi1 or $Phi2]]
                      <-> [: $vl2 | let* $vdl in [PL $Phi1]] or [: $vl2 | let* $vdl in [PL $Phi2]]"""))

  // Single-option wrapper: the test runs now and its result rulearg is captured; the rewrite waits
  // in the thunk.
  val excprg_itllet_dis =  new Tlrule(excprg_itllet_dis0.primr_hash, excprg_itllet_dis0.primr_name,
				      (state:Tlstate[Tlseq])=> 
				       {
					 val rulearg = excprg_itllet_dis0.primr_testfunc(state)
					 val st = () => excprg_itllet_dis0.primr_appfunc(state, rulearg)
					 List((excprg_itllet_dis0.primr_name, st))
				       })

  // Direct form: matches and rewrites immediately and returns the rewritten state.
  def excprg_itllet_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_itllet_dis0.primr_testfunc(state)
    val rulestate = excprg_itllet_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Unfolds a let* into $Exc applied to an existentially quantified conjunction of the
  // fresh-variable equations $tau, the renamed body $beta over $vl1, and \G $tau1. All of these
  // come from param_exc_vl_anylet_app with dis = true; Skip is passed as the forbidden program.
  val excprg_itllet0_dnf = 
    primr_pmlem("let*",
			 parse_patexpr("""    [: $vl2 | let* $vdl in $alpha]
                                               <-> $Exc(ex $vl. $tau and [: $vl1 | $beta] and \G $tau1)"""),
			  sparam_exc_vl_anylet(true, GlobalSig.vdlmv, GlobalSig.vl2mv,
					       Skip, GlobalSig.alphamv, GlobalSig.Excmv, 
					       GlobalSig.vlmv, GlobalSig.taumv, GlobalSig.vl1mv,
					       GlobalSig.betamv, GlobalSig.tau1mv))

  // Same unfolding as excprg_itllet0_dnf, but with dis = false passed on to
  // DeltaEpsilon.deltaEpsilonWrap.
  val excprg_itllet0_cnf = 
    primr_pmlem("let*",
			 parse_patexpr("""    [: $vl2 | let* $vdl in $alpha]
                                               <-> $Exc(ex $vl. $tau and [: $vl1 | $beta] and \G $tau1)"""),
			  sparam_exc_vl_anylet(false, GlobalSig.vdlmv, GlobalSig.vl2mv,
					       Skip, GlobalSig.alphamv, GlobalSig.Excmv, 
					       GlobalSig.vlmv, GlobalSig.taumv, GlobalSig.vl1mv,
					       GlobalSig.betamv, GlobalSig.tau1mv))

  
  // Single-option wrapper for the dis = false unfolding.
  val excprg_itllet_cnf =
    new Tlrule(excprg_itllet0_cnf.primr_hash, excprg_itllet0_cnf.primr_name,
	       (state:Tlstate[Tlseq])=>
		{
		  val rulearg = excprg_itllet0_cnf.primr_testfunc(state)
		  val st = () => excprg_itllet0_cnf.primr_appfunc(state, rulearg)
		  List((excprg_itllet0_cnf.primr_name, st))
		})

 
  // Single-option wrapper for the dis = true unfolding.
  val excprg_itllet_dnf =
    new Tlrule(excprg_itllet0_dnf.primr_hash, excprg_itllet0_dnf.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_itllet0_dnf.primr_testfunc(state)
		  val st = () => excprg_itllet0_dnf.primr_appfunc(state, rulearg)
		  List((excprg_itllet0_dnf.primr_name, st))
		})

  // Direct form of the dis = true unfolding.
  def excprg_itllet_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_itllet0_dnf.primr_testfunc(state)
    val rulestate = excprg_itllet0_dnf.primr_appfunc(state, rulearg)
    rulestate
  }

  // Direct form of the dis = false unfolding.
  def excprg_itllet_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_itllet0_cnf.primr_testfunc(state)
    val rulestate = excprg_itllet0_cnf.primr_appfunc(state, rulearg)
    rulestate
  }

  // The quantified variables and tau must not mention the local variables of the let*
  def excprg_itllet_live_tst(in: (List[Vdecl], (List[Xov], Expr))): Boolean =
  {
    val (vds, (vls, tau)) = in
    val locs = vds.map(_.vari)
    Primitive.disjoint_eq(Primitive.detunion_eq(vls, tau.vars), locs)
  }
    
  // Weakening rule that moves an existential "eventually $tau" out of a let* body. Two parameters
  // are combined with sparam_and: excprg_itllet_live_tst is checked on ($vdl, ($vl, $tau)), and
  // sparam_quant derives $vl0, $tau0 and $phi0 from $vl, (\F $tau) and $phi, with the let* around
  // abort passed as the extra pattern.
  val excprg_itllet_live0 = 
    primr_weakenp(primr_pmlem("let* live",
				       parse_patexpr("""
                [: $vl2 | let* $vdl in [PL ex $vl. \F $tau and $phi]]
              -> ex $vl0. \F $tau0 and [: $vl2 | let* $vdl in [PL $phi0]]"""),
				    sparam_and(mksparam_tst(PatPair.toPatPair((GlobalSig.vdlmv,
									      new PatPair(GlobalSig.vlmv, 
											  GlobalSig.taumv))), 
							    excprg_itllet_live_tst _),
					       sparam_quant(GlobalSig.vlmv, 
							    parse_patexpr("""(\F $tau) and $phi"""),
							    parse_patexpr("""[: $vl2 | let* $vdl in abort]"""),
							    GlobalSig.vl0mv, parse_patexpr("""(\F $tau0) and $phi0""")))))

  // Single-option wrapper for the let* live rule.
  val excprg_itllet_live = 
    new Tlrule(excprg_itllet_live0.primr_hash, excprg_itllet_live0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_itllet_live0.primr_testfunc(state)
		  val st = () => excprg_itllet_live0.primr_appfunc(state, rulearg)
		  List((excprg_itllet_live0.primr_name, st))		  
		})
     
  // Strengthening rule, dual to excprg_itllet_live0. A universal "eventually $tau implies $phi"
  // under the let* follows from the same statement outside, with the same variable test and
  // quantifier parameter.
  val excprg_itllet_safe0 =
    primr_strengthenp(primr_pmlem("let* safe",
				  parse_patexpr("""   (all $vl0. \F $tau0 -> [: $vl2 | let* $vdl in [PL $phi0]])
        -> [: $vl2 | let* $vdl in [PL all $vl. \F $tau -> $phi]]"""),

				   sparam_and(mksparam_tst(PatPair.toPatPair((GlobalSig.vdlmv, 
									     new PatPair(GlobalSig.vlmv, 
											 GlobalSig.taumv))), 
							  excprg_itllet_live_tst _),
					      sparam_quant(GlobalSig.vlmv, 
							   parse_patexpr("""(\F $tau) and $phi"""), 
							   parse_patexpr("""[: $vl2 | let* $vdl in abort]"""),
							   GlobalSig.vl0mv, 
							   parse_patexpr("""(\F $tau0) and $phi0""")))))

  // Single-option wrapper for the let* safe rule.
  val excprg_itllet_safe = 
    new Tlrule(excprg_itllet_safe0.primr_hash, excprg_itllet_safe0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_itllet_safe0.primr_testfunc(state)
		  val st = () => excprg_itllet_safe0.primr_appfunc(state, rulearg)
		  List((excprg_itllet_safe0.primr_name, st))		  
		})
				     
  // A let* whose body is [PL false] is equivalent to false.
  val excprg_itllet_false0 =
    primr_mlem("let* false",    
	       parse_patexpr("[: $vl2 | let* $vdl in [PL false]] <-> false"))

  // Single-option wrapper for let* false.
  val excprg_itllet_false =
    new Tlrule(excprg_itllet_false0.primr_hash, excprg_itllet_false0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_itllet_false0.primr_testfunc(state)
		  val st = () => excprg_itllet_false0.primr_appfunc(state, rulearg)
		  List((excprg_itllet_false0.primr_name, st))		  
		})

  // Direct form of let* false.
  def excprg_itllet_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_itllet_false0.primr_testfunc(state)
    val rulestate = excprg_itllet_false0.primr_appfunc(state, rulearg)
    rulestate
  }


  // True only when the program's declaration list is empty.
  def excprg_vdl_empty_tst(in : Prog) =
    in.vdl.isEmpty

  // Match-time test parameter that fails unless the program bound to mvlet has no declarations.
  def excprg_vdl_empty_sparam(mvlet:kiv.mvmatch.PatProg) =
    mksparam_tst(mvlet, excprg_vdl_empty_tst _)
  
  // A let* with no declarations is replaced by its body. The test is checked on the pattern let*
  // $vdl in $alpha0.
  val excprg_itllet_empty0 =
    primr_pmlem("let* empty",
			 parse_patexpr("[: $vl2 | let* $vdl in $alpha] <-> [: $vl2 | $alpha]"),
			 excprg_vdl_empty_sparam(parse_patprog("let* $vdl in $alpha0")))

  // Single-option wrapper for let* empty.
  val excprg_itllet_empty =
    new Tlrule(excprg_itllet_empty0.primr_hash, excprg_itllet_empty0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_itllet_empty0.primr_testfunc(state)
		  val st = () => excprg_itllet_empty0.primr_appfunc(state, rulearg)
		  List((excprg_itllet_empty0.primr_name, st))		  
		})

  // Direct form of let* empty.
  def excprg_itllet_empty_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_itllet_empty0.primr_testfunc(state)
    val rulestate = excprg_itllet_empty0.primr_appfunc(state, rulearg)
    rulestate
  }


  // Merges nested declaration lists. Outer declarations whose variable is declared again in the
  // inner list are dropped, and the inner list is appended. Example: [x = 1, y = 2] and [y = 3]
  // give [x = 1, y = 3].
  def excprg_itllet_contract_app(vdcls1:List[Vdecl],vdcls2:List[Vdecl]): List[Vdecl] =
    {
      val vdcls2_vs = vdcls2.map(_.vari)
      val vdcls = vdcls1.filterNot((vdcl: Vdecl) => vdcls2_vs.contains(vdcl.vari))
      vdcls ::: vdcls2
    }
    
  // Fails when any free variable of an inner initial term is an outer declared variable;
  // declarations that pass rvardeclp have no term and are skipped. Example: outer [x = 1] and
  // inner [y = x] fail. On success it returns the merge as a thunk.
  def excprg_itllet_contract_tst(in : (List[Vdecl], List[Vdecl])): () => List[Vdecl] = {
    val (vdcls1, vdcls2) = in
    val vdcls1_vs = vdcls1.map(_.vari)
    val inits2_vs = Primitive.FlatMap((_:Expr).free, vdcls2.filterNot(_.rvardeclp).map(_.termAsExpr))
    if (!Primitive.disjoint_eq(vdcls1_vs, inits2_vs)) throw Basicfuns.fail
    ()=>excprg_itllet_contract_app(vdcls1,vdcls2)
  }
  
  // Rewrites let* $vdl1 in let* $vdl2 into a single let* whose list $vdl0 is computed by
  // excprg_itllet_contract_tst from the two matched lists.
  val excprg_itllet_contract0 =
    primr_pmlem("let* contract",
			 parse_patexpr("[: $vl2 | let* $vdl1 in let* $vdl2 in $alpha] <-> [: $vl2 | let* $vdl0 in $alpha]"),
			 
				 mksparam(PatPair.toPatPair((GlobalSig.vdl1mv, 
							     GlobalSig.vdl2mv)),
				 GlobalSig.vdl0mv,excprg_itllet_contract_tst _))

  // Single-option wrapper for let* contract.
  val excprg_itllet_contract =
    new Tlrule(excprg_itllet_contract0.primr_hash, excprg_itllet_contract0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_itllet_contract0.primr_testfunc(state)
		  val st = () => excprg_itllet_contract0.primr_appfunc(state, rulearg)
		  List((excprg_itllet_contract0.primr_name, st))		  
		})

  // Direct form of let* contract.
  def excprg_itllet_contract_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_itllet_contract0.primr_testfunc(state)
    val rulestate = excprg_itllet_contract0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Runs the propositional simplifier on every let* initial term it fits, through
  // excprg_itllet_traverse_tau, then sets the rule's hash and name.
  val excprg_itllet_simp_tau =
    r_set_name("let* simp tau",
	       r_set_hash(Hashval.hashval_vl_itllet,
			  s_apply(excprg_itllet_traverse_tau,
				  PropSimp.prop_simplifier_ext)))

  // Direct form: the traverse fold applied to the state-function simplifier.
  def excprg_itllet_simp_tau_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    excprg_itllet_traverse_tau_fun(PropSimp.prop_simplifier_ext_fun)(state)

  // True for a declaration that is not an rvardecl and whose term is not a single static variable
  // (statxovp).
  def excprg_complex_vardeclp(vdcl:Vdecl) = 
    (!vdcl.rvardeclp) && (!vdcl.termAsExpr.statxovp)

  // For a non-rvardecl declaration, sets its term to the value paired with its variable in m,
  // found by ListFct.assocsnd. An rvardecl throws in the first branch, and vdcl itself is the
  // alternative passed to Basicfuns.orl.
  def excprg_vardecl_subst_term(vdcl:Vdecl,m:List[(Xov,Expr)]): Vdecl = 
    Basicfuns.orl( 
		   if (vdcl.rvardeclp) throw Basicfuns.fail
		   else 
		   {
		     val y = vdcl.vari
		     mkvardecl(vdcl.vari, ListFct.assocsnd(y, m))
		   },
		   vdcl)

  // Moves a conjunct $tau out of a let* body. The test accepts only a $tau that is tl_staticp and
  // is not literally true.
  val excprg_itllet_const0 =
    primr_pmlem("let* const",
			 parse_patexpr("""    [: $vl2 | let* $vdl in [PL $tau and $phi]]
             <-> $tau and [: $vl2 | let* $vdl in [PL $phi]] """),
			 mksparam_tst(GlobalSig.taumv, 
				      (phi:Expr) => (!phi.truep && phi.tl_staticp)))

  // Single-option wrapper for let* const.
  val excprg_itllet_const =
    new Tlrule(excprg_itllet_const0.primr_hash, excprg_itllet_const0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_itllet_const0.primr_testfunc(state)
		  val st = () => excprg_itllet_const0.primr_appfunc(state, rulearg)
		  List((excprg_itllet_const0.primr_name, st))		  
		})

  // Direct form of let* const.
  def excprg_itllet_const_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_itllet_const0.primr_testfunc(state)
    val rulestate = excprg_itllet_const0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Applies live_f to the let* body through excprg_itllet_lem, then the let* live rule, in
  // sequence via r_seq2. Only live_f enters the composed rule.
  def excprg_itllet_extract_live(live_f:Tlrule[Tlseq, Tlseq] , safe_f:Tlrule[Tlseq, Tlseq]) 
  = r_set_name("let* extract live",
	       r_seq2(s_apply(excprg_itllet_lem,live_f),
		      excprg_itllet_live))

  // As excprg_itllet_extract_live, but the lemma is applied under the List(1) path prefix.
  def excprg_itllet_extract_live_ctxt(live_f:Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) 
  = r_set_name("let* extract live ctxt", 
	       r_seq2(s_apply(excprg_itllet_ctxtlem,live_f),
		      excprg_itllet_live))
  
  // Applies safe_f to the let* body through excprg_itllet_lem, then the let* safe rule.
  def excprg_itllet_extract_safe(live_f:Tlrule[Tlseq, Tlseq] , safe_f:Tlrule[Tlseq, Tlseq]) 
  = r_set_name("let* extract safe",
	       r_seq2(s_apply(excprg_itllet_lem,safe_f),
		      excprg_itllet_safe))
  
  // Context variant of excprg_itllet_extract_safe, using excprg_itllet_ctxtlem.
  def excprg_itllet_extract_safe_ctxt(live_f:Tlrule[Tlseq, Tlseq], safe_f : Tlrule[Tlseq, Tlseq]) 
  = r_set_name("let* extract safe ctxt",
	       r_seq2(s_apply(excprg_itllet_ctxtlem,safe_f),
		      excprg_itllet_safe))

  // Same lemma as excprg_itllet_lem0, for a plain let instead of let*; $Env0 is computed by the
  // same parameter.
  val excprg_let_lem0 =
    prims_dnf(	 primsubplem("lem lem",
					     parse_patexpr("""   \A \G (($Env0 -> [: $vl2 | $alpha1]) -> ($Env0 -> [: $vl2 | $alpha2]))
              -> (   ($Env -> [: $vl2 | let $vdl in $alpha1])
                  -> ($Env -> [: $vl2 | let $vdl in $alpha2]) )"""),				   
				       sparam_exc_itllet_lem (GlobalSig.envmv, GlobalSig.vdlmv, GlobalSig.env0mv)))

  // Mirror of excprg_itllet_lem for let: down into the body, run the rule, fail on no options,
  // lift each option back with the table from the down step.
  val excprg_let_lem = new Strategy(Hashval.hashval_vl_let,
		(rule: Tlrule[Tlseq, Tlseq]) =>
			r_make("", 
			       (state: Tlstate[Tlseq]) =>
					 {
					   val (downstate, mt) = excprg_let_lem0.prims_downfun(state)
					   val opts = rule.r_func(downstate)
					   if (opts.isEmpty) throw Basicfuns.fail
					   opts.map((opt: (String, () => Tlstate[Tlseq])) =>
						   (opt._1,
						    () =>
							    {
							      val rulestate = opt._2()
							      excprg_let_lem0.prims_upfun(state, mt, rulestate)
							    }))
					 },
				       Hashval.hashval_vl_let))

  // State-function form of the let lemma.
  def excprg_let_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) =>
      {
	val (downstate, mt) = excprg_let_lem0.prims_downfun(state)
	val rulestate = ruf(downstate)
	val upstate = excprg_let_lem0.prims_upfun(state, mt, rulestate)
	upstate
      }

  // Context variants of the let lemma under path prefix List(1).
  val excprg_let_ctxtlem = s_path_prefix(List(1), excprg_let_lem)
  val excprg_let_ctxtprimlem = prims_path_prefix(List(1), excprg_let_lem0)

  // The prefixed strategy is built once per call and reused for every state.
  def excprg_let_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
  {
    val pstrat = prims_path_prefix(List(1), excprg_let_lem0)
    (state: Tlstate[Tlseq]) =>
      {
	val (downstate, mt) = pstrat.prims_downfun(state)
	val rulestate = ruf(downstate)
	val upstate = pstrat.prims_upfun(state, mt, rulestate)
	upstate
      }
  }

  // Rebuilds a let (not a let*) with the i-th declaration's term replaced by the rewritten
  // expression; otherwise identical to excprg_itllet_lem_tau_app.
  def excprg_let_lem_tau_app(appf: () => Tlstate[Tlseq],
							 i: Int,
							 env: Expr,
							 a_vl: List[Xov],
							 prg: PExpr,
							 vdcl: Vdecl): Tlstate[Tlseq] =
  {
    val pstate = appf()
    val out = pstate.st_obj
    val pxpr = mkvarprogexpr(a_vl, Let(Basicfuns.set(i, mkvardecl(vdcl.vari, out.tlseq_expr), prg.vdl), prg.prog))
    val prm = Tlseq(env, pxpr)
    pstate.setSt_obj(prm)
  }

  // Let counterpart of excprg_itllet_lem_tau_app_fun, taking an already rewritten state.
  def excprg_let_lem_tau_app_fun(pstate:Tlstate[Tlseq],i: Int, env: Expr, a_vl: List[Xov], prg: PExpr, vdcl: Vdecl):Tlstate[Tlseq]=
  {
    val out = pstate.st_obj
    val pxpr = mkvarprogexpr(a_vl, Let(Basicfuns.set(i, mkvardecl(vdcl.vari, out.tlseq_expr), prg.vdl), prg.prog))
    val prm = Tlseq(env, pxpr)
    pstate.setSt_obj(prm)
  }
  
  // Let counterpart of excprg_itllet_lem_tau_tst. It requires vlletp, a 1-based position within
  // range and a vardecl there, and it names options without a label after the strategy.
  def excprg_let_lem_tau_tst(name: String,
							 i: Int,
							 subrule_f: Tlrule[Tlseq, Tlseq],
							 state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] =
  {
    val conc = state.st_obj
    val env = conc.tlseq_env
    val xpr = conc.tlseq_expr
    
    if (!xpr.vlletp) throw Basicfuns.fail
    val prg = xpr.prog
    val a_vl = xpr.vl
    
    val inits = prg.vdl
    if (!(i >= 1 && inits.length >= i)) throw Basicfuns.fail
    val vdcl = inits(i - 1);    
    if (!vdcl.vardeclp) throw Basicfuns.fail
    val tau = vdcl.termAsExpr
    val subconc = Tlseq(env, tau)
    
    val opts = r_test(subrule_f, state.setSt_obj(subconc))
    opts.map((opt: (String, () => Tlstate[Tlseq])) =>
	      {
		val optname = if (opt._1 == "") name else opt._1
		(optname, 
		 () => excprg_let_lem_tau_app(opt._2, i, env, a_vl, prg, vdcl))
	      })
  }

  // Primitive let step for position i. The down function checks and builds env |- tau with an
  // empty match table; the up function re-reads declaration i from oldstate without checks.
  def primstrat_let_tau_i(i:Int):Primstrategy[Tlseq,Tlseq]=
    new Primstrategy[Tlseq, Tlseq](Hashval.hashval_vl_let,
    (state:Tlstate[Tlseq])=>
      {
	val conc = state.st_obj
	val env = conc.tlseq_env
	var xpr = conc.tlseq_expr
	if (!xpr.vlletp) throw Basicfuns.fail;
	val prg = xpr.prog
	val inits = prg.vdl
	if (!(i >= 1 && inits.length >= i)) throw Basicfuns.fail
	val vdcl = inits(i - 1)
	if (!vdcl.vardeclp) throw Basicfuns.fail
	val tau = vdcl.termAsExpr
	val subconc = Tlseq(env, tau)
	(state.setSt_obj(subconc),Mv.newMVMatch)
      },
    (oldstate:Tlstate[Tlseq], mt : HashMap[MVentry, Any], state : Tlstate[Tlseq])=>
      {
	val conc = oldstate.st_obj
	val env = conc.tlseq_env
	var xpr = conc.tlseq_expr
	val prg = xpr.prog
	val a_vl = xpr.vl
	val inits = prg.vdl
	val vdcl = inits(i - 1)
	excprg_let_lem_tau_app_fun(state, i, env, a_vl, prg, vdcl)
      })
  
  // Strategy for let position i, with a name that includes i.
  def excprg_let_lem_tau_i(i: Int) = 
  {
	 val name = lformat("let lem tau ~A", i)
	 new Strategy(Hashval.hashval_vl_let,
		      (subrule_f: Tlrule[Tlseq, Tlseq])  => 
			      r_make(name, 
				     (state: Tlstate[Tlseq]) => 
					     excprg_let_lem_tau_tst(name, i, subrule_f, state),
				     Hashval.hashval_vl_let))
  }

  // State-function form of the let position-i step.
  def excprg_let_lem_tau_i_fun(i:Int)  =prims_to_sfun(primstrat_let_tau_i(i))
  
  // Context variant of the let position-i step under a path derived from i.
  def excprg_let_ctxtlem_tau_i(i: Int) =
          s_path_prefix(List(0, 0, ListFct.dec(i), 1),
					  excprg_let_lem_tau_i(i))

  def excprg_let_ctxtlem_tau_i_fun(i:Int)  = 
    prims_to_sfun(prims_path_prefix(List(0, 0, ListFct.dec(i), 1), primstrat_let_tau_i(i)))

  // Tries the i-th initialisation of the let for every i, one after the other
  val excprg_let_lem_tau =
    // Fold over positions 1..n of a let, combined with s_or2. A non-let goal fails while the list
    // is built.
    Strategy_fold[Tlseq, Tlseq](Hashval.hashval_vl_let,
		  (state: Tlstate[Tlseq]) =>
		    {
		      val left = state.st_obj.tlseq_expr
		      if (!left.vlletp) throw Basicfuns.fail
		      List.range(1, left.prog.vdl.length + 1)
		    },
		  excprg_let_lem_tau_i,
		  s_or2,
		  s_abort)

  // Same fold over the context variant of each let position.
  val excprg_let_ctxtlem_tau =
    Strategy_fold[Tlseq, Tlseq](Hashval.hashval_vl_let,
		  (state: Tlstate[Tlseq]) =>
		    {
		      val left = state.st_obj.tlseq_expr
		      if (!left.vlletp) throw Basicfuns.fail
		      List.range(1, left.prog.vdl.length + 1)
		    },
		  excprg_let_ctxtlem_tau_i,
		  s_or2,
		  s_abort)

  // State-function form of the context fold for let.
  def excprg_let_ctxtlem_tau_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    mkstratfun_fold[Tlseq, Tlseq]((state: Tlstate[Tlseq] ) => 
      {
	val left = state.st_obj.tlseq_expr
	if (!left.vlletp) throw Basicfuns.fail
	List.range(1, left.prog.vdl.length + 1)
      },
		    excprg_let_ctxtlem_tau_i_fun, 
		    sfun_or2, 
		    sfun_abort)(ruf)

  // Applies the rule to every initialisation of the let that it fits
  val excprg_let_traverse_tau =
    // Same as excprg_let_lem_tau except that positions are combined with s_try2.
    Strategy_fold[Tlseq, Tlseq](Hashval.hashval_vl_let,
		  (state: Tlstate[Tlseq]) =>
		    {
		      val left = state.st_obj.tlseq_expr
		      if (!left.vlletp) throw Basicfuns.fail
		      List.range(1, left.prog.vdl.length + 1)
		    },
		  excprg_let_lem_tau_i,
		  s_try2,
		  s_abort)

  // State-function form of the let traverse fold.
  def excprg_let_traverse_tau_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    mkstratfun_fold[Tlseq, Tlseq]((state: Tlstate[Tlseq]) =>
      {
	val left = state.st_obj.tlseq_expr
	if (!left.vlletp) throw Basicfuns.fail
	List.range(1, left.prog.vdl.length + 1)
      },
		    excprg_let_lem_tau_i_fun,
		    sfun_try2,
		    sfun_abort)(ruf)
  
  // Splits a let whose body is a disjunction into a disjunction of two lets.
  val excprg_let_dis0 = 
    primr_mlem("let dis",    
	       parse_patexpr("""    [: $vl2 | let $vdl in [PL $Phi1 or $Phi2]]
                      <-> [: $vl2 | let $vdl in [PL $Phi1]] or [: $vl2 | let $vdl in [PL $Phi2]]"""))

  // Single-option wrapper for let dis.
  val excprg_let_dis =  
    new Tlrule(excprg_let_dis0.primr_hash, excprg_let_dis0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_let_dis0.primr_testfunc(state)
		  val st = () => excprg_let_dis0.primr_appfunc(state, rulearg)
		  List((excprg_let_dis0.primr_name, st))		  
		})

  // Direct form of let dis.
  def excprg_let_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_let_dis0.primr_testfunc(state)
    val rulestate = excprg_let_dis0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Unfolds a let like excprg_itllet0_dnf, but the renamed body is preceded by skip. Only the dis
  // = true form is defined for let.
  val excprg_let0 =
    primr_pmlem("let",
			 parse_patexpr("""    [: $vl2 | let $vdl in $alpha]
                                               <-> $Exc(ex $vl. $tau and [: $vl1 | skip;$beta] and \G $tau1)"""),
			  sparam_exc_vl_anylet(true, GlobalSig.vdlmv, GlobalSig.vl2mv,
					       Skip, GlobalSig.alphamv, GlobalSig.Excmv, 
					       GlobalSig.vlmv, GlobalSig.taumv, GlobalSig.vl1mv,
					       GlobalSig.betamv, GlobalSig.tau1mv))

  // Single-option wrapper for the let unfolding.
  val excprg_let =
    new Tlrule(excprg_let0.primr_hash, excprg_let0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_let0.primr_testfunc(state)
		  val st = () => excprg_let0.primr_appfunc(state, rulearg)
		  List((excprg_let0.primr_name, st))		  
		})

  // Direct form of the let unfolding.
  def excprg_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_let0.primr_testfunc(state)
    val rulestate = excprg_let0.primr_appfunc(state, rulearg)
    rulestate
  }

  // A let equals the let* whose body is skip followed by the original body. The extract rules
  // below use this to reach the let* lemmas.
  val excprg_let_to_itllet0 =
    primr_mlem("let livesafe",
			parse_patexpr("""     [: $vl2 | let $vdl in $alpha]
                                                <-> [: $vl2 | let* $vdl in {skip; $alpha}]"""))

  // Single-option wrapper for the let-to-let* rewrite.
  val excprg_let_to_itllet =
    new Tlrule(excprg_let_to_itllet0.primr_hash, excprg_let_to_itllet0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_let_to_itllet0.primr_testfunc(state)
		  val st = () => excprg_let_to_itllet0.primr_appfunc(state, rulearg)
		  List((excprg_let_to_itllet0.primr_name, st))		  
		})

  // Direct form of the let-to-let* rewrite.
  def excprg_let_to_itllet_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_let_to_itllet0.primr_testfunc(state)
    val rulestate = excprg_let_to_itllet0.primr_appfunc(state, rulearg)
    rulestate
  }
				     
  // A let whose body is [PL false] is equivalent to false.
  val excprg_let_false0 =
    primr_mlem("let false",    
	       parse_patexpr("[: $vl2 | let $vdl in [PL false]] <-> false"))

  // Single-option wrapper for let false.
  val excprg_let_false =
    new Tlrule(excprg_let_false0.primr_hash, excprg_let_false0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_let_false0.primr_testfunc(state)
		  val st = () => excprg_let_false0.primr_appfunc(state, rulearg)
		  List((excprg_let_false0.primr_name, st))		  
		})

  // Direct form of let false.
  def excprg_let_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_let_false0.primr_testfunc(state)
    val rulestate = excprg_let_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  // A let with no declarations becomes skip followed by its body. The emptiness test is checked on
  // the pattern let $vdl in $alpha0.
  val excprg_let_empty0 =
    primr_pmlem("let empty",
			 parse_patexpr("[: $vl2 | let $vdl in $alpha] <-> [: $vl2 | skip;$alpha]"),
			 excprg_vdl_empty_sparam(parse_patprog("let $vdl in $alpha0")))

  // Single-option wrapper for let empty.
  val excprg_let_empty =
    new Tlrule(excprg_let_empty0.primr_hash, excprg_let_empty0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_let_empty0.primr_testfunc(state)
		  val st = () => excprg_let_empty0.primr_appfunc(state, rulearg)
		  List((excprg_let_empty0.primr_name, st))		  
		})

  // Direct form of let empty.
  def excprg_let_empty_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_let_empty0.primr_testfunc(state)
    val rulestate = excprg_let_empty0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Same merge as excprg_itllet_contract_app: outer declarations shadowed by inner ones are
  // dropped, and the inner list is appended.
  def excprg_itllet_let_contract_app(vdcls1:List[Vdecl],vdcls2:List[Vdecl]): List[Vdecl] =
    {
      val vdcls2_vs = vdcls2.map(_.vari)
      val vdcls = vdcls1.filterNot((vdcl: Vdecl) => vdcls2_vs.contains(vdcl.vari))
      vdcls ::: vdcls2
    }
    
  // Same disjointness test as excprg_itllet_contract_tst, used when the inner block is a let.
  def excprg_itllet_let_contract_tst(in : (List[Vdecl], List[Vdecl])): () => List[Vdecl] = {
    val (vdcls1, vdcls2) = in
    val vdcls1_vs = vdcls1.map(_.vari)
    val inits2_vs = Primitive.FlatMap((_:Expr).free, vdcls2.filterNot(_.rvardeclp).map(_.termAsExpr))
    if (!Primitive.disjoint_eq(vdcls1_vs, inits2_vs)) throw Basicfuns.fail
    ()=>excprg_itllet_let_contract_app(vdcls1,vdcls2)
  }
  
  // An outer let* around an inner let becomes a single let over the merged list $vdl0.
  val excprg_itllet_let_contract0 =
    primr_pmlem("let contract",
			 parse_patexpr("[: $vl2 | let* $vdl1 in let $vdl2 in $alpha] <-> [: $vl2 | let $vdl0 in $alpha]"),
			 
				 mksparam(PatPair.toPatPair((GlobalSig.vdl1mv, 
							     GlobalSig.vdl2mv)),
				 GlobalSig.vdl0mv,excprg_itllet_let_contract_tst _))

  // Single-option wrapper for let contract.
  val excprg_itllet_let_contract =
    new Tlrule(excprg_itllet_let_contract0.primr_hash, excprg_itllet_let_contract0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_itllet_let_contract0.primr_testfunc(state)
		  val st = () => excprg_itllet_let_contract0.primr_appfunc(state, rulearg)
		  List((excprg_itllet_let_contract0.primr_name, st))		  
		})

  // Direct form of let contract.
  def excprg_itllet_let_contract_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_itllet_let_contract0.primr_testfunc(state)
    val rulestate = excprg_itllet_let_contract0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Runs the propositional simplifier over each let initial term it fits, then sets the hash and
  // name.
  val excprg_let_simp_tau =
    r_set_name("let simp tau",
	       r_set_hash(Hashval.hashval_vl_let,
			  s_apply(excprg_let_traverse_tau,
				  PropSimp.prop_simplifier_ext)))

  // Direct form of the let simplification.
  def excprg_let_simp_tau_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    excprg_let_traverse_tau_fun(PropSimp.prop_simplifier_ext_fun)(state)

  // Let counterpart of let* const: pulls out a static conjunct that is not literally true.
  val excprg_let_const0 =
    primr_pmlem("let const",
			 parse_patexpr("""    [: $vl2 | let $vdl in [PL $tau and $phi]]
             <-> $tau and [: $vl2 | let $vdl in [PL $phi]] """),
			 mksparam_tst(GlobalSig.taumv, 
				      (phi:Expr) => (!phi.truep && phi.tl_staticp)))

  // Single-option wrapper for let const.
  val excprg_let_const =
    new Tlrule(excprg_let_const0.primr_hash, excprg_let_const0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_let_const0.primr_testfunc(state)
		  val st = () => excprg_let_const0.primr_appfunc(state, rulearg)
		  List((excprg_let_const0.primr_name, st))		  
		})

  // Direct form of let const.
  def excprg_let_const_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_let_const0.primr_testfunc(state)
    val rulestate = excprg_let_const0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Under last, any let formula is false; the rule is built with PropSimp.prop_primmlem_pre.
  val excprg_last_let0 =
    PropSimp.prop_primmlem_pre("last let",   
    parse_patexpr("""last -> ([: $vl2 | let $vdl in $alpha] <-> false)"""))

  // Single-option wrapper for last let.
  val excprg_last_let =
    new Tlrule(excprg_last_let0.primr_hash, excprg_last_let0.primr_name,
	       (state:Tlstate[Tlseq])=> 
		{
		  val rulearg = excprg_last_let0.primr_testfunc(state)
		  val st = () => excprg_last_let0.primr_appfunc(state, rulearg)
		  List((excprg_last_let0.primr_name, st))		  
		})

  // Direct form of last let.
  def excprg_last_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {
    val rulearg = excprg_last_let0.primr_testfunc(state)
    val rulestate = excprg_last_let0.primr_appfunc(state, rulearg)
    rulestate
  }

  // First rewrites the let into a let* with skip, then runs live_f through the let* lemma, then
  // the let* live rule.
  def excprg_let_extract_live(live_f:Tlrule[Tlseq, Tlseq], safe_f:Tlrule[Tlseq, Tlseq])
  = r_set_name("let extract live",
	       r_seq2(excprg_let_to_itllet,
		      r_seq2(s_apply(excprg_itllet_lem,live_f),
			     excprg_itllet_live)))

  // As excprg_let_extract_live, with the let* lemma applied under the List(1) prefix.
  def excprg_let_extract_live_ctxt(live_f:Tlrule[Tlseq, Tlseq], safe_f:Tlrule[Tlseq, Tlseq])
  = r_set_name("let extract live ctxt",
	       r_seq2(excprg_let_to_itllet,
		      r_seq2(s_apply(excprg_itllet_ctxtlem,live_f),
			     excprg_itllet_live)))

  // First rewrites the let into a let*, then runs safe_f through the let* lemma, then the let*
  // safe rule.
  def excprg_let_extract_safe(live_f:Tlrule[Tlseq, Tlseq], safe_f:Tlrule[Tlseq, Tlseq])
  = r_set_name("let extract safe",
	       r_seq2(excprg_let_to_itllet,
		      r_seq2(s_apply(excprg_itllet_lem,safe_f),
			     excprg_itllet_safe)))

  // Context variant of excprg_let_extract_safe.
  def excprg_let_extract_safe_ctxt(live_f:Tlrule[Tlseq, Tlseq], safe_f:Tlrule[Tlseq, Tlseq])
  = r_set_name("let extract safe ctxt",
	       r_seq2(excprg_let_to_itllet,
		      r_seq2(s_apply(excprg_itllet_ctxtlem,safe_f),
			     excprg_itllet_safe)))

  // Keeps the conjuncts of the environment that do not mention the local variables and adds the equations of the declarations
  def param_exc_itllet_lem_app(in :(Expr,List[Vdecl])): Expr ={
    // Example: env = (x = 1 and z > 0) with declaration x = z keeps only z > 0, because the first
    // conjunct has x free. The equation produced from x = z by tl_vardecl2eq is then added.
    val (env,vdcls) = in
    val phis0 = env.split_conjunction
    
    val vls = vdcls.map(_.vari)
    val phis = phis0 filter((phi:Expr) => Primitive.disjoint_eq(phi.free, vls))
    
    // Declarations that pass rvardeclp contribute no equation.
    val eqs = vdcls.filterNot(_.rvardeclp).map(_.tl_vardecl2eq)
    
    val env0 = FormulaFct.mk_conjunction(phis:::eqs)
    env0
  }
  
  // Parameter that computes $Env0 from the matched pair ($Env, $vdl) through
  // param_exc_itllet_lem_app.
  def sparam_exc_itllet_lem(menv:kiv.mvmatch.PatExpr,mvdl:PatVdl,menv0:kiv.mvmatch.PatExpr) 
  = mksparam_app(new PatPair(menv,mvdl),menv0,param_exc_itllet_lem_app _) 

  // Renames the declared variables away from all used ones and builds the parts of the unfolded let
  def param_exc_vl_anylet_app(dis: Boolean,
			      state: Tlstate[((List[Vdecl], Prog), (List[Xov], Prog))])
  : Tlstate[((Expr, List[Xov]), ((Expr, List[Xov]), (Prog, Expr)))] =
  {
    // The input holds the declarations, a forbidden program, the program variable list and the
    // body. The output tuple has the same shape as the output pattern in sparam_exc_vl_anylet.
    val ((vdecls, forbexpr), (progvl, alpha)) = state.st_obj
    val xpats = forbexpr.vars
    val xs = vdecls.map(_.vari)
    val ts = FormulaFct.mk_conjunction(vdecls.filterType[Vardecl].map((vd: Vardecl) => FormulaPattern.Eq(vd.vari, vd.termAsExpr)))
    // Every variable of the forbidden program, of progvl, of the body and of all initial terms is
    // excluded from the fresh names.
    val pats = Primitive.detunion_eq(xpats,
				     Primitive.detunion_eq(Primitive.detunion_eq(progvl, alpha.vars),
							   Vars.vars_exprlist(Primitive.FlatMap((vd: Vdecl) =>
								   if (vd.vardeclp) List(vd.termAsExpr) else Nil,
								 vdecls))))
    val forbs = pats
    // Example: declarations [x = y + 1] with x used in the body get a fresh variable, say x1. That
    // gives tau = (x1 = y + 1) and a beta in which x is replaced by x1.
    val newxs = DefNewSig.new_xov_list(xs, pats, forbs, true)
    val newfxs = newxs.filter(_.flexiblep)
    // Only prints a message on standard error; the result is built either way.
    if (newxs.exists(_.statxovp))
      System.err.println("nonflexible variables in excprg_anylet_param_app??")
    // The body is wrapped with progvl so that replace can rename inside it, then unwrapped back to
    // a Prog.
    val beta = mkvarprogexpr(progvl, alpha).replace(xs, newxs, true).prog.asInstanceOf[Prog]
    // Pairs declarations with new variables by position, so newxs must line up with vdecls one to
    // one. Declarations that fail vardeclp get no equation.
    val tau = FormulaFct.mk_conjunction(Primitive.FlatMap2((vd: Vdecl, newx: Xov) =>
							     if (vd.vardeclp) List(FormulaPattern.Eq(newx, vd.termAsExpr)) else Nil,
							   vdecls, newxs))
    // Each flexible new variable gets an equation between its prime and double-prime forms; static
    // ones are left out.
    val tau1 = FormulaFct.mk_conjunction(newfxs.map((v: Xov) => FormulaPattern.Eq(mkprime(v), mkdprime(v))))
    val varl1 = Primitive.detunion_eq(progvl, newfxs)
    // ts, the equations over the original variables, is wrapped by DeltaEpsilon.deltaEpsilonWrap
    // with the dis flag to form $Exc.
    val exc = DeltaEpsilon.deltaEpsilonWrap(ts, progvl, dis, None)
    state.setSt_obj(((exc, newxs), ((tau, varl1), (beta, tau1))))
  }

  // Matches ((vdl, forbidden program), (vl2, alpha)) and binds ((Exc, vl), ((tau, vl1), (beta,
  // tau1))) from the tuple that param_exc_vl_anylet_app returns.
  def sparam_exc_vl_anylet(dis: Boolean, mvdlmv: PatVdl, mvl2: PatVl, mforbsprog: PatProg, malpha: PatProg,
			   excmv: PatExpr, mvl: PatVl, mtau: PatExpr, mvl1: PatVl, mbeta: PatProg, mtau1: PatExpr)
  = mksparam_state_app(PatPair.toPatPair((new PatPair(mvdlmv, mforbsprog), new PatPair(mvl2, malpha))),
		       PatPair.toPatPair((new PatPair(excmv, mvl),
					  new PatPair(new PatPair(mtau, mvl1), new PatPair(mbeta, mtau1)))),
		       (state: Tlstate[((List[Vdecl], Prog), (List[Xov], Prog))]) => param_exc_vl_anylet_app(dis, state))
  
}
