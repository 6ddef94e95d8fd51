/*
 * Implements a temporal-logic proof rule that replaces the leading atomic procedure call of a
 * rely-guarantee box or diamond by a rewrite lemma about that call. Candidate lemmas are rewrite
 * lemmas whose succedent is a single diamond over a call to the same procedure. The predicate and
 * test functions decide when the rule applies, and the rule functions pick one lemma: by name, as
 * the strongest candidate, or by asking the user. get_call_lemma_subst instantiates the lemma from
 * the call's arguments and from equations in its preconditions, and
 * modify_tl_apply_atomic_lemma_fun builds three new formulas from that instance.
 * gen_tl_apply_atomic_lemma_arg puts each formula into a copy of the remaining sequent and adds
 * the lemma itself as an extra premise.
 */
package kiv.tlrule

import kiv.expr._
import kiv.expr.FormulaPattern.{DLFma, Eq, Equ}
import kiv.gui.OutputFunctions
import kiv.heuristic._
import kiv.instantiation._
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.proof._
import kiv.rule._
import kiv.signature._
import kiv.simplifier._
import kiv.util._
import kiv.rule.Rewritelemma.complete_substs_and_get_match_lemma_input
import kiv.tlrule.AtomicCall.isAtomicNonblockingCall

object AtomicLemma {

  /**
   * Gathers the rewrite lemmas of every stored specification and keeps those whose succedent is
   * exactly one formula: a diamond with the default exception specification over a call to the
   * same procedure. The lemma's reference and output arguments must be pairwise distinct
   * variables, so they can be mapped one-to-one onto the call's arguments.
   */
  def getAtomicRewriteLemmasForCall(call: Call, devinfo: Devinfo): List[RewriteLemmaEntry] = {
    val rewrites = devinfo.devinfosysinfo.sysdatas.rewritelemmas.values.flatten.toList
    val res = rewrites.filter( rewrite => rewrite.seq.suc match {
      case List(Sdiae(Call(call.proc, Apl(_, varps, outps)), _, ExceptionSpecification.default_dia)) =>
        val ro = varps ++ outps
        !Primitive.has_duplicates(ro) && ro.forall(_.xovp)
      case _ => false
    })
    res
  }

  /**
   * lemma1 is stronger when it needs no more preconditions than lemma2 and its postcondition
   * contains every conjunct of lemma2's postcondition. Both lemmas must have the shape kept by
   * getAtomicRewriteLemmasForCall, otherwise the pattern match throws.
   */
  def is_stronger_lemma(lemma1: RewriteLemmaEntry, lemma2: RewriteLemmaEntry): Boolean = {
    val Seq(pres1, List(DLFma(_,post1,_))) = lemma1.seq
    val Seq(pres2, List(DLFma(_,post2,_))) = lemma2.seq
    Primitive.subsetp(pres1,pres2) && Primitive.subsetp(post2.split_conjunction, post1.split_conjunction)
  }

  /**
   * Returns the first lemma that is stronger than every lemma in the list, itself included. An
   * empty list gives None, and so do two lemmas with incomparable preconditions.
   */
  def get_strongest_lemma(lemmas: List[RewriteLemmaEntry]): Option[RewriteLemmaEntry] =
    lemmas.find(lemma => lemmas.forall(x => is_stronger_lemma(lemma, x)))

