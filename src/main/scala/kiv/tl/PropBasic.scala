/*
 * Propositional rewriting for the temporal calculus. Each simplification lemma is parsed into a
 * pattern and made into a primitive rule; from it come a Tlrule and a state-to-state function, and
 * r_or2/rfun_or2 join the two orientations of a simplification. The congruence lemmas are
 * primitive strategies that carry a rule into one argument of not, and, or and ->. They are keyed
 * by their connective, paired by s_try2 so that both arguments are reached, and collected with
 * those keys into the lemma groups. The weakening rules read the state's st_weakenp. The liveness
 * and safety closing rules are written by hand with r_make, using extractors that recognise the
 * marker forms and rebuild them with a marker free of clashes.
 */
package kiv.tl

import kiv.expr.{All, Ap, Ev, Ex, Expr, Xov}
import kiv.expr.Exprfuns.{mkcon, mkdis, mkimp, mkneg}
import kiv.parser.Parse.parse_patexpr
import kiv.signature.GlobalSig.{false_op, true_op}
import kiv.util.Basicfuns.fail
import kiv.util.Hashval
import kiv.util.Hashval.{hashval_con, hashval_dis, hashval_imp, hashval_none, hashval_not}
import Genrule.{primrule_to_fun, primrule_to_rule, r_make}
import OperatorFct.{primr_mlem, r_or2, rfun_or2}
import Param.{LTLMT, Paramfun}
import StrategyFct.{prims_lem, prims_path_prefix, prims_to_s, prims_to_sfun, s_path_prefix, s_try2, sfun_try2}

/**
 * The propositional lemmas: simplifications of the connectives with true, false and negation,
 * the normalisation of the connectives into each other, and the congruence strategies that
 * carry a rule into the arguments of a connective (argument 0 is the first, 1 the second).
 */
object PropBasic {

  /**
   * Takes no parameter function, unlike the primr_pmlem calls below, so a lemma built here applies
   * wherever its pattern matches.
   */
  private def mlem(name: String, lem: String): Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem(name, parse_patexpr(lem))

  // negation

