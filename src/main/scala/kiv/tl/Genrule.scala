package kiv.tl

import kiv.proof.Seq
import kiv.prog.{Anydeclaration, Procdecl}
import kiv.expr.Expr
import kiv.simplifier.{CsimpDeclaration, Csimprule}
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Hashval
import kiv.util.Hashval.hashval_none

/**
 * Generic rule constructors: making rules from test and apply functions, testing and applying
 * them, setting their name and key, and restricting them to a selected path or to the
 * direction (weakening, strengthening, dnf, cnf) of the state.
 */
object Genrule {

  type Rulealts[B] = List[(String, () => Tlstate[B])]

  def r_make[A, B](name: String, func: Tlstate[A] => List[(String, () => Tlstate[B])], hash: Hashval = hashval_none): Tlrule[A, B] =
    Tlrule(hash, name, func)

  /**
   * The alternatives of the rule on the state; fails if it has none.
   */
  def r_test[A, B](rule: Tlrule[A, B], state: Tlstate[A]): List[(String, () => Tlstate[B])] = {
    val opts = rule.r_func(state)
    if (opts.isEmpty) fail
    opts
  }

  def r_test[A, B](rule: Tlrule[A, B]): Tlstate[A] => List[(String, () => Tlstate[B])] =
    (state: Tlstate[A]) => r_test(rule, state)

  /**
   * Applies the first alternative of the rule.
   */
  def r_apply[A, B](rule: Tlrule[A, B], state: Tlstate[A]): Tlstate[B] =
    r_test(rule, state).head._2()

  /**
   * A rule with one alternative: tst checks the state and returns the application.
   */
  def r_mk_state[A, B](name: String, tst: Tlstate[A] => (() => Tlstate[B])): Tlrule[A, B] =
    Tlrule(hashval_none, name, (state: Tlstate[A]) => List((name, tst(state))))

  /**
   * A rule that always applies; app runs only when the alternative is taken.
   */
  def r_mk_state_app[A, B](name: String, app: Tlstate[A] => Tlstate[B]): Tlrule[A, B] =
    Tlrule(hashval_none, name, (state: Tlstate[A]) => List((name, () => app(state))))

  /**
   * A rule from a function: the function runs while testing, its result is the one alternative.
   */
  def rulefun_to_rule[A, B](hash: Hashval, name: String, f: Tlstate[A] => Tlstate[B]): Tlrule[A, B] =
    Tlrule(hash, name, (state: Tlstate[A]) => {
      val res = f(state)
      List((name, () => res))
    })

  def primr_mk_state[A, B, C](name: String, tst: Tlstate[A] => C, app: (Tlstate[A], C) => Tlstate[B]): Primtlrule[A, B, C] =
    Primtlrule(name, tst, app, hashval_none)

  /**
   * The rule of a primitive rule: the test runs when the rule is tried, the application when
   * the alternative is taken.
   */
  def primrule_to_rule[A, B, C](prule: Primtlrule[A, B, C]): Tlrule[A, B] =
    Tlrule(prule.primr_hash, prule.primr_name, (state: Tlstate[A]) => {
      val arg = prule.primr_testfunc(state)
      List((prule.primr_name, () => prule.primr_appfunc(state, arg)))
    })

  /**
   * The function of a primitive rule: test and application at once.
   */
  def primrule_to_fun[A, B, C](prule: Primtlrule[A, B, C]): Tlstate[A] => Tlstate[B] =
    (state: Tlstate[A]) => prule.primr_appfunc(state, prule.primr_testfunc(state))

  /**
   * The rule under a new name; alternatives without a name of their own are shown under it. (C
   * is the type of the argument of the primitive rule the rule may come from; it is not needed.)
   */
  def r_set_name[A, B, C](name: String, rule: Tlrule[A, B]): Tlrule[A, B] =
    Tlrule(rule.r_hash, name, (state: Tlstate[A]) =>
      rule.r_func(state).map(opt => (if (opt._1 == "") name else opt._1, opt._2)))

  def r_set_hash[A, B](hash: Hashval, rule: Tlrule[A, B]): Tlrule[A, B] = rule.copy(r_hash = hash)

  def r_set_hash[A, B](hash: Hashval)(rule: Tlrule[A, B])(implicit d: DummyImplicit): Tlrule[A, B] = rule.copy(r_hash = hash)

