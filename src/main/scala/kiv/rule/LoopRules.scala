/*
 * Builds the proof rules for a counted loop, a Loop whose counter expression bounds the number of
 * iterations, when it is the leading statement of a program formula. There are three families:
 * loop (split on whether the counter is zero), loop unwind (run one iteration when the counter is
 * visibly a successor) and loop exit (leave the loop when the counter is zero or the guard fails).
 * Each family pairs a test or predicate, which pattern-matches the formula, with a modify function
 * that returns the replacement formulas; both are passed to the generic RuleGenerator builders for
 * the left (antecedent) and right (succedent) side. Several right-side modify functions, and the
 * left exit function, get their formula through on_split, which first separates the leading
 * statement. Counters existentially bound by Ex are handled by substituting into the rest formula
 * with setzero or incn.
 */
package kiv.rule

import kiv.expr.{Ap, Boxe, Diae, Ex, Expr, FormulaPattern, InstOp, NumOp, PExpr, Sdiae, Type, WPFma, Xov}
import kiv.expr.ExprConstrs.mknumint
import kiv.expr.FormulaFct.{mk_disjunction, mk_t_f_conjunction}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.xformat
import kiv.prog.{Asg, Comp, If0, Loop, Parasg1, Prog, ProgFct, Skip}
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree, TreeConstrs}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.simplifier.{Forwardsimpinfo, PLSimplifier}
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Primitive.{FlatMap, Map2, detintersection_eq, detunion_eq}
import kiv.util.Typeerror

/* Rule Sets containing loop rules for the general wp/sp case */

object LoopRules {
  import FormulaPattern.Dis
  import FormulaPattern.Imp
  import FormulaPattern.Con
  import FormulaPattern.Eq
  import FormulaPattern.Neg
  import FormulaPattern.Nat

  /* Unwinding the leading loop: the goal is split on whether the loop
   * counter is zero (loop is left) or not (one more iteration is executed
   * and the counter is decremented).  Variables assigned in the body that
   * occur in the counter are saved in fresh variables first.
   */

  private def checkBxpExpr(bxp : PExpr) : Expr = if (bxp.exprp) bxp.asInstanceOf[Expr]
    else throw Typeerror(xformat("Error in LoopRules: bxp should be an Expr but is ~A.", bxp))

  /**
   * The Nat literal 1. It is matched by identity (backquoted) in the tests to recognise counters
   * such as 1, x + 1 and 1 + x.
   */
  private val one = mknumint(1, GlobalSig.nat_type).toInstOp
  /**
   * Nat zero. The exit tests match it literally, and the unwind functions use it directly rather
   * than through counter_zero.
   */
  private val zero : InstOp = GlobalSig.nat_zero.toInstOp

  /**
   * The operation 0, +1 or -1 of the counter's sort: the built-in one of Nat, else the one of the
   * signature (a project's own sort nat).
   */
  private def counter_op(sym: String, ty: Type, builtin: => Expr): Expr =
    // Uses builtin for Nat, and also for a function type whose result is Nat, as for +1 : nat →
    // nat. Otherwise it takes the first NumOp named sym whose type equals ty. If there is none it
    // throws a Typeerror rather than building an ill-sorted term. builtin is by-name, so it is
    // only evaluated on the Nat path.
    if (ty == GlobalSig.nat_type || (ty.funtypep && ty.typ == GlobalSig.nat_type)) builtin
    else GlobalSig.all_sig_entries(Symbol(sym)).collectFirst { case op: NumOp if op.typ == ty => op.toInstOp }.getOrElse(
      throw Typeerror(xformat("The loop counter's sort needs the operation ~A : ~A", sym, ty)))
  /**
   * Zero of sort ty. For a sort other than Nat it needs a "0" constant of exactly that sort in the
   * signature.
   */
  private[rule] def counter_zero(ty: Type): Expr = counter_op("0", ty, zero)
  /**
   * Builds t - 1 with the "-1" operation of type t.typ → t.typ. For a counter m + 1 the result is
   * the term (m + 1) - 1, which is not simplified here.
   */
  private[rule] def counter_pred(t: Expr): Expr = Ap(counter_op("-1", Type.mkfuntype(List(t.typ), t.typ), Nat.MinusOne.op), List(t))

  /**
   * Replaces n by n + 1 in psi. After one iteration has run, the remaining loop's witness k stands
   * for an original count of k + 1, so psi must still speak of that original count. For example,
   * psi = (n > 3) becomes (n + 1 > 3).
   */
  def incn(psi : Expr, n : Xov) : Expr =
    psi.subst(List(n), List(Ap(counter_op("+1", Type.mkfuntype(List(n.typ), n.typ), Nat.PlusOne.op), List(n))), false, false)

