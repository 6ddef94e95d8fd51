package kiv.rule

import kiv.expr.Expr
import kiv.expr.Exprfuns.mkeq
import kiv.instantiation.SubstitutionFct
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text, TreeConstrs}
import kiv.rewrite.Simpllist
import kiv.util.Typeerror

/**
 * Inserting an equation of the antecedent: one side is replaced by the other in all other
 * formulas (left to right, or right to left when rotated), and the equation may be dropped.
 * Flipping an equation exchanges its sides.
 */
object Equation {

  private def eq_at(seq: Seq, fpos: Fmapos): Option[Expr] =
    if (fpos.thepos < 1 || fpos.thepos > (if (fpos.theloc.leftlocp) seq.ant.length else seq.suc.length)) None
    else Some(seq.select_fpos(fpos)).filter(_.eqp)

  def subst_equation_rule_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (seq.ant.exists(e => e.eqp && e.term1 != e.term2)) Oktestres else Notestres

  def subst_equation_rule_arg_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) subst_equation_rule_test(seq, goalinfo, devinfo)
    else if (arg.inserteqargp() && arg.inserteqfmapos.theloc.leftlocp && eq_at(seq, arg.inserteqfmapos).isDefined) Oktestres
    else if (arg.fmaposargp() && arg.thefmapos.theloc.leftlocp && eq_at(seq, arg.thefmapos).isDefined) Oktestres
    else Notestres

  /**
   * Without argument the first antecedent equation is used: a variable side is eliminated (the
   * left one first), and the equation is dropped when that variable occurs nowhere else.
   */
  def subst_equation_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    subst_equation_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)

  def subst_equation_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val (fpos, rotatep, dropp0, paths) =
      if (arg.inserteqargp()) (arg.inserteqfmapos, arg.inserteqrotatep, Some(arg.inserteqdropp), arg.inserteqpaths)
      else {
        val fpos = if (arg.fmaposargp()) arg.thefmapos
                   else Fmapos(Leftloc, RuleIO.get_position(seq.ant, "subst equation", e => e.eqp && e.term1 != e.term2))
        val eq = eq_at(seq, fpos).getOrElse(throw Typeerror(List("No equation at the given position")))
        (fpos, !eq.term1.xovp && eq.term2.xovp, None, Nil)
      }
    val eq = eq_at(seq, fpos).getOrElse(throw Typeerror(List("No equation at the given position")))
    val (oldterm, newterm) = if (rotatep) (eq.term2, eq.term1) else (eq.term1, eq.term2)
    val (prem, used) =
      if (paths.nonEmpty) {
        // only the occurrences at the given paths are replaced
        val (newseq, used) = subst_at_paths(seq, fpos, paths, oldterm, newterm)
        val dropp = dropp0.getOrElse(false)
        (if (dropp) newseq.remove_fpos(fpos) else newseq.repl(fpos, eq), used)
      } else {
        val rest = seq.remove_fpos(fpos)
        val (newfmas, used) = SubstitutionFct.subst_term_checked(rest.ant ::: rest.suc, oldterm, newterm, Simpllist.null_acilist)
        val (newant, newsuc) = newfmas.splitAt(rest.ant.length)
        val dropp = dropp0.getOrElse(oldterm.xovp && !newfmas.exists(_.free.contains(oldterm)))
        (if (dropp) Seq(newant, newsuc) else Seq(eq :: newant, newsuc), used)
      }
    val dropp = prem.ant.length < seq.ant.length
    val tree = TreeConstrs.mkvtree(seq, List(prem), Text("subst equation"))
    val restarg = if (dropp) Newinfosrestarg(RuleGenerator.fit_prems(List(prem), goalinfo)) else Fmaposrestarg(fpos)
    Ruleresult("subst equation", tree, Refineredtype, Inserteqarg(fpos, rotatep, dropp, paths), restarg,
               if (used.isEmpty) testres else Simplifierresult(used))
  }

  /**
   * The sequent with oldterm replaced by newterm at the given paths. A path is
   * side (0: antecedent, 1: succedent), 0, formula index (from 0), then the path in the formula
   * (as for rewriting with a lemma); the equation itself is not rewritten. Fails with a message
   * if a path does not lead to an occurrence of oldterm.
   */
  private def subst_at_paths(seq: Seq, eqpos: Fmapos, paths: List[List[Int]], oldterm: Expr, newterm: Expr): (Seq, List[kiv.simplifier.Csimprule]) =
    paths.foldLeft((seq, List[kiv.simplifier.Csimprule]())) { case ((sq, us), path) =>
      if (path.length < 3 || path(1) != 0 || path(2) < 0 || path(2) >= (if (path.head == 0) sq.ant.length else sq.suc.length))
        throw Typeerror(List("Illegal path " + path.mkString(",") + " for subst equation"))
      val pos = Fmapos(if (path.head == 0) Leftloc else Rightloc, path(2) + 1)
      if (pos == eqpos) throw Typeerror(List("subst equation cannot rewrite the equation itself"))
      val (newfma, simps, _) = kiv.util.Basicfuns.orl(
        sq.select_fpos(pos).replace_expr_at_path_h(oldterm, newterm, path.drop(3), Simpllist.null_acilist),
        throw Typeerror(List("No occurrence of the equation's side at path " + path.mkString(","))))
      (sq.set_fpos(pos, newfma), us ::: simps)
    }

  def flip_equation_rule_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if ((seq.ant ::: seq.suc).exists(_.eqp)) Oktestres else Notestres

  def flip_equation_rule_arg_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) flip_equation_rule_test(seq, goalinfo, devinfo)
    else if (arg.fmaposargp() && eq_at(seq, arg.thefmapos).isDefined) Oktestres
    else Notestres

  /** Without argument the first equation (antecedent first) is flipped. */
  def flip_equation_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val i = seq.ant.indexWhere(_.eqp)
    val fpos = if (i >= 0) Fmapos(Leftloc, i + 1) else Fmapos(Rightloc, RuleIO.get_position(seq.suc, "flip equation", _.eqp))
    flip_equation_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(fpos))
  }

  def flip_equation_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (arg.emptyargp) return flip_equation_rule(seq, goalinfo, testres, devinfo)
    val fpos = arg.thefmapos
    val eq = eq_at(seq, fpos).getOrElse(throw Typeerror(List("No equation at the given position")))
    val tree = TreeConstrs.mkvtree(seq, List(seq.set_fpos(fpos, mkeq(eq.term2, eq.term1))), Text("flip equation"))
    Ruleresult("flip equation", tree, Refineredtype, Fmaposarg(fpos), Emptyrestarg, testres)
  }
}
