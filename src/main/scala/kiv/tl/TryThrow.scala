/*
 * Defines the proof rules for `throw` statements and `try`/`catch` blocks in interval temporal
 * logic. Each rule is a pattern equivalence, parsed once when the object is initialised, between a
 * program formula over a variable list and its unfolded form. Each equivalence becomes a primitive
 * through primr_mlem, or through primr_pmlem when side-parameter functions must compute right-hand
 * metavariables that matching the left side cannot bind. That primitive is then wrapped twice: as
 * a Tlrule that runs the applicability test at once but defers the rewrite into a thunk, and as a
 * `_fun` method that tests and rewrites immediately. The handler-unfolding rules share the side
 * parameter built by excitl_try_last_sparam_app, which relies on mapping_tau_apply_lastexc to
 * specialise a last-state formula to one caught exception.
 */
package kiv.tl

import kiv.expr._
import kiv.mvmatch._
import kiv.parser.Parse
import kiv.prog.DefaultHandler
import kiv.prog.ExceptionHandler
import kiv.prog.OpHandler
import kiv.tl.Param._
import kiv.tl.StrategyFct._
import kiv.tl.OperatorFct._
import kiv.util._
import kiv.util.Basicfuns._

import kiv.signature.DefNewSig._
import kiv.printer.Prettyprint._

import kiv.signature.GlobalSig._

object TryThrow {

  // Reasoning about throw

  private val excparsedvalue4469x = Parse.parse_patexpr("[: $vl0 | throw $op ] <-> $tau0 and not blocked and \\X(last and lastexc($op))")
  /**
   * $tau0 appears only on the right side, so its instance must come from the sparam_eqlist side
   * parameter over $vl0 and $tau0 rather than from matching.
   */
  val excprg_throw0 = primr_pmlem("throw",
                     excparsedvalue4469x,
                     sparam_eqlist(vl0mv, tau0mv))
  /**
   * The test runs as soon as the rule is asked for alternatives, so a state that does not match is
   * found then, while primr_appfunc runs only when the single returned thunk is forced; the same
   * shape recurs for every Tlrule below.
   */
  val excprg_throw  = new Tlrule[Tlseq, Tlseq](excprg_throw0.primr_hash, excprg_throw0.primr_name, state => {
    val rulearg = excprg_throw0.primr_testfunc(state);
     List((excprg_throw0.primr_name, () => excprg_throw0.primr_appfunc(state, rulearg)))
  })
  /**
   * Direct variant for callers that need the new state rather than a list of alternatives; the
   * test must run first because its result rulearg is the input to primr_appfunc.
   */
  def excprg_throw_fun(state : Tlstate[Tlseq]) = {
    val rulearg = excprg_throw0.primr_testfunc(state);
    val rulestate = excprg_throw0.primr_appfunc(state, rulearg);
    rulestate
  }
  
  /**
   * Same equivalence as the plain throw rule, but over $vl2, with the three parts packed into one
   * tl-dnf triple: last-state part, blocking condition and next-step formula.
   */
  private val excparsedvalue4470x = Parse.parse_patexpr("[: $vl2 | throw $op ] <-> tl-dnf($tau0, not blocked, \\X (last and lastexc($op)))")
  val excprg_throw_dnf_new0 = primr_pmlem("throw dnf",
                                      excparsedvalue4470x,
                                      sparam_eqlist(vl2mv, tau0mv))
  val excprg_throw_dnf_new  = new Tlrule[Tlseq, Tlseq](excprg_throw_dnf_new0.primr_hash, excprg_throw_dnf_new0.primr_name, state => {
      val rulearg = excprg_throw_dnf_new0.primr_testfunc(state);
      List((excprg_throw_dnf_new0.primr_name, () => excprg_throw_dnf_new0.primr_appfunc(state, rulearg)))
    })
  def excprg_throw_dnf_new_fun(state : Tlstate[Tlseq]) = {
    val rulearg = excprg_throw_dnf_new0.primr_testfunc(state);
    val rulestate = excprg_throw_dnf_new0.primr_appfunc(state, rulearg);
    rulestate
  }
  /**
   * The raw dnf rule is passed through Genrule.r_dnfp; the cnf rule below gets the matching
   * Genrule.r_cnfp treatment.
   */
  val excprg_throw_dnf = Genrule.r_dnfp(excprg_throw_dnf_new)

