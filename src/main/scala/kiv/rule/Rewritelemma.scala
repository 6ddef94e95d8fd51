package kiv.rule

import kiv.expr.{Ap, Binder, Expr, Xov}
import kiv.instantiation.Instlist
import kiv.instantiation.Substlist
import kiv.instantiation.SubstitutionFct
import kiv.kivstate.Devinfo
import kiv.rewrite.Simpllist
import kiv.signature.GlobalSig
import kiv.simplifier.Csimprule
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Typeerror
import kiv.proof.{Goalinfo, Pllemmagoaltypeinfo, Seq, Text, TreeConstrs}

/** Applying a rewrite lemma at a given path of a formula. */
object Rewritelemma {
  import kiv.lemmabase.LemmainfoList.toLemmainfoList
  import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList

  private def lemma_seq(devinfo: Devinfo, arg: Rulearg): Seq =
    if (arg.rewriteseq != Seq.null_seq) arg.rewriteseq
    else (arg.rewriteoptspecinst match {
      case Some((specname, instname)) => devinfo.devinfosysinfo.sysdatas.speclemmabases.get_speclemmabase(specname, instname)
      case None => devinfo.devinfobase
    }).theseqlemmas.get_lemma(arg.rewritelemmaname).thelemma

  def apply_rewrite_lemma_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    orl(if (devinfo.devinfobase.theseqlemmas.nonEmpty) Oktestres else Notestres, Notestres)

  /** The argument must name an existing lemma; given paths must lead to formulas of the goal. */
  def apply_rewrite_lemma_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (!arg.rewriteargp()) Notestres
    else orl({
      if (arg.rewriteoptspecinst.isEmpty &&
          devinfo.devinfobase.lemmas_cyclic_for_current_proofp(List(arg.rewritelemmaname), devinfo.devinfosysinfo.proofname)) fail
      lemma_seq(devinfo, arg)
      if (arg.rewritepathsplus._1.forall(path => path.length >= 3 && path(1) == 0 && path(2) >= 0 &&
            path(2) < (if (path.head == 0) seq.ant.length else seq.suc.length))) Oktestres
      else Notestres
    }, Notestres)

  /** The sides of a rewrite lemma's succedent: l = r, phi <-> psi, or phi (rewritten to true). */
  private def rewrite_sides(lemma: Seq, name: String): (Expr, Expr) = lemma.suc match {
    case List(e) if e.eqp => (e.term1, e.term2)
    case List(e) if e.equivp => (e.fma1, e.fma2)
    case List(e) => (e, GlobalSig.true_op)
    case _ => throw Typeerror(List("The lemma " + name + " is no rewrite lemma"))
  }

  /** The subexpressions of the formulas outside programs and binders' bound variables: the candidates for a rewrite. */
  private def rewrite_objects(fmas: List[Expr]): List[Expr] = {
    def subs(e: Expr, bound: List[Xov]): List[Expr] =
      (if (e.free.exists(bound.contains) || e.typ.funtypep) Nil else List(e)) ::: (e match {
        case Ap(f, args) => args.flatMap(subs(_, bound))
        case b: Binder => subs(b.body, b.vl ::: bound)
        case _ => Nil
      })
    fmas.flatMap(subs(_, Nil)).distinct
  }

