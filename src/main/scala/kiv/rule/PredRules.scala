/*
 * Each rule of the sequent calculus here is offered through four entry points: a test, a test with
 * an argument, an apply that finds the formula itself, and an apply with an argument. The axioms
 * close the goal with a step that has no premises, built by closed once their test succeeds. The
 * propositional rules are instances of PropRule: it fixes the formula's position, removes that
 * formula from the sequent and hands the formula and the rest to a premise builder. Every PropRule
 * step records its position as both argument and rest argument, so the step keeps which formula it
 * used.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.signature.GlobalSig
import kiv.util.Typeerror

/**
 * The basic rules of the sequent calculus: the axioms (a formula on both sides, false left, true
 * right, t = t right) and the rules for the propositional connectives on either side. A rule
 * without argument works on the first fitting formula; with a Fmaposarg on the given one.
 */
object PredRules {

  /**
   * An empty premise list makes the step closed; the argument and rest argument are empty because
   * an axiom is never tied to a position.
   */
  private def closed(seq: Seq, name: String, testres: Testresult): Ruleresult =
    Ruleresult(name, TreeConstrs.mkvtree(seq, Nil, Text(name)), Refineredtype, Emptyarg, Emptyrestarg, testres)

  /* ---- axioms ---- */

  def axiom_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    // Formulas are compared with Expr equality, so A, B |- C, A passes because A stands on both
    // sides, while formulas equal only up to renaming or simplification do not.
    if (seq.ant.exists(seq.suc.contains)) Oktestres else Notestres
  def axiom_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    // Axioms take no position, so any non-empty argument is rejected by the test.
    if (arg.emptyargp) axiom_test(seq, goalinfo, devinfo) else Notestres
  def axiom_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    // The rule reruns its own test, so calling it on a goal that fails the test throws a Typeerror
    // instead of closing the goal.
    if (axiom_test(seq, goalinfo, devinfo).oktestresp) closed(seq, "axiom", testres)
    else throw Typeerror(List("Rule axiom is not applicable"))
  /**
   * The argument is not looked at; the step is the same as without one.
   */
  def axiom_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    axiom_rule(seq, goalinfo, testres, devinfo)