  /**
   * Applies only to rely-guarantee boxes or diamonds. A plain leading call must pass
   * isAtomicNonblockingCall, and its test result is passed on. A leading atomic statement with
   * guard true around a call gives Oktestres. Both cases also need a lemma: a strongest one with
   * check_unique_lemma, otherwise the lemma named in optgiven, otherwise any candidate. A failure
   * during evaluation yields Notestres.
   */
  def tl_apply_atomic_lemma_pred(check_unique_lemma: Boolean, optgiven: Option[(String,String,String)] = None)
                                (phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    if (!phi.rgboxp && !phi.rgdiap) Notestres else Basicfuns.orl({
      phi.leading_seq_stm_phi match {
        case c@Call(_,_) =>
          val testres = isAtomicNonblockingCall(c, seq, goalinfo, devinfo)
          if (testres != Notestres) {
            val lemmas = getAtomicRewriteLemmasForCall(c, devinfo)
            val defined = if (check_unique_lemma) get_strongest_lemma(lemmas).isDefined else
            optgiven match {
              case Some((spname, iname, lname)) => lemmas.exists(x => x.specname==spname&&x.instname==iname&&x.lemmaname==lname)
              case None => lemmas.nonEmpty
            }
            if (defined) testres else Notestres
          } else Notestres
        case Atomic(_, bxp, c@Call(_,_)) if GlobalSig.true_op == bxp =>
          val lemmas = getAtomicRewriteLemmasForCall(c, devinfo)
          val defined = if (check_unique_lemma) get_strongest_lemma(lemmas).isDefined else
          optgiven match {
            case Some((spname, iname, lname)) => lemmas.exists(x => x.specname==spname&&x.instname==iname&&x.lemmaname==lname)
            case None => lemmas.nonEmpty
          }
          if (defined) Oktestres else Notestres
        case _ => Notestres}}, Notestres)
  }

  /**
   * Matches lemma parameters against the call. The lemma's reference and output variables are
   * mapped directly onto the call's terms, and value parameters are matched pair by pair. The
   * second group of the partition comes back as lem_valterms and call_valterms, which later become
   * equations. Unless forallvl is non-empty, preconditions of the form x = t or t = x then bind
   * static variables x that are still unbound, provided t uses only variables already bound.
   */
  def get_basic_call_lemma_subst(forallvl: List[Xov], fullvl: List[Xov],
                           call: Call, lemvl: List[Xov], lem_apl: Apl, lem_pres: List[Expr]): (Substlist, Substlist, List[Expr], List[Expr]) = {
    val rglemmap = lemvl.nonEmpty
    val refout_vars = Basicfuns.el2xl(lem_apl.avarparams ++ lem_apl.aoutparams)
    val refout_terms = call.apl.avarparams++call.apl.aoutparams
    var substmap = (refout_vars zip refout_terms).toMap
    // value parameters that are not both variables must match; a successful match extends substmap
    val (_, (lem_valterms, call_valterms)) =
      // A match is kept only if each free variable of the lemma term is static or maps to a
      // variable, and a variable in lemvl must map to one whose top function variable is in
      // fullvl. Otherwise substmap stays unchanged.
      ListFct.Partition2((lemvalparam:Expr, callvalparam:Expr) => lemvalparam.xovp && callvalparam.xovp || {
        val optsubst = callvalparam.opt_acmatch_expr_old(lemvalparam, substmap)
        if (optsubst.isEmpty) false
        else {
          val subst = optsubst.get.toMap
          if (!lemvalparam.free.forall(x => x.statxovp ||
            subst(x).xovp && (!lemvl.contains(x) || Basicfuns.orl(fullvl.contains(subst(x).top_fctvar), false)))) false
          else {
            substmap = subst; true
          }
        }}, lem_apl.avalueparamsAsExprs, call.apl.avalueparamsAsExprs)
    val (subst_basic_vars,  subst_basic_terms) = substmap.toList.unzip
    val subst_basic = new Substlist(subst_basic_vars, subst_basic_terms)
    val (subst_eqs_vars, subst_eqs_terms)  = if (forallvl.nonEmpty) (Nil,Nil) else {
      val eq_vars = new collection.mutable.HashSet[Xov]()
      // Example: with basic binding n ↦ k, a precondition m = n + 1 with m static gives m ↦ n + 1,
      // and the substitution below turns this into m ↦ k + 1. eq_vars keeps only the first
      // equation found for each variable.
      lem_pres.collect {
        case Equ(x: Xov,term) if x.statxovp && !subst_basic_vars.contains(x) && !eq_vars.contains(x) &&
          term.free.forall(y=> (rglemmap|| y.statxovp) && subst_basic_vars.contains(y)) =>eq_vars+=x; (x,term)  //rglemmap: allow accesses of non rigids
        case Equ(term,x: Xov) if x.statxovp && !subst_basic_vars.contains(x) && !eq_vars.contains(x) &&
          term.free.forall(y=> (rglemmap|| y.statxovp) && subst_basic_vars.contains(y)) =>eq_vars+=x; (x,term)}.unzip }
    val subst_eqs = Substlist(subst_eqs_vars, subst_eqs_terms map (_.subst(subst_basic_vars, subst_basic_terms, false, false)))
    (subst_basic, subst_eqs, lem_valterms, call_valterms)
  }

