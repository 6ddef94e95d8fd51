package kiv.tl

import kiv.expr.{DeltaEpsilon, Expr, FormulaPattern, Op, Xov}
import kiv.parser.Parse
import kiv.expr.ExprConstrs.mkap
import kiv.expr.FormulaFct.{mk_t_f_con, mk_t_f_conjunction, mk_t_f_disjunction}
import kiv.prog.{Asg, Casg, Prog, Throw0}
import kiv.util.Basicfuns.fail
import kiv.signature.GlobalSig.{true_op, Excmv, parasgmv, phimv, tau0mv, vl2mv}
import kiv.mvmatch.{PatExpr, PatPair, PatProg, PatVl}
import kiv.util.Hashval
import kiv.util.Hashval._
import Seqprogs._
import Genrule.{primrule_to_rule, r_cnfp, r_dnfp, r_make, st_add_useddecl}
import OperatorFct.primr_pmlem
import Param.Paramfun

/**
 * The lemmas of the sequential programs with exception specifications.
 */
object ExcSeqprogs {

  // The lemma groups of Tlall, in the order and with the keys of the Seqprogs groups. Where
  // TLLet and TLChoose give a lemma with exception specifications (let*, or*, choose*), it
  // stands in place of the Seqprogs one; the if, if*, while and while* lemmas are those of
  // Seqprogs.

  private def excprg_itllet_lem_tau_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    StrategyFct.mkstratfun_fold[Tlseq, Tlseq]((state: Tlstate[Tlseq]) => {
      val left = state.st_obj.tlseq_expr
      if (!left.vlitlletp) kiv.util.Basicfuns.fail
      List.range(1, left.prog.vdl.length + 1)
    }, TLLet.excprg_itllet_lem_tau_i_fun, StrategyFct.sfun_or2, StrategyFct.sfun_abort)(ruf)

