package kiv.tl

import kiv.prog._
import kiv.expr._
import kiv.util._

import kiv.expr.ExprConstrs.{mkap, mkdprime, mkprime, mkvarprogexpr}
import kiv.expr.Exprfuns.mkcon
import kiv.prog.ProgConstrs.mkvardecl
import kiv.util.Hashval._
import kiv.printer.Prettyprint._
import kiv.tl.Genrule
import kiv.tl.OperatorFct
import kiv.tl.Param
import kiv.tl.PropSimp
import kiv.tl.Strategy
import kiv.tl.StrategyFct
import kiv.mvmatch.PatExpr
import kiv.mvmatch.PatVdl
import kiv.mvmatch.PatVl
import kiv.mvmatch.PatPair
import kiv.mvmatch.PatProg
import kiv.mvmatch.Mv
import kiv.signature.{DefNewSig, MVentry, GlobalSig}

import scala.collection.mutable.HashMap

object Seqprogs {

/* ******************************************************
strategies and rules for let*, let, call programs
****************************************************** */

   val prg_itllet_ctxtlem : Strategy[Tlseq,Tlseq] = StrategyFct.s_path_prefix(List(1),prg_itllet_lem)

   val prg_itllet_dis0 = OperatorFct.primr_mlem("let* dis",parsedvalue4476)
   val parsedvalue4482 = kiv.parser.Parse.parse_patexpr("(\\F $tau0) and $phi0")
   val parsedvalue4481 = kiv.parser.Parse.parse_patexpr("[: $vl2 | let* $vdl in abort]")
   val parsedvalue4480 = kiv.parser.Parse.parse_patexpr("(\\F $tau) and $phi")
   private val parsedvalue4479 = kiv.parser.Parse.parse_patexpr("""   [: $vl2 | let* $vdl in [PL ex $vl. \F $tau and $phi]]
              -> ex $vl0. \F $tau0 and [: $vl2 | let* $vdl in [PL $phi0]]""")
   val parsedvalue4486 = kiv.parser.Parse.parse_patexpr("(\\F $tau0) and $phi0")
   val parsedvalue4485 = kiv.parser.Parse.parse_patexpr("[: $vl2 | let* $vdl in abort]")
   val parsedvalue4484 = kiv.parser.Parse.parse_patexpr("(\\F $tau) and $phi")
   val parsedvalue4483 = kiv.parser.Parse.parse_patexpr("""   (all $vl0. \F $tau0 -> [: $vl2 | let* $vdl in [PL $phi0]])
        -> [: $vl2 | let* $vdl in [PL all $vl. \F $tau -> $phi]]""")
   val prg_itllet_false0 = OperatorFct.primr_mlem("let* false",parsedvalue4490)
   val parsedvalue4495 = kiv.parser.Parse.parse_patexpr("""    [: $vl2 | let* $vdl in [PL $tau and $phi]]
             <-> $tau and [: $vl2 | let* $vdl in [PL $phi]] """)
   private val parsedvalue4395 = kiv.parser.Parse.parse_patexpr("""    [: $vl2 | let $vdl in [PL $tau and $phi]]
             <-> $tau and [: $vl2 | let $vdl in [PL $phi]] """)



   /**
    * Several context functions share a hashval. Each entry pairs a program-kind key with a
    * function that lifts a rule function into that context.
    */
   val prg_ctxtlem_funs : List[(Hashval,((Tlstate[Tlseq] => Tlstate[Tlseq])) => (Tlstate[Tlseq] => Tlstate[Tlseq]))] = List(
            (hashval_vl_itllet,prg_itllet_ctxtlem_fun),
            (hashval_vl_itllet,prg_itllet_ctxtlem_tau_fun),
            (hashval_vl_if,prg_if_ctxtlem_1_fun),
            (hashval_vl_if,prg_if_ctxtlem_2_fun),
            (hashval_vl_if,prg_if_ctxtlem_3_fun),
            (hashval_vl_itlif,prg_itlif_ctxtlem_1_fun),
            (hashval_vl_itlif,prg_itlif_ctxtlem_2_fun),
            (hashval_vl_itlif,prg_itlif_ctxtlem_3_fun),
            (hashval_vl_while,prg_whl_ctxtlem_1_fun),
            (hashval_vl_while,prg_whl_ctxtlem_2_fun),
            (hashval_vl_itlwhile,prg_itlwhl_ctxtlem_1_fun),
            (hashval_vl_itlwhile,prg_itlwhl_ctxtlem_2_fun),
            (hashval_vl_itlpor,prg_itlpor_ctxtlem_1_fun),
            (hashval_vl_itlpor,prg_itlpor_ctxtlem_2_fun),
            (hashval_vl_itlchoose,prg_itlchs_ctxtlem_1_fun),
            (hashval_vl_itlchoose,prg_itlchs_ctxtlem_2_fun),
            (hashval_vl_fullitlchoose,prg_fullitlchs_ctxtlem_1_fun),
            (hashval_vl_fullitlchoose,prg_fullitlchs_ctxtlem_2_fun),
            (hashval_vl_fullitlchoose,prg_fullitlchs_ctxtlem_3_fun))

