/*
 * Builds proof rules and strategies that work on a Tlstate holding a list of premises (sequents)
 * together with one Goalinfo per premise. Most steps come in two forms: a Tlrule or Strategy that
 * first tests and returns named, deferred applications, and a plain state-to-state "_fun" function
 * that does the same work at once. Tree-level steps pick one premise by its 1-based index, run a
 * sub rule on it alone and splice the result back into the list. Sequent-level steps pick one
 * antecedent or succedent formula, hand it to a sub rule as a Tlseq whose environment is the rest
 * of the sequent, and write the result back at the same position. A rule that does not apply
 * signals this by throwing fail.
 */
package kiv.tl

import kiv.expr.Expr
import kiv.expr.FormulaFct.{mk_conjunction, mk_disjunction, mk_t_f_con, mk_t_f_conjunction, mk_t_f_dis, mk_t_f_imp}
import kiv.gui.DialogFct.edit_seq
import kiv.heuristic.Lcutinfo
import kiv.instantiation.Substlist
import kiv.kivstate.Devinfo
import kiv.mvmatch.Mv
import kiv.mvmatch.PatList.toPatList
import kiv.mvmatch.PatPair.toPatPair
import kiv.mvmatch.PatSeq.{pat_Gamma0mv_fol_Delta0mv, pat_Gammamv_fol_Deltamv}
import kiv.parser.Parse
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Fmainfo, Goalinfo, Seq}
import kiv.proof.TreeConstrs.mkseq
import kiv.rule.{Fmapos, Leftloc, Rightloc, SeqSubstarg}
import kiv.signature.DefNewSig
import kiv.signature.GlobalSig.{false_op, phimv, true_op}
import kiv.simplifier.Forwardsimpinfo
import kiv.util.Basicfuns.{fail, orl, print_error_anyfail, set}
import kiv.util.Hashval.hashval_none
import kiv.util.ListFct
import kiv.util.ListFct.{dec, divide_listsandcommons, mapremove2, mk_list}
import kiv.util.Primitive.{FlatMap, detdifference, detdifference_eq, detunion_eq, disjoint_eq}
import Genrule.{mkrule_fold, r_apply, r_invert, r_make, r_path_prefix, r_set_name, r_test, st_add_useds}
import OperatorFct.{r_or2, r_post2, rfun_or2}
import StrategyFct.{Strategy_fold, env_norm_seq, mkstratfun_fold, prims_path_prefix, prims_to_sfun, s_apply, s_or2, s_path_prefix, s_seqabort, s_seqskip, s_sqabort, s_try2, sfun_abort, sfun_or2, sfun_seqskip, sfun_try2, state_invert}
import Param.{mksparam_state, mksparam_state_app, pprimrule, prule}

/**
 * Rules and strategies that work on sequents and on lists of premises.
 */
object Sequential{

  /**
   * Forces the deferred sub application, then puts the premises and infos it produced at position
   * i of prms0 and infos0 through subst_element_list. All other fields of the sub state, such as
   * its devinfo, are kept.
   */
  def tree_lem_app(prms0: List[Seq], infos0: List[Goalinfo], i: Int, opt: () => Tlstate[List[Seq]]) : Tlstate[List[Seq]] = {
    val substate = opt()
    val subprms = substate.st_obj
    val subinfos = substate.st_infos
    val prms = kiv.util.ListFct.subst_element_list(i, subprms, prms0)
    val infos = kiv.util.ListFct.subst_element_list(i, subinfos, infos0)
    val state = substate.setSt_obj(prms).setSt_infos(infos)
    state
  }

  /**
   * Same splice as tree_lem_app, but it takes a sub state that was already computed, as the
   * function forms need.
   */
  def tree_lem_app_fun(prms0: List[Seq], infos0: List[Goalinfo], i: Int, substate: Tlstate[List[Seq]]) : Tlstate[List[Seq]] = {
    val subprms = substate.st_obj
    val subinfos = substate.st_infos
    val prms = kiv.util.ListFct.subst_element_list(i, subprms, prms0)
    val infos = kiv.util.ListFct.subst_element_list(i, subinfos, infos0)
    val state = substate.setSt_obj(prms).setSt_infos(infos)
    state
  }

  // applies the sub rule to premise i alone and puts its results back in place of that premise
  def tree_lem_tst(i :Int, subrule_f: Tlrule[List[Seq], List[Seq]], state: Tlstate[List[Seq]]) = {
    val prms = state.st_obj
    val infos = state.st_infos
    // i is 1-based, so it is shifted by one here; an index outside 1..length fails on the list
    // access.
    val prm = prms(i-1)
    val info = infos(i-1)
    val substate = state.setSt_obj(List(prm)).setSt_infos(List(info))
    val opts = r_test(subrule_f,substate)
    // Each option keeps the sub rule's own name; the splice into the full premise list is deferred
    // until that option is chosen.
    opts.map(opt => (opt._1, () => tree_lem_app(prms, infos, i, opt._2)))
  }

  /**
   * Function form: sub_f runs on the single-premise state at once, with no option list.
   */
  def tree_lem_tst_fun(i: Int, sub_f: Tlstate[List[Seq]] => Tlstate[List[Seq]], state:Tlstate[List[Seq]]) : Tlstate[List[Seq]] = {
    val prms = state.st_obj
    val infos = state.st_infos
    val prm = prms(i-1)
    val info = infos(i-1)
    val substate = state.setSt_obj(List(prm)).setSt_infos(List(info))
    val state2 = sub_f(substate) 
    tree_lem_app_fun(prms, infos, i, state2)
  }

  /**
   * Wraps tree_lem_tst as a rule with an empty name and no hash value.
   */
  def tree_lem_rule(i :Int, subrule_f: Tlrule[List[Seq], List[Seq]]) = r_make("", (state: Tlstate[List[Seq]]) => tree_lem_tst(i, subrule_f, state), hashval_none)