  /**
   * The CNF form splits the throw semantics into three tl-cnf conjuncts, each false in two
   * positions (the third with \W false), so each conjunct carries just one of $tau0, not blocked
   * and the next-step lastexc condition.
   */
  private val excparsedvalue4471x = Parse.parse_patexpr("[: $vl2 | throw $op ] <->     tl-cnf($tau0, false, \\W false)\n                       and tl-cnf(false, not blocked, \\W false)\n                       and tl-cnf(false, false, \\X (last and lastexc($op)))")
  val excprg_throw_cnf_new0 = primr_pmlem("throw cnf",
                                      excparsedvalue4471x,
                                      sparam_eqlist(vl2mv, tau0mv))
  val excprg_throw_cnf_new  = new Tlrule[Tlseq, Tlseq](excprg_throw_cnf_new0.primr_hash, excprg_throw_cnf_new0.primr_name, state => {
      val rulearg = excprg_throw_cnf_new0.primr_testfunc(state);
      List((excprg_throw_cnf_new0.primr_name, () => excprg_throw_cnf_new0.primr_appfunc(state, rulearg)))
    })
  def excprg_throw_cnf_new_fun(state : Tlstate[Tlseq]) = {
    val rulearg = excprg_throw_cnf_new0.primr_testfunc(state);
    val rulestate = excprg_throw_cnf_new0.primr_appfunc(state, rulearg);
    rulestate
  }
  val excprg_throw_cnf = Genrule.r_cnfp(excprg_throw_cnf_new)


  /**
   * A premise relating $alpha1 and $alpha2 under the same $vl2 lets an implication between try
   * bodies carry over to the whole try statements, since the handler list $ehl is identical on
   * both sides.
   */
  private val parsedvalue_try_lem = Parse.parse_patexpr("\\A \\W ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n                                    -> ([: $vl2 | try { $alpha1 } catch { $ehl }] -> [: $vl2 | try { $alpha2 } catch { $ehl }])")
  val excitl_try_lem0 = prims_dnf(prims_lem("try lem", parsedvalue_try_lem))
  /**
   * The strategy is parameterised by an inner rule: it moves the state down into the try body with
   * prims_downfun, runs that rule there, and lifts every alternative back up with prims_upfun
   * using the original state and the context mt from the same down step.
   */
  val excitl_try_lem  = new Strategy[Tlseq, Tlseq](Hashval.hashval_vl_try, rule => {
    Genrule.r_make("", state => {
      val (downstate, mt) = excitl_try_lem0.prims_downfun(state)
      val opts = rule.r_func(downstate);
      // An inner rule with no alternatives makes the strategy throw fail instead of returning an
      // empty list.
      if (opts.isEmpty) throw fail;
      // Each alternative keeps the inner rule's name; its thunk first forces the inner rewrite and
      // only then lifts the result, so nothing runs until the alternative is chosen.
      opts.map(opt => (opt._1, () => {
        val rulestate = opt._2()
        excitl_try_lem0.prims_upfun(state, mt, rulestate)
      }))
    }, Hashval.hashval_vl_try)
  })
  /**
   * Eager counterpart of the strategy for a plain state transformer: down, apply ruf, up, with mt
   * passed unchanged from the down step to the up step.
   */
  def excitl_try_lem_fun(ruf : (Tlstate[Tlseq] => Tlstate[Tlseq])) = {
    state : Tlstate[Tlseq] => 
      val (downstate, mt) = excitl_try_lem0.prims_downfun(state);
      val rulestate = ruf(downstate)
      val upstate = excitl_try_lem0.prims_upfun(state, mt, rulestate)
      upstate
  }

  /**
   * An impossible try body (PL false) makes the whole try statement false, whatever handlers $ehl
   * holds.
   */
  private val parsedvalue_try_false = Parse.parse_patexpr("[: $vl2 | try { [PL false] } catch { $ehl }] <-> false")
  val excitl_try_false0 = primr_mlem("try false",
                     parsedvalue_try_false)
  val excitl_try_false  = new Tlrule[Tlseq, Tlseq](excitl_try_false0.primr_hash, excitl_try_false0.primr_name, state => {
    val rulearg = excitl_try_false0.primr_testfunc(state);
     List((excitl_try_false0.primr_name, () => excitl_try_false0.primr_appfunc(state, rulearg)))
  })
  def excitl_try_false_fun(state : Tlstate[Tlseq]) = {
    val rulearg = excitl_try_false0.primr_testfunc(state);
    val rulestate = excitl_try_false0.primr_appfunc(state, rulearg);
    rulestate
  }


  /**
   * A disjunction inside the try body is split into two try statements with the same variable list
   * and handlers.
   */
  private val parsedvalue_try_dis = Parse.parse_patexpr("[: $vl2 | try { [PL $Phi1 or $Phi2] } catch { $ehl }]\n                                               <->    [: $vl2 | try { [PL $Phi1] } catch { $ehl }]\n                                                   or [: $vl2 | try { [PL $Phi2] } catch { $ehl }]")
  val excitl_try_dis0 = primr_mlem("try dis",
                     parsedvalue_try_dis)
  val excitl_try_dis  = new Tlrule[Tlseq, Tlseq](excitl_try_dis0.primr_hash, excitl_try_dis0.primr_name, state => {
    val rulearg = excitl_try_dis0.primr_testfunc(state);
     List((excitl_try_dis0.primr_name, () => excitl_try_dis0.primr_appfunc(state, rulearg)))
  })
  def excitl_try_dis_fun(state : Tlstate[Tlseq]) = {
    val rulearg = excitl_try_dis0.primr_testfunc(state);
    val rulestate = excitl_try_dis0.primr_appfunc(state, rulearg);
    rulestate
  }