   val prg_first_ctxtlems : List[Strategy[Tlseq,Tlseq]] =
              List(prg_itllet_ctxtlem)

   /**
    * Each split rule is keyed by the hashval of the program kind it applies to.
    */
   val prg_splits = List[Tlrule[Tlseq,Tlseq]](
            Genrule.r_to_nhr(hashval_vl_exprprog,"exprprog or dis",exprprog_or_dis),
            Genrule.r_to_nhr(hashval_vl_itllet,"let* dis",prg_itllet_dis))
   val prg_split_funs =
       List[(Hashval,Tlstate[Tlseq] => Tlstate[Tlseq])](
            (hashval_vl_exprprog,exprprog_or_dis_fun),
            (hashval_vl_itllet,prg_itllet_dis_fun))
   /**
    * Each entry takes both a live and a safe rule so that all four lists have the same type. Each
    * entry uses only the one of the two that matches its name.
    */
   val prg_extract_lives : List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]] =
                              List(prg_itllet_extract_live)
   val prg_extract_lives_ctxt : List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]] =
                              List(prg_itllet_extract_live_ctxt)
   val prg_extract_safes : List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]] =
                              List(prg_itllet_extract_safe)
   val prg_extract_safes_ctxt : List[(Tlrule[Tlseq,Tlseq],Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]] =
                              List(prg_itllet_extract_safe_ctxt)


/* ******************************************************
lemmas for assignments
****************************************************** */

   def prg_asg_app(parasg_progvl : (Prog,List[Xov])) : Expr = {
     // Builds the step formula of a parallel assignment. Each Asg gives v' = t, each Casg applies
     // its choose term to v', and an Rasg gives no constraint. Every program variable that is not
     // assigned is kept unchanged through the primed equations.
     val asgs = parasg_progvl._1.assignlist1
     val vrs = asgs.map((x) => x.vari)
     // Example: with program variables [x, y, z] and x := y + 1, restvars is [y, z], so tau is x'
     // = y + 1 conjoined with the unchanged-equations for y and z.
     val restvars = Primitive.detdifference_eq(parasg_progvl._2,vrs)
     val phis = asgs.flatMap(
       asg => asg match {
              case a : Asg => Some(FormulaPattern.Eq(mkprime(a.vari),a.termAsExpr))
              case a : Rasg => None
              case a : Casg => Some(mkap(a.chooseterm,List(mkprime(a.vari))))
       })
     val unch_eqs = Param.mkprimedeqs(restvars)
     val tau = mkcon(FormulaFct.mk_conjunction(phis),unch_eqs)
     tau
   }
   def prg_asg_sparam(parasg : PatProg, mtau0 : PatExpr, progvl : PatVl) = Param.mksparam_app(PatPair.toPatPair((parasg,progvl)),mtau0,prg_asg_app)
   def prg_asg_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_asg0.primr_testfunc(state)
       val rulestate = prg_asg0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_assign_dnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_assign_dnf_new0.primr_testfunc(state)
       val rulestate = prg_assign_dnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_assign_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_assign_cnf_new0.primr_testfunc(state)
       val rulestate = prg_assign_cnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

/* ******************************************************
lemmas for abort
****************************************************** */

   def prg_abort_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_abort0.primr_testfunc(state)
       val rulestate = prg_abort0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_abort_dnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_abort_dnf_new0.primr_testfunc(state)
       val rulestate = prg_abort_dnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_abort_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_abort_cnf_new0.primr_testfunc(state)
       val rulestate = prg_abort_cnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