  def tree_lem_rule_fun(i: Int, sub_f: Tlstate[List[Seq]] => Tlstate[List[Seq]]): Tlstate[List[Seq]] => Tlstate[List[Seq]] = 
    (state: Tlstate[List[Seq]]) => tree_lem_tst_fun(i, sub_f, state)

  /**
   * Strategy that, given a sub rule, builds a rule focusing on premise i.
   */
  def tree_lem_i(i: Int): Strategy[List[Seq],List[Seq]] =
    Strategy[List[Seq],List[Seq]](hashval_none, (subrule_f:Tlrule[List[Seq], List[Seq]]) => tree_lem_rule(i, subrule_f))

  /**
   * Function counterpart of tree_lem_i, built on tree_lem_rule_fun.
   */
  def tree_lem_i_fun(i:Int): (Tlstate[List[Seq]] => Tlstate[List[Seq]]) => (Tlstate[List[Seq]] => Tlstate[List[Seq]]) = {
    (sub_f: Tlstate[List[Seq]] => Tlstate[List[Seq]]) => tree_lem_rule_fun(i, sub_f) 
  }

  // tries the sub rule on the premises, last premise first
  val tree_lem = Strategy_fold[List[Seq],List[Seq]](
    hashval_none,
    (absfn: Tlstate[List[Seq]]) => List.range(1,absfn.st_obj.length+1).reverse, 
    tree_lem_i, s_or2, s_seqabort)

  /**
   * Same premise order as tree_lem, last to first; for three premises the fold visits 3, 2, 1,
   * joins the alternatives with sfun_or2 and uses sfun_abort as its base.
   */
  def tree_lem_fun(x0: Tlstate[List[Seq]] => Tlstate[List[Seq]]): Tlstate[List[Seq]] => Tlstate[List[Seq]] =
    mkstratfun_fold[List[Seq],List[Seq]](
      (absfn: Tlstate[List[Seq]]) => List.range(1,absfn.st_obj.length+1).reverse,
      tree_lem_i_fun,
      sfun_or2,
      sfun_abort
    )(x0)

  /**
   * Visits premises in the same reverse order as tree_lem, but joins the steps with s_try2 and
   * ends in s_seqskip instead of s_or2 and s_seqabort.
   */
  val tree_traverse = Strategy_fold[List[Seq],List[Seq]](
    hashval_none,
    (absfn: Tlstate[List[Seq]]) => List.range(1,absfn.st_obj.length+1).reverse, 
    tree_lem_i, s_try2, s_seqskip)

  /**
   * Function counterpart of tree_traverse, using sfun_try2 and sfun_seqskip.
   */
  def tree_traverse_fun(x0: Tlstate[List[Seq]] => Tlstate[List[Seq]]): Tlstate[List[Seq]] => Tlstate[List[Seq]] =
    mkstratfun_fold[List[Seq],List[Seq]](
      (absfn: Tlstate[List[Seq]]) => List.range(1,absfn.st_obj.length+1).reverse,
      tree_lem_i_fun,
      sfun_try2,
      sfun_seqskip
    )(x0)

  // common conjuncts are factored out of the disjunction
  def mk_dis_and_factor_out(tau1: Expr, tau2: Expr): Expr = {
    val tau1s = tau1.split_conjunction
    val tau2s = tau2.split_conjunction
    // The triple is read as (conjuncts only in tau1, common conjuncts, conjuncts only in tau2),
    // matching how the three parts are used below.
    val split = divide_listsandcommons(tau1s, tau2s)
    val phi = mk_t_f_conjunction(split._2)
    val phi0 = mk_t_f_conjunction(split._1)
    val psi0 = mk_t_f_conjunction(split._3)
    // Example: tau1 = a ∧ b and tau2 = a ∧ c give a ∧ (b ∨ c).
    mk_t_f_con(phi, mk_t_f_dis(phi0, psi0))
  }

  /**
   * Forces appf and makes one premise for each returned formula, each with antecedent position i
   * replaced by that formula and the same Goalinfo copied to it. For example, antecedent [A, B ∨
   * C], i = 2 and phis [B, C] give the premises [A, B] and [A, C]. If appf returns no formulas, no
   * premises remain.
   */
  def seq_ant_app[A, B](state: Tlstate[A], name: B, prm: Seq, info: Goalinfo, appf: () => List[Expr], i: Int): Tlstate[List[Seq]] = {
    val phis = appf()
    val subprms = phis.map( phi => {
      val newant = set(i, phi, prm.ant)
      mkseq(newant, prm.suc)
    })
    val subinfos = mk_list(phis.length, info)
    val state1 = state.setSt_obj(subprms).setSt_infos(subinfos)
    state1
  }

  /**
   * Same construction as seq_ant_app, taking the formulas directly instead of a thunk.
   */
  def seq_ant_app_fun[A](state: Tlstate[A], prm: Seq, info: Goalinfo, phis: List[Expr], i: Int): Tlstate[List[Seq]] = {
    val subprms = phis.map( phi => {
      val newant = set(i, phi, prm.ant)
      mkseq(newant, prm.suc)
    })
    val subinfos = mk_list(phis.length, info)
    val state1 = state.setSt_obj(subprms).setSt_infos(subinfos)
    state1
  }

  /**
   * Looks only at the head premise. tstf decides if the formula at antecedent i qualifies: it
   * throws when it does not, and otherwise returns a thunk. The result is a single option under
   * the given name.
   */
  def seq_ant_tst[A](name: A, tstf: (Tlstate[List[Seq]],Expr) => () => List[Expr], i: Int, state: Tlstate[List[Seq]]) = {
    val prm = state.st_obj.head
    val info = state.st_infos.head
    val phi = prm.select_fpos(new Fmapos(Leftloc, i))
    val appf = tstf(state,phi)
    List((name, () => seq_ant_app(state, name, prm, info, appf, i)))
  }

