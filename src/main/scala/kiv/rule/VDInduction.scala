package kiv.rule

import kiv.expr.{Ap, Expr, Type, Xov}
import kiv.expr.ExprConstrs.mkall
import kiv.expr.Exprfuns.{mkeq, mkimp}
import kiv.expr.FormulaFct.{mk_conjunction, mk_disjunction, wftypep}
import kiv.instantiation.Substlist
import kiv.kivstate.Devinfo
import kiv.proof.{Extrafmas, Fmainfo, Goalinfo, Seq, Text, Tree, TreeConstrs, Treepath}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.simplifier.Csimplesspred
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Primitive.disjoint_eq
import kiv.util.Typeerror

/**
 * VD induction: well-founded induction whose hypothesis is an application P(t) of a new predicate
 * variable P to the induction term t (a term of a sort with a well-founded less predicate, or a
 * tuple of such sorts, ordered lexicographically), its weakening and applying its hypothesis.
 *
 * VD induction on t turns the goal Gamma |- Delta (x: its free variables, none of them flexible)
 * into Gamma, P(t) |- Delta. P stands for P(v) = all x. t(x) < v -> (/\ Gamma(x) -> \/ Delta(x)),
 * which holds for v = t(x) by well-founded induction; the meaning of P is kept by the proof tree:
 * apply VD induction uses it at a goal below the step (the path of the step is its argument, and
 * the proof tree draws it as a link to the step). A goal with the hypothesis P(u) and a
 * substitution s of x gives the premises |- t(s) < u; |- /\ Gamma(s) (left out when Gamma is
 * empty); and \/ Delta(s) |- (left out when Delta is empty), each with the goal's formulas. As P
 * means that one predicate, rules that would generalize P (induction, structural induction, VD
 * induction) refuse goals with VD induction hypotheses, apply proof lemma refuses subproofs whose
 * goal has them, and a subproof cut out below a VD induction step (made a lemma) proves nothing.
 */
object VDInduction {

  /* ---- apply VD induction ---- */

  /** The static free variables of the goal of a VD induction step: the variables of its hypothesis. */
  private def hypvars(concl: Seq): List[Xov] = concl.free.filterNot(_.flexiblep)

  /** The hypothesis variable P and the induction term t of a VD induction step (Gamma, P(t) |- Delta its premise). */
  private def vd_marker(node: Tree): Option[(Expr, Expr)] =
    if (node.seqp || !node.comment.cosicommentp || node.comment.comhist.histrulename != "VD induction") None
    else node.subtr.head.concl.ant.lastOption
      .filter(h => h.vd_indhypp && h.termlist.length == 1 && !node.concl.free.contains(h.fct))
      .map(h => (h.fct, h.termlist.head))

  /** The path of the goal in the current proof tree (its goalinfo's path, if it leads to the goal). */
  private def goal_path(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): List[Int] = {
    val path = goalinfo.goaltreepath
    val goalp = try { val t = devinfo.devinfoctree.tree_select(path); t.seqp && t.concl == seq } catch { case _: Typeerror => false }
    if (goalp) path.thetreepath else fail
  }

  /**
   * The VD induction steps above the goal whose hypothesis the goal has, the innermost first: the
   * path of the step, its goal, its induction term and the goal's application P(u) of its
   * hypothesis variable.
   */
  private def vd_steps(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): List[(List[Int], Seq, Expr, Expr)] = orl({
    val ctree = devinfo.devinfoctree
    val path = goal_path(seq, goalinfo, devinfo)
    val hyps = seq.get_vdindhyps(goalinfo).flatMap(_.split_conjunction)
    (0 until path.length).reverse.toList.flatMap { k =>
      val node = ctree.tree_select(Treepath(path.take(k)))
      vd_marker(node).toList.flatMap { case (p, t) => hyps.find(_.fct == p).map(h => (path.take(k), node.concl, t, h)).toList }
    }
  }, Nil)

  /** Whether a hypothesis variable of a VD induction step above the goal is free in the goal. */
  private[rule] def has_hypvars_above(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Boolean = orl({
    val ctree = devinfo.devinfoctree
    val path = goal_path(seq, goalinfo, devinfo)
    val free = seq.free
    (0 until path.length).exists(k => vd_marker(ctree.tree_select(Treepath(path.take(k)))).exists(m => free.contains(m._1)))
  }, false)

  /**
   * Whether each apply VD induction step of the proof tree uses the hypothesis of a VD induction
   * step above it in the tree: a subproof cut out of a proof below a VD induction step is no proof
   * of its goal on its own.
   */
  def vd_steps_inside(tree: Tree): Boolean = {
    def walk(t: Tree, path: List[Int]): Boolean = t.seqp || {
      val hist = if (t.comment.cosicommentp) t.comment.comhist else null
      val ok = hist == null || hist.histrulename != "apply VD induction" || hist.histrulearg.vdinductionargp() && {
        val ints = hist.histrulearg.vdinductionints
        path.startsWith(ints) && path != ints &&
          (try vd_marker(tree.tree_select(Treepath(ints))).isDefined catch { case _: Typeerror => false })
      }
      ok && t.subtr.zipWithIndex.forall { case (st, i) => walk(st, path :+ (i + 1)) }
    }
    walk(tree, Nil)
  }

  def apply_vdinduction_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (vd_steps(seq, goalinfo, devinfo).nonEmpty) Oktestres else Notestres

  /** The argument names a VD induction step above the goal and substitutes variables of its hypothesis by terms of their sorts. */
  def apply_vdinduction_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) apply_vdinduction_test(seq, goalinfo, devinfo)
    else if (!arg.vdinductionargp()) Notestres
    else vd_steps(seq, goalinfo, devinfo).find(_._1 == arg.vdinductionints) match {
      case Some((_, concl, _, _)) if arg.vdinductionsubst.suvarlist.forall(hypvars(concl).contains) &&
          arg.vdinductionsubst.suvarlist.zip(arg.vdinductionsubst.sutermlist).forall { case (x, e) => x.typ == e.typ } => Oktestres
      case _ => Notestres
    }

