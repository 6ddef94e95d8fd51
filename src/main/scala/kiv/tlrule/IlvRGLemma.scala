/*
 * Implements a proof rule for a rely-guarantee box or diamond formula in the succedent whose next
 * statement interleaves two procedure calls: one rely-guarantee lemma is applied to each call, and
 * the goal is replaced by premises. The test functions check whether the rule applies, either on a
 * sequent or on a stored rule argument. The interactive entry ilv_rg_apply_lemma_rule finds
 * candidate positions and lemmas, asks the user where there is a choice, and passes through
 * ilv_rg_apply_lemma_given_pos and ilv_rg_apply_lemma_rule_given_lems to
 * ilv_rg_apply_lemma_rule_arg. That last method builds every premise: both lemmas, side conditions
 * relating the lemmas' rely, guarantee, invariant and run parts to the goal, the continuation
 * after the calls, and exception premises. The result carries an IlvRglemmaarg naming the chosen
 * lemmas and substitutions, which ilv_rg_apply_lemma_rule_arg accepts again, so the step can be
 * replayed without dialogs.
 */
package kiv.tlrule

import kiv.dataasm.{MakeStaticSeq, PredLogicPOs}
import kiv.expr._
import kiv.expr.FormulaPattern._
import kiv.expr.FormulaFct._
import kiv.expr.Exprfuns.{mkcon, mkeq, mkneg}
import kiv.expr.ExprConstrs.mkprime
import kiv.gui.OutputFunctions.{print_buttonlist, print_buttonlist_2}
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmainfo0
import kiv.lemmabase.LemmainfoList._
import kiv.lemmabase.SpeclemmabaseList._
import kiv.printer.Prettyprint.xformat
import kiv.prog.{Call, IntPar, PrecSame, Throw0}
import kiv.proof.{Fmainfo, Goalinfo, Lemmagoaltypeinfo, Pllemmagoaltypeinfo, Seq, Text}
import kiv.proof.TreeConstrs.mkvtree
import kiv.rule._
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.tl.Decompose
import kiv.tlrule.CompoundSplit.restrict_sucpos_seq
import kiv.util.Basicfuns._
import kiv.util.GlobalOptions.tlwithdefinedness
import kiv.util.ListFct.rotate_rule
import kiv.util.Primitive._
import kiv.util.ScalaExtensions._
import kiv.util.{Typeerror, Usererror}

object IlvRGLemma {

  /**
   * Holds only for an RG box or diamond formula whose leading statement is an interleaving of two
   * calls with precedence PrecSame, where lemmas exist for both calls: exactly one per call when
   * check_unique_lemma is set, at least one otherwise. The orl wrapper falls back to false when
   * evaluating the test does not succeed.
   */
  def ilv_rg_apply_lemma_pred(check_unique_lemma: Boolean)(phi:Expr, devinfo:Devinfo): Boolean =
    orl((phi.rgboxp || phi.rgdiap) &&
    (phi.leading_seq_stm_phi match {
      // Any other leading statement, or an interleaving with another precedence or with non-call
      // branches, goes to the false case below.
      case IntPar(_, call1 : Call, _, call2 : Call, _, PrecSame) =>
        val thms1 = RGLemma.getRgLemmaForCall(call1, devinfo, phi.rgdiap)
        val thms2 = RGLemma.getRgLemmaForCall(call2, devinfo, phi.rgdiap)
        if(check_unique_lemma) thms1.size == 1 && thms2.size == 1 else thms1.nonEmpty && thms2.nonEmpty
      case _ => false})
    , false)


  // checks if the lemma named lemmaname is an rg lemma for the call |ccall| of the program |cprogfma|
  def checkRewriteArg(specinstopt : Option[(String, String)], lemmaname : String, cprogfma : Expr, ccall : Call, devinfo : Devinfo) : Testresult = {
    // Chooses the lemma base: a (specification, instance) pair selects that instance's lemma base
    // from the system data, and None selects the current unit's base.
    val lemmabase = specinstopt match {
      case Some((specname, instname)) =>
        val spbases = devinfo.devinfosysinfo.sysdatas.speclemmabases
        spbases.get_speclemmabase (specname, instname)
      case None =>
        val base0 = devinfo.devinfobase
        // A lemma whose use would make the current proof depend on itself cyclically is rejected
        // before it is looked up.
        if(base0.lemmas_cyclic_for_current_proofp(List(lemmaname), devinfo.devinfosysinfo.proofname)) return Notestres
        base0
    }
    // A name absent from the chosen base also gives Notestres, through orl's fallback.
    val lemmainfo = orl(lemmabase.theseqlemmas.get_lemma(lemmaname), return Notestres)

    // Only the call passed in is checked, against the diamond flag of the program formula.
    if(!RGLemma.isRgCallLemma(ccall, lemmainfo, None, cprogfma.rgdiap)) return Notestres
    return Oktestres
  }

