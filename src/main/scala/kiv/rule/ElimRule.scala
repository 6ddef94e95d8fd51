package kiv.rule

import kiv.expr.{Expr, InstOp, Type, Xov}
import kiv.expr.ExprConstrs.mkap
import kiv.expr.Exprfuns.mkeq
import kiv.heuristic.Elimination
import kiv.instantiation.{Instlist, SubstitutionFct}
import kiv.kivstate.Devinfo
import kiv.lemmabase.{LemmainfoList, SpeclemmabaseList}
import kiv.proof._
import kiv.rewrite.Simpllist
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.simplifier.Csimprule
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Typeerror

/**
 * Applying an elimination lemma Gamma0 |- [C ->] (v1 = t1 /\ ... /\ vn = tn <-> chi): with an
 * instance that maps the vi to variables new in the goal, the terms ti are replaced by the vi in
 * the goal and chi is assumed. The lemma stands first as a premise closed by the lemma, then the
 * instantiated preconditions Gamma0 (and C) are to be shown, one premise each, then the goal with
 * the terms eliminated. A lemma whose succedent has another form is assumed as it is (an
 * existential quantifier with new variables). The rule with a tuple selection e.k as argument
 * eliminates the tuple e: it is replaced by a tuple of new variables.
 */
object ElimRule {
  import LemmainfoList.toLemmainfoList
  import SpeclemmabaseList.toSpeclemmabaseList

  private def lemma_seq(devinfo: Devinfo, arg: Rulearg): Seq =
    if (arg.applylemmaseq != Seq.null_seq) arg.applylemmaseq
    else (arg.applylemmaoptspecinst match {
      case Some((specname, instname)) => devinfo.devinfosysinfo.sysdatas.speclemmabases.get_speclemmabase(specname, instname)
      case None => devinfo.devinfobase
    }).theseqlemmas.get_lemma(arg.applylemmaname).thelemma

  private def tuplesels(seq: Seq): List[Expr] = seq.terms_of_seq(true, true).filter(_.is_tuplesel)

  def apply_elim_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    orl(if (devinfo.devinfosysinfo.sysdatas.elimrulelist.nonEmpty || tuplesels(seq).nonEmpty) Oktestres else Notestres, Notestres)