  lazy val excprg_lems: List[Strategy[Tlseq, Tlseq]] =
    List(TLLet.excprg_itllet_lem, TLLet.excprg_itllet_lem_tau, prg_if_lem_1, prg_if_lem_2, prg_if_lem_3,
         prg_itlif_lem_1, prg_itlif_lem_2, prg_itlif_lem_3, prg_whl_lem_1, prg_whl_lem_2,
         prg_itlwhl_lem_1, prg_itlwhl_lem_2, TLChoose.excprg_itlpor_lem_1, TLChoose.excprg_itlpor_lem_2,
         TLChoose.excprg_itlchs_lem_1, TLChoose.excprg_itlchs_lem_2, TLChoose.excprg_fullitlchs_lem_1,
         TLChoose.excprg_fullitlchs_lem_2, TLChoose.excprg_fullitlchs_lem_3)
  lazy val excprg_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = List(
    (hashval_vl_itllet, TLLet.excprg_itllet_lem_fun _),
    (hashval_vl_itllet, excprg_itllet_lem_tau_fun _),
    (hashval_vl_if, prg_if_lem_1_fun _),
    (hashval_vl_if, prg_if_lem_2_fun _),
    (hashval_vl_if, prg_if_lem_3_fun _),
    (hashval_vl_itlif, prg_itlif_lem_1_fun _),
    (hashval_vl_itlif, prg_itlif_lem_2_fun _),
    (hashval_vl_itlif, prg_itlif_lem_3_fun _),
    (hashval_vl_while, prg_whl_lem_1_fun _),
    (hashval_vl_while, prg_whl_lem_2_fun _),
    (hashval_vl_itlwhile, prg_itlwhl_lem_1_fun _),
    (hashval_vl_itlwhile, prg_itlwhl_lem_2_fun _),
    (hashval_vl_itlpor, TLChoose.excprg_itlpor_lem_1_fun _),
    (hashval_vl_itlpor, TLChoose.excprg_itlpor_lem_2_fun _),
    (hashval_vl_itlchoose, TLChoose.excprg_itlchs_lem_1_fun _),
    (hashval_vl_itlchoose, TLChoose.excprg_itlchs_lem_2_fun _),
    (hashval_vl_fullitlchoose, TLChoose.excprg_fullitlchs_lem_1_fun _),
    (hashval_vl_fullitlchoose, TLChoose.excprg_fullitlchs_lem_2_fun _),
    (hashval_vl_fullitlchoose, TLChoose.excprg_fullitlchs_lem_3_fun _))
  lazy val excprg_first_lems: List[Strategy[Tlseq, Tlseq]] = List(TLLet.excprg_itllet_lem)
  lazy val excprg_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] =
    List((hashval_vl_itllet, TLLet.excprg_itllet_lem_fun _))
  lazy val excprg_ctxtlems: List[Strategy[Tlseq, Tlseq]] =
    List(TLLet.excprg_itllet_ctxtlem, TLLet.excprg_itllet_ctxtlem_tau, prg_if_ctxtlem_1, prg_if_ctxtlem_2,
         prg_if_ctxtlem_3, prg_itlif_ctxtlem_1, prg_itlif_ctxtlem_2, prg_itlif_ctxtlem_3, prg_whl_ctxtlem_1,
         prg_whl_ctxtlem_2, prg_itlwhl_ctxtlem_1, prg_itlwhl_ctxtlem_2, TLChoose.excprg_itlpor_ctxtlem_1,
         TLChoose.excprg_itlpor_ctxtlem_2, TLChoose.excprg_itlchs_ctxtlem_1, TLChoose.excprg_itlchs_ctxtlem_2,
         TLChoose.excprg_fullitlchs_ctxtlem_1, TLChoose.excprg_fullitlchs_ctxtlem_2,
         TLChoose.excprg_fullitlchs_ctxtlem_3)
  lazy val excprg_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = List(
    (hashval_vl_itllet, TLLet.excprg_itllet_ctxtlem_fun _),
    (hashval_vl_itllet, TLLet.excprg_itllet_ctxtlem_tau_fun _),
    (hashval_vl_if, prg_if_ctxtlem_1_fun _),
    (hashval_vl_if, prg_if_ctxtlem_2_fun _),
    (hashval_vl_if, prg_if_ctxtlem_3_fun _),
    (hashval_vl_itlif, prg_itlif_ctxtlem_1_fun _),
    (hashval_vl_itlif, prg_itlif_ctxtlem_2_fun _),
    (hashval_vl_itlif, prg_itlif_ctxtlem_3_fun _),
    (hashval_vl_while, prg_whl_ctxtlem_1_fun _),
    (hashval_vl_while, prg_whl_ctxtlem_2_fun _),
    (hashval_vl_itlwhile, prg_itlwhl_ctxtlem_1_fun _),
    (hashval_vl_itlwhile, prg_itlwhl_ctxtlem_2_fun _),
    (hashval_vl_itlpor, TLChoose.excprg_itlpor_ctxtlem_1_fun _),
    (hashval_vl_itlpor, TLChoose.excprg_itlpor_ctxtlem_2_fun _),
    (hashval_vl_itlchoose, TLChoose.excprg_itlchs_ctxtlem_1_fun _),
    (hashval_vl_itlchoose, TLChoose.excprg_itlchs_ctxtlem_2_fun _),
    (hashval_vl_fullitlchoose, TLChoose.excprg_fullitlchs_ctxtlem_1_fun _),
    (hashval_vl_fullitlchoose, TLChoose.excprg_fullitlchs_ctxtlem_2_fun _),
    (hashval_vl_fullitlchoose, TLChoose.excprg_fullitlchs_ctxtlem_3_fun _))
  lazy val excprg_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = List(TLLet.excprg_itllet_ctxtlem)
  lazy val excprg_splits: List[Tlrule[Tlseq, Tlseq]] =
    List(Genrule.r_to_nhr(hashval_vl_exprprog, "exprprog or dis", exprprog_or_dis),
         Genrule.r_to_nhr(hashval_vl_itllet, "let* dis", TLLet.excprg_itllet_dis))
  lazy val excprg_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] =
    List(TLLet.excprg_itllet_extract_live _)
  lazy val excprg_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] =
    List(TLLet.excprg_itllet_extract_live_ctxt _)
  lazy val excprg_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] =
    List(TLLet.excprg_itllet_extract_safe _)
  lazy val excprg_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] =
    List(TLLet.excprg_itllet_extract_safe_ctxt _)

  /**
   * The unfolding of a procedure call when runs may end with an exception: the call runs its
   * body where no argument throws (all deltas hold), otherwise it throws the exception of the
   * arguments (one disjunct per exception, with its epsilon), as the call rule of
   * kiv.tlrule.CallRule does for a program formula with definedness.
   */
  val excprg_call: Tlrule[Tlseq, Tlseq] = r_make("call", (state: Tlstate[Tlseq]) => excprg_call_tst(state))
  def excprg_call_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = {
    val obj = state.st_obj
    val phi = obj.tlseq_expr
    if (!phi.varprogexprp) fail
    val (pdecl, topys, azs) = TLFct.test_callable(phi, state.st_devinfo, true, false, false)
    val sysinfo = state.st_devinfo.devinfosysinfo
    val lemname = sysinfo.proofname
    val specname = sysinfo.sysunitname.name
    List(("call", () => {
      val exphi = TLFct.compute_call_result(phi, pdecl, specname, lemname, topys, azs, state.st_vars, state.st_allvars, false, false)
      val alpha = phi.leading_stm_tlphi
      val callType = alpha.proc.proctype.resulttype
      val deltaepslist = alpha.apl.allparamsAsExprs.map(_.deltaEpsilon)
      val fulldelta = mk_t_f_conjunction(deltaepslist.map(_._1))
      // the epsilons of the same exception are joined, in the order they first appear
      val epslist = deltaepslist.map(_._2).foldLeft(List[(Op, Expr)]()) { (base, oelems) =>
        base.map(boe => oelems.find(_._1 == boe._1).map(oe => (boe._1, mk_t_f_disjunction(List(boe._2, oe._2)))).getOrElse(boe)) :::
          oelems.filterNot(oe => base.exists(_._1 == oe._1))
      }
      val throws = epslist.map { case (op, eps) => mk_t_f_con(eps, phi.repl_leading_stm_phi(Some(Throw0(op, callType)), true)) }
      val res = mk_t_f_disjunction(mk_t_f_con(fulldelta, exphi) :: throws)
      st_add_useddecl(pdecl.pre, pdecl.declprocdecl, state.setSt_obj(Tlseq(obj.tlseq_env, res)))
    }))
  }

  /**
   * The normalisation of the arguments of a procedure call: the variable arguments that are
   * access forms are passed through fresh variables, as call-norm of Seqprogs does. A call whose
   * access forms may throw (their delta is not true, or they have an epsilon) is left to the
   * call rule, which keeps the exception of each argument; after the normalisation the
   * arguments would be plain variables and their exceptions lost.
   */
  val excprg_call_norm: Tlrule[Tlseq, Tlseq] = r_make("call norm", (state: Tlstate[Tlseq]) => excprg_call_norm_tst(state))
  def excprg_call_norm_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = {
    val phi = state.st_obj.tlseq_expr
    if (!phi.evlcallp) fail
    val accessforms = phi.prog.apl.avarparams.filterNot(_.xovp)
    if (accessforms.exists { af => val (delta, eps) = af.deltaEpsilon; delta != true_op || eps.nonEmpty }) fail
    prg_call_norm_tst(state).map { case (_, app) => ("call norm", app) }
  }

  // The steps of the leading statements of programs (PrepareToplevel's step with definedness):
  // those of Seqprogs, but a statement that ends the run ends it without an exception (last and
  // not lastexc()), and an assignment whose terms may throw ends instead with the exception of
  // its term (its $Exc, see sparam_exc_asg).

  private val parsedvalue_exc_assign_dnf = Parse.parse_patexpr(
    "[: $vl2 | $parasg] <-> $Exc(tl-dnf($tau0, not blocked, \\X (last and not lastexc())))")
  val excprg_assign_dnf = r_dnfp(primrule_to_rule(primr_pmlem("assign dnf", parsedvalue_exc_assign_dnf,
    sparam_exc_asg(parasgmv, tau0mv, vl2mv, Excmv, true, None))))

  private val parsedvalue_exc_assign_cnf = Parse.parse_patexpr(
"""[: $vl2 | $parasg] <-> $Exc(    tl-cnf($tau0, false, \W false)
                               and tl-cnf(false, not blocked, \W false)
                               and tl-cnf(false, false, \X (last and not lastexc())))""")
  val excprg_assign_cnf = r_cnfp(primrule_to_rule(primr_pmlem("assign cnf", parsedvalue_exc_assign_cnf,
    sparam_exc_asg(parasgmv, tau0mv, vl2mv, Excmv, true, None))))

  private val parsedvalue_exc_skip_dnf = Parse.parse_patexpr(
    "[: $vl2 | skip] <-> tl-dnf($tau0, not blocked, \\X (last and not lastexc()))")
  val excprg_skip_dnf = r_dnfp(primrule_to_rule(primr_pmlem("skip dnf", parsedvalue_exc_skip_dnf, Param.sparam_eqlist(vl2mv, tau0mv))))

  private val parsedvalue_exc_skip_cnf = Parse.parse_patexpr(
"""[: $vl2 | skip] <->     tl-cnf($tau0, false, \X false)
                       and tl-cnf(false, not blocked, \X false)
                       and tl-cnf(false, false, \X (last and not lastexc()))""")
  val excprg_skip_cnf = r_cnfp(primrule_to_rule(primr_pmlem("skip cnf", parsedvalue_exc_skip_cnf, Param.sparam_eqlist(vl2mv, tau0mv))))

  // if and if* take their branch where the condition is defined; where it throws, the step
  // ends the run with its exception (as the rules of RGif read it, through $Exc).

  private val parsedvalue_exc_if_dnf = Parse.parse_patexpr(
"""    [: $vl2 | if $phi then $alpha else $beta]
                  <-> $Exc($phi and [: $vl2 | skip; $alpha] or not $phi and [: $vl2 | skip; $beta])""")
  val excprg_if_dnf = r_dnfp(primrule_to_rule(primr_pmlem("if dnf", parsedvalue_exc_if_dnf, sparam_exc_bxp(vl2mv, phimv, Excmv))))

  private val parsedvalue_exc_if_cnf = Parse.parse_patexpr(
"""    [: $vl2 | if $phi then $alpha else $beta]
                  <-> $Exc(($phi -> [: $vl2 | skip; $alpha]) and (not $phi -> [: $vl2 | skip; $beta]))""")
  val excprg_if_cnf = r_cnfp(primrule_to_rule(primr_pmlem("if cnf", parsedvalue_exc_if_cnf, sparam_exc_bxp(vl2mv, phimv, Excmv))))

  private val parsedvalue_exc_itlif_dnf = Parse.parse_patexpr(
"""    [: $vl2 | if* $phi then $alpha else $beta]
                  <-> $Exc($phi and [: $vl2 | $alpha] or not $phi and [: $vl2 | $beta])""")
  val excprg_itlif_dnf = r_dnfp(primrule_to_rule(primr_pmlem("itlif dnf", parsedvalue_exc_itlif_dnf, sparam_exc_bxp(vl2mv, phimv, Excmv))))

  private val parsedvalue_exc_itlif_cnf = Parse.parse_patexpr(
"""    [: $vl2 | if* $phi then $alpha else $beta]
                  <-> $Exc(($phi -> [: $vl2 | $alpha]) and (not $phi -> [: $vl2 | $beta]))""")
  val excprg_itlif_cnf = r_cnfp(primrule_to_rule(primr_pmlem("itlif cnf", parsedvalue_exc_itlif_cnf, sparam_exc_bxp(vl2mv, phimv, Excmv))))

  /**
   * The parameter of an assignment step: the step formula tau0 of the assignment parasg with
   * the frame vl2 (as the assign rule of Seqprogs builds it), and the wrapper Exc of the
   * exceptions its terms may throw: Exc(b) is "the terms are defined and b", or for each
   * exception op with its epsilon a step that keeps vl2 and ends with lastexc(op)
   * (DeltaEpsilon.deltaEpsilonWrap, as the let* rules of TLLet use it; dis and usednf are its
   * arguments). Without definedness Exc is the identity.
   */
  def sparam_exc_asg(mparasg: PatProg, mtau0: PatExpr, mvl2: PatVl, mexc: PatExpr, dis: Boolean, usednf: Option[Boolean]): Paramfun =
    Param.mksparam_app(PatPair.toPatPair((mparasg, mvl2)), PatPair.toPatPair((mtau0, mexc)),
      (in: (Prog, List[Xov])) => {
        val (parasg, vl2) = in
        // the terms of the assignments, as equations over the assigned variables
        val testdefined = mk_t_f_conjunction(parasg.assignlist1.flatMap {
          case a: Asg => List(FormulaPattern.Eq(a.vari, a.termAsExpr))
          case a: Casg => List(mkap(a.chooseterm, List(a.vari)))
          case _ => Nil
        })
        (prg_asg_app((parasg, vl2)), DeltaEpsilon.deltaEpsilonWrap(testdefined, vl2, dis, usednf))
      })

  /**
   * The parameter of a condition phi tested by a step over vl2: the wrapper Exc of the
   * exceptions phi may throw, as that of an assignment (sparam_exc_asg).
   */
  def sparam_exc_bxp(mvl2: PatVl, mphi: PatExpr, mexc: PatExpr): Paramfun =
    Param.mksparam_app(PatPair.toPatPair((mvl2, mphi)), mexc,
      (in: (List[Xov], Expr)) => DeltaEpsilon.deltaEpsilonWrap(in._2, in._1, true, None))

  /**
   * The parameter of an atomic step: the step of the atomic body alpha, the rest beta.
   */
  def sparam_exc_atomic(mvl2: PatVl, malpha: PatProg, mbeta: PatProg, mvl: PatVl, mpsi: PatExpr, mparasg: PatProg): Paramfun =
    // The rule of RGatomic has the form of the rule of Seqprogs, the exceptions of the post
    // formula staying untouched; so is its parameter.
    Seqprogs.sparam_atomic(mvl2, malpha, mbeta, mvl, mpsi, mparasg)

  /**
   * The parameter of an await: the condition phi and its definedness chi.
   */
  def sparam_exc_bxp_delta(mphi: PatExpr, mchi: PatExpr): Paramfun =
    Param.mksparam_app(mphi, mchi, (phi: Expr) => phi.deltaEpsilon._1)
}