  def primr_set_name[A, B, C](name: String, prule: Primtlrule[A, B, C]): Primtlrule[A, B, C] =
    prule.copy(primr_name = name)

  def primr_set_hash[A, B, C](hash: Hashval)(prule: Primtlrule[A, B, C]): Primtlrule[A, B, C] =
    prule.setPrimr_hash(hash)

  /**
   * The rule with a key and a name ("named hashed rule").
   */
  def r_to_nhr[A, B](hash: Hashval, name: String, rule: Tlrule[A, B]): Tlrule[A, B] =
    r_set_name(name, r_set_hash(hash, rule))

  def rf_to_nhr[A, B](hash: Hashval)(name: String, rule: Tlrule[A, B]): Tlrule[A, B] =
    r_to_nhr(hash, name, rule)

  // restrictions by the state's flags

  def r_restrict[A, B](test: Tlstate[A] => Boolean, rule: Tlrule[A, B]): Tlrule[A, B] =
    Tlrule(rule.r_hash, rule.r_name, (state: Tlstate[A]) => if (test(state)) rule.r_func(state) else fail)

  def rfun_restrict[A, B](test: Tlstate[A] => Boolean, ruf: Tlstate[A] => Tlstate[B]): Tlstate[A] => Tlstate[B] =
    (state: Tlstate[A]) => if (test(state)) ruf(state) else fail

  def primr_restrict[A, B, C](test: Tlstate[A] => Boolean, prule: Primtlrule[A, B, C]): Primtlrule[A, B, C] =
    prule.copy(primr_testfunc = (state: Tlstate[A]) => if (test(state)) prule.primr_testfunc(state) else fail)

  /** Only where the formula may be weakened. */
  def r_weakenp[A, B](rule: Tlrule[A, B]): Tlrule[A, B] = r_restrict((s: Tlstate[A]) => s.st_weakenp == 1, rule)
  /** Only where the formula may be strengthened. */
  def r_strengthenp[A, B](rule: Tlrule[A, B]): Tlrule[A, B] = r_restrict((s: Tlstate[A]) => s.st_weakenp == 0, rule)
  def primr_weakenp[A, B, C](prule: Primtlrule[A, B, C]): Primtlrule[A, B, C] =
    primr_restrict((s: Tlstate[A]) => s.st_weakenp == 1, prule)
  def primr_strengthenp[A, B, C](prule: Primtlrule[A, B, C]): Primtlrule[A, B, C] =
    primr_restrict((s: Tlstate[A]) => s.st_weakenp == 0, prule)

  /** Only where a disjunctive normal form is wanted. */
  def r_dnfp[A, B](rule: Tlrule[A, B]): Tlrule[A, B] = r_restrict((s: Tlstate[A]) => s.st_dnfp, rule)
  /** Only where a conjunctive normal form is wanted. */
  def r_cnfp[A, B](rule: Tlrule[A, B]): Tlrule[A, B] = r_restrict((s: Tlstate[A]) => !s.st_dnfp, rule)
  def rfun_dnfp[A, B](ruf: Tlstate[A] => Tlstate[B]): Tlstate[A] => Tlstate[B] = rfun_restrict((s: Tlstate[A]) => s.st_dnfp, ruf)
  def rfun_cnfp[A, B](ruf: Tlstate[A] => Tlstate[B]): Tlstate[A] => Tlstate[B] = rfun_restrict((s: Tlstate[A]) => !s.st_dnfp, ruf)
  def primr_dnfp[A, B, C](prule: Primtlrule[A, B, C]): Primtlrule[A, B, C] = primr_restrict((s: Tlstate[A]) => s.st_dnfp, prule)
  def primr_cnfp[A, B, C](prule: Primtlrule[A, B, C]): Primtlrule[A, B, C] = primr_restrict((s: Tlstate[A]) => !s.st_dnfp, prule)

  /**
   * Runs the rule on the state seen from the other side of the sequent.
   */
  def r_invert[A, B](rule: Tlrule[A, B]): Tlrule[A, B] =
    Tlrule(rule.r_hash, rule.r_name, (state: Tlstate[A]) =>
      rule.r_func(StrategyFct.state_invert(state)).map(opt => (opt._1, () => StrategyFct.state_invert(opt._2()))))

  def rfun_invert[A, B](ruf: Tlstate[A] => Tlstate[B]): Tlstate[A] => Tlstate[B] =
    (state: Tlstate[A]) => StrategyFct.state_invert(ruf(StrategyFct.state_invert(state)))