  /**
   * Replaces n by the zero of n's sort. This is the exit case, where the bound counter is
   * witnessed by zero.
   */
  def setzero(psi : Expr, n : Xov) : Expr =
    psi.subst(List(n), List(counter_zero(n.typ)), false, false)

  /**
   * Right-side loop rule, applied to the formula on_split returns. If phi is Ex(nl, fma), the
   * loop's counter is the first bound variable n, and psi is fma without its leading loop. A
   * witness k + 1 is matched by running the body once and then using witness k for the rest. If
   * phi is not quantified, the counter is the concrete term t and the rest is split on t = 0.
   */
  def modify_loop_r_fun(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    if (phi.exp) {
      val fma = phi.fma.asInstanceOf[WPFma]
      val loopprog = fma.leading_seq_stm_phi
      // Partially applied constructor. Given a program, a postcondition and exceptions, it
      // rebuilds a program formula of the same kind as fma.
      val mkD = ProgFct.mkcprogfma(fma) _
      val psi = fma.repl_leading_stm_wpfma(None)
      val alpha = loopprog.prog
      val nl = phi.vl
      val n = nl.head
      // For a body of the form if eps then beta, the guard is split on explicitly. When eps is
      // false the iteration does nothing, and only beta is run when it holds.
      if (alpha.ifp && alpha.prog2 == Skip) {
        val beta = alpha.prog1
        val eps = checkBxpExpr(alpha.bxp)
        // First formula: guard false implies psi. psi is wrapped in Ex only when n still occurs
        // free in it, so a binder is never left with nothing to bind. Second formula: guard true
        // implies either exit with n = 0 or beta followed by the loop under a fresh existential.
        List(Imp(eps.negate, if (psi.free.contains(n)) Ex(nl, psi) else psi),
          Imp(eps, Dis(setzero(psi, n),
            mkD(beta, Ex(nl, mkD(loopprog, incn(psi, n), phi.fma.exceptions)), phi.fma.exceptions)))) }
      else
        // General body: either the count was zero, or alpha runs once and the remaining loop has a
        // witness one smaller.
        List(Dis(setzero(psi, n),
          mkD(alpha, Ex(nl, mkD(loopprog, incn(psi, n), phi.fma.exceptions)), phi.fma.exceptions)))
    }
    else {
      // Unquantified case. The counter t is an arbitrary term, so it may mention variables the
      // body assigns.
      val mkD = ProgFct.mkcprogfma(phi) _
      val loopprog = phi.leading_seq_stm_phi
      val t = loopprog.cxp
      val psi = phi.fma
      val alpha = loopprog.prog
      if (alpha.ifp && alpha.prog2.skipp) {
        val eps = checkBxpExpr(alpha.bxp)
        val beta = alpha.prog1
        /* assigned variables of the body that occur in the counter */
        val critvars = detintersection_eq(alpha.asgv, t.free)
        // Every variable of the formula and of the rest of the sequent is both the pattern set and
        // the forbidden set, so the new names clash with nothing in the goal.
        val pats = detunion_eq(phi.vars, restseq.vars)
        val forbs = pats
        val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
        val rent = t.replace(critvars, newvars, false)
        val betaloopalpha = Comp(beta, Loop(alpha, counter_pred(rent)))
        // The saving assignment is added only when some counter variable is actually assigned.
        // Otherwise the program is just beta followed by the loop.
        val nvcvprog = if (critvars.isEmpty) betaloopalpha
        else Comp(Parasg1(Map2((x : Xov, y : Expr) => Asg(x, y), newvars, critvars)), betaloopalpha)
        // Exit when the counter is zero or the guard is false, and psi then holds directly.
        // Otherwise the saved, one-step-unwound program must establish psi.
        List(Imp(Dis(Eq(t, counter_zero(t.typ)), eps.negate), psi),
          Imp(Con(Neg(Eq(t, counter_zero(t.typ))), eps), mkD(nvcvprog, psi, phi.exceptions))) }
      else {
        // Same renaming as in the if-case, but the whole body alpha runs before the loop with
        // counter t - 1.
        val critvars = detintersection_eq(alpha.asgv, t.free)
        val pats = detunion_eq(phi.vars, restseq.vars)
        val forbs = pats
        val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
        val rent = t.replace(critvars, newvars, false)
        val alphaloopalpha = Comp(alpha, Loop(alpha, counter_pred(rent)))
        val nvcvprog = if (critvars.isEmpty) alphaloopalpha
        else Comp(Parasg1(Map2((x : Xov, y : Expr) => Asg(x, y), newvars, critvars)), alphaloopalpha)
        // The split is only on the counter: zero gives psi, and non-zero gives the unwound
        // program.
        List(Imp(Eq(t, counter_zero(t.typ)), psi), Imp(Neg(Eq(t, counter_zero(t.typ))), mkD(nvcvprog, psi, phi.exceptions))) }
    }
  }

