package kiv.tl

import kiv.expr.Expr
import kiv.mvmatch.PatExpr
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Hashval
import kiv.util.Hashval.hashval_none
import kiv.util.Typeerror
import Genrule.{r_apply, r_test}
import Param.{LTLMT, Paramfun, sparam_default, primr_pmrw, primr_pmrw_both}

/**
 * Operators on rules: alternatives (or), sequences (seq, pre, post, try), options and
 * repetitions, each for rules (r_*) and for the functions that apply a rule at once (rfun_*).
 * A rule or function that does not apply fails.
 */
object OperatorFct {

  // lemmas

  /**
   * The rule of a lemma "left <-> right" with a parameter function: the formula of the goal
   * is matched with left and replaced by right. A lemma "left -> right" replaces left by
   * right where the formula may be weakened and right by left where it may be strengthened.
   * (A and B, the types of conclusion and premise, are always Tlseq.)
   */
  def primr_pmlem[A, B](name: String, lem: => PatExpr, param: Paramfun): Primtlrule[Tlseq, Tlseq, LTLMT] = {
    // The lemma is read when the rule is first used (or its key is read).
    lazy val prule =
      if (lem.patequivp) primr_pmrw(name, lem.patfma1, lem.patfma2, param)
      else if (lem.patimpp) primr_pmrw_both(name, lem.patfma1, lem.patfma2, param)
      else throw Typeerror(List("TL lemma " + name + " is neither an equivalence nor an implication"))
    new Primtlrule[Tlseq, Tlseq, LTLMT](name, (state: Tlstate[Tlseq]) => prule.primr_testfunc(state),
                                        (state: Tlstate[Tlseq], arg: LTLMT) => prule.primr_appfunc(state, arg), prule.primr_hash)
  }

  def primr_mlem[A, B](name: String, lem: => PatExpr): Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem(name, lem, sparam_default)

  /**
   * Like primr_pmlem, but the goal is first changed by pre (which must not fail).
   */
  def primr_pmlem_pre(name: String, lem: => PatExpr, param: Paramfun, pre: Tlstate[Tlseq] => Tlstate[Tlseq]): Primtlrule[Tlseq, Tlseq, LTLMT] = {
    val prule = primr_pmlem(name, lem, param)
    prule.copy(primr_testfunc = (state: Tlstate[Tlseq]) => prule.primr_testfunc(pre(state)))
  }

  def primr_mlem_pre(name: String, lem: => PatExpr, pre: Tlstate[Tlseq] => Tlstate[Tlseq]): Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem_pre(name, lem, sparam_default, pre)

  // alternatives

  /**
   * The alternatives of the first rule that applies.
   */
  def r_or2[A, B](rule1: Tlrule[A, B], rule2: Tlrule[A, B]): Tlrule[A, B] =
    Tlrule(hashval_none, rule1.r_name, (state: Tlstate[A]) => orl(r_test(rule1, state), r_test(rule2, state)))

  def r_or[A, B](rules: List[Tlrule[A, B]]): Tlrule[A, B] =
    Tlrule(hashval_none, "", (state: Tlstate[A]) => {
      def or_h(rs: List[Tlrule[A, B]]): List[(String, () => Tlstate[B])] =
        if (rs.isEmpty) fail else orl(r_test(rs.head, state), or_h(rs.tail))
      or_h(rules)
    })

  def r_or1[A, B](rules: List[Tlrule[A, B]]): Tlrule[A, B] = r_or(rules)

  /**
   * The alternatives of all rules that apply.
   */
  def r_list[A, B](rules: List[Tlrule[A, B]]): Tlrule[A, B] =
    Tlrule(hashval_none, "", (state: Tlstate[A]) => {
      val opts = rules.flatMap(rule => orl(r_test(rule, state), Nil))
      if (opts.isEmpty) fail
      opts
    })

  def r_list_int[A, B](rules: List[Tlrule[A, B]]): Tlrule[A, B] = r_list(rules)