/* ******************************************************
skp lemmas
****************************************************** */

   def prg_skp_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_skp0.primr_testfunc(state)
       val rulestate = prg_skp0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_skip_dnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_skip_dnf_new0.primr_testfunc(state)
       val rulestate = prg_skip_dnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_skip_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_skip_cnf_new0.primr_testfunc(state)
       val rulestate = prg_skip_cnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

/* ******************************************************
pblocked lemmas
****************************************************** */

   def prg_pblocked_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_pblocked0.primr_testfunc(state)
       val rulestate = prg_pblocked0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_pblocked_dnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_pblocked_dnf_new0.primr_testfunc(state)
       val rulestate = prg_pblocked_dnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

   def prg_pblocked_cnf_new_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_pblocked_cnf_new0.primr_testfunc(state)
       val rulestate = prg_pblocked_cnf_new0.primr_appfunc(state,rulearg)
       rulestate
   }

/* ******************************************************
lemmas for let*
****************************************************** */

   def prg_itllet_lem_app(in : (Expr,List[Vdecl])) : Expr = {
       // Builds the context that is valid inside let*: the outer facts that the locals do not
       // shadow, plus one equation per initialised local.
       val (env,vdcls) = in
       val phis0 = env.split_conjunction
       val vls = vdcls.map((x) => x.vari)
       // Conjuncts of the context that mention a declared variable are dropped. Inside the let*
       // that name is a new local, so facts about the outer variable of the same name no longer
       // hold for it.
       val phis = phis0.filter((phi) => Primitive.disjoint_eq(phi.free,vls))
       // Random declarations have no initial value, so only the ordinary declarations add an
       // equation.
       val eqs = vdcls.filterNot(x => x.rvardeclp).map(x => x.tl_vardecl2eq)
       val env0 = FormulaFct.mk_conjunction(phis ::: eqs)
       env0
   }
   def prg_itllet_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
                              (state : Tlstate[Tlseq]) => {
                                  // The lemma moves the goal down, ruf runs on that subgoal, and
                                  // the up function then combines the result with the original
                                  // state and the match table mt. The order matters because the up
                                  // function needs both.
                                  val (downstate,mt) = prg_itllet_lem0.prims_downfun(state)
                                  val rulestate = ruf(downstate)
                                  val upstate = prg_itllet_lem0.prims_upfun(state,mt,rulestate)
                                  upstate }
   def prg_itllet_ctxtlem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = {
                                 // The path-prefixed primitive strategy is built once and shared
                                 // by every state the returned function is applied to.
                                 val pstrat = StrategyFct.prims_path_prefix(List(1),prg_itllet_lem0)
                                 (state : Tlstate[Tlseq]) => {
                                    val (downstate,mt) = pstrat.prims_downfun(state)
                                    val rulestate = ruf(downstate)
                                    val upstate = pstrat.prims_upfun(state,mt,rulestate)
                                    upstate
                                 }
                                }

   /**
    * Rebuilds the let*, putting the rewritten term from the subrule's result back as the initial
    * value of the i-th declaration, with the same variable.
    */
   def prg_itllet_lem_tau_app(appf : () => Tlstate[Tlseq],i : Int, env : Expr, a_vl : List[Xov], prg : PExpr, vdcl : Vdecl) : Tlstate[Tlseq] = {
       val pstate = appf.apply
       val out = pstate.st_obj
       val pxpr = mkvarprogexpr(a_vl,Itllet(kiv.util.Basicfuns.set(i,mkvardecl(vdcl.vari,out.tlseq_expr),prg.vdl),prg.prog))
       val prm = new Tlseq(env,pxpr)
       pstate.setSt_obj(prm)
   }

   def prg_itllet_lem_tau_app_fun(pstate : Tlstate[Tlseq],i : Int, env : Expr, a_vl : List[Xov], prg : PExpr, vdcl : Vdecl) : Tlstate[Tlseq] = {
       val out = pstate.st_obj
       val pxpr = mkvarprogexpr(a_vl,Itllet(kiv.util.Basicfuns.set(i,mkvardecl(vdcl.vari,out.tlseq_expr),prg.vdl),prg.prog))
       val prm = new Tlseq(env,pxpr)
       pstate.setSt_obj(prm)
   }

   def prg_itllet_lem_tau_tst(name : String, i : Int, subrule_f : Tlrule[Tlseq,Tlseq], state : Tlstate[Tlseq]) = {
    val conc = state.st_obj
    val env = conc.tlseq_env
    val xpr = conc.tlseq_expr
    if (!xpr.vlitlletp)
       kiv.util.Basicfuns.fail
    val prg = xpr.prog
    val a_vl = xpr.vl
    val inits = prg.vdl
    // i is 1-based, so i = 0 or i greater than the number of declarations fails. The next line
    // then reads position i - 1.
    if (i < 1 || inits.length < i)
       kiv.util.Basicfuns.fail
    val vdcl = inits(i - 1)
    // Only an ordinary declaration has an initial term to rewrite. A random declaration makes this
    // index fail.
    if (!vdcl.vardeclp)
       kiv.util.Basicfuns.fail
    val tau = vdcl.termAsExpr
    // The subrule works on the sequent "context ⊢ initial term". Its result replaces the i-th
    // initial value, while the surrounding let* and the context stay unchanged.
    val subconc = new Tlseq(env,tau)
    val opts = Genrule.r_test(subrule_f)(state.setSt_obj(subconc))
    opts.map((opt) => {
                 val optname =
                    if (opt._1 == "")
                       name
                    else
                       opt._1
                 (opt._1,() => prg_itllet_lem_tau_app(opt._2,i,env,a_vl,prg,vdcl))
             })
   }

   /**
    * The down function checks the shape and focuses on the i-th initial term. The up function
    * recomputes the same data from the old state without checking again, because it only runs
    * after the down function has succeeded on that state.
    */
   def primstrat_itllet_tau_i(i : Int) = {
       val prims_f = (state : Tlstate[Tlseq]) => {
                   val conc = state.st_obj
                   val env = conc.tlseq_env
                   val xpr = conc.tlseq_expr
                   if (!xpr.vlitlletp)
                      kiv.util.Basicfuns.fail
                   val prg = xpr.prog
                   val inits = prg.vdl
                   if (i < 1 || inits.length < i)
                      kiv.util.Basicfuns.fail
                   val vdcl = inits(i - 1)
                   if (!vdcl.vardeclp)
                      kiv.util.Basicfuns.fail
                   val tau = vdcl.termAsExpr
                   val subconc = new Tlseq(env,tau)
                   (state.setSt_obj(subconc),Mv.newMVMatch)
       }
       val partrans_f = (oldstate : Tlstate[Tlseq],mt : HashMap[MVentry,Any], state : Tlstate[Tlseq]) => {
                      val conc = oldstate.st_obj
                      val env = conc.tlseq_env
                      val xpr = conc.tlseq_expr
                      val prg = xpr.prog
                      val a_vl = xpr.vl
                      val inits = prg.vdl
                      val vdcl = inits(i - 1)
                      prg_itllet_lem_tau_app_fun(state,i,env,a_vl,prg,vdcl)
                      }
       new Primstrategy(hashval_vl_itllet,prims_f,partrans_f)
    }

   def prg_itllet_lem_tau_i(i : Int) = {
       val name = lformat("let* lem tau ~A",i)
       new Strategy(hashval_vl_itllet,
                    (subrule_f : Tlrule[Tlseq,Tlseq]) =>
                       Genrule.r_make(name,
                                      (state) => prg_itllet_lem_tau_tst(name,i,subrule_f,state),
                                      hashval_vl_itllet))
   }
   def prg_itllet_lem_tau_i_fun(i : Int) = StrategyFct.prims_to_sfun(primstrat_itllet_tau_i(i))

   /**
    * The path reaches the initial value of the declaration selected by i inside the let* that sits
    * under the context path.
    */
   def prg_itllet_ctxtlem_tau_i(i : Int) = StrategyFct.s_path_prefix(List(0,0,kiv.util.ListFct.dec(i),1),prg_itllet_lem_tau_i(i))

   def prg_itllet_ctxtlem_tau_i_fun(i : Int) = StrategyFct.prims_to_sfun(StrategyFct.prims_path_prefix(List(0,0,kiv.util.ListFct.dec(i),1),primstrat_itllet_tau_i(i)))
   /**
    * Tries the per-index strategies combined with sfun_or2. The traverse variant below differs
    * only in combining them with sfun_try2.
    */
   def prg_itllet_ctxtlem_tau_fun(x0 : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = StrategyFct.mkstratfun_fold((state) => {
                                                                       val left = state.st_obj.tlseq_expr
                                                                       if (!left.vlitlletp)
                                                                          kiv.util.Basicfuns.fail
                                                                       // List.range(1, n + 1) yields the 1-based indices
                                                                       // 1..n. For example, three declarations give 1, 2,
                                                                       // 3, which matches the range that
                                                                       // prg_itllet_lem_tau_tst accepts. An empty
                                                                       // declaration list leaves only the abort case.
                                                                       List.range(1,left.prog.vdl.length + 1)},
                                                          prg_itllet_ctxtlem_tau_i_fun,
                                                          (strat1fun,strat2fun) =>
                                                             StrategyFct.sfun_or2(strat1fun,strat2fun),
                                                          (rule) => StrategyFct.sfun_abort(rule)).apply(x0)

   val prg_itllet_lem_tau : Strategy[Tlseq,Tlseq] =
       StrategyFct.Strategy_fold(hashval_vl_itllet,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.vlitlletp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.vdl.length + 1)
                        },
                        prg_itllet_lem_tau_i,
                        StrategyFct.s_or2,
                        StrategyFct.s_abort)
   val prg_itllet_ctxtlem_tau =
        StrategyFct.Strategy_fold(hashval_vl_itllet,
                         (state) => {
                            val left = state.st_obj.tlseq_expr
                            if (!left.vlitlletp)
                               kiv.util.Basicfuns.fail
                               List.range(1,left.prog.vdl.length + 1)},
                          prg_itllet_ctxtlem_tau_i,
                          StrategyFct.s_or2,
                          StrategyFct.s_abort)
   /**
    * Same fold as prg_itllet_lem_tau, but s_try2 replaces s_or2 as the combinator across indices.
    */
   val prg_itllet_traverse_tau : Strategy[Tlseq,Tlseq] = 
       StrategyFct.Strategy_fold(hashval_vl_itllet,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.vlitlletp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.vdl.length + 1)
                        },
                        prg_itllet_lem_tau_i,
                        StrategyFct.s_try2,
                        StrategyFct.s_abort)
   def prg_itllet_traverse_tau_fun(x0 : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = StrategyFct.mkstratfun_fold((state) => {
                                                                       val left = state.st_obj.tlseq_expr
                                                                       if (!left.vlitlletp)
                                                                          kiv.util.Basicfuns.fail
                                                                       List.range(1,left.prog.vdl.length + 1)},
                                                          prg_itllet_lem_tau_i_fun,
                                                          (strat1fun,strat2fun) =>
                                                             StrategyFct.sfun_try2(strat1fun,strat2fun),
                                                         (rule) => StrategyFct.sfun_abort(rule)).apply(x0)

   def prg_itllet_dis_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
                       val rulearg = prg_itllet_dis0.primr_testfunc(state)
                       val rulestate = prg_itllet_dis0.primr_appfunc(state,rulearg)
                       rulestate
                     }

   /**
    * The pattern pairs mirror the tuple shapes of prg_anylet_param_app: (vdl, (vl2, program)) in
    * and (vl, ((tau, vl1), (program, tau1))) out.
    */
   def sparam_anylet(mvdlmv : PatVdl,mvl2 : PatVl, malpha : PatProg,mvl : PatVl, mtau : PatExpr,mvl1 : PatVl, mbeta : PatProg,mtau1 : PatExpr) = Param.mksparam_state_app(PatPair.toPatPair((mvdlmv,new PatPair(mvl2,malpha))),PatPair.toPatPair((mvl,new PatPair(new PatPair(mtau,mvl1),new PatPair(mbeta,mtau1)))),prg_anylet_param_app)

   // renames the declared variables apart from the program and the initial values,
   // and builds the equations for the initial values and for the renamed variables
   def prg_anylet_param_app(state : Tlstate[(List[Vdecl],(List[Xov],Prog))]) : Tlstate[(List[Xov],((Expr,List[Xov]),(Prog,Expr)))] = {
    val (vdecls,(progvl,alpha)) = state.st_obj
    val xs = vdecls.map(_.vari)
    // Fresh names must avoid the program variables, the variables of the body and the variables of
    // every non-random initial value. Random declarations have no initial term, so they add
    // nothing to this set.
    val pats = Primitive.detunion_eq(Primitive.detunion_eq(progvl,alpha.vars),Vars.vars_exprlist(Primitive.FlatMap((vd : Vdecl) => if (vd.vardeclp) List(vd.termAsExpr) else Nil,vdecls)))
    val forbs = pats
    val newxs = DefNewSig.new_xov_list(xs,pats,forbs,true)
    // The fresh names must be flexible variables. A static one would change the meaning of the
    // renamed program, so the rule throws a Typeerror instead of continuing.
    if (newxs.exists((x) => x.statxovp))
       throw Typeerror("nonflexible variables in prg_anylet_param_app")
    // The renaming is done on the whole var-program expression so that it covers the body and the
    // variable list together. Only the program part is taken back out.
    val beta = (mkvarprogexpr(progvl,alpha).replace(xs,newxs,true)).prog.asInstanceOf[Prog]
    // FlatMap2 pairs each declaration with its fresh name by position. For example, with
    // declarations x = 1, y = ? and fresh names x0, y0, tau is just x0 = 1, because the random y0
    // gets no equation.
    val tau = FormulaFct.mk_conjunction(Primitive.FlatMap2((vd : Vdecl,newx : Xov) => if (vd.vardeclp) List(FormulaPattern.Eq(newx,vd.termAsExpr)) else Nil,vdecls,newxs))
    // Each fresh variable is tied to itself from the primed to the double-primed state, e.g. x0' =
    // x0'' for x0.
    val tau1 = FormulaFct.mk_conjunction(newxs.map((v) => FormulaPattern.Eq(mkprime(v),mkdprime(v))))
    // The new variable list is the old one followed by the fresh names, which is the shape the
    // pattern pair in sparam_anylet expects.
    val varl1 = (Primitive.detunion_eq(progvl,newxs))
    state.setSt_obj((newxs,((tau,varl1),(beta,tau1))))
  }

   def prg_itllet_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_itllet0.primr_testfunc(state)
       val rulestate = prg_itllet0.primr_appfunc(state,rulearg)
       rulestate
   }

   /**
    * The live lemma is used as a weakening and the safe lemma below as a strengthening. Both use
    * the same disjointness test.
    */
   val prg_itllet_live0 = Genrule.primr_weakenp(OperatorFct.primr_pmlem("let* live",parsedvalue4479,Param.sparam_and(Param.mksparam_tst(PatPair.toPatPair((GlobalSig.vdlmv,new PatPair(GlobalSig.vlmv,GlobalSig.taumv))),prg_itllet_live_tst),Param.sparam_quant(GlobalSig.vlmv,parsedvalue4480,parsedvalue4481,GlobalSig.vl0mv,parsedvalue4482))))
   /**
    * The quantified variables and the free variables of tau must be disjoint from the let*-locals.
    * Otherwise moving the quantifier and tau across the let* would capture them.
    */
   def prg_itllet_live_tst(in : (List[Vdecl],(List[Xov],Expr))) : Boolean = {
                    val (vds,(vls,tau)) = in
                    val locs = vds.map(_.vari)
                    Primitive.disjoint_eq(Primitive.detunion_eq(vls,tau.vars),locs)}
   def prg_itllet_live_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {val rulearg = prg_itllet_live0.primr_testfunc(state)
                             val rulestate = prg_itllet_live0.primr_appfunc(state,rulearg)
                             rulestate}

   val prg_itllet_safe0 = Genrule.primr_strengthenp(OperatorFct.primr_pmlem("let* safe",parsedvalue4483,Param.sparam_and(Param.mksparam_tst(PatPair.toPatPair((GlobalSig.vdlmv,new PatPair(GlobalSig.vlmv,GlobalSig.taumv))),prg_itllet_live_tst),Param.sparam_quant(GlobalSig.vlmv,parsedvalue4484,parsedvalue4485,GlobalSig.vl0mv,parsedvalue4486))))
   def prg_itllet_safe_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {val rulearg = prg_itllet_safe0.primr_testfunc(state)
                             val rulestate = prg_itllet_safe0.primr_appfunc(state,rulearg)
                             rulestate}
   /**
    * Holds for an ordinary declaration whose initial value is not just a static variable.
    */
   def prg_complex_vardeclp(vdcl : Vdecl) = 
    !(vdcl.rvardeclp) && !(vdcl.termAsExpr.statxovp)
   /**
    * Replaces the initial value with the term paired with its variable in m. If this fails, for
    * example for a random declaration, orl returns the declaration unchanged.
    */
   def prg_vardecl_subst_term(vdcl : Vdecl, m : List[(Xov,Expr)]) : Vdecl = 
      kiv.util.Basicfuns.orl({ if (vdcl.rvardeclp) kiv.util.Basicfuns.fail
                               val y = vdcl.vari
                               mkvardecl(vdcl.vari,kiv.util.ListFct.assocsnd(y,m)) },
                             vdcl)

   def prg_itllet_false_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_itllet_false0.primr_testfunc(state)
       val rulestate = prg_itllet_false0.primr_appfunc(state,rulearg)
       rulestate
   }

   /**
    * Holds only for a let with no declarations.
    */
   def prg_vdl_empty_tst(in : Prog) : Boolean = in.vdl.isEmpty
   def prg_vdl_empty_sparam(mvlet : PatProg) = Param.mksparam_tst(mvlet,prg_vdl_empty_tst)
   def prg_itllet_empty_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_itllet_empty0.primr_testfunc(state)
       val rulestate = prg_itllet_empty0.primr_appfunc(state,rulearg)
       rulestate
   }

   /**
    * A later declaration overrides an earlier one with the same variable, and the remaining
    * earlier ones come first. For example, [x = 1, y = 2] and [y = 3] give [x = 1, y = 3].
    */
   def prg_itllet_contract_app(vdcls1 : List[Vdecl],vdcls2 : List[Vdecl]) : List[Vdecl] = {
    val vdcls2_vs = vdcls2.map((x) => x.vari)
    val vdcls = vdcls1.filterNot((vdcl) => vdcls2_vs.contains(vdcl.vari))
    vdcls ::: vdcls2
   }

   /**
    * Fails when a variable declared in the first list occurs free in a non-random initial value of
    * the second list. Merging the two lists into one let* would then change which binding that
    * initial value refers to.
    */
   def prg_itllet_contract_tst(in : (List[Vdecl],List[Vdecl])) : () => List[Vdecl] = {
    val (vdcls1,vdcls2) = in
    val vdcls1_vs = vdcls1.map((x) => x.vari)
    val inits2_vs = Primitive.FlatMap((x : Expr) => x.free,(vdcls2.filterNot((x) => x.rvardeclp).map((x) => x.termAsExpr)))
    if (!Primitive.disjoint_eq(vdcls1_vs,inits2_vs))
       kiv.util.Basicfuns.fail
    () => prg_itllet_contract_app(vdcls1,vdcls2)
  }
   
   def prg_itllet_contract_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_itllet_contract0.primr_testfunc(state)
       val rulestate = prg_itllet_contract0.primr_appfunc(state,rulearg)
       rulestate
   }

   /**
    * Runs the propositional simplifier on each initial value of the let* through the traverse
    * fold.
    */
   def prg_itllet_simp_tau_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] = prg_itllet_traverse_tau_fun(PropSimp.prop_simplifier_ext_fun)(x0)

   /**
    * Only a static conjunct other than true is pulled out of the let*. A static formula does not
    * depend on the local variables' traces.
    */
   val prg_itllet_const0 = OperatorFct.primr_pmlem("let* const",parsedvalue4495,Param.mksparam_tst(GlobalSig.taumv,(phi : Expr) => !phi.truep && phi.tl_staticp))
   def prg_itllet_const_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
       val rulearg = prg_itllet_const0.primr_testfunc(state)
       val rulestate = prg_itllet_const0.primr_appfunc(state,rulearg)
       rulestate
   }

   /**
    * First applies live_f under the let* lemma, then moves the result out with the let* live rule.
    * The two steps run in this order because the live rule works on what the first step produces.
    */
   def prg_itllet_extract_live(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
                              Genrule.r_set_name("let* extract live",
                                                 OperatorFct.r_seq2(
                                                      StrategyFct.s_apply(prg_itllet_lem,live_f),
                                                      prg_itllet_live
                                                  ))
   def prg_itllet_extract_live_ctxt(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
                              Genrule.r_set_name("let* extract live ctxt",
                                                 OperatorFct.r_seq2(
                                                      StrategyFct.s_apply(prg_itllet_ctxtlem,live_f),
                                                      prg_itllet_live
                                                  ))
   def prg_itllet_extract_safe(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
                              Genrule.r_set_name("let* extract safe",
                                                 OperatorFct.r_seq2(
                                                      StrategyFct.s_apply(prg_itllet_lem,safe_f),
                                                      prg_itllet_safe
                                                  ))

   def prg_itllet_extract_safe_ctxt(live_f : Tlrule[Tlseq,Tlseq], safe_f : Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
                              Genrule.r_set_name("let* extract safe ctxt",
                                                 OperatorFct.r_seq2(
                                                      StrategyFct.s_apply(prg_itllet_ctxtlem,safe_f),
                                                      prg_itllet_safe
                                                  ))

/* ******************************************************
lemmas for 'let'
****************************************************** */

   def prg_let_lem_fun(ruf : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
                           (state : Tlstate[Tlseq]) => {
                               val (downstate,mt) = prg_let_lem0.prims_downfun(state)
                               val rulestate = ruf(downstate)
                               val upstate = prg_let_lem0.prims_upfun(state,mt,rulestate)
                               upstate }

   val prg_let_lem_tau : Strategy[Tlseq,Tlseq] = 
       StrategyFct.Strategy_fold(hashval_vl_let,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.vlletp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.vdl.length + 1)
                        },
                        prg_let_lem_tau_i,
                        StrategyFct.s_or2,
                        StrategyFct.s_abort)

   val prg_let_ctxtlem_tau : Strategy[Tlseq,Tlseq] = 
       StrategyFct.Strategy_fold(hashval_vl_let,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.vlletp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.vdl.length + 1)
                        },
                        prg_let_ctxtlem_tau_i,
                        StrategyFct.s_or2,
                        StrategyFct.s_abort)

   val prg_let_traverse_tau : Strategy[Tlseq,Tlseq] = 
       StrategyFct.Strategy_fold(hashval_vl_let,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.vlletp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.vdl.length + 1)
                        },
                        prg_let_lem_tau_i,
                        StrategyFct.s_try2,
                        StrategyFct.s_abort)

   /**
    * The let counterpart of the let* const rule, with the same side condition.
    */
   val prg_let_const0 = OperatorFct.primr_pmlem("let const",parsedvalue4395,Param.mksparam_tst(GlobalSig.taumv,(phi : Expr) => !phi.truep && phi.tl_staticp))