  /**
   * Adds the bindings from given_subst for lemma variables that are still unbound, and fails if
   * any free lemma variable stays unbound. The basic result leaves out the equation-derived
   * bindings, while the full result includes them.
   */
  def adjust_call_lemma_subst(lemmafree: List[Xov], subst_basic0: Substlist, subst_eqs: Substlist, given_subst: Substlist): (Substlist, Substlist) = {
    val subst_basic_vars = subst_basic0.suvarlist
    val subst_eqs_vars = subst_eqs.suvarlist
    val remaining0 = Primitive.detdifference_eq(lemmafree, subst_basic_vars++subst_eqs_vars)
    val subst_full0 = subst_basic0.append(subst_eqs)
    val subst_given = given_subst.filter(remaining0)
    val remaining = Primitive.detdifference_eq(remaining0, subst_given.suvarlist)
    val subst_basic = subst_basic0.append(subst_given)
    val subst_full = subst_full0.append(subst_given)
    if (remaining.nonEmpty) Basicfuns.fail
    (subst_basic, subst_full)
  }

  /**
   * Builds the lemma instance for the call. Free lemma variables not bound by matching or by
   * precondition equations come from given_subst. If some still remain, the user completes the
   * substitution, unless allow_user_input is false, in which case the rule fails. Returns the
   * full, basic and equation substitutions in that order, plus equations lem_term = call_term for
   * the value parameters left over by matching.
   */
  def get_call_lemma_subst(seq: Seq, callvl: List[Xov], forallvl: List[Xov],
                           call: Call, lemvl: List[Xov], lem_apl: Apl, lem_pres: List[Expr], lemma: Seq, lemmaname:String,
                           goalinfo: Goalinfo, devinfo: Devinfo, given_subst: Option[Substlist],
                           rule_name_string: String, allow_user_input: Boolean = true): ((Substlist, Substlist, Substlist), List[Expr]) = {
    val rglemmap = lemvl.nonEmpty
    val fullvl = Primitive.distinct_eq(callvl:::forallvl)
    val (subst_basic0, subst_eqs, lem_valterms, call_valterms) = get_basic_call_lemma_subst(forallvl, fullvl, call, lemvl, lem_apl, lem_pres)
    val subst_basic_vars = subst_basic0.suvarlist
    val subst_basic_terms = subst_basic0.sutermlist
    val subst_eqs_vars = subst_eqs.suvarlist
    val remaining0 = Primitive.detdifference_eq(lemma.free, subst_basic_vars++subst_eqs_vars)
    val subst_full0 = subst_basic0.append(subst_eqs)
    val subst_given = if (given_subst.isEmpty) Substlist(List(),List()) else given_subst.get.filter(remaining0)
    val remaining = Primitive.detdifference_eq(remaining0, subst_given.suvarlist)
    val subst_basic1 = subst_basic0.append(subst_given)
    val subst_full1 = subst_full0.append(subst_given)
    
    val (subst_basic2, subst_full2) =
    if (remaining.isEmpty) (subst_basic1, subst_full1) else {
        if (!allow_user_input) Basicfuns.fail
        val subst_full = complete_substs_and_get_match_lemma_input(lemma.free, List(subst_full1), lemmaname, lemma,
          false, seq.free:::forallvl, seq, remaining, goalinfo, devinfo, rule_name_string)
        // The basic substitution is the completed one without the variables bound by precondition
        // equations.
        val subst_basic_pairs = (subst_full.suvarlist zip subst_full.sutermlist).filterNot(subst_eqs_vars contains _._1)
        (Substlist(Primitive.fsts(subst_basic_pairs), Primitive.snds(subst_basic_pairs)), subst_full)}

    // Future variables of the lemma that lie in lemvl must map to terms headed by a variable of
    // fullvl. Any other mapping aborts with an error listing the offending pairs.
    val futlemvl = Primitive.detintersection_eq(lemvl, lemma.futurevars)
    
    val (illegalvs, illegalts) = ListFct.Filter2((x: Xov, term: Expr) => futlemvl.contains(x) &&
      !Basicfuns.orl(fullvl.contains(term.top_fctvar),false), subst_full2.suvarlist, subst_full2.sutermlist)
    
    if (illegalvs.nonEmpty)
      Basicfuns.print_error_fail(Prettyprint.xformat("Application of lemma failed due to illegal substitutions ~{~A~^,~}."+
        "~% These do not map variables of the lemmas frame assumption to variables of the goals frame assumption.",
        Primitive.Map2((x: Xov, term: Expr) => Prettyprint.xformat("~A -> ~A", x, term), illegalvs, illegalts)))
    val inst_lem_valterms = SubstRepl.subst_exprlist(lem_valterms, subst_full2.suvarlist, subst_full2.sutermlist, true, false)
    val additional_pre = Primitive.Map2((lem_const: Expr, call_term: Expr) => Eq(lem_const,call_term), inst_lem_valterms, call_valterms)
    
    ((subst_full2, subst_basic2, subst_eqs), additional_pre)
  }