  /**
   * The first rule that applies, if the formula of the goal passes test.
   */
  def r_or_testexpr(test: Expr => Boolean, rules: List[Tlrule[Tlseq, Tlseq]]): Tlrule[Tlseq, Tlseq] = {
    val rule = r_or(rules)
    Tlrule(hashval_none, "", (state: Tlstate[Tlseq]) =>
      if (test(state.st_obj.tlseq_expr)) rule.r_func(state) else fail)
  }

  def r_try_testexpr(test: Expr => Boolean, rules: List[Tlrule[Tlseq, Tlseq]]): Tlrule[Tlseq, Tlseq] = {
    val rule = r_try(rules)
    Tlrule(hashval_none, "", (state: Tlstate[Tlseq]) =>
      if (test(state.st_obj.tlseq_expr)) rule.r_func(state) else fail)
  }

  // sequences

  /**
   * Both rules, the second on the result of the first; the first alternative of the first rule
   * whose result the second rule applies to is taken.
   */
  def r_seq2[A, B, C](rule1: Tlrule[A, B], rule2: Tlrule[B, C]): Tlrule[A, C] =
    Tlrule(rule1.r_hash, rule1.r_name, (state: Tlstate[A]) => {
      def seq_h(opts: List[(String, () => Tlstate[B])]): List[(String, () => Tlstate[C])] =
        if (opts.isEmpty) fail
        else orl({
          val st = opts.head._2()
          r_test(rule2, st).map(opt => (if (opts.head._1 == "") opt._1 else opts.head._1, opt._2))
        }, seq_h(opts.tail))
      seq_h(r_test(rule1, state))
    })

  def r_seq[A](rules: List[Tlrule[A, A]]): Tlrule[A, A] =
    if (rules.isEmpty) r_skip[A] else rules.reduceRight((r1: Tlrule[A, A], r2: Tlrule[A, A]) => r_seq2(r1, r2))

  /**
   * The first rule, then the second on its result if it applies there; the second rule runs
   * when the alternative is taken.
   */
  def r_post2[A, B](rule1: Tlrule[A, B], rule2: Tlrule[B, B]): Tlrule[A, B] =
    Tlrule(rule1.r_hash, rule1.r_name, (state: Tlstate[A]) =>
      r_test(rule1, state).map(opt => (opt._1, () => {
        val st = opt._2()
        orl(r_apply(rule2, st), st)
      })))

  def r_post_lazy[A, B](rule1: Tlrule[A, B], rule2_f: () => Tlrule[B, B]): Tlrule[A, B] =
    Tlrule(rule1.r_hash, rule1.r_name, (state: Tlstate[A]) =>
      r_test(rule1, state).map(opt => (opt._1, () => {
        val st = opt._2()
        orl(r_apply(rule2_f(), st), st)
      })))

  /**
   * The first rule if it applies, then the second, which must apply.
   */
  def r_pre2[A, B](rule1: Tlrule[A, A], rule2: Tlrule[A, B]): Tlrule[A, B] =
    Tlrule(rule2.r_hash, rule2.r_name, (state: Tlstate[A]) => {
      val st = orl(r_apply(rule1, state), state)
      r_test(rule2, st)
    })

  /**
   * The first rule and then the second on its result, where each may be left out but not both.
   */
  def r_try2[A](rule1: Tlrule[A, A], rule2: Tlrule[A, A]): Tlrule[A, A] =
    Tlrule(rule1.r_hash, rule1.r_name, (state: Tlstate[A]) =>
      orl(r_test(rule1, state).map(opt => (opt._1, () => {
        val st = opt._2()
        orl(r_apply(rule2, st), st)
      })), r_test(rule2, state)))

  def r_try[A](rules: List[Tlrule[A, A]]): Tlrule[A, A] =
    if (rules.isEmpty) r_abort[A] else rules.reduceRight((r1: Tlrule[A, A], r2: Tlrule[A, A]) => r_try2(r1, r2))