  /**
   * Function form of seq_ant_tst: tstf returns the replacement formulas directly.
   */
  def seq_ant_tst_fun(tstf: (Tlstate[List[Seq]],Expr) => List[Expr], i: Int, state: Tlstate[List[Seq]]): Tlstate[List[Seq]] = {
    val prm = state.st_obj.head
    val info = state.st_infos.head
    val phi = prm.select_fpos(new Fmapos(Leftloc, i))
    val phis = tstf(state,phi)
    seq_ant_app_fun(state, prm, info, phis, i)
  }

  /**
   * Builds the rule for one antecedent position, with a name such as "seq ant dis 2" made from the
   * base name and i.
   */
  def seq_ant_rule_i[A](name: A, func: (Tlstate[List[Seq]],Expr) => () => List[Expr]) = (i:Int) => {
    val truename = lformat("seq ant ~A ~A", name, i)
    Genrule.r_make(truename, (state: Tlstate[List[Seq]]) => seq_ant_tst(truename, func, i, state), hashval_none)
  }

  /**
   * Folds rule_i over antecedent positions 1..n of the head premise and joins the rules with
   * r_or2.
   */
  def seq_ant_rule[A](name: String, rule_i: Int => Tlrule[List[Seq], A]) =
    mkrule_fold[List[Seq],A](name, (absfn: Tlstate[List[Seq]]) => List.range(1,absfn.st_obj.head.ant.length+1), rule_i, r_or2)

  /**
   * Succedent counterpart of seq_ant_app: one premise for each formula, with succedent position i
   * replaced and the antecedent unchanged.
   */
  def seq_suc_app[A, B](state: Tlstate[A], name: B, prm: Seq, info: Goalinfo, appf: () => List[Expr], i: Int): Tlstate[List[Seq]] = {
    val phis = appf()
    val subprms = phis.map( phi => mkseq(prm.ant, set(i, phi, prm.suc)))
    val subinfos = mk_list(phis.length, info)
    val state1 = state.setSt_obj(subprms).setSt_infos(subinfos)
    state1
  }

  /**
   * Function form of seq_suc_app, taking the formulas directly.
   */
  def seq_suc_app_fun[A](state: Tlstate[A], prm: Seq, info: Goalinfo, phis: List[Expr], i: Int): Tlstate[List[Seq]] = {
    val subprms = phis.map( phi => mkseq(prm.ant, set(i, phi, prm.suc)))
    val subinfos = mk_list(phis.length, info)
    val state1 = state.setSt_obj(subprms).setSt_infos(subinfos)
    state1
  }

  /**
   * Succedent counterpart of seq_ant_tst; unlike the antecedent lemma test it has no
   * induction-hypothesis guard.
   */
  def seq_suc_tst[A](name: A, tstf: (Tlstate[List[Seq]],Expr) => () => List[Expr], i: Int, state: Tlstate[List[Seq]]) = {
    val prm = state.st_obj.head
    val info = state.st_infos.head
    val phi = prm.select_fpos(new Fmapos(Rightloc, i))
    val appf = tstf(state,phi)
    List((name, () => seq_suc_app(state, name, prm, info, appf, i)))
  }

  /**
   * Function form of seq_suc_tst.
   */
  def seq_suc_tst_fun(tstf: (Tlstate[List[Seq]],Expr) => List[Expr], i: Int, state: Tlstate[List[Seq]]): Tlstate[List[Seq]] = {
    val prm = state.st_obj.head
    val info = state.st_infos.head
    val phi = prm.select_fpos(new Fmapos(Rightloc, i))
    val phis = tstf(state,phi)
    seq_suc_app_fun(state, prm, info, phis, i)
  }

  /**
   * Rule for one succedent position, named like "seq suc con 1".
   */
  def seq_suc_rule_i[A](name: A, func: (Tlstate[List[Seq]],Expr) => () => List[Expr]) = (i:Int) => {
    val truename = lformat("seq suc ~A ~A", name, i)
    Genrule.r_make(truename, (state: Tlstate[List[Seq]]) => seq_suc_tst(truename, func, i, state), hashval_none)
  }

  /**
   * Function counterpart of seq_suc_rule_i, curried on position and then state.
   */
  def seq_suc_rule_i_fun(func: (Tlstate[List[Seq]],Expr) => List[Expr]): (Int => Tlstate[List[Seq]] => Tlstate[List[Seq]]) = {
    (i:Int) =>
    (state: Tlstate[List[Seq]]) => seq_suc_tst_fun(func, i, state)
  }

  /**
   * Folds over succedent positions 1..n of the head premise, joined with r_or2.
   */
  def seq_suc_rule[A](name: String, rule_i: Int => Tlrule[List[Seq],A]) =
    mkrule_fold[List[Seq], A](name, (absfn: Tlstate[List[Seq]]) => List.range(1,absfn.st_obj.head.suc.length+1), rule_i, r_or2)

  /**
   * Function form: same positions, joined with rfun_or2.
   */
  def seq_suc_rule_fun[A](rule_i_fun: Int => Tlstate[List[Seq]] => A) =
    Genrule.mkrulefun_fold[List[Seq],A]((absfn: Tlstate[List[Seq]]) => List.range(1,absfn.st_obj.head.suc.length+1), rule_i_fun, rfun_or2)

  /**
   * Forces the sub application and writes the resulting Tlseq's formula back at fpos of the
   * original sequent. The Tlseq environment is not used here, and the state becomes a one-premise
   * list.
   */
  def seq_lem_app(appf: () => Tlstate[Tlseq], seq: Seq, fpos: Fmapos) = {
      val pstate = appf()
      val ptlseq = pstate.st_obj
      val pseq = seq.set_fpos(fpos, ptlseq.tlseq_expr)
      pstate.setSt_obj(List(pseq))
  }

  /**
   * Same write-back as seq_lem_app, for a sub state that was already computed.
   */
  def seq_lem_app_fun(pstate : Tlstate[Tlseq], seq: Seq, fpos: Fmapos) = {
      val ptlseq = pstate.st_obj
      val pseq = seq.set_fpos(fpos, ptlseq.tlseq_expr)
      pstate.setSt_obj(List(pseq))
  }

