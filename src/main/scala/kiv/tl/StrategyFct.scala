package kiv.tl

import kiv.expr.{Expr, Varprogexpr}
import kiv.prog.Exprprog
import kiv.expr.Exprfuns.mkneg
import kiv.expr.FormulaFct.mk_t_f_conjunction
import kiv.mvmatch.{Mv, PatComp, PatExpr, PatExprprog, PatPExpr, PatTlseq, PatVarprogexpr}
import kiv.mvmatch.CompileMatch.{gen_comp_apply_patmatch, gen_comp_patmatch}
import kiv.parser.Parse.parse_patexpr
import kiv.proof.Seq
import kiv.signature.GlobalSig.envmv
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Hashval
import kiv.util.Hashval.hashval_none
import kiv.util.Typeerror
import Genrule.{primrule_to_fun, primrule_to_rule, r_make, r_path_prefix, r_test}
import OperatorFct._
import Param.{MT, Paramfun, sparam_default}

/**
 * Strategies: they carry a rule for a part of the goal to the goal (s_*), and the same for the
 * functions that apply a rule at once (sfun_*, from (I => I) to (O => O)). The primitive
 * strategies (prims_*) are made from congruence lemmas.
 */
object StrategyFct {

  type Rulefuntype[A] = (String, () => Tlstate[A])
  type Pair[A, B] = (A, B)
  val Pair: Tuple2.type = Tuple2
  /** A strategy on functions from Tlseq goals to Tlseq goals. */
  type Tlsfun = (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq])

  // applying strategies

  def s_apply[A, B](strat: Strategy[A, B], rule: Tlrule[A, A]): Tlrule[B, B] = strat.s_fun(rule)

  /**
   * The rule is made only when the strategy is tried, so strategies and rules may refer to each
   * other.
   */
  def s_apply_lazy[A, B](strat: Strategy[A, B], rule_f: () => Tlrule[A, A]): Tlrule[B, B] =
    Tlrule(strat.s_hash, "", (state: Tlstate[B]) => strat.s_fun(rule_f()).r_func(state))

  def sfun_apply_lazy[A, B](stratf: A => (B => B), ruf_f: () => A): B => B =
    (x: B) => stratf(ruf_f())(x)

  def s_set_hash[A, B](hash: Hashval, strat: Strategy[A, B]): Strategy[A, B] = strat.copy(s_hash = hash)

  def s_to_hs[A, B](hash: Hashval, strat: Strategy[A, B]): Strategy[A, B] = s_set_hash(hash, strat)

  def set_hash_stratli[A, B](stratli: List[Strategy[A, B]], hash: Hashval): List[Strategy[A, B]] =
    stratli.map(s_set_hash(hash, _))

  def pair_hash_stratli[F](funli: List[F], hash: Hashval): List[(Hashval, F)] = funli.map(f => (hash, f))

  // combining strategies

  def s_or2[A, B](strat1: Strategy[A, B], strat2: Strategy[A, B]): Strategy[A, B] =
    Strategy(hashval_none, (rule: Tlrule[A, A]) => r_or2(strat1.s_fun(rule), strat2.s_fun(rule)))

  def s_or[A, B](strats: List[Strategy[A, B]]): Strategy[A, B] =
    Strategy(hashval_none, (rule: Tlrule[A, A]) => r_or(strats.map(_.s_fun(rule))))

  def s_try2[A, B](strat1: Strategy[A, B], strat2: Strategy[A, B]): Strategy[A, B] =
    Strategy(hashval_none, (rule: Tlrule[A, A]) => r_try2(strat1.s_fun(rule), strat2.s_fun(rule)))

  def s_try[A, B](strats: List[Strategy[A, B]]): Strategy[A, B] =
    Strategy(hashval_none, (rule: Tlrule[A, A]) => r_try(strats.map(_.s_fun(rule))))

  /** The strategy whose rules never apply. */
  def s_abort[A, B]: Strategy[A, B] = Strategy(hashval_none, (rule: Tlrule[A, A]) => r_abort[B])
  def s_seqabort[A, B]: Strategy[A, B] = s_abort[A, B]
  def s_sqabort[A, B]: Strategy[A, B] = s_abort[A, B]

  /** The strategy whose rules do nothing. */
  def s_seqskip[A, B]: Strategy[A, B] = Strategy(hashval_none, (rule: Tlrule[A, A]) => r_skip[B])

  /**
   * First the guard pre, which must apply, then the rule carried by the strategy.
   */
  def s_pre[A, B](pre: Tlrule[B, B], strat: Strategy[A, B]): Strategy[A, B] =
    Strategy(strat.s_hash, (rule: Tlrule[A, A]) => r_seq2(pre, strat.s_fun(rule)))

  /**
   * The carried rule may do nothing.
   */
  def s_try_post[A, B](strat: Strategy[A, B]): Strategy[A, B] =
    Strategy(strat.s_hash, (rule: Tlrule[A, A]) => r_opt(strat.s_fun(rule)))

  /**
   * The rule through the strategy, or else the rule itself.
   */
  def s_opt[A](strat: Strategy[A, A], rule: Tlrule[A, A]): Tlrule[A, A] = r_or2(strat.s_fun(rule), rule)

  /**
   * The strategies s_i(i) for the positions absfn gives on the goal, combined with combine and
   * ending in last.
   */
  def Strategy_fold[A, B](hash: Hashval, absfn: Tlstate[B] => List[Int], strat_i: Int => Strategy[A, B],
                          combine: (Strategy[A, B], Strategy[A, B]) => Strategy[A, B], last: Strategy[A, B]): Strategy[A, B] =
    Strategy(hash, (rule: Tlrule[A, A]) =>
      r_make("", (state: Tlstate[B]) => {
        val strat = absfn(state).foldRight(last)((i, acc) => combine(strat_i(i), acc))
        strat.s_fun(rule).r_func(state)
      }, hash))

  // recursion and traversal

  /**
   * The rule at the goal, or else through the strategy, again and again.
   */
  def s_rec[A](strat: Strategy[A, A], rule: Tlrule[A, A]): Tlrule[A, A] = {
    lazy val rec: Tlrule[A, A] =
      Tlrule(rule.r_hash, rule.r_name, (state: Tlstate[A]) => r_or2(rule, strat.s_fun(rec)).r_func(state))
    rec
  }

  /**
   * Like s_rec, but after each step through the strategy post is tried on the result.
   */
  def s_rec_post[A](strat: Strategy[A, A], rule: Tlrule[A, A], post: Tlrule[A, A]): Tlrule[A, A] = {
    lazy val rec: Tlrule[A, A] =
      Tlrule(rule.r_hash, rule.r_name, (state: Tlstate[A]) => r_or2(rule, r_post2(strat.s_fun(rec), post)).r_func(state))
    rec
  }

  /**
   * Through the strategy as deep as possible; the rule where the strategy does not lead further.
   * (X, the kind of the parts the strategy leads to, and C, the argument type of the rules, are
   * not needed.)
   */
  def s_traverse[X, A, C](strat: Strategy[A, A], rule: Tlrule[A, A]): Tlrule[A, A] = {
    lazy val rec: Tlrule[A, A] =
      Tlrule(rule.r_hash, rule.r_name, (state: Tlstate[A]) => r_or2(strat.s_fun(rec), rule).r_func(state))
    rec
  }

  /**
   * The rule at every position the strategy reaches, first at the outer one.
   */
  def s_traverse_pre[X, A, C](strat: Strategy[A, A], rule: Tlrule[A, A]): Tlrule[A, A] = {
    lazy val rec: Tlrule[A, A] =
      Tlrule(rule.r_hash, rule.r_name, (state: Tlstate[A]) => r_try2(rule, strat.s_fun(rec)).r_func(state))
    rec
  }

  /**
   * Like s_traverse_pre, but the rule must apply at the goal; below it is tried.
   */
  def s_traverse_pre_strict[A](strat: Strategy[A, A], rule: Tlrule[A, A]): Tlrule[A, A] = {
    lazy val rec: Tlrule[A, A] =
      Tlrule(rule.r_hash, rule.r_name, (state: Tlstate[A]) => r_post2(rule, strat.s_fun(rec)).r_func(state))
    rec
  }

  /**
   * pre at every position before descending, post after it.
   */
  def s_traverse_prepost[A](strat: Strategy[A, A], pre: Tlrule[A, A], post: Tlrule[A, A]): Tlrule[A, A] = {
    lazy val rec: Tlrule[A, A] =
      Tlrule(pre.r_hash, pre.r_name, (state: Tlstate[A]) => r_try2(pre, r_try2(strat.s_fun(rec), post)).r_func(state))
    rec
  }

  /**
   * Where the strategy leads further: pre (optional), descend, post (optional); elsewhere the
   * leaf rule.
   */
  def s_traverse_preleafpost[A](strat: Strategy[A, A], pre: Tlrule[A, A], leaf: Tlrule[A, A], post: Tlrule[A, A]): Tlrule[A, A] = {
    lazy val rec: Tlrule[A, A] =
      Tlrule(leaf.r_hash, leaf.r_name, (state: Tlstate[A]) =>
        r_or2(r_post2(r_pre2(pre, strat.s_fun(rec)), post), leaf).r_func(state))
    rec
  }

  // the same for functions

  def sfun_or2[A, B](sf1: (A => A) => (B => B), sf2: (A => A) => (B => B)): (A => A) => (B => B) =
    (ruf: A => A) => rfun_or2(sf1(ruf), sf2(ruf))

  def sfun_try2[A, B](sf1: (A => A) => (B => B), sf2: (A => A) => (B => B)): (A => A) => (B => B) =
    (ruf: A => A) => rfun_try2(sf1(ruf), sf2(ruf))

  def hsfun_or[A, B](hsfs: List[(Hashval, (A => A) => (B => B))]): (A => A) => (B => B) =
    (ruf: A => A) => rfun_or(hsfs.map(_._2(ruf)))

  def hsfun_try[A, B](hsfs: List[(Hashval, (A => A) => (B => B))]): (A => A) => (B => B) =
    (ruf: A => A) => rfun_try(hsfs.map(_._2(ruf)))

  /** The strategy function whose functions never apply (whatever function it is given). */
  def sfun_abort[B]: Any => (Tlstate[B] => Tlstate[B]) = (ruf: Any) => (state: Tlstate[B]) => fail

  /** The strategy function whose functions do nothing. */
  def sfun_seqskip[B]: Any => (Tlstate[B] => Tlstate[B]) = (ruf: Any) => (state: Tlstate[B]) => state

  def sfun_pre[B, A](pre: B => B, sf: (A => A) => (B => B)): (A => A) => (B => B) =
    (ruf: A => A) => rfun_seq2(pre, sf(ruf))

  def sfun_try_post[A, B](sf: (A => A) => (B => B)): (A => A) => (B => B) =
    (ruf: A => A) => rfun_opt(sf(ruf))

  def sfun_opt[A](sf: (A => A) => (A => A), ruf: A => A): A => A = rfun_or2(sf(ruf), ruf)

  def mkstratfun_fold[A, B](absfn: Tlstate[B] => List[Int],
                            sf_i: Int => ((Tlstate[A] => Tlstate[A]) => (Tlstate[B] => Tlstate[B])),
                            combine: ((Tlstate[A] => Tlstate[A]) => (Tlstate[B] => Tlstate[B]),
                                      (Tlstate[A] => Tlstate[A]) => (Tlstate[B] => Tlstate[B])) => ((Tlstate[A] => Tlstate[A]) => (Tlstate[B] => Tlstate[B])),
                            last: (Tlstate[A] => Tlstate[A]) => (Tlstate[B] => Tlstate[B])): (Tlstate[A] => Tlstate[A]) => (Tlstate[B] => Tlstate[B]) =
    (ruf: Tlstate[A] => Tlstate[A]) => (state: Tlstate[B]) => {
      val sf = absfn(state).foldRight(last)((i, acc) => combine(sf_i(i), acc))
      sf(ruf)(state)
    }

  def sfun_rec[A](sf: (A => A) => (A => A), ruf: A => A): A => A = {
    lazy val rec: A => A = (x: A) => rfun_or2(ruf, sf(rec))(x)
    rec
  }

  def sfun_traverse[A](sf: (A => A) => (A => A), ruf: A => A): A => A = {
    lazy val rec: A => A = (x: A) => rfun_or2(sf(rec), ruf)(x)
    rec
  }

  def sfun_traverse_pre[A](sf: (A => A) => (A => A), ruf: A => A): A => A = {
    lazy val rec: A => A = (x: A) => rfun_try2(ruf, sf(rec))(x)
    rec
  }

  def sfun_traverse_preleafpost[A](sf: (A => A) => (A => A), pre: A => A, leaf: A => A, post: A => A): A => A = {
    lazy val rec: A => A = (x: A) => rfun_or2(rfun_post2(rfun_pre2(pre, sf(rec)), post), leaf)(x)
    rec
  }

  // primitive strategies

  /**
   * The function of a primitive strategy: down, the function, up.
   */
  def prims_to_sfun[O, I](pstrat: Primstrategy[O, I]): (Tlstate[I] => Tlstate[I]) => (Tlstate[O] => Tlstate[O]) =
    (ruf: Tlstate[I] => Tlstate[I]) => (state: Tlstate[O]) => {
      val (downstate, mt) = pstrat.prims_downfun(state)
      pstrat.prims_upfun(state, mt, ruf(downstate))
    }

  /**
   * The strategy of a primitive strategy.
   */
  def prims_to_s[O, I](pstrat: Primstrategy[O, I]): Strategy[I, O] =
    Strategy(pstrat.prims_hash, (rule: Tlrule[I, I]) =>
      r_make("", (state: Tlstate[O]) => {
        val (downstate, mt) = pstrat.prims_downfun(state)
        r_test(rule, downstate).map(opt => (opt._1, () => pstrat.prims_upfun(state, mt, opt._2())))
      }, pstrat.prims_hash))

  /**
   * Only if the selected position lies below prefix; the part sees the rest of the path.
   */
  def prims_path_prefix[O, I](prefix: List[Int], pstrat: Primstrategy[O, I]): Primstrategy[O, I] =
    Primstrategy(pstrat.prims_hash,
      (state: Tlstate[O]) => {
        val path = state.st_path
        if (!path.startsWith(prefix)) fail
        val (downstate, mt) = pstrat.prims_downfun(state.setSt_path(path.drop(prefix.length)))
        (downstate, mt)
      },
      (state: Tlstate[O], mt: MT, rulestate: Tlstate[I]) =>
        pstrat.prims_upfun(state.setSt_path(state.st_path.drop(prefix.length)), mt, rulestate).setSt_path(state.st_path))

  def s_path_prefix[A, B](prefix: List[Int], strat: Strategy[A, B]): Strategy[A, B] =
    Strategy(strat.s_hash, (rule: Tlrule[A, A]) => r_path_prefix(prefix, strat.s_fun(rule)))

  /**
   * The part is to be brought into disjunctive normal form.
   */
  def prims_dnf[O, I](pstrat: Primstrategy[O, I]): Primstrategy[O, I] =
    Primstrategy(pstrat.prims_hash,
      (state: Tlstate[O]) => {
        val (downstate, mt) = pstrat.prims_downfun(state)
        (downstate.setSt_dnfp(true), mt)
      },
      (state: Tlstate[O], mt: MT, rulestate: Tlstate[I]) => pstrat.prims_upfun(state, mt, rulestate).setSt_dnfp(state.st_dnfp))

  /**
   * The implications and equivalences in the premise of a congruence lemma, innermost first,
   * each with whether it is an equivalence.
   */
  def lem_premise_candidates(pat: PatExpr): List[(PatExpr, PatExpr, Boolean)] = {
    // the formulas of a program formula are those of its [PL ...] parts (as in comp lem)
    def prog_fmas(p: PatPExpr): List[PatExpr] = p match {
      case PatComp(p1, p2) => prog_fmas(p1) ::: prog_fmas(p2)
      case PatExprprog(fma) => List(fma)
      case _ => Nil
    }
    val subs: List[PatExpr] = pat match {
      case PatVarprogexpr(_, prog) => prog_fmas(prog)
      case _ if pat.patapp => pat.pattermlist
      case _ => try List(pat.patfma) catch { case _: Typeerror => Nil }
    }
    val inner = subs.flatMap(lem_premise_candidates)
    if (pat.patimpp || pat.patequivp) inner ::: List((pat.patfma1, pat.patfma2, pat.patequivp))
    else inner
  }

  /**
   * The primitive strategy of a congruence lemma "prem -> (left -> right)" (or with <-> in the
   * conclusion) where prem contains an implication or equivalence "x -> y". The goal is matched
   * with left (with right where the formula may be strengthened and the conclusion is an
   * implication), and param runs on the match. The part is the side of "x -> y" that the match
   * determines; the changed part is matched with the other side, which gives the new goal.
   * Where the part is the right side of an implication it must be strengthened where the goal
   * may be weakened (and conversely); inside an equivalence it may only be replaced by an
   * equivalent formula. With envp the conclusion and the premise are "(env -> phi) -> (env -> psi)",
   * so that the part gets its own environment.
   */
  def prims_lem_h(name: String, lem: => PatExpr, param: Paramfun, envp: Boolean): Primstrategy[Tlseq, Tlseq] = {
    // The lemma is read when the strategy is first used.
    lazy val prims = prims_lem_hh(name, lem, param, envp)
    Primstrategy(hashval_none, (state: Tlstate[Tlseq]) => prims.prims_downfun(state),
                 (state: Tlstate[Tlseq], mt: MT, rulestate: Tlstate[Tlseq]) => prims.prims_upfun(state, mt, rulestate))
  }

  private def prims_lem_hh(name: String, lem: PatExpr, param: Paramfun, envp: Boolean): Primstrategy[Tlseq, Tlseq] = {
    if (!lem.patimpp) throw Typeerror(List("TL lemma " + name + " is no implication"))
    val prem = lem.patfma1
    val concl = lem.patfma2
    val equivconclp = concl.patequivp
    def tlseqpat(p: PatExpr): PatTlseq =
      if (envp) PatTlseq(p.patfma1, p.patfma2) else PatTlseq(envmv, p)
    val left = tlseqpat(concl.patfma1)
    val right = tlseqpat(concl.patfma2)
    val match_left = gen_comp_patmatch(left)
    val match_right = gen_comp_patmatch(right)
    val inst_left = gen_comp_apply_patmatch(left)
    val inst_right = gen_comp_apply_patmatch(right)
    // with envp the part and its change are implications "env -> phi" themselves
    val cands = lem_premise_candidates(prem).filter { case (x, y, _) => !envp || (x.patimpp && y.patimpp) }.map { case (x, y, eqp) =>
      val (px, py) = (tlseqpat(x), tlseqpat(y))
      (gen_comp_apply_patmatch(px), gen_comp_apply_patmatch(py), gen_comp_patmatch(px), gen_comp_patmatch(py), eqp)
    }
    if (cands.isEmpty) throw Typeerror(List("TL lemma " + name + " has no implication in its premise"))
    def forwardp(state: Tlstate[Tlseq]): Boolean = equivconclp || state.st_weakenp != 0
    // the candidate whose one side the match determines: part, changed part, direction, equivalence
    def choose(mt: MT): (Tlseq, Int) = {
      def choose_h(cs: List[(MT => Tlseq, MT => Tlseq, (Tlseq, MT) => MT, (Tlseq, MT) => MT, Boolean)]): (Tlseq, Int) =
        if (cs.isEmpty) fail
        else {
          val (inst_x, inst_y, _, _, _) = cs.head
          val xo = try_inst(inst_x, mt)
          val yo = try_inst(inst_y, mt)
          if (xo.isDefined && yo.isEmpty) (xo.get, cands.length - cs.length)
          else if (yo.isDefined && xo.isEmpty) (yo.get, -(cands.length - cs.length) - 1)
          else choose_h(cs.tail)
        }
      choose_h(cands)
    }
    Primstrategy(hashval_none,
      (state: Tlstate[Tlseq]) => {
        val mt0 = if (forwardp(state)) match_left(state.st_obj, Mv.newMVMatch) else match_right(state.st_obj, Mv.newMVMatch)
        val mt = param(state.setSt_obj(mt0))().st_obj
        val (part, k) = choose(mt)
        val eqp = cands(if (k >= 0) k else -k - 1)._5
        // The part is the left side of "x -> y" (to be weakened) or the right one (to be
        // strengthened); it stands negatively in the goal if that differs from the direction
        // in which the conclusion is used.
        val negp = (k < 0) == forwardp(state)
        val downstate = state.setSt_obj(part)
          .setSt_weakenp(if (eqp || state.st_weakenp == 2) 2 else if (k >= 0) 1 else 0)
          .setSt_dnfp(if (negp) !state.st_dnfp else state.st_dnfp)
        (downstate, mt)
      },
      (state: Tlstate[Tlseq], mt: MT, rulestate: Tlstate[Tlseq]) => {
        val (part, k) = choose(mt)
        val (_, _, match_x, match_y, _) = cands(if (k >= 0) k else -k - 1)
        def match_changed(obj: Tlseq): MT = if (k >= 0) match_y(obj, mt.clone()) else match_x(obj, mt.clone())
        // A program formula [: vl | alpha] whose part became a formula phi (e.g. its step) is the
        // program formula of that formula, [: vl | [PL phi]].
        val mt1 = orl(match_changed(rulestate.st_obj), (part.tlseq_expr, rulestate.st_obj.tlseq_expr) match {
          case (Varprogexpr(vl, _), phi) if !phi.varprogexprp =>
            match_changed(rulestate.st_obj.copy(tlseq_expr = Varprogexpr(vl, Exprprog(phi))))
          case _ => fail
        })
        val newobj = if (forwardp(state)) inst_right(mt1) else inst_left(mt1)
        rulestate.setSt_obj(newobj).setSt_weakenp(state.st_weakenp).setSt_dnfp(state.st_dnfp).setSt_path(state.st_path)
      })
  }

  /** The instance of a pattern, None if the match does not bind all its meta variables. */
  private def try_inst(inst: MT => Tlseq, mt: MT): Option[Tlseq] =
    try Some(inst(mt)) catch { case _: Typeerror | kiv.util.Failure => None }

  def prims_lem[A, B](name: String, lem: => PatExpr): Primstrategy[Tlseq, Tlseq] =
    prims_lem_h(name, lem, sparam_default, false)

  def prims_plem[A, B](name: String, lem: => PatExpr, param: Paramfun): Primstrategy[Tlseq, Tlseq] =
    prims_lem_h(name, lem, param, false)

  /**
   * A congruence lemma that gives the part its own environment (computed by param).
   */
  def primsubplem(name: String, lem: => PatExpr, param: Paramfun): Primstrategy[Tlseq, Tlseq] =
    prims_lem_h(name, lem, param, true)

  // sequents

  /**
   * The state seen from the other side of the sequent: weakening and strengthening swap, and so
   * do the disjunctive and conjunctive normal forms.
   */
  def state_invert[A](state: Tlstate[A]): Tlstate[A] =
    state.setSt_weakenp(if (state.st_weakenp == 1) 0 else if (state.st_weakenp == 0) 1 else state.st_weakenp)
      .setSt_dnfp(!state.st_dnfp)

  /**
   * The environment of a formula of a sequent: the predicate logic formulas of the rest of the
   * sequent, the succedent ones negated.
   */
  def env_norm_seq(seq: Seq): Expr =
    mk_t_f_conjunction((seq.ant ::: seq.suc.map(phi => mkneg(phi))).filter(_.plfmap))

  // program formulas of formulas

  private lazy val r_progexpr_elim0 = OperatorFct.primr_mlem("progexpr elim", parse_patexpr("[: $vl2 | [PL $Phi]] <-> $Phi"))

  /**
   * A program formula whose program is a formula is that formula.
   */
  lazy val r_progexpr_elim: Tlrule[Tlseq, Tlseq] = primrule_to_rule(r_progexpr_elim0)

  def r_progexpr_elim_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(r_progexpr_elim0)(state)
}