  /**
   * Computes $vl0 and $Phi0 for the try-ex rule. psi conjoins the handler programs as program
   * formulas over vl2, and pats is the variables of phi other than vl, joined with the variables
   * of psi; vl is renamed through new_xov_list against pats, and phi is rewritten with the new
   * names. For example, if vl is [x] and a handler program mentions x, x is in pats, so the rule
   * gets a new list for vl0 before the quantifier is pulled outside the try.
   */
  def excitl_try_ex_sparam_app(in : ((List[Xov],Expr),(List[Xov], List[ExceptionHandler]))) : (List[Xov],Expr) = {
    val ((vl, phi), (vl2, ehlist)) = in 
    val psi = FormulaFct.mk_conjunction(ehlist.map(h => ExprConstrs.mkvarprogexpr(vl2, h.prog)))
    val pats = Primitive.detunion_eq(Primitive.detdifference_eq(phi.vars, vl), psi.vars)
    val forbs = pats
    
    val vl0 = new_xov_list(vl, pats, forbs, true)
    val phi0 = phi.replace(vl, vl0, true)
    (vl0, phi0)
  }

  /**
   * The nesting of the PatPair inputs ((mvl, mphi), (mvl2, mehl)) and outputs (mvl0, mphi0) must
   * mirror the tuple shapes of excitl_try_ex_sparam_app, or the type arguments of mksparam_app no
   * longer line up.
   */
  def excitl_try_ex_sparam(mvl:PatVl, mphi:PatExpr, mvl2:PatVl, mehl:PatEhl, mvl0:PatVl, mphi0:PatExpr) = {
    mksparam_app[((List[Xov],Expr),(List[Xov],List[ExceptionHandler])),(List[Xov],Expr)](PatPair.toPatPair(
      new PatPair(mvl, mphi),
      new PatPair(mvl2, mehl)),
                                                                       PatPair.toPatPair(
      mvl0,
      mphi0),
                                                                       excitl_try_ex_sparam_app)
  }