  def apply_elim_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) apply_elim_test(seq, goalinfo, devinfo)
    else if (arg.termargp()) { if (orl(tuplesels(seq).contains(arg.theterm), false)) Oktestres else Notestres }
    else if (!arg.applylemmaargp()) Notestres
    else orl({
      if (arg.applylemmaoptspecinst.isEmpty &&
          devinfo.devinfobase.lemmas_cyclic_for_current_proofp(List(arg.applylemmaname), devinfo.devinfosysinfo.proofname)) fail
      if (lemma_seq(devinfo, arg).suc.length == 1) Oktestres else Notestres
    }, Notestres)

  /**
   * Without argument: the first applicable elimination rule (eliminating a variable's terms
   * first), else the first tuple selection of the goal.
   */
  def apply_elim_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val sysinfo = devinfo.devinfosysinfo
    val elimrules = sysinfo.sysdatas.elimrulelist
    val terms = seq.terms_of_seq(true, true)
    val found = orl(Some(Elimination.select_first_applicable_elim_rule(elimrules, terms, seq, sysinfo, devinfo.devinfobase, goalinfo, true)),
                    Some(Elimination.select_first_applicable_elim_rule(elimrules, terms, seq, sysinfo, devinfo.devinfobase, goalinfo, false)),
                    None)
    val arg = found match {
      case Some((rule, inst)) =>
        ApplyLemmaarg(if (rule.localp) None else Some((rule.elimspecname, rule.elimspecinst)),
                      rule.elimlemmainfo.lemmaname, rule.elimlemmainfo.thelemma, inst, false)
      case None => tuplesels(seq) match {
        case t :: _ => Termarg(t)
        case Nil => throw Typeerror(List("No elimination lemma applies to the goal"))
      }
    }
    apply_elim_rule_arg(seq, goalinfo, testres, devinfo, arg)
  }

  def apply_elim_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    if (arg.emptyargp) apply_elim_rule(seq, goalinfo, testres, devinfo)
    else if (arg.termargp()) tuple_elim(seq, goalinfo, testres, arg.theterm)
    else if (arg.applylemmaargp()) lemma_elim(seq, goalinfo, testres, devinfo, arg)
    else throw Typeerror(List("apply elim lemma needs a lemma or a tuple selection"))

  /** Replaces each term of the pairs by its variable in the formulas. */
  private def elim_terms(fmas: List[Expr], pairs: List[(Xov, Expr)]): (List[Expr], List[Csimprule]) =
    pairs.foldLeft((fmas, List[Csimprule]())) { case ((fs, used), (v, t)) =>
      val (nfs, u) = SubstitutionFct.subst_term_checked(fs, t, v, Simpllist.null_acilist)
      (nfs, used ::: u)
    }

  private def lemma_elim(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val name = arg.applylemmaname
    val lemma = lemma_seq(devinfo, arg)
    val inst = arg.applylemmainst
    val ilemma = lemma.inst_seq_intern_init(inst.subst, inst.tysubst, false)
    if (ilemma.suc.length != 1) throw Typeerror(List("The lemma " + name + " is no elimination lemma"))
    val phi0 = ilemma.suc.head
    val (conds, phi) = if (phi0.impp) (List(phi0.fma1), phi0.fma2) else (Nil, phi0)
    val goalfree = seq.free
    val eqs = if (phi.equivp) phi.fma1.split_conjunction else Nil
    val (assumed, pairs) =
      if (eqs.nonEmpty && eqs.forall(e => e.eqp && e.term1.xovp)) {
        val pairs = eqs.map(e => (e.term1.asInstanceOf[Xov], e.term2))
        if (pairs.exists(p => goalfree.contains(p._1) || pairs.exists(_._2.free.contains(p._1))) ||
            pairs.map(_._1).distinct.length != pairs.length)
          throw Typeerror(List("The instance of " + name + " must map the variables to eliminate with to new variables"))
        (List(phi.fma2), pairs)
      } else if (phi.exp) {
        val newvl = DefNewSig.new_xov_list(phi.vl, seq.vars ::: ilemma.vars, seq.allvars ::: ilemma.allvars, true)
        (List(phi.fma.replace(phi.vl, newvl, true)), Nil)
      } else (List(phi), Nil)
    val (fmas, used) = elim_terms(seq.ant ::: seq.suc, pairs)
    val main = Seq(assumed ::: fmas.take(seq.ant.length), fmas.drop(seq.ant.length))
    val preprems = (ilemma.ant ::: conds).map(psi => Seq(seq.ant, psi :: seq.suc))
    val prems = preprems ::: List(main)
    val leminfo = arg.applylemmaoptspecinst match {
      case None => Goalinfo.lemma_goalinfo(name)
      case Some((specname, instname)) =>
        Goalinfo.speclemma_goalinfo(Pllemmagoaltypeinfo(lemma, inst.to_substlist, specname, instname, name))
    }
    val tree = TreeConstrs.mkvtree(seq, lemma :: prems, Text("apply elim lemma"))
    val infos = leminfo :: RuleGenerator.fit_prems(prems, goalinfo).zipWithIndex.map { case (gi, i) => gi.setFromrule(i + 1) }
    Ruleresult("apply elim lemma", tree, Refineredtype, arg, Newinfosrestarg(infos),
               if (used.isEmpty) testres else Simplifierresult(used.distinct))
  }

  /** e.k: e is replaced by (x1, ..., xn) with new variables; the equation e = (x1, ..., xn) is kept unless e is a variable. */
  private def tuple_elim(seq: Seq, goalinfo: Goalinfo, testres: Testresult, sel: Expr): Ruleresult = {
    if (!orl(sel.is_tuplesel, false)) throw Typeerror(List("apply elim lemma: no tuple selection given"))
    val e = sel.termlist.head
    val tys = e.typ.typeargs
    val protos = tys.map(ty => kiv.expr.Variables.get_new_var_for_type(ty, false, seq.vars, seq.allvars, true))
    val xs = DefNewSig.new_xov_list(protos, seq.vars, seq.allvars ::: e.allvars, true)
    val tup = mkap(InstOp(GlobalSig.mktupconstr(tys.length), Type.mkfuntype(tys, e.typ)), xs)
    val (fmas, used) = SubstitutionFct.subst_term_checked(seq.ant ::: seq.suc, e, tup, Simpllist.null_acilist)
    val ant = fmas.take(seq.ant.length)
    val prem = Seq(if (e.xovp) ant else mkeq(e, tup) :: ant, fmas.drop(seq.ant.length))
    val tree = TreeConstrs.mkvtree(seq, List(prem), Text("apply elim lemma"))
    Ruleresult("apply elim lemma", tree, Refineredtype, Termarg(sel),
               Newinfosrestarg(RuleGenerator.fit_prems(List(prem), goalinfo).map(_.setFromrule(1))),
               if (used.isEmpty) testres else Simplifierresult(used))
  }
}