  /**
   * Test used when the rule gets an argument. A rewrite argument with one path names both the
   * lemma and the position, a right-side position argument gives only the position, and no
   * argument means the first succedent formula. Only main goals qualify, and no unique lemma is
   * required.
   */
  def tl_apply_atomic_lemma_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult = {
    
    val (givenSpecInstLemma, fmaposOpt): (Option[(String,String,String)], Option[Fmapos]) = x3 match {
      case Rewritearg(None, lemname, _, _, _, (List(path), _)) =>
        (Some(("", "", lemname)), fmpos_from_path(path))
      case Rewritearg(Some((spec, inst)), lemname, _, _, _, (List(path), _)) =>
        (Some((spec, inst, lemname)), fmpos_from_path(path))
      case Fmaposarg(fma@Fmapos(Rightloc,_)) => (None,Some(fma))
      case Emptyarg => (None,Some(Fmapos(Rightloc,1)))
      case _ => (None,None)
    }
    
    if (x1.goaltype != Maingoaltype) Notestres else
    fmaposOpt match {
      case None => Notestres
      case Some(Fmapos(Leftloc,_)) => Notestres  //tllemma only works on right
      case Some(fmapos) => Basicfuns.orl(tl_apply_atomic_lemma_pred(false, givenSpecInstLemma)(x0.select_fpos(fmapos), x0, x1, x2), Notestres)
    }
  }
  