  /**
   * Uses the innermost VD induction step above the goal and asks for the instance of its
   * hypothesis (shown with new variables; instances matching the goal are offered).
   */
  def apply_vdinduction_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val (path, concl, t, h) = vd_steps(seq, goalinfo, devinfo).headOption.getOrElse(throw Typeerror(List("The goal has no VD induction hypothesis")))
    val xs = hypvars(concl)
    val ys = DefNewSig.new_xov_list(xs, seq.vars ::: concl.vars, seq.allvars ::: concl.allvars, true)
    def ren(e: Expr): Expr = e.replace(xs, ys, true)
    val less = WhileRules.mkwflesspred(InductionRule.lesspreds(devinfo), ren(t), h.termlist.head)._1
    val ih = mkall(ys, mkimp(less, mkimp(mk_conjunction(concl.ant.map(ren)), mk_disjunction(concl.suc.map(ren)))))
    val found = orl(Quants.match_quant_inst_both(seq, 0, ih, ys, devinfo, Nil, false)._1, Nil)
    val (inst, _) = RuleIO.get_quantinst_input(ih, devinfo, ys, found, Nil, seq.vars, false, devinfo.get_unitinfo.unitinfocursig, false)
    apply_vdinduction_rule_arg(seq, goalinfo, testres, devinfo,
                               Vdinductionarg(Substlist(xs, ys.map(y => inst.subst.getOrElse(y, y))), path))
  }

  def apply_vdinduction_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (arg.emptyargp) return apply_vdinduction_rule(seq, goalinfo, testres, devinfo)
    if (!arg.vdinductionargp()) throw Typeerror(List("apply VD induction needs the instance of the VD induction hypothesis"))
    val (path, concl, t, h) = vd_steps(seq, goalinfo, devinfo).find(_._1 == arg.vdinductionints).getOrElse(
      throw Typeerror(List("The goal has no hypothesis of a VD induction step at " + arg.vdinductionints.mkString("[", ",", "]"))))
    val xs = hypvars(concl)
    val subst = arg.vdinductionsubst
    if (!subst.suvarlist.forall(xs.contains) || subst.suvarlist.zip(subst.sutermlist).exists { case (x, e) => x.typ != e.typ })
      throw Typeerror(List("The substitution is no instance of the VD induction hypothesis"))
    val s = xs.map(x => { val i = subst.suvarlist.indexOf(x); if (i < 0) x else subst.sutermlist(i) })
    def inst(e: Expr): Expr = e.subst(xs, s, false, false)
    val (less, used) = WhileRules.mkwflesspred(InductionRule.lesspreds(devinfo), inst(t), h.termlist.head)
    val prems = Seq(seq.ant, less :: seq.suc) ::
      (if (concl.ant.isEmpty) Nil else List(Seq(seq.ant, mk_conjunction(concl.ant.map(inst)) :: seq.suc))) :::
      (if (concl.suc.isEmpty) Nil else List(Seq(mk_disjunction(concl.suc.map(inst)) :: seq.ant, seq.suc)))
    val tree = TreeConstrs.mkvtree(seq, prems, Text("apply VD induction"))
    val infos = RuleGenerator.fit_prems(prems, goalinfo).zipWithIndex.map { case (gi, i) => gi.setFromrule(i + 1).setAppliedindhypp(true) }
    Ruleresult("apply VD induction", tree, Refineredtype, Vdinductionarg(Substlist(xs, s), path),
               Newinfosrestarg(infos), Extrasimplifierresult(used.map(Csimplesspred(_)), Nil))
  }

  /* ---- weaken VD induction ---- */

  /**
   * Weakening the VD induction hypotheses (as "ind weaken" does with the induction hypothesis of
   * the temporal logic calculus): the conjuncts of a hypothesis that share no free variable with
   * the rest of the goal (its formulas other than the hypotheses) are dropped, and a hypothesis
   * left without conjuncts is dropped. The new antecedent, or None if nothing is dropped.
   */
  private def weakened_ant(seq: Seq, goalinfo: Goalinfo): Option[List[Expr]] = {
    val hyps = seq.get_vdindhyps(goalinfo)
    if (hyps.isEmpty) None
    else {
      val restvars = Seq(seq.ant.filterNot(hyps.contains), seq.suc).free
      def keep(phi: Expr): List[Expr] = phi.split_conjunction.filterNot(psi => disjoint_eq(psi.free, restvars))
      val newant = seq.ant.flatMap(phi => if (!hyps.contains(phi)) List(phi)
                                          else { val cs = keep(phi); if (cs.isEmpty) Nil else List(mk_conjunction(cs)) })
      if (newant == seq.ant) None else Some(newant)
    }
  }

  def weaken_vdinduction_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (orl(weakened_ant(seq, goalinfo).isDefined, false)) Oktestres else Notestres

  def weaken_vdinduction_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) weaken_vdinduction_test(seq, goalinfo, devinfo) else Notestres

  def weaken_vdinduction_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val newant = weakened_ant(seq, goalinfo).getOrElse(throw Typeerror(List("No VD induction hypothesis to weaken")))
    val prem = Seq(newant, seq.suc)
    // the formula infos of the hypotheses that are kept stay at their places
    val infos =
      if (goalinfo.antfmainfos.length != seq.ant.length) RuleGenerator.fit_prems(List(prem), goalinfo)
      else {
        val hyps = seq.get_vdindhyps(goalinfo)
        val restvars = Seq(seq.ant.filterNot(hyps.contains), seq.suc).free
        List(goalinfo.setAntfmainfos(seq.ant.zip(goalinfo.antfmainfos).filter { case (phi, _) =>
          !hyps.contains(phi) || phi.split_conjunction.exists(psi => !disjoint_eq(psi.free, restvars)) }.map(_._2)))
      }
    val tree = TreeConstrs.mkvtree(seq, List(prem), Text("weaken VD induction"))
    Ruleresult("weaken VD induction", tree, Refineredtype, Emptyarg, Newinfosrestarg(infos.map(_.setFromrule(1))), testres)
  }

  def weaken_vdinduction_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    if (arg.emptyargp) weaken_vdinduction_rule(seq, goalinfo, testres, devinfo)
    else throw Typeerror(List("weaken VD induction takes no argument"))

  /* ---- VD induction ---- */

  /**
   * The goal has no VD induction hypothesis, no flexible variable and no hypothesis variable of a
   * VD induction step above it, and some sort has a well-founded order.
   */
  def vdinduction_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    orl(if (seq.get_vdindhyps(goalinfo).isEmpty && !seq.free.exists(_.flexiblep) && !has_hypvars_above(seq, goalinfo, devinfo) &&
            InductionRule.prd_sorts(devinfo).nonEmpty) Oktestres else Notestres, Notestres)

  /** The argument is the induction term: a term of a sort with a well-founded order over a variable of the goal. */
  def vdinduction_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) vdinduction_test(seq, goalinfo, devinfo)
    else if (!arg.termargp() || !vdinduction_test(seq, goalinfo, devinfo).oktestresp) Notestres
    else orl(if (arg.theterm.termp && wftypep(arg.theterm.typ, InductionRule.prd_sorts(devinfo)) &&
                 arg.theterm.free.exists(hypvars(seq).contains)) Oktestres else Notestres, Notestres)

  /** Asks for the induction term, offering the variables and size terms of well-founded sorts. */
  def vdinduction_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    vdinduction_rule_arg(seq, goalinfo, testres, devinfo,
                         Termarg(InductionRule.read_indterm(seq, devinfo, "VD Induction", "V D   I N D U C T I O N")))

  def vdinduction_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (arg.emptyargp) return vdinduction_rule(seq, goalinfo, testres, devinfo)
    if (!arg.termargp()) throw Typeerror(List("VD induction needs the induction term"))
    if (!vdinduction_test(seq, goalinfo, devinfo).oktestresp)
      throw Typeerror(List("VD induction needs a goal without VD induction hypotheses and flexible variables"))
    val t = arg.theterm
    if (!t.termp || !wftypep(t.typ, InductionRule.prd_sorts(devinfo)))
      throw Typeerror(List("The induction term has no sort with a well-founded order"))
    if (!t.free.exists(hypvars(seq).contains)) throw Typeerror(List("The induction term has no free variable of the goal"))
    val p = DefNewSig.newxov("indhyp", Type.mkfuntype(List(t.typ), GlobalSig.bool_type), false,
                             seq.vars ::: t.vars, seq.allvars ::: t.allvars, true)
    val prem = Seq(seq.ant :+ Ap(p, List(t)), seq.suc)
    val tree = TreeConstrs.mkvtree(seq, List(prem), Text("VD induction"))
    val fitted = RuleGenerator.fit_prems(List(seq), goalinfo).head
    val info = fitted.setAntfmainfos(fitted.antfmainfos :+ Fmainfo.default_fmainfo(true)).setFromrule(1)
    Ruleresult("VD induction", tree, Refineredtype, Termarg(t), Newinfosrestarg(List(info)),
               Extrasimplifierresult(Nil, List(Extrafmas(List(mkeq(t, t))))))
  }
}
