package kiv.tl

import kiv.expr.{All, Dprime, Expr, Xov}
import kiv.expr.Exprfuns.{mkcon, mkeq}
import kiv.expr.FormulaFct.mk_t_f_conjunction
import kiv.signature.DefNewSig
import kiv.util.Basicfuns.fail
import kiv.util.Primitive.detunion_eq
import kiv.mvmatch.PatPair.toPatPair
import kiv.parser.Parse.parse_patexpr
import kiv.signature.GlobalSig.{envmv, vlmv}
import kiv.util.Hashval
import kiv.util.Hashval.{hashval_all, hashval_ex, hashval_none}
import kiv.util.Primitive.disjoint_eq
import Genrule.{primrule_to_fun, primrule_to_rule, r_make}
import OperatorFct.primr_mlem
import Param.{LTLMT, mksparam_tst}
import StrategyFct.{prims_path_prefix, prims_plem, prims_to_s, prims_to_sfun, s_path_prefix, s_set_hash}

/**
 * The first-order lemmas: the congruence strategies into the body of a quantifier and the
 * distribution of the quantifiers over the connectives.
 */
object FolBasic {

  /** The bound variables must not occur free in the environment the body keeps. */
  private val sparam_vl_notin_env =
    mksparam_tst(toPatPair((envmv, vlmv)), (in: (Expr, List[Xov])) => disjoint_eq(in._2, in._1.free))

  val fol_all_lem0 = prims_plem[Tlseq, Tlseq]("all lem",
    parse_patexpr("($Phi1 -> $Phi2) -> ((all $vl. $Phi1) -> all $vl. $Phi2)"), sparam_vl_notin_env)
  val fol_ex_lem0 = prims_plem[Tlseq, Tlseq]("ex lem",
    parse_patexpr("($Phi1 -> $Phi2) -> ((ex $vl. $Phi1) -> ex $vl. $Phi2)"), sparam_vl_notin_env)

  val fol_all_lem: Strategy[Tlseq, Tlseq] = s_set_hash(hashval_all(), prims_to_s(fol_all_lem0))
  val fol_ex_lem: Strategy[Tlseq, Tlseq] = s_set_hash(hashval_ex, prims_to_s(fol_ex_lem0))
  def fol_all_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = prims_to_sfun(fol_all_lem0)(ruf)
  def fol_ex_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = prims_to_sfun(fol_ex_lem0)(ruf)

  /** At the selected position: the body is argument 0 of a quantifier. */
  val fol_all_ctxtlem: Strategy[Tlseq, Tlseq] = s_path_prefix(List(0), fol_all_lem)
  val fol_ex_ctxtlem: Strategy[Tlseq, Tlseq] = s_path_prefix(List(0), fol_ex_lem)
  def fol_all_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    prims_to_sfun(prims_path_prefix(List(0), fol_all_lem0))(ruf)
  def fol_ex_ctxtlem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    prims_to_sfun(prims_path_prefix(List(0), fol_ex_lem0))(ruf)

  val fol_all_con0 = primr_mlem[Tlseq, Tlseq]("all con", parse_patexpr("(all $vl. $Phi1 and $Phi2) <-> (all $vl. $Phi1) and (all $vl. $Phi2)"))
  val fol_all_con = primrule_to_rule(fol_all_con0)
  def fol_all_con_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(fol_all_con0)(state)

  val fol_ex_dis0 = primr_mlem[Tlseq, Tlseq]("ex dis", parse_patexpr("(ex $vl. $Phi1 or $Phi2) <-> (ex $vl. $Phi1) or (ex $vl. $Phi2)"))
  val fol_ex_dis = primrule_to_rule(fol_ex_dis0)
  def fol_ex_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(fol_ex_dis0)(state)

  def fol_eq_ref_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(Fol.fol_eq_ref0)(state)

