package kiv.command

import kiv.expr.Expr
import kiv.instantiation.FindInstsBasic
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.proof.{Goalinfo, Seq}
import kiv.rewrite.Simpllist
import kiv.rule.{Fmapos, Fmaposarg, Fmaposlistarg, Leftloc, Rewritearg, Rightloc, Rule, Rulearg, Testresult}
import kiv.signature.GlobalSig
import kiv.util.{Basicfuns, Typeerror}

/**
 * The context menus of goals. A place in the goal is a path: the side (0 the antecedent, 1 the
 * succedent), 0, the number of the formula on that side (from 0) and the path in the formula (as
 * the rewrite rules take it; empty for the formula itself).
 */
object Context {
  /** the menus for a formula of the goal */
  def cmenu_topfma: List[ContextFct.Ctxtmenu] = List(ctxt_rules_menu, ctxt_rewrite_menu)
  /** the menus for several formulas of the goal */
  def cmenu_topfmas: List[ContextFct.Ctxtmenu] = List(ctxt_rules_multiple_menu)
  /** the entries that are applied without asking: none, every entry is chosen */
  def ctxt_dontasklist: List[String] = Nil

  /** The position of the formula that the path leads to; a path to no formula of the goal is an error. */
  private def ctxt_fmapos(seq: Seq, path: List[Int]): Fmapos = path match {
    case side :: 0 :: n :: _ if (side == 0 && n >= 0 && n < seq.ant.length) || (side == 1 && n >= 0 && n < seq.suc.length) =>
      Fmapos(if (side == 0) Leftloc else Rightloc, n + 1)
    case _ => throw Typeerror(List(Prettyprint.lformat("There is no formula of the goal at ~{~A~^ ~}.", path)))
  }

  /**
   * The rules (for the goal's type) that take the argument and apply with it; a rule that accepts
   * the place of no formula (bogus) as well does not use it and is left out.
   */
  private def ctxt_rule_entries(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg,
                                bogus: Rulearg): List[ContextFct.NamedCtxtapplyfun] = {
    def test(rule: Rule, a: Rulearg): Testresult =
      try rule.checkArguments(seq, goalinfo, devinfo, a) catch { case scala.util.control.NonFatal(_) => kiv.rule.Notestres }
    devinfo.devinfosysinfo.allrulebags.collect {
      case rule: Rule if rule.goaltypep(goalinfo, devinfo) && test(rule, arg).oktestresp && !test(rule, bogus).oktestresp =>
        (rule.name, () => ContextFct.ckivrule_app(devinfo, rule.name, arg, test(rule, arg)))
    }
  }

  /** The rules that apply to the formula at the place (of a formula itself). */
  def ctxt_rules_menu: ContextFct.Ctxtmenu = (seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, ctxtarg: Ctxtarg) => ctxtarg match {
    case Ctxtbasicarg(path, _) =>
      val fpos = ctxt_fmapos(seq, path)
      if (path.length > 3) Nil
      else ctxt_rule_entries(seq, goalinfo, devinfo, Fmaposarg(fpos), Fmaposarg(Fmapos(fpos.theloc, seq.ant.length + seq.suc.length + 1)))
    case _ => Nil
  }

  /** The rules that apply to the formulas at the places. */
  def ctxt_rules_multiple_menu: ContextFct.Ctxtmenu = (seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, ctxtarg: Ctxtarg) => ctxtarg match {
    case Ctxtmultarg(paths, _) =>
      val fposes = paths.map(ctxt_fmapos(seq, _)).distinct
      ctxt_rule_entries(seq, goalinfo, devinfo, Fmaposlistarg(fposes),
                        Fmaposlistarg(fposes :+ Fmapos(Rightloc, seq.suc.length + 1)))
    case _ => Nil
  }

  /**
   * The rewrite lemmas (of the base and the used specifications) whose side, left or right, matches
   * the expression at the place; each is applied there by the rule apply given rewrite lemma.
   */
  def ctxt_rewrite_menu: ContextFct.Ctxtmenu = (seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, ctxtarg: Ctxtarg) => ctxtarg match {
    case Ctxtbasicarg(path, _) =>
      val fpos = ctxt_fmapos(seq, path)
      val (exprs, _) = Basicfuns.orl(seq.select_fpos(fpos).find_expr_to_path_h(path.drop(3)), (Nil, false))
      val entries = devinfo.devinfosysinfo.sysdatas.rewritelemmas.values.flatten.toList.distinct
        .filter(e => e.seq.suc.length == 1)
      val rule = devinfo.lookup_rule("apply given rewrite lemma").asInstanceOf[Rule]
      for {
        (expr, xpath) <- exprs
        e <- entries
        (l, r) = rewrite_sides(e.seq.suc.head)
        pat = if (e.rightp) r else l
        if pat != GlobalSig.true_op
        inst <- Basicfuns.orl(List(FindInstsBasic.match_term(pat.free, pat, expr, Simpllist.null_acilist)), Nil)
        arg = Rewritearg(if (e.specname == "") None else Some((e.specname, e.instname)), e.lemmaname, e.seq, inst,
                         e.rightp, (List(path.dropRight(xpath.length)), false))
        testres = rule.checkArguments(seq, goalinfo, devinfo, arg)
        if testres.oktestresp
      } yield devinfo.ctxt_rewrite_entry((Prettyprint.lformat("apply given rewrite lemma ~A~A~A: ~A", e.lemmaname,
          if (e.specname == "") "" else " from " + e.specname, if (e.rightp) " (right to left)" else "", Prettyprint.xpp(e.seq)),
        e.lemmaname, "apply given rewrite lemma", arg))
    case _ => Nil
  }

  /** The sides of a rewrite lemma's succedent: l = r, phi <-> psi, or phi (rewritten to true). */
  private def rewrite_sides(phi: Expr): (Expr, Expr) =
    if (phi.eqp) (phi.term1, phi.term2) else if (phi.equivp) (phi.fma1, phi.fma2) else (phi, GlobalSig.true_op)
}