  /**
   * The rule, or nothing.
   */
  def r_opt[A](rule: Tlrule[A, A]): Tlrule[A, A] =
    Tlrule(rule.r_hash, rule.r_name, (state: Tlstate[A]) => orl(r_test(rule, state), List((rule.r_name, () => state))))

  /**
   * The rule once and then as often as it applies.
   */
  def r_plus[A](rule: Tlrule[A, A]): Tlrule[A, A] =
    Tlrule(rule.r_hash, rule.r_name, (state: Tlstate[A]) =>
      r_test(rule, state).map(opt => (opt._1, () => rfun_star((st: Tlstate[A]) => r_apply(rule, st))(opt._2()))))

  /** The rule that does nothing. */
  def r_skip[A]: Tlrule[A, A] = Tlrule(hashval_none, "", (state: Tlstate[A]) => List(("", () => state)))

  /** The rule that never applies. */
  def r_abort[A]: Tlrule[A, A] = Tlrule(hashval_none, "", (state: Tlstate[A]) => fail)

  // the same for functions

  def rfun_or2[A, B](f1: A => B, f2: A => B): A => B = (x: A) => orl(f1(x), f2(x))

  def rfun_or[A, B](fs: List[A => B]): A => B =
    (x: A) => {
      def or_h(gs: List[A => B]): B = if (gs.isEmpty) fail else orl(gs.head(x), or_h(gs.tail))
      or_h(fs)
    }

  def rfun_or1[A, B](fs: List[A => B]): A => B = rfun_or(fs)

  /**
   * The first function that applies among those whose key is hashval_none or the key of the
   * formula; the keys only spare tests, so every function is tried.
   */
  def hrfun_or[A, B](hfs: List[(Hashval, A => B)]): A => B = rfun_or(hfs.map(_._2))

  def rfun_or_testexpr(test: Expr => Boolean, fs: List[Tlstate[Tlseq] => Tlstate[Tlseq]]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val f = rfun_or(fs)
    (state: Tlstate[Tlseq]) => if (test(state.st_obj.tlseq_expr)) f(state) else fail
  }

  def rfun_try_testexpr(test: Expr => Boolean, fs: List[Tlstate[Tlseq] => Tlstate[Tlseq]]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val f = rfun_try(fs)
    (state: Tlstate[Tlseq]) => if (test(state.st_obj.tlseq_expr)) f(state) else fail
  }

  def rfun_seq2[A, B, C](f1: A => B, f2: B => C): A => C = (x: A) => f2(f1(x))

  def rfun_seq[A](fs: List[A => A]): A => A = (x: A) => fs.foldLeft(x)((y, f) => f(y))

  def rfun_post2[A, B](f1: A => B, f2: B => B): A => B =
    (x: A) => {
      val y = f1(x)
      orl(f2(y), y)
    }

  def rfun_post_lazy[A, B](f1: A => B, f2_f: () => B => B): A => B =
    (x: A) => {
      val y = f1(x)
      orl(f2_f()(y), y)
    }

  def rfun_pre2[A, B](f1: A => A, f2: A => B): A => B = (x: A) => f2(orl(f1(x), x))

  def rfun_try2[A](f1: A => A, f2: A => A): A => A =
    (x: A) => orl({
      val y = f1(x)
      orl(f2(y), y)
    }, f2(x))

  def rfun_try[A](fs: List[A => A]): A => A =
    if (fs.isEmpty) (x: A) => fail else fs.reduceRight((f1: A => A, f2: A => A) => rfun_try2(f1, f2))

  def rfun_opt[A](f: A => A): A => A = (x: A) => orl(f(x), x)

  /** The function as often as it applies (possibly never). */
  def rfun_star[A](f: A => A): A => A =
    (x: A) => {
      var y = x
      var go = true
      while (go) {
        orl({ y = f(y); true }, { go = false; false })
      }
      y
    }

  def rfun_plus[A](f: A => A): A => A = (x: A) => rfun_star(f)(f(x))
}