  /**
   * The existential moves from the try body to the outside, with $vl0 and $Phi0 supplied by the
   * side parameter rather than by matching.
   */
  private val parsedvalue_try_ex = Parse.parse_patexpr("[: $vl2 | try { [PL ex $vl. $Phi] } catch { $ehl }] <-> ex $vl0. [: $vl2 | try { [PL $Phi0] } catch { $ehl }]")
  val excitl_try_ex0 = primr_pmlem("try ex",
                                   parsedvalue_try_ex,
                                   excitl_try_ex_sparam(vlmv, bigphimv, vl2mv, ehlmv, vl0mv, bigphi0mv))
  val excitl_try_ex  = new Tlrule[Tlseq, Tlseq](excitl_try_ex0.primr_hash, excitl_try_ex0.primr_name, state => {
    val rulearg = excitl_try_ex0.primr_testfunc(state);
     List((excitl_try_ex0.primr_name, () => excitl_try_ex0.primr_appfunc(state, rulearg)))
  })
  def excitl_try_ex_fun(state : Tlstate[Tlseq]) = {
    val rulearg = excitl_try_ex0.primr_testfunc(state);
    val rulestate = excitl_try_ex0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Replaces lastexc atoms: the given lastexc and the default lastexc() become true, all other lastexcs false.
   * Bound variables are renamed, flexible bound variables are reported as an error.
   */
  private def mapping_tau_apply_lastexc(expr:Expr,lastexc:LastExc) : Expr = {
     // Used only for program parts of boxes and diamonds: it lists just the given lastexc and the
     // default one, both mapped to true.
     val dlp_theta=List((lastexc,true_op),(LastExc(None),true_op))
     expr match {
       // Leaves that contain no lastexc atom are returned unchanged.
       case _: InstOp | _: Xov | _: Numexpr | _: Prime | _: Dprime => expr
       case l@LastExc(_) =>
         // Example: with lastexc = lastexc(e), the atoms lastexc(e) and lastexc() become true and
         // lastexc(f) becomes false.
         if (l==lastexc || l==LastExc(None)) true_op else false_op
       case Ap(f,a) => ExprConstrs.mkap(mapping_tau_apply_lastexc(f,lastexc),a.map(x => mapping_tau_apply_lastexc(x,lastexc)))
       // In all three binder cases, a flexible bound variable stops the rewrite with an error;
       // otherwise the bound variables are renamed through new_xov_list against every variable of
       // expr before the body is rewritten.
       case Ex(vs,fma) =>
         if (vs.exists(_.flexiblep)) print_error_fail(lformat("mapping-apply-expr: Flexible variables '~A' are illegal in mapping-apply-expr",vs))
         val pats=expr.vars
         val forbs=pats
         val new_vs=new_xov_list(vs,pats,forbs,true)
         val repl_body=fma.replace(vs,new_vs, true)
         val new_body = mapping_tau_apply_lastexc(repl_body, lastexc)
         ExprConstrs.mkex(new_vs, new_body)
       case All(vs,fma) =>
         if (vs.exists(_.flexiblep)) print_error_fail(lformat("mapping-apply-expr: Flexible variables '~A' are illegal in mapping-apply-expr",vs))
         val pats=expr.vars
         val forbs=pats
         val new_vs=new_xov_list(vs,pats,forbs,true)
         val repl_body=fma.replace(vs,new_vs, true)
         val new_body = mapping_tau_apply_lastexc(repl_body, lastexc)
         ExprConstrs.mkall(new_vs, new_body)
       case Lambda(vs,lambdaexpr) =>
         if (vs.exists(_.flexiblep)) print_error_fail(lformat("mapping-apply-expr: Flexible variables '~A' are illegal in mapping-apply-expr",vs))
         val pats=expr.vars
         val forbs=pats
         val new_vs=new_xov_list(vs,pats,forbs,true)
         val repl_body=lambdaexpr.replace(vs,new_vs, true)
         val new_body = mapping_tau_apply_lastexc(repl_body, lastexc)
         ExprConstrs.mklambda(new_vs, new_body)
       // For box, diamond and strong diamond, the exception-specification formulas and the
       // postcondition are rewritten recursively, while the program goes through mapping_apply_dl
       // with dlp_theta.
       case Boxe(prog,expr,exceptions) =>
         val rex = exceptions.map({
                                           case OpExceptionSpecification(op, fma) => OpExceptionSpecification(op, mapping_tau_apply_lastexc(fma, lastexc))
                                           case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(mapping_tau_apply_lastexc(fma, lastexc))
                                        })
         ExprConstrs.mkbox(prog.mapping_apply_dl(dlp_theta), mapping_tau_apply_lastexc(expr, lastexc), rex)
       case Diae(prog,expr,exceptions) =>
         val rex = exceptions.map({
                                           case OpExceptionSpecification(op, fma) => OpExceptionSpecification(op, mapping_tau_apply_lastexc(fma, lastexc))
                                           case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(mapping_tau_apply_lastexc(fma, lastexc))
                                        })
         ExprConstrs.mkdia(prog.mapping_apply_dl(dlp_theta), mapping_tau_apply_lastexc(expr, lastexc), rex)
       case Sdiae(prog,expr,exceptions) =>
         val rex = exceptions.map({
                                           case OpExceptionSpecification(op, fma) => OpExceptionSpecification(op, mapping_tau_apply_lastexc(fma, lastexc))
                                           case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(mapping_tau_apply_lastexc(fma, lastexc))
                                        })
         ExprConstrs.mksdia(prog.mapping_apply_dl(dlp_theta), mapping_tau_apply_lastexc(expr, lastexc), rex)
       // Any other expression kind is rejected with an error, so a new Expr case must be added
       // here before it can appear in a last-state formula.
       case _ => print_error_anyfail(lformat("Unknown expr in 'mapping-apply-expr': ~2%~A", expr))
     }
  }

  /**
   * Computes $Hdl, $tau0 and $blck0 for the try-last and try-wstep rules. tau0 and blck0 come from
   * param_last_tau and param_last_blck, and $Hdl is a one-argument lambda over a boolean variable
   * whose body lists the argument and every way a handler or an uncaught exception can end the
   * try.
   */
  def excitl_try_last_sparam_app(taublckvlehl : ((Expr,Expr),(List[Xov], List[ExceptionHandler]))): (Expr, (Expr, Expr)) = {
    val ((tau, blck),(vl2s,ehls)) = taublckvlehl
    val tau0 = param_last_tau(tau)
    val blck0 = param_last_blck(blck)

    // the lastexc each handler catches; LastExc(None) marks the default handler.
    val handled_lastexcs:List[LastExc] = ehls.map({case OpHandler(op,p) => LastExc(Some(op))
                                        case DefaultHandler(p) => LastExc(None)})

    // all lastexcs that can occur in tau0, with the default lastexc moved to the front.
    val tau0_lastexcs = tau0.tl_lastexcs
    // Example: tau0_lastexcs [lastexc(e), lastexc()] gives [lastexc(), lastexc(e)]; the filter
    // also drops any further lastexc() entries, so the default appears at most once.
    val used_lastexcs : List[LastExc] = {
      if (tau0_lastexcs.contains(LastExc(None)))
        LastExc(None) :: tau0_lastexcs.filter(_.optop.nonEmpty)
      else
        tau0_lastexcs
    }

    // The new boolean variable must avoid the variables of vl2s, of tau0 and of every handler
    // program, since it becomes the lambda parameter placed alongside them.
    val pats_forbs = Primitive.detunion_eq(Primitive.detunion_eq(vl2s, tau0.vars), ehls.flatMap(h => h.prog.vars))
    val onebvar = new_xov_list(List(bool_var),List(),pats_forbs,true)

    // for each handler: if it can capture a lastexc that can occur (incl. default), then handle that case with this handler.
    val handler_cases:List[Expr] = ehls.flatMap({
      // An operation handler yields a case when its own lastexc or the default lastexc() can occur
      // in tau0; mapping_tau_apply_lastexc then makes both of those atoms true in tau0, conjoined
      // with blck0 and followed by the handler program over vl2s.
      case OpHandler(op,prog) =>
        if (used_lastexcs.contains(LastExc(Some(op))) || used_lastexcs.contains(LastExc(None))) {
          val handler_fma = FormulaFct.mk_t_f_conjunction(List(mapping_tau_apply_lastexc(tau0, LastExc(Some(op))), blck0))
          Some(Exprfuns.mkcon(Ap(tl_dnf_op, List(handler_fma, true_op, Wnx(true_op))), ExprConstrs.mkvarprogexpr(vl2s, prog)))
        } else
          None
      // Example: used = [lastexc(), lastexc(e), lastexc(f)] with handlers for e and a default
      // gives handled = [lastexc(e), lastexc()]; removing handled from used leaves lastexc(f), and
      // the union re-adds lastexc(), so the default case is a disjunction of tau0 specialised to
      // lastexc(f) and to lastexc().
      case DefaultHandler(prog) =>
        // default case: handle everything that can occur and is not captured by an operation handler.
        val handler_lexes = Primitive.detunion(Primitive.detdifference(used_lastexcs, handled_lastexcs), List(LastExc(None))) // LastExc(None) = default
        // The intersection is empty only when used holds neither the default nor any exception
        // left uncaught by the operation handlers, and then the default handler adds no case.
        if (Primitive.detintersection(handler_lexes, used_lastexcs).nonEmpty) {
          val handler_fma = FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_disjunction(
            handler_lexes.map(mapping_tau_apply_lastexc(tau0, _))), blck0)
          Some(Exprfuns.mkcon(Ap(tl_dnf_op, List(handler_fma, true_op, Wnx(true_op))), ExprConstrs.mkvarprogexpr(vl2s, prog)))
        } else
          None
    })

    // case for exceptions that no handler catches.
    val no_default_case = if(handled_lastexcs.contains(LastExc(None)) || Primitive.detdifference(tau0_lastexcs, handled_lastexcs).isEmpty) false_op else {
      val negated_lastexcs = handled_lastexcs.filter(_.optop.nonEmpty).map(Exprfuns.mkneg)
      Ap(tl_dnf_op, List(FormulaFct.mk_t_f_conjunction(List(tau0, blck0, LastExc(None)) ::: negated_lastexcs), true_op, Laststep))
    }

    // The lambda variable is the first disjunct, so applying $Hdl to the normal-termination
    // formula places that formula beside the handler cases and the uncaught case.
    val hdl = Lambda(onebvar,
                     FormulaFct.mk_t_f_disjunction(onebvar.head :: handler_cases ::: List(no_default_case)))
    (hdl, (tau0, blck0))
  }