  /**
   * Checks a stored rule argument against a sequent. The argument must have exactly one rewrite
   * path of length three that starts with 1 and 0. Its third element is a zero-based succedent
   * index, so the path List(1, 0, 2) selects succedent formula 3.
   */
  def ilv_rg_apply_lemma_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg : Rulearg) : Testresult = {
    if(!rulearg.ilvrglemmaargp) return Notestres
    val paths = rulearg.rewritepathsplus._1
    if(paths.length != 1) return Notestres
    val path = paths.head
    if(path.length != 3 || path.head != 1 || path.tail.head != 0) return Notestres

    // Converts the zero-based index to the one-based position Fmapos expects.
    val fpos = Fmapos(Rightloc, path.tail.tail.head + 1)
    // Rotating moves the chosen formula to the head of the succedent, and the single premise of
    // the rotation is the rotated sequent, so the pattern on the next line finds the formula
    // first.
    val seq1 = rotate_rule(List(fpos), seq).prem(1)
    val Seq(seq1ant, cprogfma::seq1suc) = seq1

    // check that the next program to execute is parallel composition fo two program calls
    if(!cprogfma.RGFmap) return Notestres
    val (ccall1, ccall2) = cprogfma.leading_seq_stm_phi match {
      case IntPar(_, ccall1 : Call, _, ccall2 : Call, _, PrecSame) => (ccall1, ccall2)
      case _ => return Notestres
    }
    // An empty argument passes with no further check. A Rewritearg is checked only against the
    // left call ccall1.
    rulearg match {
      case Emptyarg =>
        return Oktestres
      case Rewritearg(specopt, lemmaname, lemseq, linst, _, _) =>
        // Check if this lemma "matches"
        return checkRewriteArg(specopt, lemmaname, cprogfma, ccall1, devinfo)
      case _ =>
        return Notestres
    }
  }

  /**
   * Sequent-level test built by RuleGenerator.gen_test_right from the formula predicate, with the
   * same uniqueness flag.
   */
  def ilv_rg_apply_lemma_test(check_unique_lemma: Boolean)(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    RuleGenerator.gen_test_right(ilv_rg_apply_lemma_pred(check_unique_lemma))(x0, x1, x2)

  /**
   * Pairs the primed form of each flexible variable with the static variable at the same position.
   * zip stops at the shorter list, so flex [x, y] with static [x0] gives only (x', x0).
   */
  private def make_prime_mapping(flex: List[Xov], `static`: List[Xov]): List[(Prime, Xov)] = flex.map(Prime(_)).zip(`static`)
  /**
   * Same pairing for double-primed forms, used where a formula speaks about the state after an
   * environment step.
   */
  private def make_dprime_mapping(flex: List[Xov], `static`: List[Xov]): List[(Dprime, Xov)] = flex.map(Dprime(_)).zip(`static`)

  /**
   * Takes two chosen lemmas, finds an instantiation for each against its call, packs both into an
   * IlvRglemmaarg and hands it to ilv_rg_apply_lemma_rule_arg. The original seq0 is passed on
   * rather than the rotated sequent, because fpos refers to seq0 and the callee rotates again
   * itself.
   */
  def ilv_rg_apply_lemma_rule_given_lems(check_unique_lemma : Boolean)
                                        (seq0: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo,
                                         specinstopt_l : Option[(String, String)], lemmaname_l : String, lemseq_l : Seq,
                                         specinstopt_r : Option[(String, String)], lemmaname_r : String, lemseq_r : Seq, fpos : Fmapos) : Ruleresult = {

    val csig = devinfo.get_unitinfo.unitinfocursig
    val specvars = csig.xovlist

    val seq = rotate_rule(List(fpos), seq0).prem(1)
    val phi = seq.suc.head

    // Fails with a match error unless the rotated head formula is an RG formula.
    val Rgfma(phi_vl, phi_rely_raw, phi_guar0, phi_inv0, phi_optruns, phi_prog, phi_post, phi_excs) = phi
    // The flattened program must begin with an interleaving of two calls. Its left branch goes to
    // the left lemma and its right branch to the right lemma.
    val IntPar(_, phi_call_l: Call, _, phi_call_r: Call, _, _) :: _ = phi_prog.flatten_comp

    // find substitution
    val inst_l = RGLemma.rg_lemma_find_inst(lemmaname_l, lemseq_l, seq, phi_call_l, devinfo, goalinfo, phi_vl, "apply ilv rg lemma left")
    val inst_r = RGLemma.rg_lemma_find_inst(lemmaname_r, lemseq_r, seq, phi_call_r, devinfo, goalinfo, phi_vl, "apply ilv rg lemma right")

    val rule_arg = new IlvRglemmaarg(specinstopt_l, lemmaname_l, lemseq_l, inst_l,
      specinstopt_r, lemmaname_r, lemseq_r, inst_r, fpos)

    return ilv_rg_apply_lemma_rule_arg(check_unique_lemma)(seq0, goalinfo, testres, devinfo, rule_arg)
  }

  /**
   * An empty argument means succedent formula 1, and a position argument supplies the position. In
   * both cases the candidate lemmas are looked up and the choice goes to
   * ilv_rg_apply_lemma_rule_given_pos. Otherwise the argument must be an IlvRglemmaarg, and its
   * substitutions are checked against the goal.
   */
  def ilv_rg_apply_lemma_rule_arg_new(check_unique_lemma : Boolean)
                                     (seq0 : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo,
                                      rulearg:Rulearg) : Ruleresult = {

    val csig = devinfo.get_unitinfo.unitinfocursig
    val specvars = csig.xovlist

    if (rulearg.emptyargp || rulearg.fmaposargp) {
      val fpos = if (rulearg.emptyargp) Fmapos(Rightloc, 1) else rulearg.thefmapos
      // Only succedent positions are handled. A position in the antecedent is a type error.
      if (!fpos.theloc.rightlocp) throw Typeerror("apply ilv rg lemma not implemented for position in antecedent")
      // Positions are one-based, so a position larger than the succedent length cannot name a
      // formula.
      if (fpos.thepos > seq0.suc.length) throw Typeerror("Internal error: position is larger than length of succedent in apply ilv rg lemma")
      // Converts the one-based position to the list index of the formula.
      val ilvrglems = get_all_ilvrglemmas_for_fma(seq0.suc(fpos.thepos - 1), devinfo)
      // None here means the formula is not an interleaving of two calls with lemmas on both sides.
      if (ilvrglems.isEmpty) throw Typeerror("Internal error: no lemmas for given position in apply ilv rg lemma")
      return ilv_rg_apply_lemma_rule_given_pos(check_unique_lemma)(seq0, goalinfo, testres, devinfo, fpos,
        ilvrglems.get._1, ilvrglems.get._2)
    }
    // Any other kind of argument makes the rule fail.
    if (!rulearg.ilvrglemmaargp) fail

    val IlvRglemmaarg(specinstopt_l, lemmaname_l, orig_lemma_l, inst_l,
                      specinstopt_r, lemmaname_r, orig_lemma_r, inst_r, fpos1) = rulearg
    // If either stored substitution is empty while its lemma has free variables, the argument
    // cannot instantiate the lemma. The instantiation is then recomputed from the lemmas through
    // ilv_rg_apply_lemma_rule_given_lems.
    if ((inst_l.subst.isEmpty && orig_lemma_l.free.nonEmpty) ||
        (inst_r.subst.isEmpty && orig_lemma_r.free.nonEmpty)) {
      System.err.println("Warning: ilv_rg_apply_lemma_rule_arg called with empty substitution. Should not happen.")
      return ilv_rg_apply_lemma_rule_given_lems(check_unique_lemma)(seq0, goalinfo, testres, devinfo,
        specinstopt_l, lemmaname_l, orig_lemma_l, specinstopt_r, lemmaname_r, orig_lemma_r, fpos1)
    }

    // The destructuring requires a non-empty succedent after rotation. gamma and delta are the
    // untouched rest of the sequent.
    val seq@Seq(gamma, phi::delta) = rotate_rule(List(fpos1), seq0).prem(1)
    // check for parallel composition
    val IntPar(lbl1, phi_call_l: Call, lbl2, phi_call_r: Call, _, _) :: stmts = phi.prog.flatten_comp
    val phi_vl = phi.vl
    val phi_exspec = phi.exceptions

    val phi_apl_l = phi_call_l.apl
    val phi_refout_l = phi_apl_l.avarparams:::phi_apl_l.aoutparams
    val phi_apl_r = phi_call_r.apl
    val phi_refout_r = phi_apl_r.avarparams:::phi_apl_r.aoutparams

    // find replacement for static variable for variables occuring free in sequent
    val (seq_flexvars, seq_allstatvars) = seq.free.partition(_.flexiblep)

    // Collects antecedent equations between a flexible and a static variable, oriented as
    // (flexible, static). For example y0 = y with y flexible gives (y, y0). Equations between two
    // flexible or two static variables are ignored.
    val flexstatpairs = seq.ant.flatMap({
      case Eq(xov1:Xov, xov2:Xov)  =>
        if(xov1.flexiblep && !xov2.flexiblep) Some((xov1, xov2)) else
        if(xov2.flexiblep && !xov1.flexiblep) Some((xov2, xov1)) else None
      case _ => None})

    // Flexible free variables with no static partner from such an equation.
    val restflexvars = detdifference(seq_flexvars, fsts(flexstatpairs))

    // Fresh static variables for the unpaired flexible ones, chosen to avoid every variable of the
    // sequent.
    val newreststatvs = Variables.get_new_static_vars_if_needed(restflexvars, seq.allvars, seq.allvars, devinfo)

    // Gives each flexible free variable a static counterpart, in order. With seq_flexvars [x, y],
    // an antecedent equation y = y0 and fresh [x0] for restflexvars [x], the result is [x0, y0].
    // The .get cannot fail, because a variable missing from restflexvars is the first component of
    // some pair.
    val seq_newstatvars =
      seq_flexvars.map(x => {
        val ix = restflexvars.indexOf(x)
        if (ix == -1) flexstatpairs.find(_._1 == x).get._2
        else newreststatvs(ix)})

    val post_mapping1 = seq_flexvars zip seq_newstatvars

    // the variable of the call's variable list with the same top variable, if there is one
    def mapToCallvl(elem: Expr): Expr = phi_vl.find(_ == elem.top_fctvar).getOrElse(elem)

    // The lemma must have exactly one succedent formula. dl_to_rg_lemma turns its preconditions
    // and that formula into RG form relative to the goal sequent.
    val Seq(orig_lem_pres0_l, List(orig_lem_phi0_l)) = orig_lemma_l
    val (lem_pres_l, lem_phi_l) = RGLemma.dl_to_rg_lemma(orig_lem_pres0_l, orig_lem_phi0_l, seq, specvars)

    val lemma_l = Seq(lem_pres_l, List(lem_phi_l))

    // Matching the stable identifier phi_call_l.proc demands that the lemma's call uses the same
    // procedure as the goal's left call. Otherwise this line fails with a match error.
    val Rgfma(lem_vl_l, lem_rely_l, lem_guar_l, lem_inv_l, lem_run_l, lem_call_l@Call(phi_call_l.proc, lem_apl_l), lem_post_l, lem_especs_l) = lem_phi_l

    // Reference and output arguments of the lemma call, as variables. Their substitution is
    // checked against the goal's arguments below.
    val lem_refout_l = el2xl(lem_apl_l.avarparams:::lem_apl_l.aoutparams)

    val Seq(lem_pres0_r, List(lem_phi0_r)) = orig_lemma_r
    val (lem_pres_r, lem_phi_r) = RGLemma.dl_to_rg_lemma(lem_pres0_r, lem_phi0_r, seq, specvars)

    val lemma_r = Seq(lem_pres_r, List(lem_phi_r))

    val Rgfma(lem_vl_r, lem_rely_r, lem_guar_r, lem_inv_r, lem_run_r, lem_call_r@Call(phi_call_r.proc, lem_apl_r), lem_post_r, lem_especs_r) = lem_phi_r

    val lem_refout_r = el2xl(lem_apl_r.avarparams:::lem_apl_r.aoutparams)

    // A lemma whose call assigns variables outside its own variable list is rejected as a user
    // error. Both sides are reported together.
    val asgButNotinVl = detdifference_eq(lem_call_l.asgv, lem_vl_l) ::: detdifference_eq(lem_call_r.asgv, lem_vl_r)
    if(asgButNotinVl.nonEmpty) throw Usererror(xformat("call of the lemma assigns variables ~A, but those are not in the variable list",asgButNotinVl))

    val tysub_l = inst_l.tysubst

    val sub_l = inst_l.subst

    // Splits the left substitution into entries for flexible and for static lemma variables.
    val (flexsub_l, statsub_l) = sub_l.partition(_._1.flexiblep)

    // Among the flexible entries, separates those for the lemma's reference and output parameters
    // from the rest.
    val (refoutsub_l, restsub_l) = flexsub_l.partition(lem_refout_l contains _._1)

    // check that all reference/output variables of the lemma are in the substitution
    val missingrefoutsubstvars_l = detdifference(lem_refout_l, refoutsub_l.keySet.toList)
    if (missingrefoutsubstvars_l.nonEmpty) throw Typeerror("Internal error: No substitution for reference/output parameters " + missingrefoutsubstvars_l.mkString(", "));

    // check that the right variables are substituted into reference/output parameters
    val illegalrefoutsubstvars_l = lem_refout_l.zip(phi_refout_l) filter (x => refoutsub_l(x._1) != x._2)
    if (illegalrefoutsubstvars_l.nonEmpty) throw Typeerror("Internal error: Reference/output parameters of lemma are not substituted with the ones of the goal: " + fsts(illegalrefoutsubstvars_l).mkString(", "));

    // Frame variables are the lemma's variable list minus its reference and output parameters.
    // Map.apply throws if one of them has no substitution entry.
    val restlemvl_l_instvars = detdifference(lem_vl_l, lem_refout_l) map (flexsub_l(_))

    // Each frame variable must be instantiated with a flexible variable, not a general term.
    val illegalrestsubstvars_l = restlemvl_l_instvars filterNot (alle => alle.xovp && alle.asInstanceOf[Xov].flexiblep)
    if (illegalrestsubstvars_l.nonEmpty) throw Typeerror("Internal error: frame variables of lemma are not substituted with variables" + illegalrestsubstvars_l.mkString(", "))

    // In the terms substituted for static lemma variables, flexible variables of the sequent are
    // replaced by their static counterparts, so those terms no longer mention flexible variables
    // of the sequent.
    val adjstatsub_l = statsub_l map (xt => (xt._1, xt._2.repl(seq_flexvars, seq_newstatvars, true)))

    // The two parts come from a partition of one map, so their keys are disjoint and ++ cannot
    // overwrite an entry.
    val adjsub_l = flexsub_l ++ adjstatsub_l

    // The right lemma goes through the same checks and adjustments as the left one above.
    val tysub_r = inst_r.tysubst

    val sub_r = inst_r.subst

    val (flexsub_r, statsub_r) = sub_r.partition(_._1.flexiblep)

    val (refoutsub_r, restsub_r) = flexsub_r.partition(lem_refout_r contains _._1)

    // check that all reference/output variables of the lemma are in the substitution
    val missingrefoutsubstvars_r = detdifference(lem_refout_r, refoutsub_r.keySet.toList)
    if (missingrefoutsubstvars_r.nonEmpty) throw Typeerror("Internal error: No substitution for reference/output parameters " + missingrefoutsubstvars_r.mkString(", "));

    // check that the right variables are substituted into reference/output parameters
    val illegalrefoutsubstvars_r = lem_refout_r.zip(phi_refout_r) filter (x => refoutsub_r(x._1) != x._2)
    if (illegalrefoutsubstvars_r.nonEmpty) throw Typeerror("Internal error: Reference/output parameters of lemma are not substituted with the ones of the goal: " + fsts(illegalrefoutsubstvars_r).mkString(", "));

    val restlemvl_r_instvars = detdifference(lem_vl_r, lem_refout_r) map (flexsub_r(_))

    val illegalrestsubstvars_r = restlemvl_r_instvars filterNot (alle => alle.xovp && alle.asInstanceOf[Xov].flexiblep)
    if (illegalrestsubstvars_r.nonEmpty) throw Typeerror("Internal error: frame variables of lemma are not substituted with variables" + illegalrestsubstvars_r.mkString(", "))

    val adjstatsub_r = statsub_r map (xt => (xt._1, xt._2.repl(seq_flexvars, seq_newstatvars, true)))

    val adjsub_r = flexsub_r ++ adjstatsub_r

    ???
  }


  // asks the user which lemma to apply if there is more than one
  def ilv_rg_apply_lemma_rule_given_pos (check_unique_lemma: Boolean)(
      seq0: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, fpos: Fmapos,
      lemmas_l: List[(Lemmainfo0, Option[(String, String)])], lemmas_r: List[(Lemmainfo0, Option[(String, String)])]) : Ruleresult= {

    // A single candidate is taken directly. With several, check_unique_lemma makes the rule fail.
    // Otherwise a dialog lists each lemma's name and goal sequent and returns the chosen pair.
    val sellemma_l = {if(lemmas_l.size==1) lemmas_l.head
                      else if(check_unique_lemma) fail else
                        print_buttonlist_2("Which lemma (left side) should be applied?",
                                         "The following lemmas are available:",
                                         lemmas_l.map(lemma =>
                                           (xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq), lemma)))}
    val sellemma_r = {if(lemmas_r.size==1) lemmas_r.head
                      else if(check_unique_lemma) fail else
                        print_buttonlist_2("Which lemma (right side) should be applied?",
                                         "The following lemmas are available:",
                                         lemmas_r.map(lemma =>
                                           (xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq), lemma)))}
    // Passes the chosen lemma names, their stored lemma sequents and their specification instances
    // on to instantiation.
    return ilv_rg_apply_lemma_rule_given_lems(check_unique_lemma)(seq0, goalinfo, testres, devinfo,
      sellemma_l._2, sellemma_l._1.lemmaname, sellemma_l._1.thelemma,
      sellemma_r._2, sellemma_r._1.lemmaname, sellemma_r._1.thelemma, fpos)
  }

  /**
   * Builds the rule's result. It selects both lemmas, instantiates them against the two calls,
   * generates the side conditions and the continuation premise, and records the choices in a new
   * IlvRglemmaarg so the same step can be reapplied.
   */
  def ilv_rg_apply_lemma_rule_arg(check_unique_lemma : Boolean)
                                 (seq0:Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult = {
    val csig = devinfo.get_unitinfo.unitinfocursig
    val specvars = csig.xovlist

    // Applies MakeStaticSeq with the unit's specification variables. Trivial parts are removed by
    // default, and the callers below pass false to keep them.
    def static_seq(seq: Seq, removetrivial: Boolean = true): Seq =
      MakeStaticSeq.static_seq_specvars_step(seq, specvars, removetrivial)

    // First extract the possible arguments from rulearg
    val (fpos, preselected_lemma_l, preselected_lemma_r, given_subst_l, given_subst_r) =
      // A position argument gives only the position. A Rewritearg preselects the left lemma and
      // its instantiation at succedent formula 1. An IlvRglemmaarg preselects both lemmas and both
      // instantiations. Any other argument falls back to formula 1 with nothing preselected.
      rulearg match {
        case Fmaposarg(fmapos) => (fmapos, None, None, None, None)
        case Rewritearg(specopt, lemmaname, lemseq, linst, _, _) =>
          (Fmapos(Rightloc, 1), Some((specopt, lemmaname)), None, Some(linst.to_substlist), None)
        case IlvRglemmaarg(specinstopt_l, lemmaname_l, _, inst_l, specinstopt_r, lemmaname_r, _, inst_r, fmapos) =>
          (fmapos, Some((specinstopt_l, lemmaname_l)), Some((specinstopt_r, lemmaname_r)),
            Some(inst_l.to_substlist), Some(inst_r.to_substlist))
        case _ => (Fmapos(Rightloc, 1), None, None, None, None)
      }

    val seq@Seq(gamma, phi::delta) = rotate_rule(List(fpos), seq0).prem(1)
    // check for parallel composition
    val IntPar(lbl1, phi_call_l: Call, lbl2, phi_call_r: Call, _, _) :: stmts = phi.prog.flatten_comp
    // Type given to the throw statements built for exception premises.
    val ilvType = GlobalSig.unit_type
    val phi_vl = phi.vl
    val phi_exspec = phi.exceptions

    // find lemmas that are applicable
    val lemmas_l = RGLemma.getRgLemmaForCall(phi_call_l, devinfo, phi.rgdiap)

    // A preselected lemma must be among the current candidates with the same specification
    // instance and name. Otherwise the rule fails, so a replayed argument fails when its lemma no
    // longer fits the call.
    val (lemmainfo_l, specinst_l) =
      preselected_lemma_l match {
        case Some((specinst_l, lemmaname_l)) =>
          lemmas_l.find({ case (lemmainfo, lemspecinst) =>
            lemspecinst == specinst_l && lemmainfo.lemmaname == lemmaname_l }).getOrElse(fail)
        case None =>
          if (lemmas_l.size == 1) lemmas_l.head
          else if (check_unique_lemma) fail else
            print_buttonlist_2("Which lemma (left side) should be applied?",
              "The following lemmas are available:",
              lemmas_l.map(lemma =>
                (xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq), lemma)))
      }

    val lemmas_r = RGLemma.getRgLemmaForCall(phi_call_r, devinfo, phi.rgdiap)

    val (lemmainfo_r, specinst_r) =
      preselected_lemma_r match {
        case Some((specinst_r, lemmaname_r)) =>
          lemmas_r.find({ case (lemmainfo, lemspecinst) =>
            lemspecinst == specinst_r && lemmainfo.lemmaname == lemmaname_r }).getOrElse(fail)
        case None =>
        if(lemmas_r.size == 1) lemmas_r.head
        else if(check_unique_lemma) fail else
          print_buttonlist_2("Which lemma (right side) should be applied?",
                             "The following lemmas are available:",
                             lemmas_r.map(lemma =>
                                          (xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq), lemma)))}

    // The unconverted lemma sequent becomes the first premise. Its RG conversion is used only for
    // instantiation.
    val orig_lemma_l@Seq(orig_lem_pres0_l, List(orig_lem_phi0_l)) = lemmainfo_l.lemmagoal.goalseq
    val (lem_pres_l, lem_phi_l) = RGLemma.dl_to_rg_lemma(orig_lem_pres0_l, orig_lem_phi0_l, seq, specvars)

    val lemma_l = Seq(lem_pres_l, List(lem_phi_l))

    // Requires the lemma call to use the same procedure as the goal's left call, by stable
    // identifier matching.
    val Rgfma(lem_vl_l, lem_rely_l, lem_guar_l, lem_inv_l, lem_run_l, lem_call_l@Call(phi_call_l.proc, lem_apl_l), lem_post_l, lem_especs_l) = lem_phi_l

    val orig_lemma_r@Seq(orig_lem_pres0_r, List(orig_lem_phi0_r)) = lemmainfo_r.lemmagoal.goalseq
    val (lem_pres_r, lem_phi_r) = RGLemma.dl_to_rg_lemma(orig_lem_pres0_r, orig_lem_phi0_r, seq, specvars)

    val lemma_r = Seq(lem_pres_r, List(lem_phi_r))

    val Rgfma(lem_vl_r, lem_rely_r, lem_guar_r, lem_inv_r, lem_run_r, lem_call_r@Call(phi_call_r.proc, lem_apl_r), lem_post_r, lem_especs_r) = lem_phi_r

    // Dialogs during instantiation are allowed only when lemma choice is not required to be
    // unique.
    val allow_user_input = !check_unique_lemma

    // Returns the full substitution, its basic part and its equation part, plus extra
    // preconditions to add to the lemma's own. A substitution from the rule argument is handed in
    // when one exists.
    val ((subst_l, subst_basic_l, subst_eqs_l), additional_pre_l) =
      AtomicLemma.get_call_lemma_subst(seq, phi_vl, Nil, phi_call_l, lem_vl_l, lem_apl_l, lem_pres_l,
              lemma_l, lemmainfo_l.lemmaname, goalinfo, devinfo, given_subst_l, "Apply Itl RG lemma (left)", allow_user_input)

    val ((subst_r, subst_basic_r, subst_eqs_r), additional_pre_r) =
      AtomicLemma.get_call_lemma_subst(seq, phi_vl, Nil, phi_call_r, lem_vl_r, lem_apl_r, lem_pres_r,
              lemma_r, lemmainfo_r.lemmaname, goalinfo, devinfo, given_subst_r, "Apply Itl RG lemma (right)", allow_user_input)

    def substitute_l(e: Expr): Expr = e.subst(subst_l.suvarlist, subst_l.sutermlist, true, false)
    def substitute_r(e: Expr): Expr = e.subst(subst_r.suvarlist, subst_r.sutermlist, true, false)
    // the variable of the call's variable list with the same top variable, if there is one
    def mapToCallvl(elem: Expr): Expr = phi_vl.find(_ == elem.top_fctvar).getOrElse(elem)

    val asgButNotinVl = detdifference_eq(lem_call_l.asgv, lem_vl_l) ::: detdifference_eq(lem_call_r.asgv, lem_vl_r)
    if(asgButNotinVl.nonEmpty) throw Usererror(xformat("call of the lemma assigns variables ~A, but those are not in the variable list",asgButNotinVl))

    // Each lemma's variable list is instantiated and mapped onto variables of the goal's list.
    val inst_lem_vl_l = lem_vl_l map (substitute_l(_)) map (mapToCallvl(_))
    val inst_lem_vl_r = lem_vl_r map (substitute_r(_)) map (mapToCallvl(_))
    // Goal variables covered by neither lemma. With phi_vl [x, y, z], left covering x and right
    // covering y, this is [z].
    val phi_vlrest = detdifference_eq(phi_vl, detunion_eq(inst_lem_vl_l, inst_lem_vl_r))
    val phi_vlrest_static = Variables.get_new_static_vars_if_needed(phi_vlrest, phi.allvars, phi.allvars, devinfo)
    // all unmentioned variables stay unchanged
    val phi_vlrest_eqs = (phi_vlrest zip phi_vlrest_static).map(vs => Eq(vs._1, vs._2))

    // For each uncovered variable v, the equation v = v', meaning an own step leaves it unchanged.
    val phi_vlrest_guar_unchanged_eqs = phi_vlrest map (v => Eq(v, mkprime(v)))

    // Full precondition of the left lemma: its substituted preconditions and the extra ones from
    // instantiation, conjoined.
    val inst_lem_pres_l = mk_t_f_conjunction(lem_pres_l.map(substitute_l(_)):::additional_pre_l)
    val inst_lem_rely_l = substitute_l(lem_rely_l)
    // The left guarantee is strengthened so that each of its steps also keeps the uncovered goal
    // variables unchanged.
    val inst_lem_guar_l = mk_t_f_conjunction(substitute_l(lem_guar_l)::phi_vlrest_guar_unchanged_eqs)
    val inst_lem_inv_l = substitute_l(lem_inv_l)
    val inst_lem_run_l = lem_run_l.map(substitute_l(_))
    val inst_lem_post_l = substitute_l(lem_post_l)

    val inst_lem_pres_r = mk_t_f_conjunction(lem_pres_r.map(substitute_r(_)):::additional_pre_r)
    val inst_lem_rely_r = substitute_r(lem_rely_r)
    val inst_lem_guar_r = mk_t_f_conjunction(substitute_r(lem_guar_r)::phi_vlrest_guar_unchanged_eqs)
    val inst_lem_inv_r = substitute_r(lem_inv_r)
    val inst_lem_run_r = lem_run_r.map(substitute_r(_))
    val inst_lem_post_r = substitute_r(lem_post_r)

    // Goal variables not assigned by the left call, the right call and neither call, in turn.
    // Equations v' = v for these express that the respective steps leave them unchanged.
    val unchanged_call_l = detdifference_eq(phi.vl, phi_call_l.asgv)
    val unchanged_call_r = detdifference_eq(phi.vl, phi_call_r.asgv)
    val unchanged_call = detintersection_eq(unchanged_call_l, unchanged_call_r)

    val unchanged_call_eqs_l = unchanged_call_l map (vl => Eq(Prime(vl), vl))
    val unchanged_call_eqs_r = unchanged_call_r map (vl => Eq(Prime(vl), vl))
    val unchanged_call_eqs = unchanged_call map (vl => Eq(Prime(vl), vl))

    // Each full guarantee also states that variables its own call does not assign stay unchanged.
    val inst_lem_fullguar_l = mk_t_f_conjunction(substitute_l(lem_phi_l.fullguar_t_f)::unchanged_call_eqs_l)
    val inst_lem_fullrely_l = substitute_l(lem_phi_l.fullrely_t_f)
    val inst_lem_fullguar_r = mk_t_f_conjunction(substitute_r(lem_phi_r.fullguar_t_f)::unchanged_call_eqs_r)
    val inst_lem_fullrely_r = substitute_r(lem_phi_r.fullrely_t_f)

    val inst_lem_varp_l = lem_call_l.apl.avarparams.map(substitute_l(_))
    val inst_lem_outp_l = lem_call_l.apl.aoutparams.map(substitute_l(_))
    val inst_lem_varp_r = lem_call_r.apl.avarparams.map(substitute_r(_))
    val inst_lem_outp_r = lem_call_r.apl.aoutparams.map(substitute_r(_))

    val both_inst_lem_ioparms = inst_lem_varp_l:::inst_lem_outp_l:::inst_lem_varp_r:::inst_lem_outp_r
    val both_inst_lem_ioparms_mapped = both_inst_lem_ioparms map (e => mapToCallvl(e))

    // Every substituted reference or output argument, after mapping onto the goal's variables,
    // must appear in the goal's variable list, or a user error names the missing ones.
    val missing = detdifference(both_inst_lem_ioparms_mapped, phi.vl)
    if(missing.nonEmpty) throw Usererror(xformat("variable list of sequence is missing the (substituted) variables ~A of the lemma",missing))

    // All variables of both instantiated lemma formulas, without duplicates, split into flexible
    // and static.
    val (inst_lem_vars, inst_lem_staticvars) = distinct_eq(lem_phi_l.allvars.map(substitute_l(_)).flatMap(_.vars) ::: lem_phi_r.allvars.map(substitute_r(_)).flatMap(_.vars)).partition(_.flexiblep)
    // Two lists of fresh static variables, each in the order of inst_lem_vars. The second also
    // avoids the first, so the two never share a name. They stand for the primed and the
    // double-primed values in the side conditions.
    val inst_lem_vars0 = DefNewSig.new_static_xov_list(inst_lem_vars, specvars, inst_lem_staticvars)
    val inst_lem_vars1 = DefNewSig.new_static_xov_list(inst_lem_vars, specvars, inst_lem_staticvars:::inst_lem_vars0)

    val phi_inv = phi.inv
    val inst_lem_invp_l = inst_lem_inv_l.prime_plfma
    val inst_lem_invd_l = inst_lem_inv_l.dprime_plfma
    val inst_lem_invp_r = inst_lem_inv_r.prime_plfma
    val inst_lem_invd_r = inst_lem_inv_r.dprime_plfma

    // Classifies predicate-logic formulas by the variable forms they contain. Rely uses only
    // primed and double-primed, guarantee only unprimed and primed, invariant only unprimed. For
    // example x' <= x'' is a rely, x <= x' a guarantee and x > 0 an invariant.
    def isRely(fma: Expr): Boolean =
      fma.plfmap && fma.unprimedvars.isEmpty && fma.primedvars.nonEmpty && fma.dprimedvars.nonEmpty
    def isGuar(fma: Expr): Boolean =
      fma.plfmap && fma.unprimedvars.nonEmpty && fma.primedvars.nonEmpty && fma.dprimedvars.isEmpty
    def isInv(fma: Expr): Boolean =
      fma.plfmap && fma.unprimedvars.nonEmpty && fma.primedvars.isEmpty && fma.dprimedvars.isEmpty

    // Conjuncts of the antecedent's always-formulas, later sorted into rely, guarantee and
    // invariant facts.
    val alwaysfmas = gamma.filterType[Alw].map(_.fma).flatMap(_.split_conjunction)
    val always_rely0 = alwaysfmas.filter(isRely)
    // A rely guarded by "not last step" also counts as a rely.
    val always_rely1 = alwaysfmas.collect({case Imp(Neg(Laststep), rely) if isRely(rely) => rely})
    val always_rely = always_rely0 ::: always_rely1
    val always_guar = alwaysfmas.filter(isGuar)
    val always_inv = alwaysfmas.filter(isInv)
    // Yields the goal rely without unprimed variables together with the countdown variables. The
    // countdown variables become the x' <= x conjuncts of the step relation further down.
    val (phi_rely_nounprimed, countdownvs) = phi.fullrely_nounprimed_t_f
    // For variables the environment leaves unchanged, x'' = x'.
    val unchanged = RGInvariant.unchangedEnv(gamma) map (vl => Eq(Dprime(vl), Prime(vl)))
    // States that an environment step keeps the antecedent's always-invariants.
    val alwaysInvRelyStep = mk_t_f_imp(mk_t_f_conjunction(always_inv).prime_plfma,
                                       mk_t_f_conjunction(always_inv).dprime_plfma)
    // Goal rely used in the rely premise: its own full rely, invariant preservation, and the
    // always-rely and unchanged facts, without duplicates.
    val phi_fullrely = mk_t_f_conjunction((phi.fullrely_t_f::
                                           alwaysInvRelyStep::
                                           (always_rely:::unchanged)).distinct)
    val phi_fullrely_nounprimed = mk_t_f_conjunction((phi_rely_nounprimed::
                                                      (always_rely:::unchanged)).distinct)
    // Goal guarantee, strengthened by the always-guarantees and by the equations for variables
    // neither call assigns.
    val phi_fullguar = mk_t_f_conjunction(phi.fullguar_t_f::
                                         (always_guar:::unchanged_call_eqs))

    val pre_inv_elems = mk_t_f_conjunction(List(inst_lem_pres_l, inst_lem_inv_l, inst_lem_pres_r, inst_lem_inv_r))
    // Premise that, if neither call ever changes the jointly unassigned variables, both lemmas'
    // preconditions and invariants hold at the start.
    val prem2_pre_inv_prem = Seq(gamma, mk_t_f_imp(Alw(mk_conjunction(unchanged_call_eqs)),
                                                   pre_inv_elems)::delta)

    /// guarantee checks
    val gr_xovs = inst_lem_vars zip inst_lem_vars0
    val gr_xovpd = make_prime_mapping(inst_lem_vars, inst_lem_vars1)
    val gr_guar_mapping = (Blocked, GlobalSig.false_op) :: (gr_xovs ::: gr_xovpd)
    val gr_inst_lem_guar_l = inst_lem_fullguar_l.mapping_apply_expr(gr_guar_mapping)
    val gr_inst_lem_inv_l = inst_lem_inv_l.mapping_apply_expr(gr_guar_mapping)
    val gr_inst_lem_guar_r = inst_lem_fullguar_r.mapping_apply_expr(gr_guar_mapping)
    val gr_inst_lem_inv_r = inst_lem_inv_r.mapping_apply_expr(gr_guar_mapping)
    val gr_rely_mapping =
      make_prime_mapping(inst_lem_vars,inst_lem_vars0) ::: make_dprime_mapping(inst_lem_vars,inst_lem_vars1)
    val gr_inst_lem_fullrely_l = inst_lem_fullrely_l.mapping_apply_expr(gr_rely_mapping)
    val gr_inst_lem_fullrely_r = inst_lem_fullrely_r.mapping_apply_expr(gr_rely_mapping)
    val prem2_g_r_l =
      Seq(Nil, List(mk_t_f_imp(mk_t_f_con(gr_inst_lem_inv_l, gr_inst_lem_guar_l), gr_inst_lem_fullrely_r)))
    val prem2_g_r_r =
      Seq(Nil, List(mk_t_f_imp(mk_t_f_con(gr_inst_lem_inv_r, gr_inst_lem_guar_r), gr_inst_lem_fullrely_l)))

    /// reflexivity of guar
    val prem2_g_refl_l = PredLogicPOs.predicateReflexivePO(inst_lem_guar_l, List(inst_lem_inv_l),specvars)
    val prem2_g_refl_r = PredLogicPOs.predicateReflexivePO(inst_lem_guar_r, List(inst_lem_inv_r),specvars)

    /// transitivity of rely
    val prem2_r_trans_l = PredLogicPOs.predicateTransitivePO(inst_lem_rely_l,List(inst_lem_inv_l),specvars)
    val prem2_r_trans_r = PredLogicPOs.predicateTransitivePO(inst_lem_rely_r,List(inst_lem_inv_r),specvars)

    // Post stability for each lemma: given the invariant and full rely over the two fresh copies,
    // a postcondition holding on the first copy also holds on the second. This reads as the
    // postcondition surviving an environment step.
    val rpo_xovs = inst_lem_vars zip inst_lem_vars0
    val rpo_xovpd = inst_lem_vars zip inst_lem_vars1
    val rpo_rely_mapping = make_prime_mapping(inst_lem_vars,inst_lem_vars0) ::: make_dprime_mapping(inst_lem_vars,inst_lem_vars1)
    val rpo_inst_lem_rely_l = mk_t_f_con(inst_lem_invp_l.mapping_apply_expr(rpo_rely_mapping),
                                         inst_lem_fullrely_l.mapping_apply_expr(rpo_rely_mapping))
    val rpo_inst_lem_rely_r = mk_t_f_con(inst_lem_invp_r.mapping_apply_expr(rpo_rely_mapping),
                                         inst_lem_fullrely_r.mapping_apply_expr(rpo_rely_mapping))
    val rpo_post_mapping = rpo_xovs
    val rpo_inst_lem_post_l = inst_lem_post_l.mapping_apply_expr(rpo_post_mapping)
    val rpo_inst_lem_post_r = inst_lem_post_r.mapping_apply_expr(rpo_post_mapping)
    val rpo_post_mapping0 = rpo_xovpd
    val rpo_inst_lem_post0_l = inst_lem_post_l.mapping_apply_expr(rpo_post_mapping0)
    val rpo_inst_lem_post0_r = inst_lem_post_r.mapping_apply_expr(rpo_post_mapping0)
    val prem2_rely_po_l =
      Seq(Nil, List(mk_t_f_imp(mk_t_f_con(rpo_inst_lem_rely_l,rpo_inst_lem_post_l),rpo_inst_lem_post0_l)))
    val prem2_rely_po_r =
      Seq(Nil, List(mk_t_f_imp(mk_t_f_con(rpo_inst_lem_rely_r,rpo_inst_lem_post_r),rpo_inst_lem_post0_r)))

    // Same stability condition for each lemma's full precondition.
    val rpr_xovs = inst_lem_vars zip inst_lem_vars0
    val rpr_xovpd = inst_lem_vars zip inst_lem_vars1
    val rpr_rely_mapping = make_prime_mapping(inst_lem_vars,inst_lem_vars0) ::: make_dprime_mapping(inst_lem_vars,inst_lem_vars1)
    val rpr_inst_lem_rely_l = mk_t_f_con(inst_lem_invp_l.mapping_apply_expr(rpr_rely_mapping),
                                         inst_lem_fullrely_l.mapping_apply_expr(rpr_rely_mapping))
    val rpr_inst_lem_rely_r = mk_t_f_con(inst_lem_invp_r.mapping_apply_expr(rpr_rely_mapping),
                                         inst_lem_fullrely_r.mapping_apply_expr(rpr_rely_mapping))
    val rpr_pre_mapping = rpr_xovs
    val rpr_inst_lem_pre_l = inst_lem_pres_l.mapping_apply_expr(rpr_pre_mapping)
    val rpr_inst_lem_pre_r = inst_lem_pres_r.mapping_apply_expr(rpr_pre_mapping)
    val rpr_pre_mapping0 = rpr_xovpd
    val rpr_inst_lem_pre0_l = inst_lem_pres_l.mapping_apply_expr(rpr_pre_mapping0)
    val rpr_inst_lem_pre0_r = inst_lem_pres_r.mapping_apply_expr(rpr_pre_mapping0)
    val prem2_rely_pr_l =
      Seq(Nil, List(mk_t_f_imp(mk_t_f_con(rpr_inst_lem_rely_l,rpr_inst_lem_pre_l),rpr_inst_lem_pre0_l)))
    val prem2_rely_pr_r =
      Seq(Nil, List(mk_t_f_imp(mk_t_f_con(rpr_inst_lem_rely_r,rpr_inst_lem_pre_r),rpr_inst_lem_pre0_r)))

    // The interleaving's environment must satisfy both lemmas' relies, while each of its own steps
    // comes from one side, hence disjunction for guarantees.
    val both_inst_lem_fullrely = mk_t_f_con(inst_lem_fullrely_l,inst_lem_fullrely_r)
    val both_inst_lem_fullguar = mk_t_f_dis(inst_lem_fullguar_l, inst_lem_fullguar_r)

    val both_inst_lem_inv = mk_t_f_con(inst_lem_inv_l, inst_lem_inv_r)
    val both_inst_lem_invpd = mk_t_f_conjunction(List(inst_lem_invp_l, inst_lem_invd_l, inst_lem_invp_r, inst_lem_invd_r))

    // Premise that the goal's rely, together with the goal invariant and both lemmas' invariants
    // in primed and double-primed form, implies both lemmas' relies. The context is restricted to
    // one step with restrict_phi_postfixstep.
    val prem3_rely_prem =
      static_seq(Seq(gamma.map(Decompose.restrict_phi_postfixstep(_, true)),
                 mk_t_f_imp(mk_t_f_conjunction(List(phi_inv.prime_plfma,phi_fullrely,both_inst_lem_invpd)),
                            both_inst_lem_fullrely)::
                 delta.map(Decompose.restrict_phi_postfixstep(_, false))),false)
    // Premise that a step allowed by either lemma's guarantee, under both invariants, satisfies
    // the goal's guarantee.
    val prem3_guar_prem =
      static_seq(Seq(gamma.map(Decompose.restrict_phi_postfixstep(_, true)),
                 mk_t_f_imp(mk_t_f_con(both_inst_lem_inv,both_inst_lem_fullguar),phi_fullguar)::
                 delta.map(Decompose.restrict_phi_postfixstep(_, false))),false)
    // Premise that both lemmas' invariants yield the goal invariant, given that jointly unassigned
    // variables stay unchanged.
    val prem3_inv_prem =
      Seq(gamma, mk_t_f_imp(mk_t_f_con(Alw(mk_conjunction(unchanged_call_eqs)),both_inst_lem_inv),phi_inv)::delta)

    // Only diamond formulas have a run condition. Goal run and invariant must imply the run of
    // either lemma, and a missing lemma run counts as true.
    val phi_optrun = if(phi.rgdiap) Some(phi.run) else None
    val prem3_run_prem = phi_optrun map {phi_run =>
      val both_inst_lem_run = mk_t_f_dis(inst_lem_run_l.getOrElse(GlobalSig.true_op),
                                         inst_lem_run_r.getOrElse(GlobalSig.true_op))
      Seq(List(), List(mk_t_f_imp(mk_t_f_con(phi_run, phi_inv), both_inst_lem_run)))}

    /// the actual new program
    val post_flexvars = seq.free.filter(_.flexiblep)
    val post_pats = seq.vars
    val post_unprimedxovs = Variables.get_new_static_vars_if_needed(post_flexvars, post_pats, post_pats:::phi_vlrest_static, devinfo)
    // For each pair (x, x0), x maps to x0 and x' to x. The old state becomes static and primed
    // values become current, so x > 0 and x' = x + 1 turns into x0 > 0 and x = x0 + 1.
    val post_mapping = FlatMap2((flex: Xov, xov: Xov) => List((flex,xov),(Prime(flex),flex)), post_flexvars, post_unprimedxovs)

    // Predicate-logic conjuncts of the antecedent and of the negated succedent are moved into the
    // old state. Uncovered variables map to their static copies first.
    val gpre0list = (gamma:::delta.map(mkneg)).flatMap(_.split_conjunction).filter(_.plfmap)
    val gpre0_subst = mk_t_f_conjunction(gpre0list.map(_.mapping_apply_expr(phi_vlrest zip phi_vlrest_static).mapping_apply_expr(post_mapping)))

    // Equations for goal variables covered by neither call, put into post_mapping terms.
    val gpost_eqs = mk_t_f_conjunction(post_mapping.flatMap({case (elem, t) =>
                                                               elem match {
                                                                 case xov: Xov => if(phi_vlrest contains xov) List(mkeq(xov,t)) else Nil
                                                                 case _ => Nil}})).mapping_apply_expr(post_mapping)

    // Any sequence of goal-rely steps and steps of either guarantee, as computed by
    // strongest_reflexive_transitive_union. With countdown variables, each of them must also not
    // increase.
    val rgstep = RGLemma.strongest_reflexive_transitive_union(phi_fullrely_nounprimed, both_inst_lem_fullguar)
    val rgstepandcountdownind = if(countdownvs.nonEmpty) mkcon(mk_conjunction(countdownvs.map(x => Ap(GlobalSig.nat_lesseq_op, List(Prime(x), x)))),
      rgstep) else rgstep
    val transitiveRG = rgstepandcountdownind.mapping_apply_expr(post_mapping)
    // Position of the induction hypothesis when the goal has one, else 0, as expected by
    // restrict_sucpos_seq.
    val indhyppos = if(goalinfo.indhypp) seq.get_indhyppos(goalinfo) else 0

    // The equation part of each substitution is moved into post_mapping terms before the
    // postcondition and invariant are instantiated, while the basic part stays as it is.
    val new_subst_eqs_l = Substlist(subst_eqs_l.suvarlist, subst_eqs_l.sutermlist.map(_.mapping_apply_expr(post_mapping)))
    val new_subst_l = subst_basic_l.append(new_subst_eqs_l)
    val new_inst_lem_post_l = lem_post_l.subst(new_subst_l.suvarlist,new_subst_l.sutermlist,true,false)
    val new_inst_lem_inv_l = lem_inv_l.subst(new_subst_l.suvarlist,new_subst_l.sutermlist,true,false)

    val new_subst_eqs_r = Substlist(subst_eqs_r.suvarlist, subst_eqs_r.sutermlist.map(_.mapping_apply_expr(post_mapping)))
    val new_subst_r = subst_basic_r.append(new_subst_eqs_r)
    val new_inst_lem_post_r = lem_post_r.subst(new_subst_r.suvarlist,new_subst_r.sutermlist,true,false)
    val new_inst_lem_inv_r = lem_inv_r.subst(new_subst_r.suvarlist,new_subst_r.sutermlist,true,false)

    val both_inst_lem_post = mk_t_f_con(new_inst_lem_post_l, new_inst_lem_post_r)
    val new_both_inst_lem_inv = mk_t_f_con(new_inst_lem_inv_l, new_inst_lem_inv_r)

    val gpost_gpre = mk_t_f_conjunction(List(gpost_eqs, gpre0_subst, new_both_inst_lem_inv, phi_inv))
    // Fallback when removing the leading statement does not give a formula: at the last step, and
    // with definedness also without an exception, the goal formula holds.
    val gpost_final_fma = Imp(if (tlwithdefinedness) {Con(Laststep, Neg(LastExc(None)))} else {Laststep}, phi.fma)
    val newrgfma = orl(phi.repl_leading_stm_phi(None, true), gpost_final_fma)
    // Continuation: both postconditions, the combined steps and the carried-over facts imply the
    // goal with the interleaving removed.
    val new_phi = mk_t_f_imp(mk_t_f_conjunction(List(both_inst_lem_post,transitiveRG,gpost_gpre)),
                            newrgfma)

    val new_seq = Seq(gamma, new_phi::delta)
    // Restricts the continuation sequent to the position after the interleaving, using the static
    // copies of the flexible variables. The result is a list of premises.
    val prem3_call_prem =
      restrict_sucpos_seq(1, new_phi, new_seq, indhyppos)(
        Decompose.restrict_phi_postfix_gen(Some(post_flexvars, post_unprimedxovs), _, _))

    // Exception premises exist only with definedness. For each operation exception specification
    // of either lemma, its condition together with the steps implies the goal whose leading
    // statement is replaced by a throw of that operation.
    val prems5_especprems =
    if(tlwithdefinedness){
        val especPrems_l = lem_especs_l.flatMap {
          case OpExceptionSpecification(op, lemma_especphi) =>
            List(mk_t_f_imp(mk_t_f_conjunction(List(substitute_l(lemma_especphi),transitiveRG,gpost_gpre)),
                            phi.repl_leading_stm_phi(Some(Throw0(op,ilvType)), false)))
          case _ => Nil
        }
        val especPrems_r = lem_especs_r.flatMap {
          case OpExceptionSpecification(op, lemma_especphi) =>
            List(mk_t_f_imp(mk_t_f_conjunction(List(substitute_r(lemma_especphi),transitiveRG,gpost_gpre)),
                            phi.repl_leading_stm_phi(Some(Throw0(op,ilvType)), false)))
          case _ => Nil
        }
        val prems5 =  especPrems_l:::especPrems_r
        prems5.map {fma =>
          val seq = Seq(gamma, fma::delta)
          restrict_sucpos_seq(1, fma, seq, indhyppos)(
            Decompose.restrict_phi_postfix_gen(Some(post_flexvars, post_unprimedxovs), _, _))}
      } else {
        Nil
      }
    // A lemma from a specification instance records the lemma, its substitution and the names. A
    // local lemma records only its name.
    val goaltypeinfo_l = specinst_l match {
      case Some((specname, instname)) =>
        Pllemmagoaltypeinfo(lemma_l, subst_l, specname, instname, lemmainfo_l.lemmaname)
      case None => Lemmagoaltypeinfo(lemmainfo_l.lemmaname)
    }
    val lemma_ginfo_l = Goalinfo.default_goalinfo.setGoaltypeinfo(goaltypeinfo_l)

    val goaltypeinfo_r = specinst_r match {
      case Some((specname, instname)) =>
        Pllemmagoaltypeinfo(lemma_r, subst_r, specname, instname, lemmainfo_r.lemmaname)
      case None => Lemmagoaltypeinfo(lemmainfo_r.lemmaname)
    }
    val lemma_ginfo_r = Goalinfo.default_goalinfo.setGoaltypeinfo(goaltypeinfo_r).setFromrule(1)

    // Goal info for pure side conditions: no antecedent infos, one default succedent info, no
    // induction hypotheses.
    val ginfo = goalinfo.setAntfmainfos(Nil)
    val relguarginfo = ginfo.setSucfmainfos(Fmainfo.default_fmainfo(false)::Nil).setIndhypinfos(Nil)
    val prem3_run_list = prem3_run_prem.toList
    // The order here must match the goal-info lists below, entry by entry. The run premise is
    // present only for diamond formulas, which is why the diamond list has one more entry.
    val allprems = orig_lemma_l::orig_lemma_r::prem2_pre_inv_prem::prem2_g_r_l::prem2_g_r_r::
      prem2_g_refl_l::prem2_g_refl_r::
      prem2_r_trans_l::prem2_r_trans_r::prem2_rely_po_l::prem2_rely_po_r::
      prem2_rely_pr_l::prem2_rely_pr_r::prem3_rely_prem::prem3_guar_prem::prem3_inv_prem::prem3_run_list:::prem3_call_prem::
      prems5_especprems
    val allginfos_dia = List(lemma_ginfo_l, lemma_ginfo_r, goalinfo.setFromrule(2),
                             relguarginfo.setFromrule(3),relguarginfo.setFromrule(4),
                             relguarginfo.setFromrule(5),relguarginfo.setFromrule(6),
                             relguarginfo.setFromrule(7),relguarginfo.setFromrule(8),
                             relguarginfo.setFromrule(9),relguarginfo.setFromrule(10),
                             relguarginfo.setFromrule(11),relguarginfo.setFromrule(12),
                             goalinfo.setFromrule(13),goalinfo.setFromrule(14),goalinfo.setFromrule(15),
                             relguarginfo.setFromrule(16),
                             goalinfo.setFromrule(17))
    val allginfos_box = List(lemma_ginfo_l, lemma_ginfo_r, goalinfo.setFromrule(2),
                             relguarginfo.setFromrule(3),relguarginfo.setFromrule(4),
                             relguarginfo.setFromrule(5),relguarginfo.setFromrule(6),
                             relguarginfo.setFromrule(7),relguarginfo.setFromrule(8),
                             relguarginfo.setFromrule(9),relguarginfo.setFromrule(10),
                             relguarginfo.setFromrule(11),relguarginfo.setFromrule(12),
                             goalinfo.setFromrule(13),goalinfo.setFromrule(14),goalinfo.setFromrule(15),
                             goalinfo.setFromrule(16))
    // Exception premises are numbered after the fixed ones, from 18 for diamond and from 17 for
    // box. Two such premises under a diamond get 18 and 19.
    val excspecprems_fromrule_init = if(phi.rgdiap) allginfos_dia.size else allginfos_box.size
    val allginfos_excspecprems =
      prems5_especprems.zipWithIndex.map(seqidx => goalinfo.setFromrule(excspecprems_fromrule_init + seqidx._2))

    val allginfos = (if(phi.rgdiap) allginfos_dia else allginfos_box):::allginfos_excspecprems

    val tree = mkvtree(seq, allprems, Text("apply ilv rg lemma"))

    // Rebuilds instantiations from the substitutions found, with an empty type substitution. The
    // new argument lets the IlvRglemmaarg case above reproduce this step without dialogs.
    val new_inst_l =
      Instlist(subst_l.suvarlist.zip(subst_l.sutermlist).toMap,
               Map.empty)

    val new_inst_r =
      Instlist(subst_r.suvarlist.zip(subst_r.sutermlist).toMap,
               Map.empty)
    val new_rulearg =
      IlvRglemmaarg(specinst_l, lemmainfo_l.lemmaname, lemmainfo_l.lemmagoal.goalseq, new_inst_l,
                    specinst_r, lemmainfo_r.lemmaname, lemmainfo_r.lemmagoal.goalseq, new_inst_r,
                    fpos)

    // The step is reported as a refinement, with the per-premise goal infos passed as new infos.
    Ruleresult("apply ilv rg lemma", tree, Refineredtype, new_rulearg, Newinfosrestarg(allginfos), Oktestres)
  }

  /**
   * Candidate lemmas for both calls of an RG formula's leading interleaving. Unlike the predicate,
   * any precedence is accepted. The uniqueness flag asks for exactly one lemma per call instead of
   * at least one.
   */
  def get_all_ilvrglemmas_for_fma(phi: Expr, devinfo: Devinfo, check_unique_lemmas: Boolean = false)
      : Option[(List[(Lemmainfo0, Option[(String, String)])], List[(Lemmainfo0, Option[(String, String)])])] = {
    if (!phi.rgboxp && !phi.rgdiap) return None
    phi.leading_seq_stm_phi match {
      case IntPar(_, phi_call_l: Call, _, phi_call_r: Call, _, _) =>
        val lems_l = RGLemma.getRgLemmaForCall(phi_call_l, devinfo, phi.rgdiap)
        val lems_r = RGLemma.getRgLemmaForCall(phi_call_r, devinfo, phi.rgdiap)
        if (if (check_unique_lemmas) lems_l.length == 1 && lems_r.length == 1
            else lems_l.nonEmpty && lems_r.nonEmpty)
          Some((lems_l, lems_r))
        else None
      case _ => None
    }
  }

  /**
   * Pairs each zero-based succedent index with its candidate lemmas. Formulas without lemmas on
   * both sides are left out.
   */
  def get_all_ilvrglemmas(seq: Seq, devinfo: Devinfo, check_unique_lemmas: Boolean = false)
      : List[(Int, (List[(Lemmainfo0, Option[(String, String)])], List[(Lemmainfo0, Option[(String, String)])]))] = {
    val suc = seq.suc
    val range = (0 until suc.length).toList
    val ilvrglems = range.flatMap(i =>
      get_all_ilvrglemmas_for_fma(suc(i), devinfo, check_unique_lemmas).map(lems => (i, lems)))
    ilvrglems
  }

  /**
   * Chooses one lemma per side, by dialog whenever there are several, whatever check_unique_lemma
   * says, and then instantiates them.
   */
  def ilv_rg_apply_lemma_given_pos(check_unique_lemma: Boolean)(
      seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, fpos: Fmapos,
      lemmas_l: List[(Lemmainfo0, Option[(String, String)])], lemmas_r: List[(Lemmainfo0, Option[(String, String)])]) : Ruleresult = {
    val (lemmainfo_l, specinstopt_l) =
      if (lemmas_l.size == 1) lemmas_l.head
      else print_buttonlist_2("Which lemma should be applied for the left side of the interleaving?",
                              "The following lemmas are available:",
                              lemmas_l.map(lemma =>
                                (xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq), lemma)))
    val (lemmainfo_r, specinstopt_r) =
      if (lemmas_r.size == 1) lemmas_r.head
      else print_buttonlist_2("Which lemma should be applied for the right side of the interleaving?",
                              "The following lemmas are available:",
                              lemmas_r.map(lemma =>
                                (xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq), lemma)))
    ilv_rg_apply_lemma_rule_given_lems(check_unique_lemma)(seq, goalinfo, testres, devinfo,
      specinstopt_l, lemmainfo_l.lemmaname, lemmainfo_l.thelemma,
      specinstopt_r, lemmainfo_r.lemmaname, lemmainfo_r.thelemma, fpos)
  }

  /**
   * Interactive entry point. It fails when no succedent formula qualifies, and asks for a formula
   * when several do.
   */
  def ilv_rg_apply_lemma_rule(check_unique_lemma : Boolean)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo) : Ruleresult = {
    val ilvrglems = get_all_ilvrglemmas(seq, devinfo)
    if (ilvrglems.isEmpty) fail
    val possiblepositions = ilvrglems.map(_._1)
    val selectedpos =
      if (possiblepositions.length == 1) possiblepositions.head
      else print_buttonlist("Which formula should the rule be applied?",
                            "The following formulas are available:",
                            possiblepositions.map(pos => xformat("~A:\n~A", pos, seq.suc(pos))))._1
    val (lemmas_l, lemmas_r) = ilvrglems.find(_._1 == selectedpos).get._2
    // Stored indices are zero-based, while Fmapos counts from 1.
    ilv_rg_apply_lemma_given_pos(check_unique_lemma)(seq, goalinfo, testres, devinfo,
      Fmapos(Rightloc, selectedpos + 1), lemmas_l, lemmas_r)
  }

}