/* ******************************************************
lemmas for call
****************************************************** */

   val prg_call_lem_val : Strategy[Tlseq,Tlseq] = 
       StrategyFct.Strategy_fold(hashval_vl_call,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.evlcallp)
                              kiv.util.Basicfuns.fail
                           // The indices run over the value parameters of the call, 1-based as in
                           // the let* folds.
                           List.range(1,left.prog.apl.avalueparams.length + 1)
                        },
                        prg_call_lem_val_i,
                        StrategyFct.s_or2,
                        StrategyFct.s_abort)

   val prg_call_ctxtlem_val : Strategy[Tlseq,Tlseq] = 
       StrategyFct.Strategy_fold(hashval_vl_call,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.evlcallp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.apl.avalueparams.length + 1)
                        },
                        prg_call_ctxtlem_val_i,
                        StrategyFct.s_or2,
                        StrategyFct.s_abort)

   val prg_call_traverse_val : Strategy[Tlseq,Tlseq] = 
       StrategyFct.Strategy_fold(hashval_vl_call,
                        (state) => {
                           val left = state.st_obj.tlseq_expr
                           if (!left.evlcallp)
                              kiv.util.Basicfuns.fail
                           List.range(1,left.prog.apl.avalueparams.length +  1)
                        },
                        prg_call_lem_val_i,
                        StrategyFct.s_try2,
                        StrategyFct.s_abort)
}