  /**
   * Builds the handler lambda $Hdl for the last step of a try statement.
   * @param mtau : last-state part of the tl-dnf in the try block.
   * @param mblck : block of the tl-dnf in the try block.
   * @param mvl2 : variable list of the try statement.
   * @param mehl : exception handlers of the try statement.
   */
  def excitl_try_last_sparam(mtau:PatExpr, mblck:PatExpr, mvl2:PatVl, mehl:PatEhl, mhdl:PatExpr, mtau0:PatExpr, mblck0:PatExpr) = {
    // Inputs ((mtau, mblck), (mvl2, mehl)) and outputs (mhdl, (mtau0, mblck0)) must keep the tuple
    // nesting of excitl_try_last_sparam_app.
    mksparam_app[((Expr,Expr),(List[Xov],List[ExceptionHandler])),(Expr,(Expr,Expr))](PatPair.toPatPair(
      new PatPair(mtau, mblck),
      new PatPair(mvl2, mehl)),
                                                                       PatPair.toPatPair(
      mhdl,
      new PatPair(mtau0, mblck0)),
                                                                       excitl_try_last_sparam_app)
  }
  private val parsedvalue_try_last = Parse.parse_patexpr("[: $vl2 | try { [PL tl-dnf($tau, $blck, last)] } catch { $ehl }]\n             <-> $Hdl(tl-dnf($tau0 and $blck0 and not lastexc(), true, last))")
  /**
   * sparam_and first applies sparam_stp to $tau and $blck, then the handler side parameter, which
   * supplies $Hdl, $tau0 and $blck0; on the right side, $Hdl is applied to the case where the body
   * ends with no exception.
   */
  val excitl_try_last_h0 = primr_pmlem("try last",
                                       parsedvalue_try_last,
                     sparam_and(
                       sparam_stp(taumv, blckmv),
                       excitl_try_last_sparam(taumv, blckmv, vl2mv, ehlmv, Hdlmv, tau0mv, blck0mv)))
  val excitl_try_last_h  = new Tlrule[Tlseq, Tlseq](excitl_try_last_h0.primr_hash, excitl_try_last_h0.primr_name, state => {
    val rulearg = excitl_try_last_h0.primr_testfunc(state);
     List((excitl_try_last_h0.primr_name, () => excitl_try_last_h0.primr_appfunc(state, rulearg)))
  })
  def excitl_try_last_h_fun(state : Tlstate[Tlseq]) = {
    val rulearg = excitl_try_last_h0.primr_testfunc(state);
    val rulestate = excitl_try_last_h0.primr_appfunc(state, rulearg);
    rulestate
  }

