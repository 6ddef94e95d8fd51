package kiv.tl

import kiv.expr.{All, Blocked, Dprime, Ex, Expr, Laststep, Prime, Snx, Wnx, Xov}
import kiv.expr.FormulaFct.{mk_t_f_con, mk_t_f_dis, mk_t_f_equiv, mk_t_f_imp, mk_t_f_neg}
import kiv.heuristic.Oldstatevarsinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Fmaloc, Fmapos, Leftloc, Rightloc}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.{GlobalOptions, Primitive}
import Genrule.{r_apply, st_prem}
import OperatorFct.{r_or, r_plus, r_post_lazy}
import StrategyFct.{env_norm_seq, s_traverse, s_traverse_prepost, state_invert}

/**
 * The step of the temporal logic calculus on a goal. Every temporal formula is prepared: the
 * pre rules of the calculus objects (Tlall.tl_pres: atoms, the normal forms, LTL, ITL, CTL), the
 * step rules of the leading statements of programs and those of interleavings (Nfpar, Parprogs) bring it
 * into one tl-dnf (antecedent,
 * the state inverted as Sequential's antecedent rules invert it) or tl-cnf (succedent) per case,
 * and the propositional rules (Prop.prop_complex_simps) and those of composition join them,
 * simplified in the environment of the formula (the predicate logic rest of the goal). The
 * antecedent disjunctions and succedent conjunctions of the prepared formulas are split into
 * their cases (as Sequential's seq ant dis and seq suc con do). Each case then takes the step:
 * its formulas are boolean combinations of state formulas tau (in the current values x, the
 * values x' after the program's transition and x'' after the environment's, with blocked and
 * last) and of \X phi, \W phi; tl-dnf(tau, blck, N) stands for tau and blck and N, tl-cnf for
 * their disjunction. The case gives two premises:
 * - the run ends here (last): tau with laststep true, blocked false and x' = x'' = x (as
 *   Param.param_last_tau does), \X phi false and \W phi true;
 * - the run goes on: the old values x and x' become fresh static variables x0 and x1, x''
 *   becomes the new current value x, laststep is false, blocked a fresh static boolean, and
 *   \X phi and \W phi become phi (now about the next state).
 * A premise that is closed (false in the antecedent, true in the succedent) is dropped. The
 * step premises record the fresh statics as old state variables ("oldstatevars"). A formula
 * that is neither prepared nor a combination of these parts makes the step fail, and so does a
 * goal of unprimed predicate logic formulas.
 */
object PrepareToplevel {

  /**
   * The step rules of the leading statements of programs (Seqprogs): an assignment, skip, abort
   * and pblocked as one tl-dnf (tl-cnf), if and itlif as their cases, each restricted to its form.
   */
  val prg_step_pres: List[Tlrule[Tlseq, Tlseq]] =
    List(Seqprogs.prg_assign_dnf, Seqprogs.prg_assign_cnf, Seqprogs.prg_skip_dnf, Seqprogs.prg_skip_cnf,
         Seqprogs.prg_abort_dnf, Seqprogs.prg_abort_cnf, Seqprogs.prg_pblocked_dnf, Seqprogs.prg_pblocked_cnf,
         Seqprogs.prg_if_dnf, Seqprogs.prg_if_cnf, Seqprogs.prg_itlif_dnf, Seqprogs.prg_itlif_cnf)

  /**
   * The same with definedness (ExcSeqprogs): a statement that ends the run ends it with last and
   * not lastexc(), an assignment whose terms or an if whose condition may throw ends with the
   * exception of its term, a throw with its exception (TryThrow); abort steps as in Seqprogs,
   * pblocked by Atom's vlblocked rules (in tl_pres).
   */
  val excprg_step_pres: List[Tlrule[Tlseq, Tlseq]] =
    List(ExcSeqprogs.excprg_assign_dnf, ExcSeqprogs.excprg_assign_cnf, ExcSeqprogs.excprg_skip_dnf, ExcSeqprogs.excprg_skip_cnf,
         TryThrow.excprg_throw_dnf, TryThrow.excprg_throw_cnf, Seqprogs.prg_abort_dnf, Seqprogs.prg_abort_cnf,
         ExcSeqprogs.excprg_if_dnf, ExcSeqprogs.excprg_if_cnf, ExcSeqprogs.excprg_itlif_dnf, ExcSeqprogs.excprg_itlif_cnf)