  def seq_ant_lem_tst(name: String, i: Int, subrule_f: Tlrule[Tlseq,Tlseq], state: Tlstate[List[Seq]]) = {
    val seq = state.st_obj.head
    val info = state.st_infos.head
    // the induction hypothesis is not touched
    if (info.indhypp && i == 1+info.antmainfmano) throw fail

    // The focused formula becomes the Tlseq's formula; the rest of the sequent, normalised by
    // env_norm_seq, becomes its environment.
    val fpos = new Fmapos(Leftloc,i)
    val phi = seq.select_fpos(fpos)
    val env = env_norm_seq(seq.remove_fpos(fpos))
    val subconc = Tlseq(env, phi)
    val opts = r_test(subrule_f, state.setSt_obj(subconc))
    // If the sub rule gives no name, the option takes this lemma rule's name instead.
    opts.map(opt => (if(opt._1=="") name else opt._1, () => seq_lem_app(opt._2, seq, fpos)))
  }

  /**
   * Primitive-strategy form of the antecedent lemma step. The test function builds the inverted
   * Tlseq state with a fresh, empty matching, and the apply function writes the result back and
   * inverts it again, matching the r_invert used in seq_ant_lem_i.
   */
  def primstrat_seq_ant_lem_i(i: Int): Primstrategy[List[Seq], Tlseq] = {
    def primtstfun(state: Tlstate[List[Seq]]) = {
      val seq = state.st_obj.head
      val info = state.st_infos.head
      // Same guard as seq_ant_lem_tst: the hypothesis sits at 1-based position antmainfmano+1, so
      // antmainfmano = 2 blocks i = 3.
      if (info.indhypp && i == 1+info.antmainfmano) throw fail

      val fpos = new Fmapos(Leftloc,i)
      val phi = seq.select_fpos(fpos)
      val env = env_norm_seq(seq.remove_fpos(fpos))
      val subconc = Tlseq(env, phi)
      val subtree = state_invert(state.setSt_obj(subconc))
      val newmatchings = Mv.newMVMatch
      (subtree, newmatchings)
    }

    // The matching is ignored; the target sequent and position are taken again from the old state.
    Primstrategy(hashval_none, primtstfun, (oldstate: Tlstate[List[Seq]], mt: Mv.MVMatch, state: Tlstate[Tlseq]) => {
      val seq = oldstate.st_obj.head
      val fpos = new Fmapos(Leftloc,i)
      state_invert(seq_lem_app_fun(state, seq, fpos))
    })
  }

  /**
   * Succedent counterpart of seq_ant_lem_tst, with no induction-hypothesis check and no inversion.
   */
  def seq_suc_lem_tst(name:String, i: Int, subrule_f: Tlrule[Tlseq,Tlseq], state: Tlstate[List[Seq]]) = {
    val seq = state.st_obj.head
    val fpos = new Fmapos(Rightloc,i)
    val phi = seq.select_fpos(fpos)
    val env = env_norm_seq(seq.remove_fpos(fpos))
    val subconc = Tlseq(env, phi)
    val opts = r_test(subrule_f, state.setSt_obj(subconc))
    opts.map( opt => (if(opt._1=="") name else opt._1, () => seq_lem_app(opt._2, seq, fpos)))
  }

  /**
   * Succedent primitive strategy; unlike the antecedent form it uses no state_invert in either
   * direction.
   */
  def primstrat_seq_suc_lem_i(i: Int): Primstrategy[List[Seq], Tlseq] = {
    val primtstfun = (state: Tlstate[List[Seq]]) => {
      val seq = state.st_obj.head
      val fpos = new Fmapos(Rightloc,i)
      val phi = seq.select_fpos(fpos)
      val env = env_norm_seq(seq.remove_fpos(fpos))
      val subconc = Tlseq(env, phi)
      val subtree = state.setSt_obj(subconc)
      val newmatchings = Mv.newMVMatch
      (subtree, newmatchings)
    }
    Primstrategy(hashval_none, primtstfun, (oldstate: Tlstate[List[Seq]], mt: Mv.MVMatch, state: Tlstate[Tlseq]) => {
      val seq = oldstate.st_obj.head
      val fpos = new Fmapos(Rightloc,i)
      seq_lem_app_fun(state, seq, fpos)
    })
  }

  /**
   * Strategy for antecedent position i: the given sub rule runs on the focused formula, and the
   * whole rule is wrapped in r_invert.
   */
  def seq_ant_lem_i(i: Int) = {
    val name = lformat("seq ant lem ~A", i)
    Strategy[Tlseq, List[Seq]](hashval_none, (subrule_f: Tlrule[Tlseq,Tlseq]) => r_invert(r_make(name, (state: Tlstate[List[Seq]]) => seq_ant_lem_tst(name, i, subrule_f, state), hashval_none)))
  }
    
  /**
   * Function form, derived from the primitive strategy by prims_to_sfun.
   */
  def seq_ant_lem_i_fun(i: Int): (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[List[Seq]] => Tlstate[List[Seq]]) =
    prims_to_sfun[List[Seq],Tlseq](primstrat_seq_ant_lem_i(i))
   
  /**
   * Adds the path prefix List(0, 0, dec(i)); the succedent forms use 1 in place of the leading 0.
   */
  def seq_ant_ctxtlem_i(i: Int): Strategy[Tlseq,List[Seq]] = s_path_prefix(List(0, 0, dec(i)), seq_ant_lem_i(i))

  def seq_ant_ctxtlem_i_fun(i: Int) = prims_to_sfun[List[Seq], Tlseq](prims_path_prefix(List(0, 0, dec(i)), primstrat_seq_ant_lem_i(i)))

  /**
   * Succedent lemma strategy for position i, without r_invert.
   */
  def seq_suc_lem_i(i: Int): Strategy[Tlseq, List[Seq]] = {
    val name = lformat("seq suc lem ~A", i)
    Strategy[Tlseq, List[Seq]](hashval_none, (subrule_f:Tlrule[Tlseq,Tlseq]) => r_make(name, (state:Tlstate[List[Seq]]) => seq_suc_lem_tst(name, i, subrule_f, state), hashval_none))
  }