  /* left variant: the goal is split into the conjunctions for exit and for
     one further iteration */
  def modify_loop_l_fun(phi0 : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    // The left variant casts phi0 itself to WPFma. It is not passed through on_split and has no
    // case for a quantified counter.
    val phi = phi0.asInstanceOf[WPFma]
    val mkD = ProgFct.mkcprogfma(phi) _
    val loopprog = phi.leading_seq_stm_phi
    val t = loopprog.cxp
    val psi = phi.repl_leading_stm_wpfma(None)
    val alpha = loopprog.prog

    // As on the right, but each result is a conjunction of the case condition with the resulting
    // formula instead of an implication. This suits a formula assumed in the antecedent.
    if (alpha.ifp && alpha.prog2.skipp) {
      val eps = checkBxpExpr(alpha.bxp)
      val beta = alpha.prog1
      val critvars = detintersection_eq(alpha.asgv, t.free)
      val pats = detunion_eq(phi.vars, restseq.vars)
      val forbs = pats
      val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
      val rent = t.replace(critvars, newvars, false)
      val betaloopalpha = Comp(beta, Loop(alpha, counter_pred(rent)))
      val nvcvprog = if (critvars.isEmpty) betaloopalpha
      else Comp(Parasg1(Map2((x : Xov, y : Expr) => Asg(x, y), newvars, critvars)), betaloopalpha)
      // Exit conjunction: (t = 0 or not eps) and psi. Continue conjunction: t ≠ 0, eps and the
      // unwound program.
      List(Con(Dis(Eq(t, counter_zero(t.typ)), Neg(eps)), psi),
        Con(Con(Neg(Eq(t, counter_zero(t.typ))), eps), mkD(nvcvprog, psi, phi.exceptions))) }
    else {
      val critvars = detintersection_eq(alpha.asgv, t.free)
      val pats = detunion_eq(phi.vars, restseq.vars)
      val forbs = pats
      val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
      val rent = t.replace(critvars, newvars, false)
      val alphaloopalpha = Comp(alpha, Loop(alpha, counter_pred(rent)))
      val nvcvprog = if (critvars.isEmpty) alphaloopalpha
      else Comp(Parasg1(Map2((x : Xov, y : Expr) => Asg(x, y), newvars, critvars)), alphaloopalpha)
      // General body: t = 0 and psi, or t ≠ 0 and the unwound program with the saved counter
      // variables.
      List(Con(Eq(t, counter_zero(t.typ)), psi), Con(Neg(Eq(t, counter_zero(t.typ))), mkD(nvcvprog, psi, phi.exceptions))) }
  }

  /* Predicate: is the loop rule applicable if phi is on the left? */
  def loop_l_pred(phi: Expr, devinfo: Devinfo): Boolean = phi.loop_l_test_phi

  /* Predicate: is the loop rule applicable if phi is on the right? */
  def loop_r_pred(phi: Expr, devinfo: Devinfo): Boolean = phi.loop_r_test_phi

  import RuleGenerator._

  /**
   * The modify function on the formula with its leading loop split off, as the tests see it: the
   * modify functions take phi.fma for what follows the loop.
   */
  private def on_split(modify: (Expr, Seq, Devinfo) => List[Expr])(phi: Expr, rest: Seq, devinfo: Devinfo): List[Expr] =
    // A quantified formula keeps its binder and splits the leading statement of its body. This
    // lets the modify function read the loop as the whole program and its rest as phi.fma.
    modify(if (phi.exp) Ex(phi.vl, phi.fma.split_leadingstm) else phi.split_leadingstm, rest, devinfo)

  /**
   * Test and rule entry points. The _arg variants act on the formula the Rulearg names; the plain
   * variants reuse the same predicate through the generic builders.
   */
  def loop_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    gen_test_arg_right(loop_r_pred)(seq, goalinfo, devinfo, rulearg)

  def loop_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    gen_test_arg_left(loop_l_pred)(seq, goalinfo, devinfo, rulearg)

  def loop_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult  =
    gen_test_right(loop_r_pred)(seq, goalinfo, devinfo)

  def loop_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult  =
    gen_test_left(loop_l_pred)(seq, goalinfo, devinfo)