  // step with \X Phi: the try statement moves into the next step.
  private val parsedvalue_try_step_h = Parse.parse_patexpr("[: $vl2 | try { [PL tl-dnf($tau, $blck, \\X $Phi)] } catch { $ehl }]\n             <-> tl-dnf($tau, $blck, \\X [: $vl2 | try { [PL $Phi] } catch { $ehl }])")
  /**
   * The next-step formula is pushed into the next step still wrapped in the same try statement,
   * with the same $vl2 and $ehl.
   */
  val excitl_try_step_h0 = primr_mlem("try step",
                                      parsedvalue_try_step_h)
  val excitl_try_step_h  = new Tlrule[Tlseq, Tlseq](excitl_try_step_h0.primr_hash, excitl_try_step_h0.primr_name, state => {
    val rulearg = excitl_try_step_h0.primr_testfunc(state);
     List((excitl_try_step_h0.primr_name, () => excitl_try_step_h0.primr_appfunc(state, rulearg)))
  })
  def excitl_try_step_h_fun(state : Tlstate[Tlseq]) = {
    val rulearg = excitl_try_step_h0.primr_testfunc(state);
    val rulestate = excitl_try_step_h0.primr_appfunc(state, rulearg);
    rulestate
  }

  // try statement with \X (last and not lastexc()): no handler is needed.
  private val parsedvalue_try_step_no_lastexc_h = Parse.parse_patexpr("[: $vl2 | try { [PL tl-dnf($tau, $blck, \\X (last and not lastexc()))] } catch { $ehl }]\n             <-> tl-dnf($tau, $blck, \\X (last and not lastexc()))")
  /**
   * No handler can run when the last step raises no exception, so the try wrapper is simply
   * dropped.
   */
  val excitl_try_step_no_lastexc_h0 = primr_mlem("try step no lastexc",
                                                 parsedvalue_try_step_no_lastexc_h)
  val excitl_try_step_no_lastexc_h  = new Tlrule[Tlseq, Tlseq](excitl_try_step_no_lastexc_h0.primr_hash, excitl_try_step_no_lastexc_h0.primr_name, state => {
    val rulearg = excitl_try_step_no_lastexc_h0.primr_testfunc(state);
     List((excitl_try_step_no_lastexc_h0.primr_name, () => excitl_try_step_no_lastexc_h0.primr_appfunc(state, rulearg)))
  })
  def excitl_try_step_no_lastexc_h_fun(state : Tlstate[Tlseq]) = {
    val rulearg = excitl_try_step_no_lastexc_h0.primr_testfunc(state);
    val rulestate = excitl_try_step_no_lastexc_h0.primr_appfunc(state, rulearg);
    rulestate
  }