  /**
   * Context version: seq_suc_lem_i under path prefix List(1, 0, dec(i)).
   */
  def seq_suc_ctxtlem_i(i: Int) = s_path_prefix(List(1, 0, dec(i)), seq_suc_lem_i(i))

  /**
   * Function form of the succedent context lemma for position i.
   */
  def seq_suc_ctxtlem_i_fun(i: Int) = prims_to_sfun[List[Seq], Tlseq](prims_path_prefix(List(1, 0, dec(i)), primstrat_seq_suc_lem_i(i)))

  /**
   * Folds seq_ant_lem_i over all antecedent positions of the head premise with s_or2, with
   * s_sqabort as the base.
   */
  val seq_ant_lem = Strategy_fold[Tlseq, List[Seq]](hashval_none, (absfn: Tlstate[List[Seq]]) => List.range(1, absfn.st_obj.head.ant.length+1), seq_ant_lem_i, s_or2, s_sqabort)

  /**
   * Succedent counterpart of seq_ant_lem.
   */
  val seq_suc_lem = Strategy_fold[Tlseq, List[Seq]](hashval_none, (absfn: Tlstate[List[Seq]]) => List.range(1, absfn.st_obj.head.suc.length+1), seq_suc_lem_i, s_or2, s_sqabort)

  /**
   * Joins the antecedent and succedent lemma strategies with s_or2, antecedent as the first
   * argument.
   */
  val seq_lem = s_or2(seq_ant_lem, seq_suc_lem)

  /**
   * Like seq_suc_lem, but the positions are joined with s_try2.
   */
  val seq_suc_traverse = Strategy_fold[Tlseq, List[Seq]](hashval_none, (absfn: Tlstate[List[Seq]]) => List.range(1, absfn.st_obj.head.suc.length+1), seq_suc_lem_i, s_try2, s_sqabort)
    
  /**
   * Instantiates the traverse strategy with rule0 once, then returns a function that applies the
   * resulting rule to each state it is given.
   */
  def seq_suc_traverse_f(rule0: Tlrule[Tlseq,Tlseq]) = {
    val rule = s_apply(seq_suc_traverse, rule0)
    (state: Tlstate[List[Seq]]) => r_apply(rule, state)
  }
     
  /**
   * Antecedent context-lemma strategy over all positions, joined with s_or2.
   */
  val seq_ant_ctxtlem = Strategy_fold[Tlseq, List[Seq]](hashval_none, (absfn: Tlstate[List[Seq]]) => List.range(1, absfn.st_obj.head.ant.length+1), seq_ant_ctxtlem_i, s_or2, s_sqabort)

  /**
   * Function form of seq_ant_ctxtlem, using sfun_or2 and sfun_abort as the base.
   */
  def seq_ant_ctxtlem_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[List[Seq]] => Tlstate[List[Seq]] =
     mkstratfun_fold[Tlseq,List[Seq]](
     (absfn: Tlstate[List[Seq]]) => List.range(1,absfn.st_obj.head.ant.length+1),
     seq_ant_ctxtlem_i_fun, 
     sfun_or2,
     sfun_abort
  )(x0)

  /**
   * Succedent context-lemma strategy over all positions.
   */
  val seq_suc_ctxtlem = Strategy_fold[Tlseq, List[Seq]](hashval_none, (absfn: Tlstate[List[Seq]]) => List.range(1, absfn.st_obj.head.suc.length+1), seq_suc_ctxtlem_i, s_or2, s_sqabort)

  /**
   * Function form of seq_suc_ctxtlem.
   */
  def seq_suc_ctxtlem_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[List[Seq]] => Tlstate[List[Seq]] =
     mkstratfun_fold[Tlseq,List[Seq]](
     (absfn: Tlstate[List[Seq]]) => List.range(1,absfn.st_obj.head.suc.length+1),
     seq_suc_ctxtlem_i_fun, 
     sfun_or2,
     sfun_abort
  )(x0)

  /**
   * Context lemma on either side of the sequent, antecedent first in s_or2.
   */
  val seq_ctxtlem = s_or2(seq_ant_ctxtlem, seq_suc_ctxtlem)

  /**
   * Function form of seq_ctxtlem.
   */
  def seq_ctxtlem_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[List[Seq]] => Tlstate[List[Seq]] =
    sfun_or2(seq_ant_ctxtlem_fun, seq_suc_ctxtlem_fun)(x0)

  /**
   * Applies only to disjunctions that are not tl_tau formulas. A ∨ B yields [A, B], which
   * seq_ant_app turns into two premises.
   */
  def seq_ant_dis_i_tst[A](state: A, phi: Expr): () => List[Expr] = {
    if (phi.disp && !phi.tl_taup) {
      () => List(phi.fma1, phi.fma2)
    } else throw fail
  }

  /**
   * The "dis" rule for antecedent position x0.
   */
  def seq_ant_dis_i(x0: Int): Tlrule[List[Seq], List[Seq]] =
    seq_ant_rule_i("dis", (state: Tlstate[List[Seq]], phi: Expr) => seq_ant_dis_i_tst(state, phi))(x0)

  /**
   * Splits the conjunction, moves all tl_tau conjuncts into one conjunction at the front, and
   * reverses the remaining conjuncts. Example: a ∧ t1 ∧ b ∧ t2, where t1 and t2 are tau, gives [t1
   * ∧ t2, b, a]. Each element later becomes its own premise.
   */
  def seq_suc_con_i_app(phi: Expr): List[Expr] = {
    var phis = phi.split_conjunction
    val res = phis.partition(_.tl_taup)
    val taus = res._1
    phis = res._2.reverse
    // now put taus to front
    phis = if(taus==Nil) phis else mk_conjunction(taus) :: phis
    phis 
  }

  /**
   * Applies only to non-tau conjunctions in the succedent; it throws fail for any other formula.
   */
  def seq_suc_con_i_tst[A](state: A, phi: Expr): () => List[Expr] = {
    if (phi.conp && !phi.tl_taup) {
      () => seq_suc_con_i_app(phi)
    } else throw fail
  }