  /**
   * The instantiation of a universal quantifier with terms the user gives (a term list for its
   * variables, or a substitution for some of them): all vl. phi becomes the equivalent
   * phi[ts/vl] and all vl. phi, so the rule weakens nothing.
   */
  val fol_all_inst: Tlrule[Tlseq, Tlseq] =
    r_make("all inst", (state: Tlstate[Tlseq]) => fol_all_inst_tst(state), hashval_all())
  def fol_all_inst_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = {
    val phi = state.st_obj.tlseq_expr
    val (vl, body) = phi match {
      case All(vl0, body0) => (vl0, body0)
      case _ => fail
    }
    val arg = state.st_thearg
    val (xs, ts) =
      if (arg.termlistargp() && arg.thetermlist.length == vl.length) (vl, arg.thetermlist)
      else if (arg.substlistargp() && arg.substlist.suvarlist.nonEmpty &&
               arg.substlist.suvarlist.forall(vl.contains(_))) (arg.substlist.suvarlist, arg.substlist.sutermlist)
      else fail
    if (xs.zip(ts).exists { case (x, t) => x.typ != t.typ }) fail
    List(("all inst", () => {
      val rest = vl.filterNot(xs.contains(_))
      val inst0 = body.replace(xs, ts, true)
      val inst = if (rest.isEmpty) inst0 else All(rest, inst0)
      state.setSt_obj(state.st_obj.copy(tlseq_expr = mkcon(inst, phi)))
    }))
  }

  /**
   * ex vl. tau in the last state: only the variables of vl that occur in tau stay bound.
   */
  def fol_exx_lst_app(state: Tlstate[(List[Xov], Expr)]): Tlstate[(List[Xov], Expr)] = {
    val (vl, tau) = state.st_obj
    val free = tau.free
    state.setSt_obj((vl.filter(free.contains(_)), tau))
  }

  /**
   * ex vl. over a step: the bound variables split into those of the current state (vl0, bound
   * in tau0), those of the next state (vl1, bound in tau1 before phi) and new ones (vl2).
   */
  def fol_exx_stp_tst(state: Tlstate[(List[Xov], (Expr, Expr))]): () => Tlstate[(List[Xov], ((List[Xov], Expr), (List[Xov], Expr)))] = {
    val (vl, (tau, phi)) = state.st_obj
    () => {
      // the values the step hands on (x'') are kept in new static variables: tau0 binds the
      // current and primed values, tau1 gives the next state its values back; bound static
      // variables are the same before and after the step, so they stay bound outside (vl2)
      val (flex, statics) = vl.partition(_.flexiblep)
      val handed = flex.filter(tau.dprimedvars.contains(_))
      val forbs = detunion_eq(vl, detunion_eq(state.st_allvars, detunion_eq(tau.allvars, phi.allvars)))
      val newstats = DefNewSig.new_static_xov_list(handed, forbs, forbs)
      val tau0 = tau.mapping_apply_expr(handed.map(Dprime(_)).zip(newstats))
      val tau1 = mk_t_f_conjunction(handed.zip(newstats).map { case (x, y) => mkeq(x, y) })
      state.setSt_obj((statics ::: newstats, ((flex, tau0), (flex, tau1))))
    }
  }

  // the lemma groups of Tlall

  val fol_lems: List[Strategy[Tlseq, Tlseq]] = List(fol_all_lem, fol_ex_lem)
  val fol_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = List((hashval_all(), fol_all_lem_fun _), (hashval_ex, fol_ex_lem_fun _))
  val fol_first_lems: List[Strategy[Tlseq, Tlseq]] = fol_lems
  val fol_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = fol_lem_funs
  val fol_ctxtlems: List[Strategy[Tlseq, Tlseq]] = List(fol_all_ctxtlem, fol_ex_ctxtlem)
  val fol_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = List((hashval_all(), fol_all_ctxtlem_fun _), (hashval_ex, fol_ex_ctxtlem_fun _))
  val fol_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = fol_ctxtlems
}