  def loop_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo, rulearg: Rulearg) : Ruleresult =
    // The right rule sends its formula through on_split; the left rule gives modify_loop_l_fun the
    // formula as it stands.
    gen_r_rule_arg_nosplit("loop right", on_split(modify_loop_r_fun))(seq, goalinfo, testres, devinfo, rulearg)

  def loop_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo, rulearg: Rulearg) : Ruleresult =
    gen_l_rule_arg_nosplit("loop left", modify_loop_l_fun)(seq, goalinfo, testres, devinfo, rulearg)

  def loop_r_rule(seq: Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo) : Ruleresult = {
    gen_rule_right("loop right", loop_r_pred, loop_r_rule_arg)(seq, goalinfo, testres, devinfo)
  }

  def loop_l_rule(seq: Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo) : Ruleresult = {
    gen_rule_left("loop left", loop_l_pred, loop_l_rule_arg)(seq, goalinfo, testres, devinfo)
  }

  /**
   * Both loop update functions only delegate to generic_update_fun.
   */
  def update_loop_r_rule(tree: Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo]
  = generic_update_fun (tree, goalinfo, rulerestarg)

  def update_loop_l_rule(tree: Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo]
  = generic_update_fun (tree, goalinfo, rulerestarg)

/* strong loop unwinding on the right: only for the main succedent formula.
   Suggested if the counter is one or a successor; under an existential over
   the counter variable only if it does not occur in the loop body.
*/
  def strong_loop_unwind_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo):
  Testresult = {
    // Only suggested on a main goal that has a main succedent formula; the first succedent formula
    // is the one examined.
    if (goalinfo.goaltype != Maingoaltype || goalinfo.sucmainfmano==0) return Notestres
    val phi0 = seq.suc.head
    // Rebuilds an existential from its variable list and body, so the Ex patterns below match any
    // quantified formula.
    val phi = if (phi0.exp) Ex(phi0.vl, phi0.fma) else phi0
    phi match {
      // A counter of the form _ + 1, succ(_) or 1 guarantees at least one iteration, for both
      // diamond kinds.
      case Diae(Loop(_, Ap(GlobalSig.nat_add_op, List(_, `one`))), _, _) |
           Diae(Loop(_, Ap(GlobalSig.nat_succ_op, List(_))), _, _) |
           Diae(Loop(_, `one`), _, _) |
           Sdiae(Loop(_, Ap(GlobalSig.nat_add_op, List(_, `one`))), _, _) |
           Sdiae(Loop(_, Ap(GlobalSig.nat_succ_op, List(_))), _, _) |
           Sdiae(Loop(_, `one`), _, _) => Oktestres
      // Under Ex over the single counter variable with counter succ(cvar), the rule is suggested
      // only if cvar does not occur in the body. Unwinding rewrites cvar, which would otherwise
      // also change the body.
      case Ex(List(cvar), Diae(Loop(alpha, Ap(GlobalSig.nat_succ_op, List(c))), _, _)) if c == cvar =>
        if (alpha.vars.contains(cvar)) Notestres else Oktestres /* cxp occurs in body */
      case Ex(List(cvar), Diae(Loop(alpha, Ap(GlobalSig.nat_add_op, List(c, `one`))), _, _)) if c == cvar =>
        if (alpha.vars.contains(cvar)) Notestres else Oktestres
      case Ex(List(cvar), Sdiae(Loop(alpha, Ap(GlobalSig.nat_succ_op, List(c))), _, _)) if c == cvar =>
        if (alpha.vars.contains(cvar)) Notestres else Oktestres
      case Ex(List(cvar), Sdiae(Loop(alpha, Ap(GlobalSig.nat_add_op, List(c, `one`))), _, _)) if c == cvar =>
        if (alpha.vars.contains(cvar)) Notestres else Oktestres
      // Counter exactly cvar: besides cvar not occurring in alpha, an antecedent diamond formula
      // is needed whose leading statement equals alpha.
      case Ex(List(cvar), Diae(Loop(alpha, c), _, _))
           /* exists loop with cvar as cxp */ if c == cvar =>
        if (alpha.vars.contains(cvar)) Notestres
        else if (seq.ant.exists(psi => psi.diap && psi.leading_seq_stm_phi == alpha)) Oktestres
        else Notestres
      // Strong-diamond counterpart, which requires a strong-diamond antecedent formula with
      // leading statement alpha.
      case Ex(List(cvar), Sdiae(Loop(alpha, c), _, _)) if c == cvar =>
        if (alpha.vars.contains(cvar)) Notestres
        else if (seq.ant.exists(psi => psi.sdiap && psi.leading_seq_stm_phi == alpha)) Oktestres
        else Notestres
      case _ => Notestres
    }
  }

  def loop_unwind_test(leftp : Boolean)(phi0: Expr, devinfo: Devinfo) : Boolean = {
    // Inspects the formula after splitting its leading statement, the same form on_split passes to
    // the modify functions.
    val phi = if (phi0.exp) Ex(phi0.vl, phi0.fma.split_leadingstm) else phi0.split_leadingstm
    phi match {
      // A successor counter (succ, x + 1, 1 + x or literally 1) admits unwinding for diamond,
      // strong diamond and box, on either side.
      case Diae(Loop(_, Ap(GlobalSig.nat_succ_op, _)), _, _) |
           Diae(Loop(_, Ap(GlobalSig.nat_add_op, List(_, `one`))), _, _) |
           Diae(Loop(_, Ap(GlobalSig.nat_add_op, List(`one`, _))), _, _) |
           Diae(Loop(_, `one`), _, _) |
           Sdiae(Loop(_, Ap(GlobalSig.nat_succ_op, _)), _, _) |
           Sdiae(Loop(_, Ap(GlobalSig.nat_add_op, List(_, `one`))), _, _) |
           Sdiae(Loop(_, Ap(GlobalSig.nat_add_op, List(`one`, _))), _, _) |
           Sdiae(Loop(_, `one`), _, _) |
           Boxe(Loop(_, Ap(GlobalSig.nat_succ_op, _)), _, _) |
           Boxe(Loop(_, Ap(GlobalSig.nat_add_op, List(_, `one`))), _, _) |
           Boxe(Loop(_, Ap(GlobalSig.nat_add_op, List(`one`, _))), _, _) |
           Boxe(Loop(_, `one`), _, _) => true
      // Only on the right: the counter may be the existentially bound variable itself or its
      // successor.
      case _ if !leftp =>
        phi match {
          case Ex(List(cvar), Diae(Loop(_, cxp), _, _))
            if cxp == cvar ||
              cxp == Ap(GlobalSig.nat_succ_op, List(cvar)) ||
              cxp == Ap(GlobalSig.nat_add_op, List(cvar, one)) ||
              cxp == Ap(GlobalSig.nat_add_op, List(one, cvar)) =>
            true
          // Strong diamond and box additionally need a body that is deterministic on regular
          // termination, while the plain diamond accepts any body.
          case Ex(List(cvar), Sdiae(Loop(alpha, cxp), _, _))
            if cxp == cvar ||
              cxp == Ap(GlobalSig.nat_succ_op, List(cvar)) ||
              cxp == Ap(GlobalSig.nat_add_op, List(cvar, one)) ||
              cxp == Ap(GlobalSig.nat_add_op, List(one, cvar)) =>
            /* exists applied counter */
            alpha.asInstanceOf[Prog].is_deterministic_on_regular_termination
          case Ex(List(cvar), Boxe(Loop(alpha, cxp), _, _))
            if cxp == cvar ||
              cxp == Ap(GlobalSig.nat_succ_op, List(cvar)) ||
              cxp == Ap(GlobalSig.nat_add_op, List(cvar, one)) ||
              cxp == Ap(GlobalSig.nat_add_op, List(one, cvar)) =>
            alpha.asInstanceOf[Prog].is_deterministic_on_regular_termination
          case _ => false
        }
      // On the left, any counter not visibly a successor is rejected.
      case _ => false
    } }

  /* Unwinds one iteration of the leading loop; an existentially bound
   * counter is incremented in the remaining formula.
   */
  def modify_loop_unwind_r_fun(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] =
    // Quantified case: the formula is unwound exactly as the continue branch of modify_loop_r_fun.
    // There is no exit alternative, so a single formula results.
    if (phi.exp) {
      val mkD = ProgFct.mkcprogfma(phi.fma) _
      val fma = phi.fma.asInstanceOf[WPFma]
      val loopprog = fma.leading_seq_stm_phi
      val psi = fma.repl_leading_stm_wpfma(None)
      val alpha = loopprog.prog
      val nl = phi.vl
      val n = nl.head
      if (alpha.ifp && alpha.prog2 == Skip) {
        val beta = alpha.prog1
        val eps = checkBxpExpr(alpha.bxp)
        // For a body if eps then beta, unwinding commits to running beta, so eps is conjoined.
        List(Con(eps, mkD(beta, Ex(nl, mkD(loopprog, incn(psi, n), phi.fma.exceptions)), phi.fma.exceptions))) }
      else
        List(mkD(alpha, Ex(nl, mkD(loopprog, incn(psi, n), phi.fma.exceptions)), phi.fma.exceptions))
    }
    else {
      val mkD = ProgFct.mkcprogfma(phi) _
      val loopprog = phi.leading_seq_stm_phi
      val t = loopprog.cxp
      val psi = phi.fma
      val alpha = loopprog.prog
      if (alpha.ifp && alpha.prog2.skipp) {
        val eps = checkBxpExpr(alpha.bxp)
        val beta = alpha.prog1
        /* assigned variables of the body that occur in the counter */
        val critvars = detintersection_eq(alpha.asgv, t.free)
        val pats = detunion_eq(phi.vars, restseq.vars)
        val forbs = pats
        val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
        val rent = t.replace(critvars, newvars, false)
        // The remaining loop gets counter rent - 1, built with Nat.MinusOne. For counter succ(m)
        // the result is succ(m) - 1.
        val betaloopalpha = Comp(beta, Loop(alpha, Nat.MinusOne(rent)))
        val nvcvprog = if (critvars.isEmpty) betaloopalpha
        else Comp(Parasg1(Map2((x : Xov, y : Expr) => Asg(x, y), newvars, critvars)), betaloopalpha)
        // With an if-body, only the guard is conjoined with the unwound program.
        List(Con(eps, mkD(nvcvprog, psi, phi.exceptions)))}
      else {
        val critvars = detintersection_eq(alpha.asgv, t.free)
        val pats = detunion_eq(phi.vars, restseq.vars)
        val forbs = pats
        val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
        val rent = t.replace(critvars, newvars, false)
        val alphaloopalpha = Comp(alpha, Loop(alpha, Nat.MinusOne(rent)))
        val nvcvprog = if (critvars.isEmpty) alphaloopalpha
        else Comp(Parasg1(Map2((x : Xov, y : Expr) => Asg(x, y), newvars, critvars)), alphaloopalpha)
        // With a general body, t ≠ 0 is conjoined with the unwound program.
        List(Con(Neg(Eq(t, zero)), mkD(nvcvprog, psi, phi.exceptions))) }
    }

  /* left variant of loop unwinding */
  def modify_loop_unwind_l_fun(phi0 : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    // Left unwinding also uses the formula as given, cast to WPFma, and produces an implication
    // that assumes the unwinding condition.
    val phi = phi0.asInstanceOf[WPFma]
    val mkD = ProgFct.mkcprogfma(phi) _
    val loopprog = phi.leading_seq_stm_phi
    val t = loopprog.cxp
    val psi = phi.repl_leading_stm_wpfma(None)
    val alpha = loopprog.prog
    if (alpha.ifp && alpha.prog2.skipp) {
      val eps = checkBxpExpr(alpha.bxp)
      val beta = alpha.prog1
      val critvars = detintersection_eq(alpha.asgv, t.free)
      val pats = detunion_eq(phi.vars, restseq.vars)
      val forbs = pats
      val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
      val rent = t.replace(critvars, newvars, false)
      val betaloopalpha = Comp(beta, Loop(alpha, Nat.MinusOne(rent)))
      val nvcvprog = if (critvars.isEmpty) betaloopalpha
      else Comp(Parasg1(Map2((x : Xov, y : Expr) => Asg(x, y), newvars, critvars)), betaloopalpha)
      // If the counter is non-zero and the guard holds, then the unwound program formula holds.
      List(Imp(Con(Neg(Eq(t, zero)), eps), mkD(nvcvprog, psi, phi.exceptions)))}
    else {
      val critvars = detintersection_eq(alpha.asgv, t.free)
      val pats = detunion_eq(phi.vars, restseq.vars)
      val forbs = pats
      val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
      val rent = t.replace(critvars, newvars, false)
      val alphaloopalpha = Comp(alpha, Loop(alpha, Nat.MinusOne(rent)))
      val nvcvprog = if (critvars.isEmpty) alphaloopalpha
      else Comp(Parasg1(Map2((x : Xov, y : Expr) => Asg(x, y), newvars, critvars)), alphaloopalpha)
      // General body: a non-zero counter implies the unwound program formula.
      List(Imp(Neg(Eq(t,zero)), mkD(nvcvprog, psi, phi.exceptions)))}
  }

  /**
   * Entry points for loop unwind. false selects the right-side test, which also accepts
   * existential counters; true selects the left-side test.
   */
  def loop_unwind_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    gen_test_arg_right(loop_unwind_test(false))(seq, goalinfo, devinfo, rulearg)

  def loop_unwind_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    gen_test_arg_left(loop_unwind_test(true))(seq, goalinfo, devinfo, rulearg)

  def loop_unwind_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult  =
    gen_test_right(loop_unwind_test(false))(seq, goalinfo, devinfo)

  def loop_unwind_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult  =
    gen_test_left(loop_unwind_test(true))(seq, goalinfo, devinfo)

  def loop_unwind_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo, rulearg: Rulearg) : Ruleresult =
    gen_r_rule_arg_nosplit("loop unwind right", on_split(modify_loop_unwind_r_fun))(seq, goalinfo, testres, devinfo, rulearg)

  def loop_unwind_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo, rulearg: Rulearg) : Ruleresult =
    gen_l_rule_arg_nosplit("loop unwind left", modify_loop_unwind_l_fun)(seq, goalinfo, testres, devinfo, rulearg)

  def loop_unwind_r_rule(seq: Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo) : Ruleresult = {
    gen_rule_right("loop unwind right", loop_unwind_test(false), loop_unwind_r_rule_arg)(seq, goalinfo, testres, devinfo)
  }

  def loop_unwind_l_rule(seq: Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo) : Ruleresult = {
    gen_rule_left("loop unwind left", loop_unwind_test(true), loop_unwind_l_rule_arg)(seq, goalinfo, testres, devinfo)
  }

  /**
   * The unwind update functions delegate to generic_update_fun.
   */
  def update_loop_unwind_r_rule(tree: Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo]
  = generic_update_fun (tree, goalinfo, rulerestarg)

  def update_loop_unwind_l_rule(tree: Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo]
  = generic_update_fun (tree, goalinfo, rulerestarg)

  def loop_exit_test(leftp: Boolean)(phi0 : Expr, seq : Seq, goalinfo : Goalinfo, devinfo: Devinfo) : Testresult = {
    // Returns a Testresult rather than a Boolean because the guard case asks the logic for a
    // verdict instead of matching syntax alone.
    val phi = if (phi0.exp) Ex(phi0.vl, phi0.fma.split_leadingstm) else phi0.split_leadingstm
    phi match {
      // A counter that is literally zero means the loop is exited for all three modalities.
      case Diae(Loop(_, `zero`), _, _) | Boxe(Loop(_, `zero`), _, _) | Sdiae(Loop(_, `zero`), _, _) =>
        Oktestres
      // For a body if eps then _ with no else, the negated guard is handed to logic_test_uniform
      // on the current sequent. The outcome depends on that check.
      case Diae(Loop(If0(eps, _, None), _), _, _) =>
        logic_test_uniform(checkBxpExpr(eps).negate, seq, goalinfo, devinfo, true)
      case Sdiae(Loop(If0(eps, _, None), _), _, _) =>
        logic_test_uniform(checkBxpExpr(eps).negate, seq, goalinfo, devinfo, true)
      case Boxe(Loop(If0(eps, _, None), _), _, _) =>
        logic_test_uniform(checkBxpExpr(eps).negate, seq, goalinfo, devinfo, true)
      // On the right, Ex over the counter variable with counter exactly cvar is accepted, since
      // zero can always be chosen as the witness.
      case _ if !leftp =>
        phi match {
          case Ex(List(cvar), Diae(Loop(_, c), _, _)) if c == cvar => Oktestres
          case Ex(List(cvar), Sdiae(Loop(_, c), _, _)) if c == cvar => Oktestres
          case Ex(List(cvar), Boxe(Loop(_, c), _, _)) if c == cvar =>
            Oktestres
          case _ => Notestres
        }
      case _ => Notestres
    }}

  /**
   * Receives the split formula, so phi.fma is what follows the loop.
   */
  def modify_loop_exit_r_fun(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    val fma = phi.fma
    if (phi.exp) {
      val mkD = ProgFct.mkcprogfma(phi) _
      val psi = fma.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)
      val nl = phi.vl
      val n = nl.head
      // Quantified: the witness is fixed to zero by setting n to zero in the rest formula.
      List(setzero(psi, n)) }
    else {
      val psi = fma
      // Unquantified: the loop is dropped and only the rest formula remains.
      List(psi)
    }
  }

  /**
   * Left exit keeps only the formula after the loop.
   */
  def modify_loop_exit_l_fun(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    val psi = phi.fma
    List(psi)
  }

  /**
   * Any fail inside the block, or a pattern that matches nothing, makes the whole test Notestres
   * through orl.
   */
  def strong_loop_exit_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo):  Testresult = orl({
    if (goalinfo.sucmainfmano==0) fail
    val (sysinfo) = devinfo.devinfosysinfo
    val phi1 = seq.suc.head
    // A loop with literal counter zero at the head of a diamond, box or strong diamond is accepted
    // without any proof attempt.
    if ((phi1.diap || phi1.boxp || phi1.sdiap) && phi1.prog.loopp && phi1.prog.cxp==zero) Oktestres
    else {
      // tests pairs the negated guard with either the quantified formula's postcondition (quantp
      // true) or false (quantp false). The quantified patterns are tried first.
      val (tests, quantp) = orl ({
        phi1 match {
          case Ex(List(cvar), Diae(Loop(If0(i, _, None), c), fm, _)) if c == cvar =>
            (List(checkBxpExpr(i).negate, fm), true)
          case Ex(List(cvar), Sdiae(Loop(If0(i, _, None), c), fm, _)) if c == cvar =>
            (List(checkBxpExpr(i).negate, fm), true)
          case Ex(List(cvar), Boxe(Loop(If0(i, _, None), c), fm, _)) if c == cvar =>
            (List(checkBxpExpr(i).negate, fm), true)
          case _ => fail
        }},
        {
          phi1 match {
            case Diae(Loop(If0(i, _, None), _), _, _) =>
              (List(checkBxpExpr(i).negate, GlobalSig.false_op), false)
            case Sdiae(Loop(If0(i, _, None), _), _, _) =>
              (List(checkBxpExpr(i).negate, GlobalSig.false_op), false)
            case Boxe(Loop(If0(i, _, None), _), _, _) =>
              (List(checkBxpExpr(i).negate, GlobalSig.false_op), false)
            case _ => fail
          }})
      val antfmas = seq.ant
      // Antecedent formulas are broken into conjuncts so that already-assumed conjuncts of the
      // second test can be recognised.
      val split_antfmas = FlatMap((x : Expr) => x.split_conjunction, antfmas)
      /* skip the memo part of the antecedent */
      val no = if (goalinfo.indhypp) 1 + goalinfo.antmainfmano else goalinfo.antmainfmano
      val syoptions = sysinfo.sysoptions
      val simpstuff = sysinfo.sysdatas.datasimp
      val phitests = tests(1).split_conjunction
      val nomemphitests =
        // Conjuncts that are already antecedent conjuncts are dropped from the second test.
        phitests.filterNot(te => split_antfmas.contains(te))
      val pltests =
        // The remaining conjuncts join the disjunction only if all of them are propositional
        // formulas. Otherwise only the negated guard is tested.
        if (nomemphitests.forall(x => x.plfmap))
          List(tests.head, mk_t_f_conjunction(nomemphitests))
        else List(tests.head)
      val initialforwardinfo = new Forwardsimpinfo(simpstuff.forwardrules,
        orl(goalinfo.get_goal_heuristic_info("forward").cutfmalist, Nil))
      val testres =
        // Checks whether the antecedent without its memo part implies the disjunction of the
        // tests.
        PLSimplifier.testSeqImpliesPhi(TreeConstrs.mkseq(antfmas.drop(no), Nil),
          mk_disjunction(pltests), simpstuff, syoptions, initialforwardinfo, false)
      // A quantified counter is always accepted. Only the unquantified case depends on the
      // simplifier's result.
      if (quantp) Oktestres else testres}
  }, Notestres)

  /**
   * Entry points for loop exit, built with the _testres builders because loop_exit_test yields a
   * Testresult.
   */
  def loop_exit_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    gen_test_arg_right_testres(loop_exit_test(false))(seq, goalinfo, devinfo, rulearg)

  def loop_exit_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    gen_test_arg_left_testres(loop_exit_test(true))(seq, goalinfo, devinfo, rulearg)

  def loop_exit_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult  =
    gen_test_right_testres(loop_exit_test(false))(seq, goalinfo, devinfo)

  def loop_exit_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult  =
    gen_test_left_testres(loop_exit_test(true))(seq, goalinfo, devinfo)

  def loop_exit_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo, rulearg: Rulearg) : Ruleresult =
    gen_r_rule_arg_nosplit("loop exit right", on_split(modify_loop_exit_r_fun))(seq, goalinfo, testres, devinfo, rulearg)

  def loop_exit_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo, rulearg: Rulearg) : Ruleresult =
    gen_l_rule_arg_nosplit("loop exit left", on_split(modify_loop_exit_l_fun))(seq, goalinfo, testres, devinfo, rulearg)

  def loop_exit_r_rule(seq: Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo) : Ruleresult = {
    gen_rule_right_testres("loop exit right", loop_exit_test(false), loop_exit_r_rule_arg)(seq, goalinfo, testres, devinfo)
  }

  def loop_exit_l_rule(seq: Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo) : Ruleresult = {
    gen_rule_left_testres("loop exit left", loop_exit_test(true), loop_exit_l_rule_arg)(seq, goalinfo, testres, devinfo)
  }

  /**
   * The exit update functions delegate to generic_update_fun.
   */
  def update_loop_exit_r_rule(tree: Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo]
  = generic_update_fun (tree, goalinfo, rulerestarg)

  def update_loop_exit_l_rule(tree: Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo]
  = generic_update_fun (tree, goalinfo, rulerestarg)

}