  /**
   * The "con" rule for succedent position x0.
   */
  def seq_suc_con_i(x0: Int): Tlrule[List[Seq], List[Seq]] =
    seq_suc_rule_i("con", (state: Tlstate[List[Seq]], phi: Expr) => seq_suc_con_i_tst(state, phi))(x0)

  /**
   * Antecedent disjunction split under the context path prefix for position i.
   */
  def seq_ant_ctxtsplit_i(i: Int): Tlrule[List[Seq], List[Seq]] = r_path_prefix(List(0, 0, dec(i)), seq_ant_dis_i(i))

  /**
   * Tries the context split at each antecedent position of the head premise.
   */
  val seq_ant_ctxtsplit: Tlrule[List[Seq], List[Seq]] = seq_ant_rule("seq ant ctxtsplit", seq_ant_ctxtsplit_i)

  /**
   * Succedent conjunction split under path prefix List(1, 0, dec(i)).
   */
  def seq_suc_ctxtsplit_i(i: Int): Tlrule[List[Seq], List[Seq]] = r_path_prefix(List(1, 0, dec(i)), seq_suc_con_i(i))

  /**
   * Tries the context split at each succedent position.
   */
  val seq_suc_ctxtsplit: Tlrule[List[Seq], List[Seq]] = seq_suc_rule("seq suc ctxtsplit", seq_suc_ctxtsplit_i)

  /**
   * Either side's context split, combined under the name "seq ctxtsplit".
   */
  val seq_ctxtsplit = r_set_name("seq ctxtsplit", r_or2(seq_ant_ctxtsplit, seq_suc_ctxtsplit))

  // closes the premise: no premises and no infos are left
  def tree_ax_app(state: Tlstate[List[Seq]]) = {
    state.setSt_obj(List[Seq]()).setSt_infos(Nil)
  }

  /**
   * Applies when the head premise's antecedent contains a formula equal to false_op.
   */
  def seq_ant_false_tst(state: Tlstate[List[Seq]]) = {
    val seq = state.st_obj.head
    if(!seq.ant.exists(_ == false_op)) throw fail
    List(("seq ant false", ()=>tree_ax_app(state)))
  }

  /**
   * Rule form of the false-in-antecedent axiom.
   */
  val seq_ant_false : Tlrule[List[Seq], List[Seq]] = r_make("ant false", seq_ant_false_tst _, hashval_none) 

  /**
   * Function form: throws fail unless false_op is in the antecedent, otherwise closes the premise.
   */
  def seq_ant_false_fun(state: Tlstate[List[Seq]]) = {
    val seq = state.st_obj.head
    if(!seq.ant.exists(_ == false_op)) throw fail
    tree_ax_app(state)
  }

  /**
   * The premise is read through Genrule.st_prem, not through the list head as in
   * seq_ant_false_tst.
   */
  def seq_suc_true_tst(state: Tlstate[List[Seq]]) = {
    val seq = Genrule.st_prem(state)
    if(!seq.suc.exists(_ == true_op)) throw fail
    List(("seq suc false", ()=>tree_ax_app(state)))
  }

  /**
   * Rule form of the true-in-succedent axiom.
   */
  val seq_suc_true : Tlrule[List[Seq], List[Seq]] = r_make("suc true", seq_suc_true_tst _, hashval_none) 

  /**
   * Function form of seq_suc_true_tst.
   */
  def seq_suc_true_fun(state: Tlstate[List[Seq]]) = {
    val seq = Genrule.st_prem(state)
    if(!seq.suc.exists(_ == true_op)) throw fail
    tree_ax_app(state)
  }

  /**
   * Closes a premise by either axiom.
   */
  val seq_true = r_or2(seq_ant_false, seq_suc_true)

  /**
   * Function form of seq_true.
   */
  def seq_true_fun(x0: Tlstate[List[Seq]]) = rfun_or2(seq_ant_false_fun, seq_suc_true_fun)(x0)

  // drops the quantifier and renames its variables apart from the rest of the sequent
  def seq_exall_app(state : Tlstate[List[Seq]], phi:Expr): Expr = {
     val vs = phi.vl
     val subphi = phi.fma
     // The names to avoid are the body's variables other than the bound ones, together with all
     // variables of the head premise.
     val pats = detunion_eq(detdifference_eq(subphi.vars, vs), state.st_obj.head.vars)
     // Fresh variables for the bound list are made so that they do not clash with pats.
     val vs0 = DefNewSig.new_xov_list(vs,pats,pats, true,true)
     // The bound variables in the body are replaced by the fresh ones, giving the formula that
     // takes the quantifier's place.
     val subphi0 = subphi.replace(vs, vs0, true)
     subphi0
  }

  /**
   * An existential formula in the antecedent is replaced by its renamed body; any other formula
   * throws fail.
   */
  def seq_ant_ex_i(x0: Int): Tlrule[List[Seq],List[Seq]] = seq_ant_rule_i("ex", (state: Tlstate[List[Seq]], phi: Expr) => {
    if (phi.exp) {
      () => List(seq_exall_app(state,phi))
    } else throw fail
  })(x0)

  /**
   * Tries existential elimination at each antecedent position.
   */
  val seq_ant_ex: Tlrule[List[Seq], List[Seq]] = seq_ant_rule("seq ant ex", seq_ant_ex_i)

  /**
   * A universal formula in the succedent is replaced by its renamed body.
   */
  def seq_suc_all_i(x0: Int): Tlrule[List[Seq], List[Seq]] = seq_suc_rule_i("all", (state: Tlstate[List[Seq]], phi: Expr) => {
    if (phi.allp) {
      () => List(seq_exall_app(state, phi))
    } else throw fail
  })(x0)

  /**
   * Tries universal elimination at each succedent position.
   */
  val seq_suc_all: Tlrule[List[Seq], List[Seq]] = seq_suc_rule("seq suc all", seq_suc_all_i)