  /**
   * A composition whose first component (prepared in its dnf by ITL's comp lem) took its step:
   * the rest of the program goes on after it (ITL's comp rules; the step into the rest first),
   * or, where the step ended the run with an exception, the composition ends with it (ExcITL).
   */
  val comp_step_posts: List[Tlrule[Tlseq, Tlseq]] =
    List(ITL.itl_comp_step_last_h, ExcITL.excitl_comp_step_last_h, ExcITL.excitl_comp_step_exc_h, ITL.itl_comp_step_h,
         ITL.itl_comp_wstep_h, ITL.itl_comp_last_h)

  /**
   * An interleaving in which either side may step is the one in which the left steps or the one
   * in which the right steps (Nfpar's vl-nfilv, for the fair interleaving Parprogs' vl-ilv).
   */
  val par_step_pres: List[Tlrule[Tlseq, Tlseq]] = List(Nfpar.nfpar_nfilv, Parprogs.par_ilv)

  /**
   * An interleaving whose stepping side (prepared in its dnf by Nfpar's first lemmas) took its
   * step: the interleaving steps with it (Nfpar's lst, wstp, blck, stp and bstp rules of the left
   * and right steps, with and without the other side blocked), on each case that their splits
   * of the blocked flag and of a weak step leave. A blocked step leaves the interleaving in which
   * the other side must step: it is prepared again. The same for the fair interleaving (Parprogs).
   */
  val par_step_posts: List[Tlrule[Tlseq, Tlseq]] =
    List(Nfpar.nfpar_nfilvl_lst_h, Nfpar.nfpar_nfilvl_wstp_h, Nfpar.nfpar_nfilvl_blck_h, Nfpar.nfpar_nfilvl_stp_h,
         r_post_lazy(Nfpar.nfpar_nfilvl_bstp_h, () => step_prepare), Nfpar.nfpar_nfilvr_lst_h, Nfpar.nfpar_nfilvr_wstp_h,
         Nfpar.nfpar_nfilvr_blck_h_1, Nfpar.nfpar_nfilvr_stp_h, r_post_lazy(Nfpar.nfpar_nfilvr_bstp_h, () => step_prepare),
         Nfpar.nfpar_nfilvlb_lst_h, Nfpar.nfpar_nfilvlb_wstp_h, Nfpar.nfpar_nfilvlb_stp_h, Nfpar.nfpar_nfilvrb_lst_h,
         Nfpar.nfpar_nfilvrb_wstp_h, Nfpar.nfpar_nfilvrb_stp_h,
         Parprogs.par_ilvl_lst_h, Parprogs.par_ilvl_wstp_h, Parprogs.par_ilvl_blck_h, Parprogs.par_ilvl_stp_h,
         r_post_lazy(Parprogs.par_ilvl_bstp_h, () => step_prepare), Parprogs.par_ilvr_lst_h, Parprogs.par_ilvr_wstp_h,
         Parprogs.par_ilvr_blck_h, Parprogs.par_ilvr_stp_h, r_post_lazy(Parprogs.par_ilvr_bstp_h, () => step_prepare),
         Parprogs.par_ilvlb_lst_h, Parprogs.par_ilvlb_wstp_h, Parprogs.par_ilvlb_stp_h, Parprogs.par_ilvrb_lst_h,
         Parprogs.par_ilvrb_wstp_h, Parprogs.par_ilvrb_stp_h)

  private def step_posts: Tlrule[Tlseq, Tlseq] =
    r_plus(r_or(Prop.prop_complex_simps ::: comp_step_posts ::: List(s_traverse(PropBasic.prop_dis_traverse, r_or(par_step_posts)))))