  // restrictions by the selected path

  def r_path_test[A, B](test: List[Int] => Boolean, rule: Tlrule[A, B]): Tlrule[A, B] =
    r_restrict((s: Tlstate[A]) => test(s.st_path), rule)

  /** Only at the selected position itself. */
  def r_path_empty[A, B](rule: Tlrule[A, B]): Tlrule[A, B] = r_path_test((p: List[Int]) => p.isEmpty, rule)
  def rfun_path_empty[A, B](ruf: Tlstate[A] => Tlstate[B]): Tlstate[A] => Tlstate[B] =
    rfun_restrict((s: Tlstate[A]) => s.st_path.isEmpty, ruf)
  /** Only above the selected position. */
  def r_path_not_empty[A, B](rule: Tlrule[A, B]): Tlrule[A, B] = r_path_test((p: List[Int]) => p.nonEmpty, rule)
  def r_path_equal[A, B](path: List[Int], rule: Tlrule[A, B]): Tlrule[A, B] = r_path_test((p: List[Int]) => p == path, rule)
  /** Only if the selected position lies below argument i. */
  def r_path_starts_with[A, B](rule: Tlrule[A, B], i: Int): Tlrule[A, B] =
    r_path_test((p: List[Int]) => p.nonEmpty && p.head == i, rule)
  def rfun_path_starts_with[A, B](ruf: Tlstate[A] => Tlstate[B], i: Int): Tlstate[A] => Tlstate[B] =
    rfun_restrict((s: Tlstate[A]) => s.st_path.nonEmpty && s.st_path.head == i, ruf)
  def r_path_starts_with_prefix[A, B](rule: Tlrule[A, B], prefix: List[Int]): Tlrule[A, B] =
    r_path_test((p: List[Int]) => p.startsWith(prefix), rule)
  def rfun_path_starts_with_prefix[A, B](ruf: Tlstate[A] => Tlstate[B], prefix: List[Int]): Tlstate[A] => Tlstate[B] =
    rfun_restrict((s: Tlstate[A]) => s.st_path.startsWith(prefix), ruf)

  /**
   * Only if the selected position lies below prefix; the rule sees the rest of the path, the
   * results get the path of the state back.
   */
  def r_path_prefix[A, B](prefix: List[Int], rule: Tlrule[A, B]): Tlrule[A, B] =
    Tlrule(rule.r_hash, rule.r_name, (state: Tlstate[A]) => {
      val path = state.st_path
      if (!path.startsWith(prefix)) fail
      rule.r_func(state.setSt_path(path.drop(prefix.length))).map(opt => (opt._1, () => opt._2().setSt_path(path)))
    })

  /**
   * The rules rule_i(i) for the positions absfn gives, combined with combine; fails if there
   * are none.
   */
  def mkrule_fold[A, B](name: String, absfn: Tlstate[A] => List[Int], rule_i: Int => Tlrule[A, B],
                        combine: (Tlrule[A, B], Tlrule[A, B]) => Tlrule[A, B]): Tlrule[A, B] =
    Tlrule(hashval_none, name, (state: Tlstate[A]) => {
      val is = absfn(state)
      if (is.isEmpty) fail
      is.map(rule_i).reduceRight(combine).r_func(state)
    })

  def mkrulefun_fold[A, B](absfn: Tlstate[A] => List[Int], ruf_i: Int => (Tlstate[A] => B),
                           combine: (Tlstate[A] => B, Tlstate[A] => B) => (Tlstate[A] => B)): Tlstate[A] => B =
    (state: Tlstate[A]) => {
      val is = absfn(state)
      if (is.isEmpty) fail
      is.map(ruf_i).reduceRight(combine)(state)
    }

  // used rules and premises

  def st_add_useds[A](useds: List[Csimprule], state: Tlstate[A]): Tlstate[A] =
    state.setSt_useds(kiv.util.Primitive.detunion(state.st_useds, useds))

  def st_add_useddecl[A](pre: Expr, decl: Procdecl, state: Tlstate[A]): Tlstate[A] =
    st_add_useds(List(CsimpDeclaration(pre, decl)), state)

  /**
   * The one premise of a state on a list of premises.
   */
  def st_prem(state: Tlstate[List[Seq]]): Seq = {
    val prems = state.st_obj
    if (prems.length != 1) fail
    prems.head
  }
}