  /**
   * Two branches joined with r_or2. The first runs live_f on an antecedent formula and is
   * followed, by r_post2, by existential elimination on the premises through tree_lem. The second
   * runs safe_f on a succedent formula and is followed by universal elimination.
   */
  def seq_extract_liveness(live_f: Tlrule[Tlseq,Tlseq], safe_f: Tlrule[Tlseq,Tlseq]): Tlrule[List[Seq], List[Seq]] =
    r_set_name("seq extract liveness",
               r_or2(r_post2(s_apply(seq_ant_lem, live_f), s_apply(tree_lem, seq_ant_ex)),
                     r_post2(s_apply(seq_suc_lem, safe_f), s_apply(tree_lem, seq_suc_all))))

  /**
   * Same as seq_extract_liveness, but using the context-lemma strategies, which add path prefixes.
   */
  def seq_extract_liveness_ctxt(live_f: Tlrule[Tlseq,Tlseq], safe_f: Tlrule[Tlseq,Tlseq]): Tlrule[List[Seq], List[Seq]] =
    r_set_name("seq extract liveness",
               r_or2(r_post2(s_apply(seq_ant_ctxtlem, live_f), s_apply(tree_lem, seq_ant_ex)),
                     r_post2(s_apply(seq_suc_ctxtlem, safe_f), s_apply(tree_lem, seq_suc_all))))

  /**
   * Forward info combines the system's forward rules with the goal's "forward" cut formulas, with
   * Nil given to orl as the fallback.
   */
  def simp_initialforwardinfo(devinfo: Devinfo, info: Goalinfo) = {
    val simpstuff = devinfo.devinfosysinfo.sysdatas.datasimp
    val frules = simpstuff.forwardrules
    Forwardsimpinfo(frules, orl(info.get_goal_heuristic_info("forward").cutfmalist, Nil))
  }

  /**
   * Before simplifying, antecedent conjunctions and succedent disjunctions are split. For example,
   * a ∧ b |- c ∨ d becomes a, b |- c, d. strongp comes from the system state's cntexp flag.
   */
  def simp_seq(devinfo: Devinfo, seq: Seq, info: Goalinfo) = {
    val sysinfo = devinfo.devinfosysinfo
    val simpstuff = sysinfo.sysdatas.datasimp
    val options = sysinfo.sysoptions
    val ifwdinfo = simp_initialforwardinfo(devinfo, info)
    val strongp = sysinfo.sysstate.cntexp

    val seq0 = mkseq(FlatMap((fma: Expr) => fma.split_conjunction, seq.ant), FlatMap((fma: Expr) => fma.split_disjunction, seq.suc))
    val res = seq0.simplifySequent(info, simpstuff, options, ifwdinfo, strongp, false)
    res
  }

  /**
   * The sequent false |- that stands for a premise the simplifier closed.
   */
  val simp_closedseq = mkseq(List(false_op), Nil)
 
  /**
   * Simplifies the single sequent of the state. It fails when nothing changes, and otherwise
   * returns a thunk that installs the new sequent, its info and the used entries.
   */
  def seq_simplifier_tst(state : Tlstate[Seq]) = {
    val seq = state.st_obj
    val devinfo = state.st_devinfo
    val info = state.st_infos.head
    val (simptree, used, new_info0, fwdfmas, dropeqs) = simp_seq(devinfo, seq, info)

    // Zero premises means the simplifier closed the goal, one premise is the simplified goal, and
    // more than one is an error.
    val (new_seq, new_info1) = 
      if (0 == simptree.premno) (simp_closedseq, Goalinfo.simp_closedinfo)
      else if (1 == simptree.premno) (simptree.prem(1), new_info0)
      else throw print_error_anyfail("seq-simplifier-tst: Too many premises!")

    // An unchanged sequent makes the rule count as not applicable.
    if (seq == new_seq) throw fail

    // The forward formulas and dropped equations are stored as heuristic info for later runs.
    val new_info2 = new_info1.set_goal_heuristic_info("forward", Lcutinfo(fwdfmas))
    val new_info = new_info2.set_goal_heuristic_info("dropeqs", Lcutinfo(dropeqs))

    def app() = {
      var state0 = state.setSt_obj(new_seq)
      state0 = state0.setSt_infos(List(new_info))
      // The simplifier's used entries are recorded in the state.
      state0 = st_add_useds(used, state0)
      state0
    }

    app _
  }
  
  /**
   * Primitive rule mapping Gamma |- Delta to the single premise Gamma0 |- Delta0, with
   * seq_simplifier_tst as its test.
   */
  val seq_simplifier = 
    prule("seq simplifier", 
	  toPatList(List(pat_Gammamv_fol_Deltamv)),
	  toPatList(List(pat_Gamma0mv_fol_Delta0mv)), 
          mksparam_state(pat_Gammamv_fol_Deltamv, pat_Gamma0mv_fol_Delta0mv, seq_simplifier_tst))