  def false_left_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    // Only the false constant itself among the antecedent formulas counts; a formula that merely
    // implies false does not.
    if (seq.ant.contains(GlobalSig.false_op)) Oktestres else Notestres
  def false_left_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) false_left_test(seq, goalinfo, devinfo) else Notestres
  def false_left_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    if (false_left_test(seq, goalinfo, devinfo).oktestresp) closed(seq, "false left", testres)
    else throw Typeerror(List("Rule false left is not applicable"))
  def false_left_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    false_left_rule(seq, goalinfo, testres, devinfo)

  def true_right_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    // Only the true constant itself in the succedent counts, just as false left looks for the
    // false constant.
    if (seq.suc.contains(GlobalSig.true_op)) Oktestres else Notestres
  def true_right_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) true_right_test(seq, goalinfo, devinfo) else Notestres
  def true_right_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    if (true_right_test(seq, goalinfo, devinfo).oktestresp) closed(seq, "true right", testres)
    else throw Typeerror(List("Rule true right is not applicable"))
  def true_right_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    true_right_rule(seq, goalinfo, testres, devinfo)

  /**
   * Both sides must be equal Exprs, as in x + 1 = x + 1; sides that are equal only after rewriting
   * do not count.
   */
  private def reflp(phi: Expr): Boolean = phi.eqp && phi.term1 == phi.term2

  def refl_right_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (seq.suc.exists(reflp)) Oktestres else Notestres
  def refl_right_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    // With a position, it must lie on the right and within 1 to suc.length (positions count from
    // 1), and that formula must be such an equation; the bounds are checked before select_fpos, so
    // position 0 or one past the end gives Notestres rather than a failed selection.
    if (arg.emptyargp) refl_right_test(seq, goalinfo, devinfo)
    else if (arg.fmaposargp && arg.thefmapos.theloc.rightlocp && arg.thefmapos.thepos >= 1 &&
             arg.thefmapos.thepos <= seq.suc.length && reflp(seq.select_fpos(arg.thefmapos))) Oktestres
    else Notestres
  def refl_right_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    if (refl_right_test(seq, goalinfo, devinfo).oktestresp) closed(seq, "reflexivity right", testres)
    else throw Typeerror(List("Rule reflexivity right is not applicable"))
  def refl_right_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    // Unlike the other axioms, this one checks the given position, yet the closed step still
    // records no position.
    if (refl_right_test_arg(seq, goalinfo, devinfo, arg).oktestresp) closed(seq, "reflexivity right", testres)
    else throw Typeerror(List("Rule reflexivity right is not applicable"))

  /* ---- propositional rules ---- */

  /**
   * A rule on the formula at a position of the given side: pred says whether it applies to a
   * formula, prems gives the premises from the formula and the rest of the sequent.
   */
  private class PropRule(loc: Fmaloc, name: String, pred: Expr => Boolean, prems: (Expr, Seq) => List[Seq]) {
    /**
     * The formulas this rule works on: the antecedent for a left location, otherwise the
     * succedent.
     */
    private def side(seq: Seq) = if (loc.leftlocp) seq.ant else seq.suc
    def test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
      // Without a position the rule applies when any formula on its side fits pred.
      if (side(seq).exists(pred)) Oktestres else Notestres
    def test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
      // A position argument must name this rule's side and an index from 1 to that side's length
      // whose formula fits pred; the bounds check comes before select_fpos.
      if (arg.emptyargp) test(seq, goalinfo, devinfo)
      else if (arg.fmaposargp && arg.thefmapos.theloc == loc && arg.thefmapos.thepos >= 1 &&
               arg.thefmapos.thepos <= side(seq).length && pred(seq.select_fpos(arg.thefmapos))) Oktestres
      else Notestres
    def rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
      // Without an argument the position comes from RuleIO.get_position over this side's formulas;
      // otherwise RuleGenerator.getFmaPos takes it from the argument for this location.
      val fpos = if (arg.emptyargp) Fmapos(loc, RuleIO.get_position(side(seq), name, pred)) else RuleGenerator.getFmaPos(loc, arg)
      val phi = seq.select_fpos(fpos)
      // The argument path does not go through test_arg, so the formula is checked here before any
      // premise is built, and a wrong connective ends in a Typeerror naming the position.
      if (!pred(phi)) throw Typeerror(List("Rule " + name + " is not applicable to the formula at position " + fpos.thepos))
      // The formula is removed before prems sees the rest; e.g. conjunction left on A & B, C |- D
      // gets the rest C |- D and yields A, B, C |- D.
      val tree = TreeConstrs.mkvtree(seq, prems(phi, seq.remove_fpos(fpos)), Text(name))
      Ruleresult(name, tree, Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
    }
    def rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
      // The form without an argument is the argument form with Emptyarg, which makes rule_arg find
      // the position through RuleIO.get_position.
      rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)
  }

  /**
   * The new formulas go in front of the remaining antecedent, in the order given.
   */
  private def ant(fmas: List[Expr], rest: Seq): Seq = Seq(fmas ::: rest.ant, rest.suc)
  /**
   * The new formulas go in front of the remaining succedent, in the order given.
   */
  private def suc(fmas: List[Expr], rest: Seq): Seq = Seq(rest.ant, fmas ::: rest.suc)

  /**
   * Each instance pairs a side and a connective test with its premises, one sequent per branch;
   * conjunction left keeps one premise holding both conjuncts.
   */
  private val con_left = new PropRule(Leftloc, "conjunction left", _.conp, (phi, r) => List(ant(List(phi.fma1, phi.fma2), r)))
  /**
   * Conjunction right branches, each conjunct shown alone: |- A & B gives |- A and |- B.
   */
  private val con_right = new PropRule(Rightloc, "conjunction right", _.conp, (phi, r) => List(suc(List(phi.fma1), r), suc(List(phi.fma2), r)))
  /**
   * Disjunction left branches, each disjunct assumed alone: A | B |- C gives A |- C and B |- C.
   */
  private val dis_left = new PropRule(Leftloc, "disjunction left", _.disp, (phi, r) => List(ant(List(phi.fma1), r), ant(List(phi.fma2), r)))
  /**
   * Disjunction right keeps one premise with both disjuncts in the succedent.
   */
  private val dis_right = new PropRule(Rightloc, "disjunction right", _.disp, (phi, r) => List(suc(List(phi.fma1, phi.fma2), r)))
  /**
   * The first premise shows the hypothesis, the second assumes the conclusion: A -> B, C |- D
   * yields C |- A, D and B, C |- D.
   */
  private val imp_left = new PropRule(Leftloc, "implication left", _.impp, (phi, r) => List(suc(List(phi.fma1), r), ant(List(phi.fma2), r)))
  /**
   * The hypothesis moves to the antecedent and the conclusion stays on the right, in a single
   * premise.
   */
  private val imp_right = new PropRule(Rightloc, "implication right", _.impp, (phi, r) => List(Seq(phi.fma1 :: r.ant, phi.fma2 :: r.suc)))
  /**
   * Either both sides hold or neither does: A <-> B, C |- D yields A, B, C |- D and C |- A, B, D.
   */
  private val equiv_left = new PropRule(Leftloc, "equivalence left", _.equivp, (phi, r) => List(ant(List(phi.fma1, phi.fma2), r), suc(List(phi.fma1, phi.fma2), r)))
  /**
   * Each direction becomes its own premise: |- A <-> B gives A |- B and B |- A.
   */
  private val equiv_right = new PropRule(Rightloc, "equivalence right", _.equivp,
    (phi, r) => List(Seq(phi.fma1 :: r.ant, phi.fma2 :: r.suc), Seq(phi.fma2 :: r.ant, phi.fma1 :: r.suc)))
  /**
   * The negated formula moves to the succedent, uses phi.fma rather than fma1, and gives one
   * premise: not A, C |- D yields C |- A, D.
   */
  private val neg_left = new PropRule(Leftloc, "negation left", _.negp, (phi, r) => List(suc(List(phi.fma), r)))
  /**
   * The negated formula moves to the antecedent: C |- not A, D yields A, C |- D.
   */
  private val neg_right = new PropRule(Rightloc, "negation right", _.negp, (phi, r) => List(ant(List(phi.fma), r)))

  /**
   * The public entry points forward to the PropRule instances, four per rule, so the logic of each
   * rule lives only in its instance above.
   */
  def con_left_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = con_left.test(seq, goalinfo, devinfo)
  def con_left_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = con_left.test_arg(seq, goalinfo, devinfo, arg)
  def con_left_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = con_left.rule(seq, goalinfo, testres, devinfo)
  def con_left_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = con_left.rule_arg(seq, goalinfo, testres, devinfo, arg)

  def con_right_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = con_right.test(seq, goalinfo, devinfo)
  def con_right_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = con_right.test_arg(seq, goalinfo, devinfo, arg)
  def con_right_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = con_right.rule(seq, goalinfo, testres, devinfo)
  def con_right_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = con_right.rule_arg(seq, goalinfo, testres, devinfo, arg)

  def dis_left_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = dis_left.test(seq, goalinfo, devinfo)
  def dis_left_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = dis_left.test_arg(seq, goalinfo, devinfo, arg)
  def dis_left_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = dis_left.rule(seq, goalinfo, testres, devinfo)
  def dis_left_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = dis_left.rule_arg(seq, goalinfo, testres, devinfo, arg)

  def dis_right_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = dis_right.test(seq, goalinfo, devinfo)
  def dis_right_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = dis_right.test_arg(seq, goalinfo, devinfo, arg)
  def dis_right_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = dis_right.rule(seq, goalinfo, testres, devinfo)
  def dis_right_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = dis_right.rule_arg(seq, goalinfo, testres, devinfo, arg)

  def imp_left_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = imp_left.test(seq, goalinfo, devinfo)
  def imp_left_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = imp_left.test_arg(seq, goalinfo, devinfo, arg)
  def imp_left_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = imp_left.rule(seq, goalinfo, testres, devinfo)
  def imp_left_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = imp_left.rule_arg(seq, goalinfo, testres, devinfo, arg)

  def imp_right_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = imp_right.test(seq, goalinfo, devinfo)
  def imp_right_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = imp_right.test_arg(seq, goalinfo, devinfo, arg)
  def imp_right_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = imp_right.rule(seq, goalinfo, testres, devinfo)
  def imp_right_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = imp_right.rule_arg(seq, goalinfo, testres, devinfo, arg)

  def equiv_left_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = equiv_left.test(seq, goalinfo, devinfo)
  def equiv_left_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = equiv_left.test_arg(seq, goalinfo, devinfo, arg)
  def equiv_left_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = equiv_left.rule(seq, goalinfo, testres, devinfo)
  def equiv_left_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = equiv_left.rule_arg(seq, goalinfo, testres, devinfo, arg)

  def equiv_right_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = equiv_right.test(seq, goalinfo, devinfo)
  def equiv_right_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = equiv_right.test_arg(seq, goalinfo, devinfo, arg)
  def equiv_right_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = equiv_right.rule(seq, goalinfo, testres, devinfo)
  def equiv_right_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = equiv_right.rule_arg(seq, goalinfo, testres, devinfo, arg)

  def neg_left_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = neg_left.test(seq, goalinfo, devinfo)
  def neg_left_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = neg_left.test_arg(seq, goalinfo, devinfo, arg)
  def neg_left_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = neg_left.rule(seq, goalinfo, testres, devinfo)
  def neg_left_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = neg_left.rule_arg(seq, goalinfo, testres, devinfo, arg)

  def neg_right_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = neg_right.test(seq, goalinfo, devinfo)
  def neg_right_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = neg_right.test_arg(seq, goalinfo, devinfo, arg)
  def neg_right_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = neg_right.rule(seq, goalinfo, testres, devinfo)
  def neg_right_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = neg_right.rule_arg(seq, goalinfo, testres, devinfo, arg)
}