  /**
   * Asks for the lemma of the current base; the instance comes from matching its left side
   * against the goal (its right side if the left one matches nowhere: then it is used from right
   * to left), the user choosing if there are several; variables it leaves open are matched or
   * entered (see complete_substs_and_get_match_lemma_input). All occurrences are rewritten.
   */
  def apply_rewrite_lemma_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val base = devinfo.devinfobase
    val lems = base.theseqlemmas.filter(li => li.thelemma.suc.length == 1 &&
      !orl(base.lemmas_cyclic_for_current_proofp(List(li.lemmaname), devinfo.devinfosysinfo.proofname), true))
    if (lems.isEmpty) throw Typeerror(List("No rewrite lemma to apply"))
    val (pos, _) = kiv.gui.OutputFunctions.print_buttonlist("apply rewrite lemma", "Which lemma?",
                                                             lems.map(li => li.lemmaname + ": " + kiv.printer.Prettyprint.xpp(li.thelemma)))
    val li = lems(pos - 1)
    val name = li.lemmaname
    val lemma = li.thelemma
    val (l, r) = rewrite_sides(lemma, name)
    val objs = rewrite_objects(seq.ant ::: seq.suc)
    def matches(pat: Expr): List[Instlist] =
      objs.flatMap(obj => orl(List(kiv.instantiation.FindInstsBasic.match_term(pat.free, pat, obj, Simpllist.null_acilist)), Nil)).distinct
    val (rotatep, insts) = { val ls = matches(l); if (ls.nonEmpty || r == GlobalSig.true_op) (false, ls) else (true, matches(r)) }
    if (insts.isEmpty) throw Typeerror(List("The lemma " + name + " matches nowhere in the goal"))
    val pat = if (rotatep) r else l
    val inst =
      if (insts.tail.isEmpty) insts.head
      else insts(kiv.gui.OutputFunctions.print_buttonlist("apply rewrite lemma", "Which instance?",
                   insts.map(i => kiv.printer.Prettyprint.xpp(pat.subst(pat.free, pat.free.map(v => i.subst.getOrElse(v, v)), false, false))))._1 - 1)
    val given = Substlist(pat.free, pat.free.map(v => inst.subst.getOrElse(v, v)))
    val remaining = lemma.free.filterNot(pat.free.contains)
    val full = complete_substs_and_get_match_lemma_input(lemma.free, List(given), name, lemma, false, seq.free, seq,
                                                         remaining, goalinfo, devinfo, "apply rewrite lemma")
    val arg = Rewritearg(None, name, lemma, Instlist(full.suvarlist.zip(full.sutermlist).toMap, inst.tysubst), rotatep, (Nil, false))
    apply_rewrite_lemma_rule_arg(seq, goalinfo, testres, devinfo, arg)
  }

  /**
   * Rewrites with the instance of the lemma, whose succedent is one equation l = r, equivalence
   * phi <-> psi, or formula phi (rewritten to true): its left side is replaced by its right side
   * (the other way round if rotated) at the given paths, or everywhere if there are none. The
   * instantiated preconditions of the lemma are to be shown, each in a premise; the lemma itself
   * stands first as a premise closed by the lemma.
   */
  def apply_rewrite_lemma_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (!arg.rewriteargp()) throw Typeerror(List("apply rewrite lemma needs a rewrite argument"))
    val name = arg.rewritelemmaname
    val lemma = lemma_seq(devinfo, arg)
    val inst = arg.rewriteinst
    val ilemma = lemma.inst_seq_intern_init(inst.subst, inst.tysubst, false)
    val (l, r) = ilemma.suc match {
      case List(e) if e.eqp => (e.term1, e.term2)
      case List(e) if e.equivp => (e.fma1, e.fma2)
      case List(e) => (e, GlobalSig.true_op)
      case _ => throw Typeerror(List("The lemma " + name + " is no rewrite lemma"))
    }
    val (pat, repl) = if (arg.rewriterotatep) (r, l) else (l, r)
    val (newseq, used) =
      if (arg.rewritepathsplus._1.isEmpty) {
        val (fmas, used) = SubstitutionFct.subst_term_checked(seq.ant ::: seq.suc, pat, repl, Simpllist.null_acilist)
        (Seq(fmas.take(seq.ant.length), fmas.drop(seq.ant.length)), used)
      } else
        arg.rewritepathsplus._1.foldLeft((seq, List[Csimprule]())) { case ((sq, us), path) =>
          val fpos = Fmapos(if (path.head == 0) Leftloc else Rightloc, path(2) + 1)
          val (newfma, simps, _) = sq.select_fpos(fpos).replace_expr_at_path_h(pat, repl, path.drop(3), Simpllist.null_acilist)
          (sq.set_fpos(fpos, newfma), us ::: simps)
        }
    val leminfo = arg.rewriteoptspecinst match {
      case None => Goalinfo.lemma_goalinfo(name)
      case Some((specname, instname)) =>
        Goalinfo.speclemma_goalinfo(Pllemmagoaltypeinfo(lemma, inst.to_substlist, specname, instname, name))
    }
    val preprems = ilemma.ant.map(psi => Seq(seq.ant, psi :: seq.suc))
    val prems = preprems ::: List(newseq)
    val tree = TreeConstrs.mkvtree(seq, lemma :: prems, Text("apply rewrite lemma"))
    val infos = leminfo :: RuleGenerator.fit_prems(prems, goalinfo).zipWithIndex.map { case (gi, i) => gi.setFromrule(i + 1) }
    Ruleresult("apply rewrite lemma", tree, Refineredtype, arg, Newinfosrestarg(infos),
               if (used.isEmpty) testres else Simplifierresult(used.distinct))
  }

  def apply_given_rewrite_lemma_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    apply_rewrite_lemma_test_arg(seq, goalinfo, devinfo, arg)

  def apply_given_rewrite_lemma_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    apply_rewrite_lemma_rule_arg(seq, goalinfo, testres, devinfo, arg)

  /**
   * Completes the given partial substitutions of the lemma's free variables: the remaining
   * variables get instances matched in the goal or entered by the user (avoiding the forbidden
   * variables); with renamep unmatched variables may be renamed apart instead.
   */
  def complete_substs_and_get_match_lemma_input(lemfree: List[Xov], substs: List[Substlist], lemmaname: String, lemma: Seq,
                                                renamep: Boolean, forbidden: List[Xov], seq: Seq, remaining: List[Xov],
                                                goalinfo: Goalinfo, devinfo: Devinfo, rulename: String): Substlist = {
    val given =
      if (substs.isEmpty) Substlist(Nil, Nil)
      else if (substs.tail.isEmpty) substs.head
      else substs(kiv.gui.OutputFunctions.print_buttonlist(rulename, "Which instance of " + lemmaname + "?",
                    substs.map(su => RuleIO.print_substlist_plus(su, su.suvarlist)))._1 - 1)
    val rest = remaining.filterNot(given.suvarlist.contains)
    if (rest.isEmpty) return given
    // the lemma with the given instances, closed over the open variables as an antecedent formula
    val ilemma = lemma.inst_seq_intern_init(given.suvarlist.zip(given.sutermlist).toMap, Map.empty, false)
    val phi = kiv.expr.ExprConstrs.mkall(rest, kiv.expr.Exprfuns.mkimp(kiv.expr.FormulaFct.mk_conjunction(ilemma.ant),
                                                                      kiv.expr.FormulaFct.mk_disjunction(ilemma.suc)))
    val found = orl(Quants.match_quant_inst_both(Seq(phi :: seq.ant, seq.suc), 1, phi, rest, devinfo, Nil, false)._1, Nil)
    val renamed =
      if (!renamep) Nil
      else {
        val newvars = kiv.signature.DefNewSig.new_xov_list(rest, forbidden ::: lemfree, forbidden ::: lemfree, true)
        List(Instlist(rest.zip(newvars).toMap, Map.empty))
      }
    val (inst, _) = RuleIO.get_quantinst_input(phi, devinfo, rest, found ::: renamed, Nil, seq.vars ::: forbidden, false,
                                               devinfo.get_unitinfo.unitinfocursig, false)
    given.append(Substlist(rest, rest.map(v => inst.subst.getOrElse(v, v))))
  }
}