  /**
   * Argument-free test: the generic right-side generator tries the predicate on succedent
   * formulas.
   */
  def tl_apply_atomic_lemma_test(check_unique_lemma: Boolean)(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    RuleGenerator.gen_test_right_testres(tl_apply_atomic_lemma_pred(check_unique_lemma))(x0, x1, x2)

  def tl_apply_atomic_lemma_rule_arg(check_unique_lemma: Boolean)(seq: Seq, x1: Goalinfo, x2: Testresult, devinfo: Devinfo, x4: Rulearg): Ruleresult =
    gen_tl_apply_atomic_lemma_arg("tl apply atomic lemma", check_unique_lemma, seq, x1, x2, devinfo, x4)

  def tl_apply_atomic_lemma_rule(check_unique_lemma: Boolean)(seq: Seq, x1: Goalinfo, x2: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right_testres("tl apply atomic lemma",tl_apply_atomic_lemma_pred(check_unique_lemma),
      tl_apply_atomic_lemma_rule_arg(check_unique_lemma))(seq, x1, x2, devinfo)

  // a path (0|1, 0, n) selects the (n+1)-th formula of the antecedent or succedent
  private def fmpos_from_path(path: List[Int]): Option[Fmapos] =
    // Example: List(1, 0, 2) gives Fmapos(Rightloc, 3). Paths of another length, or with a middle
    // element other than 0, give None.
    if (path.length == 3 && path(1) == 0) path.head match {
      case 0 => Some(Fmapos(Leftloc,path(2)+1))
      case 1 => Some(Fmapos(Rightloc,path(2)+1))
      case _ => None
    } else None
  
  /**
   * Computes the three new formulas for the call at fpos, taking the position, and optionally a
   * chosen lemma and instantiation, from rulearg. Returns the position, a rule argument recording
   * lemma, substitution and path for replay, the formulas, simplifier rules from the atomic
   * declaration, the lemma as an extra premise with its goal info, and the fresh static variables.
   */
  def modify_tl_apply_atomic_lemma_fun(seq: Seq, goalinfo: Goalinfo, check_unique_lemma: Boolean = false,
    rulearg: Rulearg, devinfo: Devinfo): (Fmapos, Rulearg, List[Expr], List[Csimprule], List[(Seq, Goalinfo)], List[Xov]) = {
    val (fpos: Fmapos, preselected_rewrite: Option[(String, String, String)], given_subst: Option[Substlist]) = rulearg match {
      case Fmaposarg(fp) => (fp, None, None)
      case Rewritearg(specinstopt, lemmaname, _, insts, _, (paths, _)) =>
        val (specname, instname) = specinstopt.getOrElse(("", ""))
        val fmapos = if (paths.length == 1) fmpos_from_path(paths.head).getOrElse(Fmapos(Rightloc,1))
                     else Fmapos(Rightloc,1)
        (fmapos, Some((specname, instname, lemmaname)), Some(insts.to_substlist))
      case _ => (Fmapos(Rightloc,1),None,None)}
    
    val phi = seq.select_fpos(fpos)
    val restseq = seq.remove_fpos(fpos)
    val callvl = phi.vl
    val call0 :: stmts = phi.prog.flatten_comp
    // A plain call needs a procedure declaration with an atomic body, and that declaration is
    // returned for the simplifier. A call already wrapped in an atomic statement needs no
    // declaration.
    val (call1, useddecls) = call0 match {
      case call: Call =>
        val decl = ProgFct.get_procdecl_for_name_h(devinfo.devinfounit.specspec.get.specdecls ++
          devinfo.devinfounit.specspec.get.specparamdecls, call.proc)
        assert(decl.declprocdecl.prog.isInstanceOf[Atomic])
        (call, List(decl))
      case Atomic(_, _, call: Call) => (call, Nil)
      case _ => ???
    }
    val rewrites = getAtomicRewriteLemmasForCall(call1, devinfo)
    // A named lemma must be among the candidates, otherwise the rule fails. Without a name, a
    // single or strongest candidate is taken, and only otherwise does the user choose from a
    // button list.
    val selected_rewrite = preselected_rewrite match {
      case Some((specname, instname, lemmaname)) =>
        rewrites.find(p => p.specname == specname && p.instname == instname && p.lemmaname == lemmaname)
          .getOrElse(Basicfuns.fail)
      case None =>
        if (rewrites.size == 1) rewrites.head
        else get_strongest_lemma(rewrites) match {
          case Some(rewrite) => rewrite
          case None =>
            OutputFunctions.print_buttonlist_2("Which lemma should be applied?", "The following lemmas are available:",
              rewrites.map(rewrite => (Prettyprint.xformat("~A (specification ~A):\n~A", rewrite.lemmaname,
                rewrite.specname, rewrite.seq), rewrite)))
        }
    }
    val lemma@Seq(lem_pres, List(Sdiae(Call(call1.proc, lem_apl), lem_post, ExceptionSpecification.default_dia))) =
      selected_rewrite.seq
    // User input is allowed only when no lemma was named and no unique lemma is demanded.
    val allow_user_input = preselected_rewrite.isEmpty && !check_unique_lemma
    val ((subst, _, _), additional_pre) = get_call_lemma_subst(seq, callvl, Nil, call1, Nil, lem_apl, lem_pres, lemma,
      selected_rewrite.lemmaname, goalinfo, devinfo, given_subst, "Apply atomic lemma", allow_user_input)
    val subst_pre = FormulaFct.mk_t_f_conjunction(
      FormulaFct.mk_t_f_conjunction(lem_pres).subst(subst.suvarlist, subst.sutermlist, false, false) :: additional_pre)
    // First formula: unless this is the last step or the step is blocked, the instantiated
    // preconditions and the value-parameter equations must hold.
    val pre_premise = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(Exprfuns.mkneg(Laststep), Exprfuns.mkneg(Blocked)), subst_pre)
    val call_args_delta = FormulaFct.mk_t_f_conjunction(call1.apl.allparamsAsExprs.map(_.delta))
    val lemma_args_delta = lem_apl.allparamsAsExprs.map(_.delta)
    val subst_lemma_args_delta = FormulaFct.mk_t_f_conjunction(lemma_args_delta).subst(subst.suvarlist, subst.sutermlist, false, false)
    val args_delta_imp = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_conjunction(
      List(Exprfuns.mkneg(Laststep), Exprfuns.mkneg(Blocked), subst_lemma_args_delta)), call_args_delta)
    // Second formula: unless this is the last step or the step is blocked, the delta of the
    // instantiated lemma arguments implies the delta of the call arguments. The original formula
    // is kept as an alternative.
    val delta_premise = FormulaFct.mk_t_f_dis(args_delta_imp, phi)
    val forbs = phi.free ++ restseq.free
    val pats = phi.vars ++ restseq.vars
    // Fresh static variables stand for the call's reference and output variables. The output ones
    // must avoid the reference ones, so the two lists stay disjoint.
    val srefs = Variables.get_new_static_vars_if_needed(call1.apl.avarxovs, pats, forbs, devinfo)
    val souts = Variables.get_new_static_vars_if_needed(call1.apl.aoutxovs, pats ++ srefs, forbs ++ srefs, devinfo)
    val srefouts = srefs ++ souts
    val preeqs = srefouts.zip(call1.apl.avarxovs ++ call1.apl.aoutxovs).map { case (s0, s1) => Eq(s0, s1) }
    // Bindings of the lemma's reference and output parameters are replaced by the fresh static
    // variables, so the postcondition speaks about the results. Example: an output r bound to the
    // call's y becomes r ↦ the static variable created for y.
    val (rem_subst_vars, rem_subst_terms) = subst.suvarlist.zip(subst.sutermlist).filter {
      case (xov, _) => !(lem_apl.avarxovs ++ lem_apl.aoutxovs).contains(xov) }.unzip
    val (fixed_subst_vars, fixed_subst_terms) =
      (rem_subst_vars ++ lem_apl.avarxovs ++ lem_apl.aoutxovs, rem_subst_terms ++ srefs ++ souts)
    val post = lem_post.subst(fixed_subst_vars, fixed_subst_terms, false, false)
    val refasgs = call1.apl.avarxovs.zip(srefs).map { case (flex, xov) => Asg(flex, xov) }
    val outasgs = call1.apl.aoutxovs.zip(souts).map { case (flex, xov) => Asg(flex, xov) }
    val refoutasgs = refasgs ::: outasgs
    // The continuation first copies the static results back into the flexible variables with one
    // parallel assignment, or Skip if there are none, and then runs the remaining statements.
    val newprog = ProgFct.mk_comp((if (refoutasgs.isEmpty) Skip else Parasg1(refoutasgs)) :: stmts)
    val newtl: RGFma = phi match {
      case rgbox: Rgbox0 =>
        new Rgbox0(rgbox.vl, rgbox.rely, rgbox.guar, rgbox.inv, newprog, rgbox.fma, rgbox.exceptions)
      case rgdia: Rgdia0 =>
        new Rgdia0(rgdia.vl, rgdia.rely, rgdia.guar, rgdia.inv, rgdia.run, newprog, rgdia.fma, rgdia.exceptions)
      case _ => throw Usererror(Prettyprint.lformat("unsupported formula ~A in modify_tl_atomic_call_fun", phi))
    }
    // Third formula: if the static copies equal the current values, then in every final state of
    // the call with static arguments, the instantiated postcondition implies the continued box or
    // diamond.
    val staticcall = Boxe(Call(call1.proc, Apl(call1.apl.avalueparams, srefs, souts)),
      FormulaFct.mk_t_f_imp(post, newtl), ExceptionSpecification.default_box)
    val pre_call = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_conjunction(preeqs), staticcall)
    val gtypeinfo: Goaltypeinfo =
      // A lemma with empty specification and instance names gets plain lemma goal info; any other
      // lemma also carries the instantiation and both names.
      if (selected_rewrite.specname == "" && selected_rewrite.instname == "") Lemmagoaltypeinfo(selected_rewrite.lemmaname)
      else Pllemmagoaltypeinfo(lemma, subst, selected_rewrite.specname, selected_rewrite.instname, selected_rewrite.lemmaname)
    val additionallemprems = List((lemma, Goalinfo.default_goalinfo.setGoaltypeinfo(gtypeinfo)))
    // Inverse of fmpos_from_path, so replaying the step selects the same succedent formula.
    val path = List(1, 0, fpos.thepos - 1)
    val substmap = subst.suvarlist.zip(subst.sutermlist).toMap
    val new_rulearg = Rewritearg(Option((selected_rewrite.specname, selected_rewrite.instname)),
      selected_rewrite.lemmaname, selected_rewrite.seq, Instlist(substmap, Map.empty), false, (List(path), false))
    (fpos, new_rulearg, List(pre_premise, delta_premise, pre_call),
      useddecls.map(d => CsimpDeclaration(d.pre, d.declprocdecl)), additionallemprems, srefouts)
  }
  
  /**
   * Turns the three formulas into premises, each put in front of the remaining succedent, or of
   * the antecedent for a left position. All three use the goal info rotated for fpos. The third
   * premise, which continues after the call, also records the fresh static variables as old state
   * variables. Simplifier rules from the declaration are added to those in the test result.
   */
  def gen_tl_apply_atomic_lemma_arg(rulename: String, check_unique_lemma: Boolean,
             seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult = {
    val (fpos, new_rulearg, nonsteppedphis, simprules, additionalLemPremises, srefouts) =
      modify_tl_apply_atomic_lemma_fun(seq, goalinfo, check_unique_lemma, rulearg, devinfo)
    val leftp = fpos.theloc.leftlocp()
    val phi = seq.select_fpos(fpos)
    val restseq = seq.remove_fpos(fpos)
    val nonsteptlinfo = goalinfo.rotate_fmapos(fpos)
    val antandfinfos = restseq.ant.zip(if (leftp) nonsteptlinfo.antfmainfos.tail else nonsteptlinfo.antfmainfos)
    val sucandfinfos = restseq.suc.zip(nonsteptlinfo.sucfmainfos)
    val allprems = nonsteppedphis.map(phi1 => if (leftp) Seq(phi1::restseq.ant, restseq.suc)
                                              else Seq(restseq.ant, phi1::restseq.suc))
    if (allprems.length != 3) throw Usererror("Internal error: Atomic lemma did not result in three premises")
    val prevoldstatevars = Basicfuns.orl(goalinfo.get_goal_heuristic_info("oldstatevars").oldstatevars, Nil)
    val nextoldstatevars = Primitive.detunion_eq(prevoldstatevars, srefouts)
    val nonsteptlinfo_oldvarsadjusted = nonsteptlinfo.set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(nextoldstatevars))
    val allginfos = List(nonsteptlinfo, nonsteptlinfo, nonsteptlinfo_oldvarsadjusted)
    val newtestres = testres match {
      case Oktestres | Notestres => Simplifierresult(simprules)
      case Simplifierresult(othersimprules) => Simplifierresult(othersimprules ++ simprules)
      case _ => ???
    }
    val (additional_lemprems, additional_lemginfos) = additionalLemPremises.unzip
    // The lemma premise comes first, then the three formulas, and the goal infos in
    // Newinfosrestarg follow that same order.
    val tree = TreeConstrs.mkvtree(seq, additional_lemprems ++ allprems, Text(rulename))
    Ruleresult(rulename, tree, Refineredtype, new_rulearg, Newinfosrestarg(additional_lemginfos ++ allginfos), newtestres)
  }
}