  lazy val step_noexc_prepare: Tlrule[Tlseq, Tlseq] =
    s_traverse_prepost(Tlall.tl_noexc_traverse_first, r_or(Tlall.tl_pres ::: par_step_pres ::: prg_step_pres), step_posts)

  /** With definedness (exceptions) the program rules are those of ExcSeqprogs (see above). */
  lazy val step_exc_prepare: Tlrule[Tlseq, Tlseq] =
    s_traverse_prepost(Tlall.tl_exc_traverse_first, r_or(Tlall.tl_pres ::: par_step_pres ::: excprg_step_pres), step_posts)

  private def step_prepare: Tlrule[Tlseq, Tlseq] =
    if (GlobalOptions.tlwithdefinedness) step_exc_prepare else step_noexc_prepare

  /**
   * The formula at fpos in its normal form (the formula itself if prepare does not apply);
   * predicate logic formulas stay as they are.
   */
  def prepare_fma(state: Tlstate[List[Seq]], seq: Seq, fpos: Fmapos): Expr = {
    val phi = seq.select_fpos(fpos)
    if (phi.plfmap()) phi
    else {
      val env = env_norm_seq(seq.remove_fpos(fpos))
      val substate = state.setSt_obj(Tlseq(env, phi))
      val sidestate = if (fpos.theloc == Leftloc) state_invert(substate) else substate
      orl(r_apply(step_prepare, sidestate).st_obj.tlseq_expr, phi)
    }
  }

  /** The cases of a prepared goal: one premise per antecedent disjunct and succedent conjunct. */
  def split_cases(preparedants: List[(Expr, Boolean)], preparedsucs: List[(Expr, Boolean)]): List[Seq] = {
    def cases(fmas: List[(Expr, Boolean)], split: Expr => List[Expr]): List[List[Expr]] =
      fmas.foldRight(List(List[Expr]())) { case ((phi, preparedp), rest) =>
        val alts = if (preparedp && !phi.tl_taup) split(phi) else List(phi)
        alts.flatMap(alt => rest.map(alt :: _))
      }
    for (ant <- cases(preparedants, _.split_disjunction); suc <- cases(preparedsucs, _.split_conjunction))
      yield Seq(ant, suc)
  }

  /**
   * The value of a formula when the run ends (lastp) or after the step: theta maps the state
   * parts (variables, laststep, blocked), next formulas give their body.
   */
  def step_fma(phi: Expr, lastp: Boolean, theta: List[(Expr, Expr)]): Expr = {
    def rec(psi: Expr): Expr = step_fma(psi, lastp, theta)
    phi match {
      case Snx(body) => if (lastp) GlobalSig.false_op else body
      case Wnx(body) => if (lastp) GlobalSig.true_op else body
      case All(vl, body) if !phi.plfmap() && !vl.exists(_.flexiblep) => All(vl, rec(body))
      case Ex(vl, body) if !phi.plfmap() && !vl.exists(_.flexiblep) => Ex(vl, rec(body))
      case _ if phi.tl_dnfp => mk_t_f_con(rec(phi.tl_nf_tau), mk_t_f_con(rec(phi.tl_nf_blck), rec(phi.tl_nf_phi)))
      case _ if phi.tl_cnfp => mk_t_f_dis(rec(phi.tl_nf_tau), mk_t_f_dis(rec(phi.tl_nf_blck), rec(phi.tl_nf_phi)))
      case _ if phi.negp => mk_t_f_neg(rec(phi.fma))
      case _ if phi.conp => mk_t_f_con(rec(phi.fma1), rec(phi.fma2))
      case _ if phi.disp => mk_t_f_dis(rec(phi.fma1), rec(phi.fma2))
      case _ if phi.impp => mk_t_f_imp(rec(phi.fma1), rec(phi.fma2))
      case _ if phi.equivp => mk_t_f_equiv(rec(phi.fma1), rec(phi.fma2))
      case _ if phi.plfmap() || phi.tl_steptaup => phi.mapping_apply_expr(theta)
      case _ => fail
    }
  }

