package kiv.tl

import kiv.expr.{Ap, Pex, Snx, Wnx}
import kiv.expr.FormulaFct.mk_t_f_disjunction
import kiv.parser.Parse.parse_patexpr
import kiv.util.Basicfuns.fail
import kiv.util.Hashval
import kiv.util.Hashval.{hashval_pall, hashval_pex}
import Genrule.{r_apply, r_make}
import StrategyFct.{prims_lem, prims_path_prefix, prims_to_s, prims_to_sfun, s_path_prefix, s_set_hash}

/**
 * The lemmas of the path quantifiers (all paths \A, some path \E). The congruence lemmas carry a
 * rule into the argument (0) of a path quantifier; the implication must hold on all paths, so
 * they take \A as premise, as the lemma of the first argument of tlprefix in ITL does. The
 * splits, the pre and post rules and the extraction of liveness and safety parts have no CTL
 * rules yet: their groups are empty.
 */
object CTL {

  val ctl_pall_lem0: Primstrategy[Tlseq, Tlseq] =
    prims_lem[Tlseq, Tlseq]("pall lem", parse_patexpr("\\A ($Phi1 -> $Phi2) -> (\\A $Phi1 -> \\A $Phi2)"))
  val ctl_pex_lem0: Primstrategy[Tlseq, Tlseq] =
    prims_lem[Tlseq, Tlseq]("pex lem", parse_patexpr("\\A ($Phi1 -> $Phi2) -> (\\E $Phi1 -> \\E $Phi2)"))

  private val ctl_prims: List[(Hashval, Primstrategy[Tlseq, Tlseq])] =
    List((hashval_pall, ctl_pall_lem0), (hashval_pex, ctl_pex_lem0))

  val ctl_lems: List[Strategy[Tlseq, Tlseq]] = ctl_prims.map { case (h, p) => s_set_hash(h, prims_to_s(p)) }
  val ctl_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ctl_prims.map { case (h, p) => (h, prims_to_sfun(p)) }
  val ctl_first_lems: List[Strategy[Tlseq, Tlseq]] = ctl_lems
  val ctl_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ctl_lem_funs
  /** At the selected position: the argument of the quantifier is argument 0. */
  val ctl_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ctl_lems.map(s_path_prefix(List(0), _))
  val ctl_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] =
    ctl_prims.map { case (h, p) => (h, prims_to_sfun(prims_path_prefix(List(0), p))) }
  val ctl_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ctl_ctxtlems

  val ctl_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val ctl_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val ctl_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val ctl_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val ctl_post_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = Nil
  val ctl_posts: List[Tlrule[Tlseq, Tlseq]] = Nil
  val ctl_pre_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] = Nil
  val ctl_pres: List[Tlrule[Tlseq, Tlseq]] = Nil
  val ctl_splits: List[Tlrule[Tlseq, Tlseq]] = Nil

  /**
   * The step of a formula with a path quantifier, after the goal is prepared with prepare:
   * the body of \E is brought into a disjunction of steps tl-dnf(tau, blck, X) by prepare, and
   * \E goes into the rest of each step (some path does tau and then goes on along a path of
   * the rest), while a last step keeps no path quantifier.
   */
  def ctl_pex_step(prepare: Tlrule[Tlseq, Tlseq]): Tlrule[Tlseq, Tlseq] = r_make("pex step", (state: Tlstate[Tlseq]) => ctl_pex_step_tst(prepare, state))
  def ctl_pex_step_tst(prepare: Tlrule[Tlseq, Tlseq], state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = {
    val psi = state.st_obj.tlseq_expr match {
      case Pex(body) => body
      case _ => fail
    }
    val prepared = r_apply(prepare, state.setSt_obj(state.st_obj.copy(tlseq_expr = psi)).setSt_dnfp(true))
    val steps = prepared.st_obj.tlseq_expr.split_disjunction
    if (!steps.forall(_.tl_dnfp)) fail
    List(("pex step", () => {
      val newsteps = steps.map(step => step.tl_nf_phi match {
        case Snx(rest) => Ap(step.fct, List(step.tl_nf_tau, step.tl_nf_blck, Snx(Pex(rest))))
        case Wnx(rest) => Ap(step.fct, List(step.tl_nf_tau, step.tl_nf_blck, Wnx(Pex(rest))))
        case _ => step
      })
      prepared.setSt_obj(prepared.st_obj.copy(tlseq_expr = mk_t_f_disjunction(newsteps))).setSt_dnfp(state.st_dnfp)
    }))
  }
}