  /**
   * Produces two premises: phi, Gamma |- Delta, and a new goal whose only succedent formula is the
   * edited sequent as one implication. If the goal has an induction hypothesis, that hypothesis is
   * its only antecedent formula.
   */
  def seq_generalise_app(state : Tlstate[Seq]) = {
    val csig = state.st_devinfo.get_unitinfo.unitinfocursig
    val seq = state.st_obj
    val info = state.st_infos.head
    val isindhypp = info.indhypp
    val editseq = seq.maingoal_get_seq_without_indhyp(info)
    lazy val indhyp = seq.maingoal_get_indhyp(info)
    // An empty argument opens the edit dialog, and a sequent argument is used as the edited
    // sequent directly.
    val edittedseq = state.st_thearg match {
      case arg if arg.emptyargp => // without a rule argument the user edits the sequent
	edit_seq("Generalise sequent", "Edit the sequent and click Okay.", editseq, csig) 
      case arg if arg.seqsubstargp => arg.theseq
      case arg => print_error_anyfail(lformat("Unknown rulearg ~A in generalise", arg))
    }

    val ants = editseq.ant
    val new_ants = edittedseq.ant
    val sucs = editseq.suc
    val new_sucs = edittedseq.suc
    // phi links the formulas the edit added: the added antecedent formulas imply the added
    // succedent formulas. Editing a |- b into a, c |- b, d gives phi as the implication from [c]
    // to [d].
    val phi = mk_t_f_imp(mk_conjunction(detdifference(new_ants, ants)), mk_disjunction(detdifference(new_sucs, sucs)))

    // The first premise gets one extra antecedent formula info, for phi.
    val info1 = info.add_antfmainfo(Fmainfo.default_fmainfo(true))

    val psi = mk_t_f_imp(mk_conjunction(new_ants), mk_disjunction(new_sucs))

    // The new goal keeps only the induction hypothesis, if any, in its antecedent.
    val new_seq = mkseq(if(isindhypp) List(indhyp) else Nil, List(psi))
    
    val info2a = info.setSucfmainfos(List(Fmainfo.default_fmainfo(false)))
    val info2 = if(isindhypp) {
      // The hypothesis info is taken to be the last antecedent info.
      val fmainfo = info.antfmainfos.last
      info2a.setAntfmainfos(List(fmainfo))
    }
    else info2a.setAntfmainfos(Nil)

    // Storing the edited sequent as a SeqSubstarg means a later run with this argument takes the
    // seqsubstargp branch instead of opening the dialog.
    val state1 = state.setSt_thearg(SeqSubstarg(edittedseq, Substlist(Nil,Nil)))
    // The pair fills the output patterns: phi for $phi, and new_seq for Gamma0 |- Delta0.
    val state2 = state1.setSt_obj((phi, new_seq))
    val state3 = state2.setSt_infos(List(info1, info2))
    state3
  }

  // Pattern for the first premise of generalise, parsed once when the object is initialised.
  private val parsedvalue2274 = Parse.parse_patseq("$phi, $Gamma |- $Delta")

  // Primitive rule mapping Gamma |- Delta to the two premises described in seq_generalise_app.
  val seq_generalise = 
    prule("generalise",
	  toPatList(List(pat_Gammamv_fol_Deltamv)),
	  toPatList(List(parsedvalue2274, pat_Gamma0mv_fol_Delta0mv)), 
          mksparam_state_app(pat_Gammamv_fol_Deltamv, toPatPair((phimv, pat_Gamma0mv_fol_Delta0mv)), seq_generalise_app))

  /* seq-ind-weaken: weaken the indhyp, delete those clauses which only contain variables not
   occurring elsewhere */

  def seq_ind_weaken_tst(state : Tlstate[Seq]) = {
    val seq = state.st_obj
    val goalinfo = state.st_infos.head
    // Applies only to goals with an induction hypothesis.
    if(!goalinfo.indhypp) throw fail
    val antfmas = seq.ant
    val ihnr = goalinfo.antmainfmano
    // The first ihnr antecedent formulas come before the hypothesis, which heads the rest; this
    // matches position antmainfmano+1.
    val res = ListFct.divide_list(ihnr, antfmas)
    val antmain = res._1
    val ih = res._2.head
    val antsides = res._2.tail
    val ihs = ih.split_conjunction

    // Free variables of the sequent with the hypothesis left out.
    val seqvs = mkseq(antmain:::antsides, seq.suc).free
    // Collects the 1-based positions of hypothesis conjuncts that share no free variable with the
    // rest. For the others the function throws fail, which mapremove2 leaves out. Example: with ih
    // = p(x) ∧ q(y) and y occurring nowhere else, nrs = [2].
    val nrs = mapremove2((ih1: Expr, pos: Int) => if (disjoint_eq(ih1.free, seqvs)) pos else throw fail, ihs, List.range(1, ihs.length+1))

    // With no removable conjunct, the rule does not apply.
    if(Nil==nrs) throw fail

    def app() = {
      val new_ihs = ListFct.remove_elements(nrs, ihs)
        val new_ih = mk_conjunction(new_ihs)
        val new_antfmas =
	  // When every conjunct is removed, the hypothesis disappears entirely and its infos are
	  // cleared below.
	  if (0 == new_ihs.length) antmain:::antsides
	  else antmain::: new_ih :: antsides
        val new_seq = mkseq(new_antfmas, seq.suc)
        var state0 = state.setSt_obj(new_seq)

        val ihinfos = goalinfo.indhypinfos

        val new_ihinfos = if (0 == new_ihs.length) Nil else ihinfos
        val new_goalinfo = goalinfo.setIndhypinfos(new_ihinfos)
        // Only the first Goalinfo is replaced; the other infos stay as they are.
        state0 = state0.setSt_infos(new_goalinfo :: state0.st_infos.tail)
        state0
    }

    app _
  }

  // Primitive rule for induction-hypothesis weakening on a single sequent.
  val seq_ind_weaken0 = pprimrule("ind weaken",
      toPatList(List(pat_Gammamv_fol_Deltamv)),
      toPatList(List(pat_Gamma0mv_fol_Delta0mv)),
      mksparam_state(pat_Gammamv_fol_Deltamv, pat_Gamma0mv_fol_Delta0mv, seq_ind_weaken_tst))
  
  // Lifts the primitive rule to a Tlrule over premise lists. The test function runs as soon as the
  // rule is tested, and the result is one option whose application is deferred.
  val seq_ind_weaken = Tlrule(seq_ind_weaken0.primr_hash, seq_ind_weaken0.primr_name, {
      (state : Tlstate[List[Seq]]) => 
      {
	val rulearg = seq_ind_weaken0.primr_testfunc(state)
	(seq_ind_weaken0.primr_name, () => seq_ind_weaken0.primr_appfunc(state, rulearg))
      } :: Nil
    })

  // Function form: runs the test, then applies at once.
  def seq_ind_weaken_fun(state : Tlstate[List[Seq]]) = {
    val rulearg = seq_ind_weaken0.primr_testfunc(state)
    val rulestate = seq_ind_weaken0.primr_appfunc(state, rulearg)
    rulestate
  }

}