  /**
   * Each handler, operation or default, yields the same shape: tau, blck and a strong next step
   * with not lastexc() followed by its program. The uncaught case is false when ehl ends in a
   * default handler; otherwise it asserts Laststep, lastexc() and the negation of each handler's
   * lastexc. Example: with handlers for e and f, it requires not lastexc(e) and not lastexc(f).
   */
  def excitl_try_step_any_lastexc_h_sparam_app(in : ((List[Xov],Expr),(Expr,List[ExceptionHandler]))) : Expr ={ val ((vl2,tau), (blck, ehl)) = in
                  val handler_dnfs = ehl.map({
                                                 case OpHandler(op, prog) =>
                                                   Ap(tl_dnf_op, List(tau, blck, Snx(Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkvarprogexpr(vl2, prog)))))
                                                 case DefaultHandler(prog) =>
                                                   Ap(tl_dnf_op, List(tau, blck, Snx(Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkvarprogexpr(vl2, prog)))))})
                  val unhandled_case = {
                    // a default handler at the end catches every exception, so no case is left unhandled
                    if (ehl.nonEmpty && !ehl.last.ophandlerp) false_op
                    else {
                      // Reached only when ehl is empty or ends in an operation handler; each
                      // handler is then read as an OpHandler to negate its exception.
                      val negated_lastexcs = ehl.map(h => Exprfuns.mkneg(LastExc(Some(h.asInstanceOf[OpHandler].op))))
                      Ap(tl_dnf_op, List(tau, blck, Snx(FormulaFct.mk_t_f_conjunction(List(Laststep, LastExc(None)) ::: negated_lastexcs))))}
                  }
    FormulaFct.mk_t_f_disjunction(handler_dnfs ::: List(unhandled_case))
  }
  /**
   * The single output $Phi is the whole right side, so this rule replaces the try statement
   * entirely with the computed disjunction.
   */
  def excitl_try_step_any_lastexc_h_sparam(mvl2:PatVl, mtau:PatExpr,mblck:PatExpr, mehl:PatEhl, mphi:PatExpr) = {
    mksparam_app[((List[Xov],Expr),(Expr,List[ExceptionHandler])),Expr](PatPair.toPatPair(
      new PatPair(mvl2, mtau),
      new PatPair(mblck, mehl)),
                                                                       mphi,
                                                                       excitl_try_step_any_lastexc_h_sparam_app)
  }
   // try statement whose next step ends with some exception
  private val parsedvalue_try_step_any_lastexc_h = Parse.parse_patexpr("[: $vl2 | try { [PL tl-dnf($tau, $blck, \\X (last and lastexc()))] } catch { $ehl }]\n                                                              <-> $Phi")
  /**
   * The left side matches a next step that ends in an exception of unknown kind, given as
   * lastexc() with no operation.
   */
  val excitl_try_step_any_lastexc_h0 = primr_pmlem("try step any lastexc",
                                                 parsedvalue_try_step_any_lastexc_h,
                                                 excitl_try_step_any_lastexc_h_sparam(vl2mv,taumv,blckmv,ehlmv,bigphimv))
      val excitl_try_step_any_lastexc_h  = new Tlrule[Tlseq, Tlseq](excitl_try_step_any_lastexc_h0.primr_hash, excitl_try_step_any_lastexc_h0.primr_name, state => {
      val rulearg = excitl_try_step_any_lastexc_h0.primr_testfunc(state);
      List((excitl_try_step_any_lastexc_h0.primr_name, () => excitl_try_step_any_lastexc_h0.primr_appfunc(state, rulearg)))
    })
    def excitl_try_step_any_lastexc_h_fun(state : Tlstate[Tlseq]) = {
      val rulearg = excitl_try_step_any_lastexc_h0.primr_testfunc(state);
      val rulestate = excitl_try_step_any_lastexc_h0.primr_appfunc(state, rulearg);
      rulestate
    }

  /**
   * Picks the continuation for a known exception excop. The first operation handler for excop
   * wins; failing that, a trailing default handler is used; failing both, the exception leaves the
   * try as Laststep and lastexc(excop). Example: [catch e, default] with excop f runs the default
   * program, while [catch e] with excop f yields Laststep and lastexc(f).
   */
  def excitl_try_step_op_lastexc_h_sparam_app(in : ((List[Xov], Expr),(List[ExceptionHandler], Op))): Expr = { val ((vl2,tau), (ehl, excop)) = in
    val opthandler = ehl.find(h => h.ophandlerp && h.asInstanceOf[OpHandler].op == excop)
    if (opthandler.nonEmpty) {
      val handler = opthandler.get
      Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkvarprogexpr(vl2, handler.prog))
    } else if (ehl.nonEmpty && !ehl.last.ophandlerp) {
      val defaulthandler = ehl.last
      Exprfuns.mkcon(Exprfuns.mkneg(LastExc(None)), ExprConstrs.mkvarprogexpr(vl2, defaulthandler.prog))
    } else {
      Exprfuns.mkcon(Laststep, LastExc(Some(excop)))
    }
  }
  def excitl_try_step_op_lastexc_h_sparam(mvl2:PatVl, mtau:PatExpr,mop:PatOp, mehl:PatEhl, mphi:PatExpr) = {
    // Here the second input pair is (mehl, mop), unlike the other side parameters in this object;
    // the order must match the tuple destructured in excitl_try_step_op_lastexc_h_sparam_app.
    mksparam_app[((List[Xov],Expr),(List[ExceptionHandler], Op)),Expr](PatPair.toPatPair(
      new PatPair(mvl2, mtau),
      new PatPair(mehl, mop)),
                                                                       mphi,
                                                                       excitl_try_step_op_lastexc_h_sparam_app)
  }
  // remove some try statements in the future for some known last exception
  private val parsedvalue_try_step_op_lastexc_h = Parse.parse_patexpr("[: $vl2 | try { [PL tl-dnf($tau, $blck, \\X (last and lastexc($op)))] } catch { $ehl }]\n             <-> tl-dnf($tau, $blck, \\X $Phi)")
  /**
   * Only the next-step part is replaced; $tau and $blck are copied from the left side.
   */
  val excitl_try_step_op_lastexc_h0 = primr_pmlem("try step op lastexc",
                                                  parsedvalue_try_step_op_lastexc_h,
                                                  excitl_try_step_op_lastexc_h_sparam(vl2mv, taumv, opmv, ehlmv, bigphimv))
  val excitl_try_step_op_lastexc_h  = new Tlrule[Tlseq, Tlseq](excitl_try_step_op_lastexc_h0.primr_hash, excitl_try_step_op_lastexc_h0.primr_name, state => {
    val rulearg = excitl_try_step_op_lastexc_h0.primr_testfunc(state);
     List((excitl_try_step_op_lastexc_h0.primr_name, () => excitl_try_step_op_lastexc_h0.primr_appfunc(state, rulearg)))
  })
  def excitl_try_step_op_lastexc_h_fun(state : Tlstate[Tlseq]) = {
    val rulearg = excitl_try_step_op_lastexc_h0.primr_testfunc(state);
    val rulestate = excitl_try_step_op_lastexc_h0.primr_appfunc(state, rulearg);
    rulestate
  }

  // change a step with \X last to \X (last and not lastexc())
  private val parsedvalue_try_step_last_h = Parse.parse_patexpr("[: $vl2 | try { [PL tl-dnf($tau, $blck, \\X last)] } catch { $ehl }]\n             <-> tl-dnf($tau, $blck, \\X (last and not lastexc()))")
  /**
   * A plain \X last is made explicit as ending without an exception, so the no-lastexc rule above
   * can then drop the try wrapper.
   */
  val excitl_try_step_last_h0 = primr_mlem("try step last",
                                           parsedvalue_try_step_last_h)
  val excitl_try_step_last_h  = new Tlrule[Tlseq, Tlseq](excitl_try_step_last_h0.primr_hash, excitl_try_step_last_h0.primr_name, state => {
    val rulearg = excitl_try_step_last_h0.primr_testfunc(state);
     List((excitl_try_step_last_h0.primr_name, () => excitl_try_step_last_h0.primr_appfunc(state, rulearg)))
  })
  def excitl_try_step_last_h_fun(state : Tlstate[Tlseq]) = {
    val rulearg = excitl_try_step_last_h0.primr_testfunc(state);
    val rulestate = excitl_try_step_last_h0.primr_appfunc(state, rulearg);
    rulestate
  }

  // weak step: either the handler applies in the last state or the try statement moves into the next step.
  private val parsedvalue_try_wstep_h = Parse.parse_patexpr("[: $vl2 | try { [PL tl-dnf($tau, $blck, \\W $Phi)] } catch { $ehl }]\n             <->    $Hdl(tl-dnf($tau0 and $blck0 and not lastexc(), true, \\W true))\n                 or tl-dnf($tau, $blck, \\X [: $vl2 | try { [PL $Phi] } catch { $ehl }])")
  /**
   * Reuses the same side parameters as the try-last rule: the first disjunct lets a handler act if
   * the weak step ends now, and the second moves the try into the next step as in the try-step
   * rule.
   */
  val excitl_try_wstep_h0 = primr_pmlem("try wstep",
                                      parsedvalue_try_wstep_h,
                     sparam_and(
                       sparam_stp(taumv, blckmv),
                       excitl_try_last_sparam(taumv, blckmv, vl2mv, ehlmv, Hdlmv, tau0mv, blck0mv)))
  val excitl_try_wstep_h  = new Tlrule[Tlseq, Tlseq](excitl_try_wstep_h0.primr_hash, excitl_try_wstep_h0.primr_name, state => {
    val rulearg = excitl_try_wstep_h0.primr_testfunc(state);
     List((excitl_try_wstep_h0.primr_name, () => excitl_try_wstep_h0.primr_appfunc(state, rulearg)))
  })
  /**
   * Eager variant of the weak-step rule, with the same test-then-apply order as the other `_fun`
   * methods.
   */
  def excitl_try_wstep_h_fun(state : Tlstate[Tlseq]) = {
    val rulearg = excitl_try_wstep_h0.primr_testfunc(state);
    val rulestate = excitl_try_wstep_h0.primr_appfunc(state, rulearg);
    rulestate
  }

}
