package kiv.rule

import kiv.expr.Xov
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

  /** Asks for the lemma, the instance and the place to rewrite. */
  def apply_rewrite_lemma_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???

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
                                                goalinfo: Goalinfo, devinfo: Devinfo, rulename: String): Substlist = ???
}