  private def closedp(seq: Seq): Boolean =
    seq.ant.exists(_.falsep) || seq.suc.exists(_.truep)

  /**
   * The two premises of a case (last, step), closed ones dropped, with their goal infos; the
   * fresh static variables come last.
   */
  def step_case(seq: Seq, info: Goalinfo, forbs: List[Xov]): List[(Seq, Goalinfo)] = {
    val flexs = seq.allvars.filter(_.flexiblep)
    val olds = DefNewSig.new_static_xov_list(flexs, forbs, forbs)
    val mids = DefNewSig.new_static_xov_list(flexs, forbs ::: olds, forbs ::: olds)
    val blck = DefNewSig.new_static_xov_list(List(Xov(Symbol("blk"), GlobalSig.bool_type, false)),
                                             forbs ::: olds ::: mids, forbs ::: olds ::: mids).head
    val lasttheta: List[(Expr, Expr)] =
      Param.lastsubst ::: flexs.flatMap(x => List((Prime(x): Expr, x: Expr), (Dprime(x): Expr, x: Expr)))
    val steptheta: List[(Expr, Expr)] =
      (Laststep, GlobalSig.false_op) :: (Blocked, blck) ::
        flexs.indices.toList.flatMap(i => List((flexs(i): Expr, olds(i): Expr), (Prime(flexs(i)): Expr, mids(i): Expr),
                                               (Dprime(flexs(i)): Expr, flexs(i): Expr)))
    def stepped(lastp: Boolean, theta: List[(Expr, Expr)]): Seq =
      Seq(seq.ant.map(step_fma(_, lastp, theta)), seq.suc.map(step_fma(_, lastp, theta)))
    val lastseq = stepped(true, lasttheta)
    val stepseq = stepped(false, steptheta)
    val newstatics = (olds ::: mids ::: List(blck)).filter(stepseq.free.contains(_))
    val oldvars = orl(info.get_goal_heuristic_info("oldstatevars").oldstatevars, Nil)
    val stepinfo = if (newstatics.isEmpty) info
                   else info.set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(Primitive.detunion_eq(oldvars, newstatics)))
    List((lastseq, info), (stepseq, stepinfo)).filterNot(p => closedp(p._1))
  }

  /**
   * Brings the temporal formulas of the one premise into the conjunctive normal form of a
   * step (one tl-cnf/tl-dnf per formula) and splits it into its cases, each of which takes the
   * step (see above).
   */
  def seq_calc_cnf_once_fun(state: Tlstate[List[Seq]]): Tlstate[List[Seq]] = {
    val seq = st_prem(state)
    val info = state.st_infos.head
    // a goal of unprimed predicate logic formulas has nothing to step: its last case is itself
    if ((seq.ant ::: seq.suc).forall(phi => phi.plfmap() && !phi.hasprimes)) fail
    def prepared(fmas: List[Expr], loc: Fmaloc): List[(Expr, Boolean)] =
      fmas.indices.toList.map { i =>
        val phi = fmas(i)
        val psi = prepare_fma(state, seq, Fmapos(loc, i + 1))
        (psi, psi != phi)
      }
    val cases = split_cases(prepared(seq.ant, Leftloc), prepared(seq.suc, Rightloc))
    val oldvars = orl(info.get_goal_heuristic_info("oldstatevars").oldstatevars, Nil)
    val devvars = Option(state.st_devinfo).map(_.varsOfCurrentUnit).getOrElse(Nil)
    val forbs = Primitive.detunion_eq(seq.allvars ::: state.st_allvars ::: oldvars, devvars)
    val prems = cases.flatMap(c => step_case(c, info, forbs ::: c.allvars))
    state.setSt_obj(prems.map(_._1)).setSt_infos(prems.map(_._2))
  }
}