  val prop_not_true0 = mlem("not true", "not true <-> false")
  /**
   * Each lemma comes in three forms: the primitive rule (name ending in 0), its Tlrule via
   * primrule_to_rule, and a function from primrule_to_fun that maps a state directly to the
   * rewritten state.
   */
  val prop_not_true = primrule_to_rule(prop_not_true0)
  def prop_not_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_not_true0)(state)

  val prop_not_false0 = mlem("not false", "not false <-> true")
  val prop_not_false = primrule_to_rule(prop_not_false0)
  def prop_not_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_not_false0)(state)

  /**
   * $Phi matches any formula, temporal ones included, so double negation is removed everywhere.
   */
  val prop_not_not0 = mlem("not not", "not not $Phi <-> $Phi")
  val prop_not_not = primrule_to_rule(prop_not_not0)
  def prop_not_not_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_not_not0)(state)

  /**
   * Example: not (A and not B) becomes A -> B, so a negated conjunct left by con not 1 turns into
   * an implication under negation.
   */
  val prop_not_connot0 = mlem("not connot", "not ($Phi1 and not $Phi2) <-> ($Phi1 -> $Phi2)")
  val prop_not_connot = primrule_to_rule(prop_not_connot0)
  def prop_not_connot_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_not_connot0)(state)

  // conjunction

  val prop_con_true_10 = mlem("con true 1", "true and $Phi <-> $Phi")
  val prop_con_true_1 = primrule_to_rule(prop_con_true_10)
  def prop_con_true_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_con_true_10)(state)

  val prop_con_true_20 = mlem("con true 2", "$Phi and true <-> $Phi")
  val prop_con_true_2 = primrule_to_rule(prop_con_true_20)
  def prop_con_true_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_con_true_20)(state)

  /**
   * Joins both orientations, so true is removed from either side of a conjunction; rfun_or2 does
   * the same for the function forms.
   */
  val prop_con_true = r_or2(prop_con_true_1, prop_con_true_2)
  def prop_con_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_or2(prop_con_true_1_fun, prop_con_true_2_fun)(state)

  /**
   * A false conjunct makes the whole conjunction false, whichever temporal formula the other side
   * is.
   */
  val prop_con_false_10 = mlem("con false 1", "false and $Phi <-> false")
  val prop_con_false_1 = primrule_to_rule(prop_con_false_10)
  def prop_con_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_con_false_10)(state)

  val prop_con_false_20 = mlem("con false 2", "$Phi and false <-> false")
  val prop_con_false_2 = primrule_to_rule(prop_con_false_20)
  def prop_con_false_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_con_false_20)(state)

  val prop_con_false = r_or2(prop_con_false_1, prop_con_false_2)
  def prop_con_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_or2(prop_con_false_1_fun, prop_con_false_2_fun)(state)

  /**
   * A negated first conjunct moves to the end, unless the second one is negated as well.
   */
  val prop_con_not_10 = OperatorFct.primr_pmlem("con not 1", parse_patexpr("not $Phi1 and $Phi2 <-> $Phi2 and not $Phi1"),
    Param.mksparam_tst(kiv.signature.GlobalSig.bigphi2mv, (phi: kiv.expr.Expr) => !phi.negp))
  /**
   * Example: not A and B becomes B and not A, whose first conjunct is no longer negated, so the
   * rule does not fire again on its own result. not A and not B is left as it is.
   */
  val prop_con_not_1 = primrule_to_rule(prop_con_not_10)
  def prop_con_not_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_con_not_10)(state)

  /**
   * The negated conjuncts are collected at the end: the first conjunct of the result is a
   * conjunction again. A negated $Phi2 is at the end already (else the two would swap forever).
   */
  val prop_con_connot_10 = OperatorFct.primr_pmlem("con connot 1", parse_patexpr("($Phi1 and not $Phi) and $Phi2 <-> ($Phi1 and $Phi2) and not $Phi"),
    Param.mksparam_tst(kiv.signature.GlobalSig.bigphi2mv, (phi: kiv.expr.Expr) => !phi.negp))
  val prop_con_connot_1 = primrule_to_rule(prop_con_connot_10)
  def prop_con_connot_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_con_connot_10)(state)

  /**
   * Reassociates so that a trailing negated conjunct reaches the top level. Example: A and (B and
   * not C) becomes (A and B) and not C; with con connot 1, negations collect at the right end.
   */
  val prop_con_connot_20 = mlem("con connot 2", "$Phi1 and ($Phi2 and not $Phi3) <-> ($Phi1 and $Phi2) and not $Phi3")
  val prop_con_connot_2 = primrule_to_rule(prop_con_connot_20)
  def prop_con_connot_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_con_connot_20)(state)

  // disjunction

  val prop_dis_true_10 = mlem("dis true 1", "true or $Phi <-> true")
  val prop_dis_true_1 = primrule_to_rule(prop_dis_true_10)
  def prop_dis_true_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_dis_true_10)(state)

  val prop_dis_true_20 = mlem("dis true 2", "$Phi or true <-> true")
  val prop_dis_true_2 = primrule_to_rule(prop_dis_true_20)
  def prop_dis_true_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_dis_true_20)(state)

  val prop_dis_true = r_or2(prop_dis_true_1, prop_dis_true_2)
  def prop_dis_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_or2(prop_dis_true_1_fun, prop_dis_true_2_fun)(state)

  val prop_dis_false_10 = mlem("dis false 1", "false or $Phi <-> $Phi")
  val prop_dis_false_1 = primrule_to_rule(prop_dis_false_10)
  def prop_dis_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_dis_false_10)(state)

  val prop_dis_false_20 = mlem("dis false 2", "$Phi or false <-> $Phi")
  val prop_dis_false_2 = primrule_to_rule(prop_dis_false_20)
  def prop_dis_false_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_dis_false_20)(state)

  val prop_dis_false = r_or2(prop_dis_false_1, prop_dis_false_2)
  def prop_dis_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_or2(prop_dis_false_1_fun, prop_dis_false_2_fun)(state)

  /**
   * Disjunctions with a negated side become implications. Example: not A or B becomes A -> B; by
   * dis not 2, A or not B becomes B -> A.
   */
  val prop_dis_not_10 = mlem("dis not 1", "not $Phi1 or $Phi2 <-> ($Phi1 -> $Phi2)")
  val prop_dis_not_1 = primrule_to_rule(prop_dis_not_10)
  def prop_dis_not_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_dis_not_10)(state)

  val prop_dis_not_20 = mlem("dis not 2", "$Phi1 or not $Phi2 <-> ($Phi2 -> $Phi1)")
  val prop_dis_not_2 = primrule_to_rule(prop_dis_not_20)
  def prop_dis_not_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_dis_not_20)(state)

  /**
   * Moves a disjunct into the conclusion. Example: (A -> B) or C becomes A -> (B or C); dis imp 2
   * does the same when the implication is the right disjunct.
   */
  val prop_dis_imp_10 = mlem("dis imp 1", "($Phi1 -> $Phi2) or $Phi3 <-> ($Phi1 -> $Phi2 or $Phi3)")
  val prop_dis_imp_1 = primrule_to_rule(prop_dis_imp_10)
  def prop_dis_imp_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_dis_imp_10)(state)

  val prop_dis_imp_20 = mlem("dis imp 2", "$Phi1 or ($Phi2 -> $Phi3) <-> ($Phi2 -> $Phi1 or $Phi3)")
  val prop_dis_imp_2 = primrule_to_rule(prop_dis_imp_20)
  def prop_dis_imp_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_dis_imp_20)(state)

  // implication

  val prop_imp_true_10 = mlem("imp true 1", "(true -> $Phi) <-> $Phi")
  val prop_imp_true_1 = primrule_to_rule(prop_imp_true_10)
  def prop_imp_true_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_imp_true_10)(state)

  val prop_imp_true_20 = mlem("imp true 2", "($Phi -> true) <-> true")
  val prop_imp_true_2 = primrule_to_rule(prop_imp_true_20)
  def prop_imp_true_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_imp_true_20)(state)

  val prop_imp_true = r_or2(prop_imp_true_1, prop_imp_true_2)
  def prop_imp_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_or2(prop_imp_true_1_fun, prop_imp_true_2_fun)(state)

  val prop_imp_false_10 = mlem("imp false 1", "(false -> $Phi) <-> true")
  val prop_imp_false_1 = primrule_to_rule(prop_imp_false_10)
  def prop_imp_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_imp_false_10)(state)

  /**
   * The one imp false case that keeps a formula: A -> false becomes not A.
   */
  val prop_imp_false_20 = mlem("imp false 2", "($Phi -> false) <-> not $Phi")
  val prop_imp_false_2 = primrule_to_rule(prop_imp_false_20)
  def prop_imp_false_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_imp_false_20)(state)

  val prop_imp_false = r_or2(prop_imp_false_1, prop_imp_false_2)
  def prop_imp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_or2(prop_imp_false_1_fun, prop_imp_false_2_fun)(state)

  /**
   * A negated premise becomes a disjunct: not A -> B becomes A or B.
   */
  val prop_imp_not_10 = mlem("imp not 1", "(not $Phi1 -> $Phi2) <-> $Phi1 or $Phi2")
  val prop_imp_not_1 = primrule_to_rule(prop_imp_not_10)
  def prop_imp_not_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_imp_not_10)(state)

  val prop_imp_not_20 = mlem("imp not 2", "($Phi1 -> not $Phi2) <-> not ($Phi1 and $Phi2)")
  val prop_imp_not_2 = primrule_to_rule(prop_imp_not_20)
  def prop_imp_not_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_imp_not_20)(state)

  /**
   * The negated conjunct of the premise moves into the conclusion as a disjunct: (A and not B) ->
   * C becomes A -> (B or C).
   */
  val prop_imp_connot_10 = mlem("imp connot 1", "($Phi1 and not $Phi2 -> $Phi3) <-> ($Phi1 -> $Phi2 or $Phi3)")
  val prop_imp_connot_1 = primrule_to_rule(prop_imp_connot_10)
  def prop_imp_connot_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_imp_connot_10)(state)

  /**
   * Curries nested implications into one with a conjoined premise: A -> (B -> C) becomes (A and B)
   * -> C.
   */
  val prop_imp_imp_20 = mlem("imp imp 2", "($Phi1 -> ($Phi2 -> $Phi3)) <-> ($Phi1 and $Phi2 -> $Phi3)")
  val prop_imp_imp_2 = primrule_to_rule(prop_imp_imp_20)
  def prop_imp_imp_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_fun(prop_imp_imp_20)(state)

  // distributivity

  val prop_dis_con_10 = mlem("dis con 1", "($Phi1 and $Phi2) or $Phi3 <-> ($Phi1 or $Phi3) and ($Phi2 or $Phi3)")
  val prop_dis_con_1 = primrule_to_rule(prop_dis_con_10)
  val prop_dis_con_20 = mlem("dis con 2", "$Phi1 or ($Phi2 and $Phi3) <-> ($Phi1 or $Phi2) and ($Phi1 or $Phi3)")
  val prop_dis_con_2 = primrule_to_rule(prop_dis_con_20)
  val prop_con_dis_10 = mlem("con dis 1", "($Phi1 or $Phi2) and $Phi3 <-> ($Phi1 and $Phi3) or ($Phi2 and $Phi3)")
  val prop_con_dis_1 = primrule_to_rule(prop_con_dis_10)
  val prop_con_dis_20 = mlem("con dis 2", "$Phi1 and ($Phi2 or $Phi3) <-> ($Phi1 and $Phi2) or ($Phi1 and $Phi3)")
  val prop_con_dis_2 = primrule_to_rule(prop_con_dis_20)

  // weakening

  /**
   * Where the formula may be weakened, it may be replaced by true.
   */
  val prop_weaken_true: Tlrule[Tlseq, Tlseq] =
    // Fires only where st_weakenp is 1. A formula that is already true fails, so the rule never
    // succeeds without changing anything. The environment tlseq_env is kept unchanged.
    r_make("weaken true", (state: Tlstate[Tlseq]) => {
      if (state.st_weakenp != 1 || state.st_obj.tlseq_expr == true_op) fail
      List(("weaken true", () => state.setSt_obj(Tlseq(state.st_obj.tlseq_env, true_op))))
    }, hashval_none)

  /**
   * Where the formula may be strengthened, it may be replaced by false.
   */
  val prop_weaken_false: Tlrule[Tlseq, Tlseq] =
    // The dual case: st_weakenp must be 0, and a formula that is already false fails.
    r_make("weaken false", (state: Tlstate[Tlseq]) => {
      if (state.st_weakenp != 0 || state.st_obj.tlseq_expr == false_op) fail
      List(("weaken false", () => state.setSt_obj(Tlseq(state.st_obj.tlseq_env, false_op))))
    }, hashval_none)

  // congruence strategies; the part keeps the environment of the goal

  val prop_not_lem0 = prims_lem[Tlseq, Tlseq]("not lem", parse_patexpr("($Phi1 -> $Phi2) -> (not $Phi2 -> not $Phi1)"))
  /**
   * The argument changes from $Phi1 to $Phi2, and the whole formula follows in the same direction.
   * Under not and in the premise of ->, the direction flips: not lem yields not $Phi2 -> not
   * $Phi1, imp lem 1 yields ($Phi2 -> $Psi) -> ($Phi1 -> $Psi).
   */
  val prop_con_lem_10 = prims_lem[Tlseq, Tlseq]("con lem 1", parse_patexpr("($Phi1 -> $Phi2) -> ($Phi1 and $Psi -> $Phi2 and $Psi)"))
  val prop_con_lem_20 = prims_lem[Tlseq, Tlseq]("con lem 2", parse_patexpr("($Phi1 -> $Phi2) -> ($Psi and $Phi1 -> $Psi and $Phi2)"))
  val prop_dis_lem_10 = prims_lem[Tlseq, Tlseq]("dis lem 1", parse_patexpr("($Phi1 -> $Phi2) -> ($Phi1 or $Psi -> $Phi2 or $Psi)"))
  val prop_dis_lem_20 = prims_lem[Tlseq, Tlseq]("dis lem 2", parse_patexpr("($Phi1 -> $Phi2) -> ($Psi or $Phi1 -> $Psi or $Phi2)"))
  val prop_imp_lem_10 = prims_lem[Tlseq, Tlseq]("imp lem 1", parse_patexpr("($Phi1 -> $Phi2) -> (($Phi2 -> $Psi) -> ($Phi1 -> $Psi))"))
  val prop_imp_lem_20 = prims_lem[Tlseq, Tlseq]("imp lem 2", parse_patexpr("($Phi1 -> $Phi2) -> (($Psi -> $Phi1) -> ($Psi -> $Phi2))"))

  /**
   * Converts a primitive strategy and attaches the key of its connective.
   */
  private def strat(hash: Hashval, pstrat: Primstrategy[Tlseq, Tlseq]): Strategy[Tlseq, Tlseq] =
    StrategyFct.s_set_hash(hash, prims_to_s(pstrat))

  /**
   * Both lemmas of a connective share its key (hashval_con for con lem 1 and 2), so a lookup by
   * key finds both arguments.
   */
  val prop_not_lem: Strategy[Tlseq, Tlseq] = strat(hashval_not, prop_not_lem0)
  val prop_con_lem_1: Strategy[Tlseq, Tlseq] = strat(hashval_con, prop_con_lem_10)
  val prop_con_lem_2: Strategy[Tlseq, Tlseq] = strat(hashval_con, prop_con_lem_20)
  val prop_dis_lem_1: Strategy[Tlseq, Tlseq] = strat(hashval_dis, prop_dis_lem_10)
  val prop_dis_lem_2: Strategy[Tlseq, Tlseq] = strat(hashval_dis, prop_dis_lem_20)
  val prop_imp_lem_1: Strategy[Tlseq, Tlseq] = strat(hashval_imp, prop_imp_lem_10)
  val prop_imp_lem_2: Strategy[Tlseq, Tlseq] = strat(hashval_imp, prop_imp_lem_20)
  /** The part of the first disjunct gets no environment of its own either. */
  val prop_dis_noenv_lem_1: Strategy[Tlseq, Tlseq] = prop_dis_lem_1

  /**
   * Function forms: given the rule function ruf for the part, prims_to_sfun yields a function on
   * the whole formula.
   */
  def prop_not_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = prims_to_sfun(prop_not_lem0)(ruf)
  def prop_con_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = prims_to_sfun(prop_con_lem_10)(ruf)
  def prop_con_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = prims_to_sfun(prop_con_lem_20)(ruf)
  def prop_dis_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = prims_to_sfun(prop_dis_lem_10)(ruf)
  def prop_dis_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = prims_to_sfun(prop_dis_lem_20)(ruf)
  def prop_imp_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = prims_to_sfun(prop_imp_lem_10)(ruf)
  def prop_imp_lem_2_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = prims_to_sfun(prop_imp_lem_20)(ruf)
  /**
   * The same function as prop_dis_lem_1_fun.
   */
  def prop_dis_noenv_lem_1_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = prop_dis_lem_1_fun(ruf)

  /** Into both arguments, where the rule applies (at least one). */
  val prop_con_lem: Strategy[Tlseq, Tlseq] = s_try2(prop_con_lem_1, prop_con_lem_2)
  /**
   * The _fun variants below build the same pairing from the function forms, eta-expanded with _.
   */
  val prop_dis_lem: Strategy[Tlseq, Tlseq] = s_try2(prop_dis_lem_1, prop_dis_lem_2)
  val prop_imp_lem: Strategy[Tlseq, Tlseq] = s_try2(prop_imp_lem_1, prop_imp_lem_2)
  def prop_con_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    sfun_try2(prop_con_lem_1_fun _, prop_con_lem_2_fun _)(ruf)
  def prop_dis_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    sfun_try2(prop_dis_lem_1_fun _, prop_dis_lem_2_fun _)(ruf)
  def prop_imp_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    sfun_try2(prop_imp_lem_1_fun _, prop_imp_lem_2_fun _)(ruf)

  /** Into the conjuncts (disjuncts) of a conjunction (disjunction). */
  val prop_con_traverse: Strategy[Tlseq, Tlseq] = prop_con_lem
  /**
   * Aliases of the combined lemmas; PrepareToplevel traverses with prop_dis_traverse to apply the
   * interleaving step rules in every disjunct.
   */
  val prop_dis_traverse: Strategy[Tlseq, Tlseq] = prop_dis_lem
  def prop_con_traverse_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = prop_con_lem_fun(ruf)
  def prop_dis_traverse_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = prop_dis_lem_fun(ruf)

  /**
   * The one-sided lemmas of and and or as lists, without the s_try2 pairing.
   */
  val prop_con_lems: List[Strategy[Tlseq, Tlseq]] = List(prop_con_lem_1, prop_con_lem_2)
  val prop_dis_lems: List[Strategy[Tlseq, Tlseq]] = List(prop_dis_lem_1, prop_dis_lem_2)

  // the same at the selected position

  val prop_not_ctxtlem: Strategy[Tlseq, Tlseq] = s_path_prefix(List(0), prop_not_lem)
  /**
   * The path index is the argument the lemma rewrites: 0 for not and for the first argument, 1 for
   * the second.
   */
  val prop_con_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(List(0), prop_con_lem_1)
  val prop_con_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(List(1), prop_con_lem_2)
  val prop_dis_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(List(0), prop_dis_lem_1)
  val prop_dis_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(List(1), prop_dis_lem_2)
  val prop_imp_ctxtlem_1: Strategy[Tlseq, Tlseq] = s_path_prefix(List(0), prop_imp_lem_1)
  val prop_imp_ctxtlem_2: Strategy[Tlseq, Tlseq] = s_path_prefix(List(1), prop_imp_lem_2)

  /**
   * The function counterpart of s_path_prefix: prims_path_prefix prefixes the primitive strategy
   * with argument i before conversion.
   */
  private def ctxt_fun(i: Int, pstrat: Primstrategy[Tlseq, Tlseq]): StrategyFct.Tlsfun = prims_to_sfun(prims_path_prefix(List(i), pstrat))

  // the lemma groups of Tlall, with the keys of the formulas they apply to

  val prop_lems: List[Strategy[Tlseq, Tlseq]] =
    // Seven strategies, one per connective and argument; prop_lem_funs lists the function forms in
    // the same order with their keys, and the first lemma groups are identical to these.
    List(prop_not_lem, prop_con_lem_1, prop_con_lem_2, prop_dis_lem_1, prop_dis_lem_2, prop_imp_lem_1, prop_imp_lem_2)
  val prop_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] =
    List((hashval_not, prop_not_lem_fun _), (hashval_con, prop_con_lem_1_fun _), (hashval_con, prop_con_lem_2_fun _),
         (hashval_dis, prop_dis_lem_1_fun _), (hashval_dis, prop_dis_lem_2_fun _),
         (hashval_imp, prop_imp_lem_1_fun _), (hashval_imp, prop_imp_lem_2_fun _))
  val prop_first_lems: List[Strategy[Tlseq, Tlseq]] = prop_lems
  val prop_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = prop_lem_funs
  val prop_ctxtlems: List[Strategy[Tlseq, Tlseq]] =
    List(prop_not_ctxtlem, prop_con_ctxtlem_1, prop_con_ctxtlem_2, prop_dis_ctxtlem_1, prop_dis_ctxtlem_2,
         prop_imp_ctxtlem_1, prop_imp_ctxtlem_2)
  val prop_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] =
    List((hashval_not, ctxt_fun(0, prop_not_lem0)), (hashval_con, ctxt_fun(0, prop_con_lem_10)),
         (hashval_con, ctxt_fun(1, prop_con_lem_20)), (hashval_dis, ctxt_fun(0, prop_dis_lem_10)),
         (hashval_dis, ctxt_fun(1, prop_dis_lem_20)), (hashval_imp, ctxt_fun(0, prop_imp_lem_10)),
         (hashval_imp, ctxt_fun(1, prop_imp_lem_20)))

  // Closing rules of the extraction of liveness and safety parts through the connectives.
  // live_f brings a formula into the live form ex y. \F y and phi, safe_f into the safe form
  // all y. \F y -> phi, with a fresh flexible boolean marker y (Param.param_marker_app, as
  // Atom's safe rule and Fol's ex live use them); the closing rules join the parts the
  // congruence lemmas left below a connective into one such form. Each is an equivalence.

  private object LiveForm {
    /**
     * Matches only ex y. \F y and body with exactly one bound variable. The check on phi.fma
     * requires the body to be a conjunction, and y1 == y requires the \F to be on the bound
     * marker, so ex y. \F z and b with z different from y does not match.
     */
    def unapply(phi: Expr): Option[(Xov, Expr)] = phi match {
      case Ex(List(y), Ap(_, List(Ev(y1), body))) if phi.fma.conp && y1 == y => Some((y, body))
      case _ => None
    }
  }
  /**
   * Dual to LiveForm: all y. \F y -> body, with an implication as the body and the same single
   * marker.
   */
  private object SafeForm {
    def unapply(phi: Expr): Option[(Xov, Expr)] = phi match {
      case All(List(y), Ap(_, List(Ev(y1), body))) if phi.fma.impp && y1 == y => Some((y, body))
      case _ => None
    }
  }

  /**
   * Rebuilds the live form ex y. (\F y and body); mksafe rebuilds all y. (\F y -> body).
   */
  private def mklive(y: Xov, body: Expr): Expr = Ex(List(y), mkcon(Ev(y), body))
  private def mksafe(y: Xov, body: Expr): Expr = All(List(y), mkimp(Ev(y), body))

  /** The marker y for the whole of phi: y itself where it clashes with none of others. */
  private def marker(y: Xov, phi: Expr, others: List[Expr]): Xov =
    // Example: for (ex y. \F y and b) and psi, where psi mentions y, keeping y would capture it,
    // so the first marker from Param.param_marker_app(phi) is taken. If no formula in others
    // mentions y, y is reused.
    if (others.exists(_.allvars.contains(y))) Param.param_marker_app(phi)._1.head else y
  /**
   * When the marker is kept, the body is returned unchanged and no replace is done.
   */
  private def rename(y0: Xov, y: Xov, body: Expr): Expr = if (y0 == y) body else body.replace(List(y0), List(y), true)

  /** The result of the closing rule for the formula, fails where it does not apply. */
  private def extraction_result(name: String, phi: Expr): Expr = (name, phi) match {
    // not (all y. \F y -> b) becomes ex y. \F y and not b; the negp guard checks that the
    // single-argument Ap is a negation.
    case ("not live", Ap(_, List(SafeForm(y, body)))) if phi.negp => mklive(y, mkneg(body))
    case ("not safe", Ap(_, List(LiveForm(y, body)))) if phi.negp => mksafe(y, mkneg(body))
    // Example: (ex y. \F y and b) and psi becomes ex y. \F y and (b and psi), with y exchanged for
    // a fresh marker where psi contains it.
    case ("con live 1", Ap(_, List(LiveForm(y0, body), psi))) if phi.conp =>
      val y = marker(y0, phi, List(psi)); mklive(y, mkcon(rename(y0, y, body), psi))
    case ("con live 2", Ap(_, List(psi, LiveForm(y0, body)))) if phi.conp =>
      val y = marker(y0, phi, List(psi)); mklive(y, mkcon(psi, rename(y0, y, body)))
    // Both conjuncts end under one marker: y1 is kept unless body2 mentions it, and y2 is renamed
    // to the chosen marker.
    case ("con safe", Ap(_, List(SafeForm(y1, body1), SafeForm(y2, body2)))) if phi.conp =>
      val y = marker(y1, phi, List(body2)); mksafe(y, mkcon(rename(y1, y, body1), rename(y2, y, body2)))
    // Two live disjuncts share one marker in the same way as con safe: ex y. \F y and (b1 or b2).
    case ("dis live", Ap(_, List(LiveForm(y1, body1), LiveForm(y2, body2)))) if phi.disp =>
      val y = marker(y1, phi, List(body2)); mklive(y, mkdis(rename(y1, y, body1), rename(y2, y, body2)))
    // A safe disjunct absorbs the other disjunct psi into its body: all y. \F y -> (b or psi).
    case ("dis safe 1", Ap(_, List(SafeForm(y0, body), psi))) if phi.disp =>
      val y = marker(y0, phi, List(psi)); mksafe(y, mkdis(rename(y0, y, body), psi))
    case ("dis safe 2", Ap(_, List(psi, SafeForm(y0, body)))) if phi.disp =>
      val y = marker(y0, phi, List(psi)); mksafe(y, mkdis(psi, rename(y0, y, body)))
    case ("imp live", Ap(_, List(SafeForm(y1, body1), LiveForm(y2, body2)))) if phi.impp =>
      // not (all y. \F y -> phi1) or ex y. \F y and phi2
      val y = marker(y1, phi, List(body2)); mklive(y, mkimp(rename(y1, y, body1), rename(y2, y, body2)))
    // A live premise becomes a safe form: (ex y. \F y and b) -> psi becomes all y. \F y -> (b ->
    // psi).
    case ("imp safe 1", Ap(_, List(LiveForm(y0, body), psi))) if phi.impp =>
      val y = marker(y0, phi, List(psi)); mksafe(y, mkimp(rename(y0, y, body), psi))
    case ("imp safe 2", Ap(_, List(psi, SafeForm(y0, body)))) if phi.impp =>
      val y = marker(y0, phi, List(psi)); mksafe(y, mkimp(psi, rename(y0, y, body)))
    case _ => fail
  }

  /**
   * A rule with a single alternative and no key (hashval_none). extraction_lemma computes the
   * result before building the alternative, so a formula that does not match fails when the rule
   * is tried, not later when the thunk runs.
   */
  private def extraction_rule(name: String): Tlrule[Tlseq, Tlseq] =
    r_make(name, (state: Tlstate[Tlseq]) => extraction_lemma(name, state), hashval_none)
  private def extraction_lemma(name: String, state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = {
    val res = extraction_result(name, state.st_obj.tlseq_expr)
    List((name, () => state.setSt_obj(state.st_obj.copy(tlseq_expr = res))))
  }

  /**
   * The name selects the case in extraction_result, so it must equal a case string exactly; a name
   * without a case gives a rule that fails on every formula.
   */
  val prop_not_live: Tlrule[Tlseq, Tlseq] = extraction_rule("not live")
  val prop_not_safe: Tlrule[Tlseq, Tlseq] = extraction_rule("not safe")
  val prop_con_live_1: Tlrule[Tlseq, Tlseq] = extraction_rule("con live 1")
  val prop_con_live_2: Tlrule[Tlseq, Tlseq] = extraction_rule("con live 2")
  val prop_con_safe: Tlrule[Tlseq, Tlseq] = extraction_rule("con safe")
  val prop_dis_live: Tlrule[Tlseq, Tlseq] = extraction_rule("dis live")
  val prop_dis_safe_1: Tlrule[Tlseq, Tlseq] = extraction_rule("dis safe 1")
  val prop_dis_safe_2: Tlrule[Tlseq, Tlseq] = extraction_rule("dis safe 2")
  val prop_imp_live: Tlrule[Tlseq, Tlseq] = extraction_rule("imp live")
  val prop_imp_safe_1: Tlrule[Tlseq, Tlseq] = extraction_rule("imp safe 1")
  val prop_imp_safe_2: Tlrule[Tlseq, Tlseq] = extraction_rule("imp safe 2")
}
