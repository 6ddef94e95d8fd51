/*
 * Implements a proof rule for a rely-guarantee box or diamond formula in the succedent whose
 * leading statement is a Forall over a procedure call, discharging that call with a matching call
 * lemma. tl_forall_lemma_test and tl_forall_lemma_pred decide applicability, and
 * tl_forall_lemma_test_arg vets a stored rule argument. tl_forall_lemma_rule finds succedent
 * positions with candidate lemmas and asks the user when there are several;
 * tl_forall_lemma_rule_given_pos chooses the lemma, and tl_forall_lemma_rule_given_lem computes
 * the instantiation and packs it into a Rewritearg. tl_forall_lemma_rule_arg then builds the
 * premise list and a parallel goal-info list, whose positions must stay aligned.
 * tl_forall_lemma_rule_arg_old builds the same kind of premises but obtains the substitution
 * itself through AtomicLemma.get_call_lemma_subst.
 */
package kiv.tlrule

import kiv.dataasm.{MakeStaticSeq, PredLogicPOs}
import kiv.expr._
import kiv.expr.ExprConstrs.{mkdprime, mkprime}
import kiv.expr.Exprfuns.{mkcon, mkeq, mkneg}
import kiv.expr.FormulaFct.{mk_conjunction, mk_t_f_all, mk_t_f_con, mk_t_f_conjunction, mk_t_f_ex, mk_t_f_imp}
import kiv.expr.FormulaPattern.{Con, Eq, Imp, Neg, Rgfma}
import kiv.expr.Variables.get_new_static_vars_if_needed
import kiv.gui.{IOFunctions, OutputFunctions}
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmainfo0
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.proof.TreeConstrs.mkvtree
import kiv.prog._
import kiv.rule._
import kiv.signature.DefNewSig.new_static_xov_list
import kiv.signature.GlobalSig
import kiv.tl.Decompose.{restrict_phi_postfix_gen, restrict_phi_postfixstep}
import kiv.tlrule.RGInvariant.unchangedEnv
import kiv.tlrule.RGLemma.{dl_to_rg_lemma, getRgLemmaForCall, isRgCallLemma, rg_lemma_find_inst}
import kiv.util.Basicfuns.{el2xl, fail, orl}
import kiv.util.Primitive.{FlatMap2, detdifference, detdifference_eq, detintersection_eq, distinct_eq, fsts, remove}
import kiv.util.ScalaExtensions._
import kiv.util.{GlobalOptions, ListFct, Typeerror, Usererror}

/**
 * Holds no state: each method works only on its arguments, so the rule entry points may be called
 * in any order.
 */
object ForallLemma {

  /**
   * Accepts phi when it is an rg box or diamond, its leading statement is a Forall with a Call
   * body and a Some fourth component, no Forall variable occurs in the invariant, and the lemma
   * lookup finds exactly one lemma (unique mode) or at least one. Any failure inside the first
   * block, including the explicit fail below, is turned into false by the orl fallback.
   */
  def tl_forall_lemma_pred(check_unique_lemma: Boolean)(phi: Expr, devinfo:Devinfo): Boolean = orl({
    (phi.rgboxp || phi.rgdiap) && (phi.leading_seq_stm_phi match {
      case Forall(vl, _, call: Call, Some(_)) =>
        // A Forall variable that also occurs in the invariant rejects the formula, because fail
        // aborts the block and orl then yields false.
        if (detintersection_eq(phi.inv.allvars, vl).nonEmpty) fail
        else {
          val thms = getRgLemmaForCall(call, devinfo, phi.rgdiap)
          // In unique mode two matching lemmas also count as not applicable, since no user choice
          // is allowed there.
          if (check_unique_lemma) thms.size==1
          else thms.nonEmpty
        }
      case _ => false
    })}, {false})

  /**
   * Vets a rule argument before replay: Emptyarg always passes, a Rewritearg is checked against
   * the current goal, and every other argument kind is refused.
   */
  def tl_forall_lemma_test_arg(seq:Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult = {
    // Checks that the named lemma exists in the chosen lemma base and is an rg call lemma for the
    // call at the recorded position; every mismatch returns Notestres rather than throwing.
    def checkRewriteArg(specinstopt:Option[(String, String)], lemmaname:String):Testresult = {
      // A spec/instance pair selects that instance's lemma base; without one, the current unit's
      // base is used.
      val lemmabase = if (specinstopt.isDefined) {
        val (specname, instname) = specinstopt.get
        val spbases = devinfo.devinfosysinfo.sysdatas.speclemmabases
        spbases.get_speclemmabase(specname, instname)
      } else {
        val base0 = devinfo.devinfobase
        // Lemmas from the current base are refused when using them would make the current proof
        // cyclic.
        if (base0.lemmas_cyclic_for_current_proofp(List(lemmaname), devinfo.devinfosysinfo.proofname)) return Notestres
        base0
      }

      // Rotate progfma in succedent in first position.
      val pos = rulearg match {
        // The path List(1, 0, p) stores a zero-based succedent index, so it becomes the one-based
        // position p + 1; for example, p = 2 selects the third succedent formula. Any other path
        // falls back to the first formula.
        case Rewritearg(_, _, _, _, _, (List(List(1, 0, p)), _)) => new Fmapos(Rightloc, p + 1)
        case _ => new Fmapos(Rightloc, 1)
      }
      // Rotating brings the selected formula to the head of the succedent; prem(1) takes the
      // single premise of that rotation.
      val seq0  = ListFct.rotate_rule(List(pos), seq).prem(1)
      // The destructuring needs a non-empty succedent, which the rotation guarantees as long as
      // the position is valid.
      val Seq(_, cprogfma :: _) = seq0
      if (!cprogfma.RGFmap) return Notestres
      val cprog = cprogfma.leading_seq_stm_phi
      // Both flag values of forallp are accepted, so only a leading statement that is not a Forall
      // of either kind is refused here.
      if (!cprog.forallp(Some(true)) && !cprog.forallp(Some(false))) return Notestres
      // Only a Call as the leading statement of the Forall body qualifies; the non-local return
      // leaves checkRewriteArg at once.
      val ccall = cprog.prog.leading_stm match {
        case c@Call(proc, apl) => c
        case _ => return Notestres
      }
      // now check whether lemma matches.
      val lemmainfo = orl(lemmabase.theseqlemmas.get_lemma(lemmaname), return Notestres)
      // Passes the goal's diamond flag so that a box lemma and a diamond lemma are not mixed up.
      if (!isRgCallLemma(ccall, lemmainfo, None, cprogfma.rgdiap)) return Notestres
      Oktestres
    }
    rulearg match {
      case Emptyarg => Oktestres
      case Rewritearg(specinstopt, lemmaname, _, _, _, _) => checkRewriteArg(specinstopt, lemmaname)
      case _ => Notestres
    }
  }

  /**
   * Delegates to RuleGenerator.gen_test_right with tl_forall_lemma_pred as the per-formula test.
   */
  def tl_forall_lemma_test(check_unique_lemma: Boolean)(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    RuleGenerator.gen_test_right((phi, devinfo) =>
      tl_forall_lemma_pred(check_unique_lemma)(phi, devinfo))(x0, x1, x2)

  /**
   * Pairs the primed form of each flexible variable with the static variable at the same index,
   * e.g. flex [x, y] and static [x0, y0] give [(x', x0), (y', y0)]; zip stops at the shorter list.
   */
  private def make_prime_mapping(flex: List[Xov], static: List[Xov]): List[(Prime, Xov)] = flex.map(Prime(_)).zip(static)
  /**
   * Same as make_prime_mapping but for double-primed variables, e.g. [(x'', x1), (y'', y1)].
   */
  private def make_dprime_mapping(flex: List[Xov], static: List[Xov]): List[(Dprime, Xov)] = flex.map(Dprime(_)).zip(static)

  // the given-clauses deliver a possible known instantiatied given lemma
  def tl_forall_lemma_rule_given_lem(check_unique_lemma: Boolean)(seq0: Seq, goalinfo: Goalinfo, testres:Testresult, devinfo: Devinfo, specinstopt:Option[(String, String)], lemmaname:String, lemseq:Seq, fpos:Fmapos): Ruleresult = {
    // The current signature supplies the specification variables that the static-variable helpers
    // must avoid.
    val csig = devinfo.get_unitinfo.unitinfocursig
    val specvars = csig.xovlist
    // Moves the formula at fpos to the head of the succedent so the destructuring below can take
    // it as phi.
    val seq = ListFct.rotate_rule(List(fpos), seq0).prem(1)
    val Seq(gamma, phi :: delta) = seq
    // The pattern requires the flattened program to start with a Forall whose body is a Call;
    // otherwise a MatchError is thrown.
    val Forall(forallvl, forallbxp, phi_call: Call, orgf) :: stmts = phi.prog.flatten_comp
    val phi_vl=phi.vl
    // Finds an instantiation of the lemma that matches the goal's call and variable list; the
    // string names the rule in messages shown to the user.
    val inst = rg_lemma_find_inst(lemmaname, lemseq, seq, phi_call, devinfo, goalinfo, phi_vl, "tl forall lemma")
    // The path stores fpos.thepos - 1, a zero-based index, which tl_forall_lemma_rule_arg turns
    // back into a position with pos + 1.
    val rule_arg = new Rewritearg(specinstopt, lemmaname,lemseq,inst, false, (List(List(1, 0, fpos.thepos - 1)), false) )
    // Re-enters the main rule with the filled Rewritearg, so premises are built only there.
    tl_forall_lemma_rule_arg(check_unique_lemma)(seq0, goalinfo, testres, devinfo, rule_arg)
  }
  /**
   * Dispatches on the argument: an empty or position argument starts the interactive lemma choice,
   * while a Rewritearg carrying a lemma and an instantiation produces the premises directly.
   */
  def tl_forall_lemma_rule_arg(check_unique_lemma: Boolean)(seq0: Seq, goalinfo: Goalinfo, testres:Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult = {
    if(rulearg.emptyargp || rulearg.fmaposargp) {
      // Without an explicit position the rule works on the first succedent formula.
      val fpos = if(rulearg .emptyargp) Fmapos(Rightloc, 1) else rulearg.thefmapos
      if(!fpos.theloc.rightlocp)
        throw Typeerror("apply forall lemma not implemented for position in antecedent")
      // Positions are one-based, so a value equal to suc.length is still valid.
      if(fpos.thepos > seq0.suc.length)
        throw Typeerror("Internal error: position is larger than length of succedent in apply forall lemma")
      val progfma = seq0.suc(fpos.thepos - 1)
      // Uses the same lookup as tl_forall_lemma_rule, so the interactive path sees the same
      // candidates.
      val rglems = getAllForallLemmasForFma(progfma, devinfo)
      if (rglems.isEmpty)
        throw Typeerror("Internal error: no forall lemmas for given position in tl forall apply lemma")
      tl_forall_lemma_rule_given_pos(check_unique_lemma)(seq0, goalinfo, testres, devinfo, fpos, rglems)
    } else {
      // Any argument that is not empty, a position or a rewrite argument aborts the rule through
      // fail.
      if(!rulearg.rewriteargp) throw fail
      // The stored lemma must have exactly one succedent formula, and the path must have the shape
      // List(1, 0, pos); anything else raises a MatchError.
      val Rewritearg(specinstopt, lemmaname, orig_lemma@Seq(orig_lem_pres,List(orig_lem_phi)), inst, _, (List(List(1, 0, pos)), _)) = rulearg
      // The zero-based index from the path becomes the one-based succedent position.
      val fpos = Fmapos(Rightloc, pos+1)
      // An empty substitution for a lemma with free variables cannot instantiate it, so the
      // instantiation is computed afresh and this method is re-entered with the new argument.
      if(inst.subst.isEmpty && orig_lemma.free.nonEmpty) {
        System.err.println("Warning: tl_forall_lemma_rule_arg called with empty substitution. Should not happen.")
        tl_forall_lemma_rule_given_lem(check_unique_lemma)(seq0, goalinfo, testres, devinfo,
          specinstopt, lemmaname, orig_lemma, fpos)
      } else {
        val csig = devinfo.get_unitinfo.unitinfocursig
        val specvars = csig.xovlist
        // Makes a sequent static relative to the specification variables; the premises below pass
        // false so that trivial formulas are kept.
        def static_seq(seq: Seq, removetrivial: Boolean = true): Seq = MakeStaticSeq.static_seq_specvars_step(seq, specvars, removetrivial)
        val seq = ListFct.rotate_rule(List(fpos), seq0).prem(1)
        val Seq(gamma, phi :: delta) = seq
        val Forall(forallvl, forallbxp, phi_call: Call, orgf) :: stmts = phi.prog.flatten_comp
        // Unit type used as the result type of the Throw0 statements in the exception premises.
        val forallType = GlobalSig.unit_type
        val phi_vl=phi.vl
        val phi_apl = phi_call.apl
        // The goal call's reference and output arguments, in order; they are compared position by
        // position with the lemma's below.
        val phi_refout = phi_apl.avarparams:::phi_apl.aoutparams
        val phi_excs=phi.exceptions

        // Splits the free variables of the goal into flexible variables, which need static copies
        // for the old state, and static ones.
        val (seq_flexvars, seq_statvars) = seq.free.partition(_.flexiblep)
        // pairs (flexible, static) of equations between variables in the antecedent
        val flexstatpairs:List[(Xov, Xov)] = seq.ant.flatMap(_ match {
          case Eq(x:Xov, y:Xov) if x.flexiblep && !y.flexiblep => Some((x, y))
          case Eq(x:Xov, y:Xov) if y.flexiblep && !x.flexiblep => Some((y, x))
          case  _ => None
        })

        // Flexible variables without such an equation need fresh static variables.
        val restflexvars = detdifference(seq_flexvars,fsts(flexstatpairs))
        val newreststatvs = get_new_static_vars_if_needed(restflexvars, seq.allvars, seq.allvars, devinfo)

        // Gives each flexible variable its static copy in the order of seq_flexvars: the equation
        // partner if one exists, otherwise the fresh variable at the same index. For example,
        // flexible [x, y] with the antecedent equation x = x0 and fresh [y0] gives [x0, y0].
        val seq_newstatvars = seq_flexvars.map(x => {
          val ix = restflexvars.indexOf(x)
          if(ix == -1)
            flexstatpairs.find(_._1 == x).get._2
          else
            newreststatvs(ix) })
        val post_mapping1 = seq_flexvars.zip(seq_newstatvars)

        // Replaces an element by the goal variable-list entry equal to its top variable, and keeps
        // the element when there is none.
        def mapToCallvl(elem: Expr): Expr = phi_vl.find(_ == elem.top_fctvar).getOrElse(elem)

        // Converts the stored lemma into rely-guarantee form relative to the goal sequent,
        // returning its preconditions and its single formula.
        val (lem_pres, lem_phi) = dl_to_rg_lemma(orig_lem_pres, orig_lem_phi, seq, specvars)
        val liftedlemma = Seq(lem_pres, List(lem_phi))
        // The path phi_call.proc is a stable identifier, so the pattern also checks that the lemma
        // calls the same procedure as the goal; otherwise a MatchError is thrown.
        val Rgfma(lem_vl, lem_rely, lem_guar, lem_inv, lem_optrun, lem_call@Call(phi_call.proc, lem_apl), lem_post, lem_excs) = lem_phi
        val lem_refout = el2xl(lem_apl.avarparams:::lem_apl.aoutparams)
        val tysub = inst.tysubst
        val sub = inst.subst
        // Flexible keys are lemma program variables; static keys are logical variables of the
        // lemma, which are adjusted separately below.
        val (flexsub, statsub) = sub.partition(_._1.flexiblep)
        // Separates the substitutions for the lemma's reference and output parameters from those
        // for its other flexible variables.
        val (refoutsub, flexrestsub) = flexsub.partition(x => lem_refout.contains(x._1))
        // Every reference or output parameter of the lemma must have a substitution.
        val missingrefoutsubstvars = detdifference(lem_refout, refoutsub.keySet.toList)
        if(missingrefoutsubstvars.nonEmpty) throw Typeerror("Internal error: No substitution for reference/output parameters " + missingrefoutsubstvars.mkString(", "))
        // Compares by position: lemma parameter i must map to goal argument i, e.g. lemma
        // parameters (x; y) against goal arguments (a; b) require x to map to a and y to b.
        val illegalrefoutsubstvars = lem_refout.zip(phi_refout).filter(x => refoutsub(x._1) != x._2)
        if(illegalrefoutsubstvars.nonEmpty) throw Typeerror("Internal error: Reference/output parameters of lemma are not substituted with the ones of the goal: " + illegalrefoutsubstvars.map(_._1).mkString(", "))
        // The lemma's other frame variables are looked up in flexsub; Map.apply throws if one of
        // them has no substitution.
        val restlemvl_instvars = detdifference(lem_vl, lem_refout).map(flexsub)
        // Each remaining frame variable must be instantiated with a flexible variable, not with a
        // compound term or a static variable.
        val illegalrestsubstvars = restlemvl_instvars.filterNot(x => x.xovp && x.asInstanceOf[Xov].flexiblep)
        if(illegalrestsubstvars.nonEmpty) throw Typeerror("Internal error: frame variables of lemma are not substituted with variables" + illegalrestsubstvars.mkString(", "))
        // The static substitutions need to be adjusted...
        val adjstatsub = statsub.map(xt => (xt._1, xt._2.repl(seq_flexvars, seq_newstatvars, true)))
        val adjsub = flexsub ++ adjstatsub
        // Each lemma formula below is instantiated with the same adjusted substitution and type
        // substitution.
        val inst_lem_pres0 = lem_pres.map(_.inst_expr(adjsub, tysub, true, false))
        val inst_lem_valps = lem_apl.avalueparamsAsExprs.map(_.inst_expr(adjsub, tysub, true, false))
        // Only the value parameters are instantiated; the reference and output parameters stay as
        // in the lemma, already checked against the goal above.
        val inst_lem_apl = Apl(inst_lem_valps, lem_apl.avarparams, lem_apl.aoutparams)
        val inst_lem_call = Call(lem_call.proc, inst_lem_apl)
        // Adds an equation for each value parameter whose instantiated lemma term differs from the
        // goal argument at the same position; equal pairs add nothing. For example, lemma term n +
        // 1 against goal argument m adds n + 1 = m.
        val additional_pres = FlatMap2((x:Expr,y:Expr) => if(x != y) List(Eq(x, y)) else Nil, inst_lem_valps, phi_apl.avalueparamsAsExprs)
        // Each goal call argument must be defined, expressed by its delta formula.
        val defined_pres = phi_apl.allparamsAsExprs.map(_.delta)
        // The precondition is ordered definedness first, then argument equations, then the lemma's
        // own preconditions.
        val inst_lem_pres = defined_pres:::additional_pres:::inst_lem_pres0
        val inst_lem_pre = mk_t_f_conjunction(inst_lem_pres)
        // Keeps only unprimed predicate-logic conjuncts of the instantiated postcondition and
        // drops trivial equations t = t.
        val inst_lem_posts_pl = lem_post.inst_expr(adjsub, tysub, true, false).split_conjunction.
                filter(x => x.unprimedplfmap && (!x.eqp || x.term1!=x.term2))
        val inst_lem_post = mk_conjunction(inst_lem_posts_pl)
        // Variables of the lemma that have been instantiated.
        val inst_lem_vl = phi_refout.map(_.top_fctvar):::el2xl(restlemvl_instvars)
        val inst_lem_inv = lem_inv.inst_expr(adjsub, tysub, true, false)
        val inst_lem_optrun = lem_optrun.map(_.inst_expr(adjsub, tysub, true, false))
        val inst_lem_rely0 = lem_rely.inst_expr(adjsub, tysub, true, false)
        // Goal frame variables that the call does not assign; the guarantee gets v' = v for each
        // of them.
        val unchanged_call = detdifference_eq(phi.vl, phi_call.asgv)
        val unchanged_call_static = get_new_static_vars_if_needed(unchanged_call, phi.allvars, phi.allvars, devinfo)
        val unchanged_call_eqs = unchanged_call.zip(unchanged_call_static).map(vs => Eq(vs._1, vs._2))
        val unchanged_call_primeeqs = unchanged_call.map(variable => Eq(Prime(variable), variable))
        val inst_lem_guar0 = mk_t_f_conjunction(lem_guar.inst_expr(adjsub, tysub, true, false)::unchanged_call_primeeqs)
        // Only operation-specific exception specifications are instantiated here; a default
        // specification is re-attached below.
        val inst_lem_excs = lem_excs.flatMap({
          case OpExceptionSpecification(op, fma) => Some((op, fma.inst_expr(adjsub, tysub, true, false)))
          case _ => None
        })

        // relys or guars for specifications accessible through variables introduced by ref/out parameters.
        val (flexaccforms, flexaccformvs) =
        (phi_refout.flatMap (x => { val rvars = remove (x.top_fctvar, x.free.filter (_.flexiblep) );
        if (rvars.nonEmpty) List((x, rvars)) else Nil }) ).unzip

        val accessformrestvars = flexaccformvs.flatten.distinct
        val (inst_lem_rely, inst_lem_guar) =
          // Without such variables the instantiated rely and guarantee are used unchanged.
          if(accessformrestvars.isEmpty) {
            (inst_lem_rely0, inst_lem_guar0)
          } else {
            // fix all other variables.
            val accessvarsrely = mk_conjunction(accessformrestvars.map(v => Eq(Prime(v), Dprime(v))))
            // only the given variables may be changed for the given accessform
            val addguar = mk_conjunction(flexaccforms.map({case y =>
              // shift_var_term on the primed argument yields a top variable and a term, and the
              // guarantee constrains the primed top variable to that term.
              val (topf, modterm) = y.shift_var_term(y.prime_plfma())
              Eq(Prime(topf), modterm)
            }))
            ( Con(inst_lem_rely0, accessvarsrely),
              Con(inst_lem_guar0, addguar) )
          }

        val inst_lem_invp = inst_lem_inv.prime_plfma()
        val inst_lem_invd = inst_lem_inv.dprime_plfma()

        // The full guarantee adds that a program step keeps the invariant (inv implies inv'); the
        // full rely adds the same for an environment step (inv' implies inv'').
        val inst_lem_fullguar = mk_t_f_con(inst_lem_guar, mk_t_f_imp(inst_lem_inv, inst_lem_invp))
        val inst_lem_fullrely = mk_t_f_con(inst_lem_rely, mk_t_f_imp(inst_lem_invp, inst_lem_invd))

        // Splits the Forall's boolean expression into its definedness formula and a list of
        // (operation, condition) pairs, which later yield one throw premise each.
        val (forallbxp_delta, forallbxp_epslist) = forallbxp.deltaEpsilon
        // With definedness checking on, the expression is strengthened by its definedness formula.
        val full_forallbxp = if(GlobalOptions.tlwithdefinedness) mk_t_f_con(forallbxp_delta, forallbxp) else forallbxp

        val iexcs0 = inst_lem_excs.map({case (op, fma) => OpExceptionSpecification(op, fma)})
        // lem_excs must be non-empty because last is taken; a trailing default exception
        // specification is carried over to the instantiated lemma.
        val iexcs:List[ExceptionSpecification] = lem_excs.last match {
          case x:DefaultExceptionSpecification => iexcs0 :+ x
          case _ => iexcs0
        }

        // A lemma with a run formula becomes a diamond, and one without becomes a box.
        val inst_lem_phi:RGFma =
            if(inst_lem_optrun.isDefined) Rgdia0(inst_lem_vl, inst_lem_rely, inst_lem_guar, inst_lem_inv,
              inst_lem_optrun.get, inst_lem_call, inst_lem_post, iexcs)
            else Rgbox0(inst_lem_vl, inst_lem_rely, inst_lem_guar, inst_lem_inv, inst_lem_call, inst_lem_post, iexcs)

        val inst_lem_allvars = inst_lem_phi.allvars
        val (inst_lem_flexvars, inst_lem_staticvars) = inst_lem_allvars.partition(_.flexiblep)
        // Compute new name for each local variable.
        val (inst_lem_forallvl, inst_lem_vars) = inst_lem_flexvars.partition(forallvl.contains)
        // Each variable group gets two static copies (index 0 and 1), and each later list avoids
        // all earlier ones so every copy is distinct from every other.
        val inst_lem_vars0 = new_static_xov_list(inst_lem_vars, specvars, inst_lem_staticvars)
        val inst_lem_vars1 = new_static_xov_list(inst_lem_vars, specvars, inst_lem_staticvars:::inst_lem_vars0)
        val inst_lem_forallvl0 = new_static_xov_list(inst_lem_forallvl, specvars, inst_lem_staticvars:::inst_lem_vars0:::inst_lem_vars1)
        val inst_lem_forallvl1 = new_static_xov_list(inst_lem_forallvl, specvars, inst_lem_staticvars:::inst_lem_vars0:::inst_lem_vars1:::inst_lem_forallvl0)

        // Under the assumption that the call never changes its unassigned frame variables, the
        // goal must establish the lemma invariant and, for every Forall value satisfying the
        // expression, the instantiated precondition.
        val prem2_lemma_pre_inv = Seq(gamma,
          mk_t_f_imp(Alw(mk_conjunction(unchanged_call_primeeqs)),
            mk_t_f_con(inst_lem_inv, mk_t_f_all(inst_lem_forallvl, mk_t_f_imp(full_forallbxp, inst_lem_pre)))) :: delta)

        // lemma progress refinement: G && I |= guar[primed(vars) \ vars0 ,vars1]
        val gr_guar_mapping= (Blocked, GlobalSig.false_op) :: (inst_lem_forallvl.zip(inst_lem_forallvl0) ++ make_prime_mapping(inst_lem_forallvl, inst_lem_forallvl0) ++
          inst_lem_vars.zip(inst_lem_vars0) ++ make_prime_mapping(inst_lem_vars, inst_lem_vars1))
        val gr_lem_fullguar = inst_lem_fullguar.mapping_apply_expr(gr_guar_mapping)
        val gr_lem_inv = inst_lem_inv.mapping_apply_expr(gr_guar_mapping)

        // lemma progress refinement: rely[primed(vars0)\vars, primed(vars1)\dprimed(vars)] |= primed(rely)[forallvl1 \ forallvl0, primed(forallvl1)\primed(forallvl0),dprimed(forallvl1)\dprimed(forallvl0)]]
        val gr_rely_mapping = make_prime_mapping(inst_lem_vars, inst_lem_vars0) ++ make_dprime_mapping(inst_lem_vars, inst_lem_vars1) ++
          inst_lem_forallvl.zip(inst_lem_forallvl1) ++ make_prime_mapping(inst_lem_forallvl, inst_lem_forallvl1) ++ make_dprime_mapping(inst_lem_forallvl, inst_lem_forallvl1)
        val gr_lem_fullrely = inst_lem_fullrely.mapping_apply_expr(gr_rely_mapping)

        // the second order variables need to change for progress to hold
        val gr_forallvars_eqs = inst_lem_forallvl0.zip(inst_lem_forallvl1).map(vs => Neg(Eq(vs._1, vs._2)))
        // Evaluates the boolean expression for the other instance at forallvl1 in state vars0.
        val gr_forallbxp_mapping = inst_lem_forallvl.zip(inst_lem_forallvl1) ++ inst_lem_vars.zip(inst_lem_vars0)
        val gr_forallbxp = full_forallbxp.mapping_apply_expr(gr_forallbxp_mapping)

        // Non-interference: a guarantee step of the instance at forallvl0 must satisfy the rely of
        // every other instance at forallvl1 that meets the expression.
        val prem2_g_r =
          Seq(Nil, List(mk_t_f_imp(mk_t_f_con(gr_lem_inv, gr_lem_fullguar),
                mk_t_f_all(inst_lem_forallvl1, mk_t_f_imp(mk_t_f_conjunction(gr_forallbxp::gr_forallvars_eqs), gr_lem_fullrely)))))

        // The guarantee must be reflexive and the rely transitive, each under the lemma invariant,
        // as stated by the generated predicate-logic obligations.
        val prem2_g_refl = PredLogicPOs.predicateReflexivePO(lem_guar, List(lem_inv), specvars)

        val prem2_r_trans = PredLogicPOs.predicateTransitivePO(lem_rely, List(lem_inv), specvars)

        //lemma rely-po: inst_lem_inv /\ inst_lem_rely && inv.prime(new vars)/rely.prime(new vars)[new vars <- old vars] /\ rely |= inv /\ rely[dprimed(vars) <- primed(vars)]
        val rpo_rely_mapping = make_prime_mapping(inst_lem_vars, inst_lem_vars0) ++ make_dprime_mapping(inst_lem_vars, inst_lem_vars1) ++
          inst_lem_forallvl.zip(inst_lem_forallvl0) ++ make_prime_mapping(inst_lem_forallvl, inst_lem_forallvl0) ++ make_dprime_mapping(inst_lem_forallvl, inst_lem_forallvl0)
        val rpo_lem_rely =
          mk_t_f_con(lem_inv.prime_plfma().mapping_apply_expr(rpo_rely_mapping), inst_lem_fullrely.mapping_apply_expr(rpo_rely_mapping))
        val rpo_post_mapping = inst_lem_forallvl.zip(inst_lem_forallvl0) ++ inst_lem_vars.zip(inst_lem_vars0)
        val rpo_lem_post = lem_post.mapping_apply_expr(rpo_post_mapping)
        val rpo_post_mapping0 = inst_lem_forallvl.zip(inst_lem_forallvl0) ++ inst_lem_vars.zip(inst_lem_vars1)
        val rpo_lem_post0 = lem_post.mapping_apply_expr(rpo_post_mapping0)
        // Stability of the postcondition: the postcondition in state vars0 plus one rely step must
        // give the postcondition in state vars1.
        val prem2_rely_po = Seq(Nil, List(mk_t_f_imp(mk_t_f_con(rpo_lem_rely, rpo_lem_post), rpo_lem_post0)))

        //lemma rely-pres: inst_lem_inv /\ inst_lem_rely && inv.prime(new vars)/rely.prime(new vars)[new vars <- old vars] /\ rely |= inv /\ rely[dprimed(vars) <- primed(vars)]
        val rpr_rely_mapping = make_prime_mapping(inst_lem_vars, inst_lem_vars0) ++ make_dprime_mapping(inst_lem_vars, inst_lem_vars1) ++
          inst_lem_forallvl.zip(inst_lem_forallvl0) ++ make_prime_mapping(inst_lem_forallvl, inst_lem_forallvl0) ++ make_dprime_mapping(inst_lem_forallvl, inst_lem_forallvl0)
        val rpr_lem_rely =
          mk_t_f_con(lem_inv.prime_plfma().mapping_apply_expr(rpr_rely_mapping), inst_lem_fullrely.mapping_apply_expr(rpr_rely_mapping))
        val rpr_pres_mapping = inst_lem_forallvl.zip(inst_lem_forallvl0) ++ inst_lem_vars.zip(inst_lem_vars0)
        // Same stability check as for the postcondition, applied to the instantiated precondition.
        val rpr_lem_pres = inst_lem_pre.mapping_apply_expr(rpr_pres_mapping)
        val rpr_pres_mapping0 = inst_lem_forallvl.zip(inst_lem_forallvl0) ++ inst_lem_vars.zip(inst_lem_vars1)
        val rpr_lem_pres0 = inst_lem_pre.mapping_apply_expr(rpr_pres_mapping0)
        val prem2_rely_pr = Seq(Nil, List(mk_t_f_imp(mk_t_f_con(rpr_lem_rely, rpr_lem_pres), rpr_lem_pres0)))

          // proof obligations of goal seq
        val phi_inv = phi.inv

        val lem_invp = lem_inv.prime_plfma()
        val lem_invd = lem_inv.dprime_plfma()

        // handle always assumptions in the sequent
        val alwaysfmas = gamma.filterType[Alw].map(_.fma).flatMap(_.split_conjunction)
        // A rely formula has primed and double-primed variables but no unprimed ones, e.g. x'' <=
        // x'.
        def isRely(fma:Expr): Boolean = fma.plfmap() && fma.unprimedvars==Nil && fma.primedvars!=Nil && fma.dprimedvars!=Nil
        // A guarantee formula has unprimed and primed variables but no double-primed ones, e.g. x'
        // >= x.
        def isGuar(fma: Expr): Boolean = fma.plfmap() && fma.unprimedvars != Nil && fma.primedvars != Nil && fma.dprimedvars == Nil
        // An invariant formula has only unprimed variables, e.g. x > 0; a formula mixing unprimed
        // and double-primed variables fits none of the three classes.
        def isInv(fma: Expr): Boolean = fma.plfmap() && fma.unprimedvars != Nil && fma.primedvars == Nil && fma.dprimedvars == Nil
        val always_rely0 = alwaysfmas.filter(isRely)
        // Rely formulas guarded by "not last step" are accepted as well, taking the rely part.
        val always_rely1 = alwaysfmas.collect({ case Imp(Neg(Laststep), fma) if isRely(fma) => fma })
        val always_guar = alwaysfmas.filter(isGuar)
        val always_inv = alwaysfmas.filter(isInv)
        // Yields the goal's rely without its unprimed part together with its countdown variables,
        // which must not increase.
        val (phi_rely_nounprimed, countdownvs) = phi.fullrely_nounprimed_t_f
        // Variables the antecedent fixes against the environment give v'' = v' for each.
        val unchanged = unchangedEnv(gamma).map(variable => Eq(Dprime(variable), Prime(variable)))
        // Always-invariants from the antecedent survive environment steps: their primed form
        // implies their double-primed form.
        val alwaysInvRelyStep = mk_t_f_imp(mk_t_f_conjunction(always_inv).prime_plfma, mk_t_f_conjunction(always_inv).dprime_plfma)
        // distinct drops conjuncts that occur more than once before they are joined.
        val phi_fullrely = mk_t_f_conjunction((phi.fullrely_t_f :: alwaysInvRelyStep :: (always_rely0 ++ always_rely1 ++ unchanged)).distinct)
        val phi_fullrely_nounprime = mk_t_f_conjunction((phi_rely_nounprimed :: (always_rely0 ++ always_rely1 ++ unchanged)).distinct)
        val phi_fullguar = mk_t_f_conjunction(phi.fullguar_t_f::always_guar ++ unchanged_call_primeeqs)

        // Maps each lemma program variable to its primed form, so the Forall expression is read in
        // the state after a step.
        val forall_mapping = inst_lem_vars.zip(inst_lem_vars.map(mkprime))
        // Maps the primed and double-primed Forall variables to the unprimed ones, so the Forall
        // variables count as constant.
        val rely_mapping = make_prime_mapping(forallvl, forallvl) ++ make_dprime_mapping(forallvl, forallvl)

        // goal guarantee: guar(snd-order vars & vars \ primed(V_lem)) && fullforallbxp |= guar(primed(X) \ X because primed(lem_guar(vars\V_Call, V_Call \ vars)[vars\fresh-in-phi]))
        val forallbxp_rely = full_forallbxp.mapping_apply_expr(forall_mapping)
        val bfullrely_subst = phi_fullrely.mapping_apply_expr(rely_mapping)
        val subst_lem_fullrely_subst = inst_lem_fullrely.mapping_apply_expr(rely_mapping)
        // The goal's full rely, with the goal invariant, lemma invariant and Forall expression in
        // the stepped state, must imply the lemma's full rely; the goal formulas are restricted to
        // the post-step part.
        val prem3_grely = static_seq(
            Seq(gamma.map(restrict_phi_postfixstep(_, true)),
                mk_t_f_imp(mk_t_f_conjunction(List(phi_inv.prime_plfma(), bfullrely_subst, lem_invp, lem_invd, forallbxp_rely)), subst_lem_fullrely_subst) :: delta.map(restrict_phi_postfixstep(_, false))), false)

        // A lemma guarantee step under its invariant and the Forall expression must satisfy the
        // goal's full guarantee.
        val prem3_gguar = static_seq(
            Seq(gamma.map(restrict_phi_postfixstep(_, true)),
              mk_t_f_imp(mk_t_f_conjunction(List(lem_inv,inst_lem_fullguar,full_forallbxp)), phi_fullguar) :: delta.map(restrict_phi_postfixstep(_, false))), false)

        // goal invariant kept: inv /\ inv(primed(new vars) \ primed(vars)) /\ guar(snd-order vars & vars \ primed(V_lem)) |= inv(new vars)
        val prem3_ginv = Seq(gamma, mk_t_f_imp(mk_t_f_con(Alw(mk_conjunction(unchanged_call_primeeqs)), lem_inv), phi_inv) :: delta)

        // Combines the goal rely and the lemma guarantee into one reflexive-transitive relation
        // that covers any interleaving of their steps.
        val transRG0 = RGLemma.strongest_reflexive_transitive_union(phi_fullrely_nounprime, inst_lem_fullguar)

        // Countdown variables may not increase (x' <= x) whenever the combined relation
        // is used.
        val transRG = if(countdownvs.nonEmpty)
          // Countdown variables are natural numbers that may only stay or shrink, so x' <= x is
          // added for each.
          mkcon(mk_conjunction(countdownvs.map(x => Ap(GlobalSig.nat_lesseq_op, List(Prime(x), x)))), transRG0)
        else transRG0

        // Primed flexible variables map to their unprimed form and unprimed ones to their static
        // copies, so the relation links the saved old state to the current state.
        val post_mapping_ext = seq_flexvars.map(x => (Prime(x), x)) ::: post_mapping1
        val transitiveRG = transRG.mapping_apply_expr(post_mapping_ext)
        // 0 stands for no induction hypothesis in the goal.
        val indhyppos = if (goalinfo.indhypp) seq.get_indhyppos(goalinfo) else 0

        val inst_lem_pres_pl = inst_lem_pres.filter(_.unprimedplfmap)
        // Unprimed preconditions are moved into the old state through the static copies.
        val inst_lem_pre_oldstate = mk_conjunction(inst_lem_pres_pl).mapping_apply_expr(post_mapping1)
        // The continuation may assume, for every Forall value meeting the expression, the
        // old-state precondition, the lemma invariant, the postconditions and the combined
        // relation, together with the goal invariant.
        val new_pre = mk_t_f_con(mk_t_f_all(forallvl, mk_t_f_imp(full_forallbxp, mk_t_f_conjunction(inst_lem_pre_oldstate::inst_lem_inv::(inst_lem_posts_pl :+ transitiveRG)))),
          phi_inv)

        val prem3_gpost = {
          // The formula after the call must hold at the last step, which with definedness checking
          // must also not end in an exception.
          val post_final_fma = Imp(if (GlobalOptions.tlwithdefinedness) Con(Laststep, Neg(LastExc(None))) else Laststep, phi.fma)
          // Drops the leading Forall statement; if that replacement fails, the final-step formula
          // takes its place.
          val newrgfma = orl(phi.repl_leading_stm_phi(None, true), post_final_fma)
          val new_phi = mk_t_f_imp(new_pre, newrgfma)
          // Rebuilds the goal with the new formula at succedent position 1 and restricts the other
          // formulas using the flexible-to-static mapping.
          CompoundSplit.restrict_sucpos_seq(1, new_phi, seq, indhyppos, restrict_phi_postfix_gen(Some((seq_flexvars, seq_newstatvars))))
        }

        val phi_optrun = if (phi.rgdiap) Some(phi.run) else None
        // For a diamond goal, the run condition, invariant and Forall expression must give some
        // Forall value whose lemma run holds; a lemma without a run formula contributes true.
        val prem3_grun = phi_optrun.map(phi_run =>
          Seq(Nil, List(mk_t_f_imp(mk_t_f_conjunction(List(phi_run,phi_inv,full_forallbxp)), mk_t_f_ex(forallvl, mk_t_f_imp(full_forallbxp,lem_optrun.getOrElse(GlobalSig.true_op)))))))

        // goal exhaustiveness: inv /\ fullbox /\ pre /\ bigand_i excs_i[vars <- fresh-in-phi] |= bigor_i excs_goal_i[new vars \ vars],
        // where pre also includes equalities of call variables not in one of the lemma instantiations (refout)
        // and for each lemmaguarantee progress:
        // inv /\ fullbox /\ pre /\ bigand_i excs_i[vars <- fresh-in-phi] |= excs_guar[new vars \ vars],
        // and each exception separately:
        // inv /\ fullbox /\ pre /\ excs_guar[vars <- fresh-in-phi] |= excs_goal[new vars \ vars]
        val prems4_epsprems = if (GlobalOptions.tlwithdefinedness) forallbxp_epslist.map(opeps =>
                              Seq(gamma.map(restrict_phi_postfixstep(_, true)),
                               mk_t_f_imp(opeps._2, phi.repl_leading_stm_phi(Some(Throw0(opeps._1, forallType)), true)) :: delta.map(restrict_phi_postfixstep(_, false))))
                         else Nil
        // With definedness checking, each operation exception of the lemma yields a premise that
        // new_pre leads to the goal with a throw of that operation.
        val prems5_especprems = if (GlobalOptions.tlwithdefinedness) {
          val new_phis5 = inst_lem_excs.map({ case (op, fma) => mk_t_f_imp(new_pre, phi.repl_leading_stm_phi(Some(Throw0(op, forallType)), false)) })
          new_phis5.map(prem => CompoundSplit.restrict_sucpos_seq(1, prem, seq, indhyppos, restrict_phi_postfix_gen(Some((seq_flexvars, seq_newstatvars)))))
        } else Nil

        // A lemma from a specification instance keeps the lemma sequent, the substitution and the
        // names; a local lemma only needs its name.
        val lemma_gtypeinfo = specinstopt match {
          case Some((specname, instname)) => new Pllemmagoaltypeinfo(orig_lemma, inst.to_substlist, specname, instname, lemmaname)
          case None => new Lemmagoaltypeinfo(lemmaname)
        }
        val lemma_ginfo = Goalinfo.default_goalinfo.setGoaltypeinfo(lemma_gtypeinfo)
        // Goal info for the premises that have no antecedent: no antecedent infos, a single
        // default succedent info and no induction hypotheses.
        val relguarginfo = goalinfo.setAntfmainfos(Nil).setSucfmainfos(List(Fmainfo.default_fmainfo(false))).setIndhypinfos(Nil)
        // Premise order: lemma, pre/invariant, non-interference, reflexivity, transitivity,
        // postcondition stability, precondition stability, goal rely, goal guarantee, goal
        // invariant, the diamond-only run premise, continuation, then the definedness and
        // exception premises.
        val allprems = orig_lemma :: prem2_lemma_pre_inv :: prem2_g_r :: prem2_g_refl :: prem2_r_trans :: prem2_rely_po :: prem2_rely_pr :: prem3_grely :: prem3_gguar :: prem3_ginv :: prem3_grun.toList ::: prem3_gpost :: prems4_epsprems ::: prems5_especprems
        // The diamond list has 12 entries and the box list 11, matching the premises up to the
        // continuation; entry 11 for a diamond, or entry 10 for a box, belongs to the
        // continuation.
        val allginfos_dia = List(lemma_ginfo, goalinfo.setFromrule(1),  relguarginfo.setFromrule(2), relguarginfo.setFromrule(3), relguarginfo.setFromrule(4), relguarginfo.setFromrule(5), relguarginfo.setFromrule(6), goalinfo.setFromrule(7), goalinfo.setFromrule(8), goalinfo.setFromrule(9), relguarginfo.setFromrule(10), goalinfo.setFromrule(11))
        val allginfos_box = List(lemma_ginfo, goalinfo.setFromrule(1),  relguarginfo.setFromrule(2), relguarginfo.setFromrule(3), relguarginfo.setFromrule(4), relguarginfo.setFromrule(5), relguarginfo.setFromrule(6), goalinfo.setFromrule(7), goalinfo.setFromrule(8), goalinfo.setFromrule(9), goalinfo.setFromrule(10))
        // Numbering of the remaining premises starts right after the fixed ones; for a diamond
        // with two definedness premises, they get 12 and 13 and the exception premises start at
        // 14.
        val prems4_fromrule_init = if(phi.rgdiap) allginfos_dia.size else allginfos_box.size
        val allginfos_prems4 = prems4_epsprems.zipWithIndex.map(seqidx => goalinfo.setFromrule(prems4_fromrule_init + seqidx._2))
        val allginfos_prems5 = prems5_especprems.zipWithIndex.map(seqidx => goalinfo.setFromrule(prems4_fromrule_init + allginfos_prems4.size + seqidx._2))
        val allginfos = (if(phi.rgdiap) allginfos_dia else allginfos_box):::allginfos_prems4:::allginfos_prems5

        // The tree's conclusion is the rotated sequent, so its premises refer to the goal formula
        // at succedent position 1.
        val tree = mkvtree(seq, allprems, new Text("tl forall lemma"))
        // Returns the rule argument it was given, so replaying the rule reuses the same lemma and
        // instantiation.
        Ruleresult("tl forall lemma", tree, Refineredtype, rulearg, Newinfosrestarg(allginfos), Oktestres)
      }
    }
  }

  /**
   * Same premises as tl_forall_lemma_rule_arg, but the lemma is chosen here and the substitution
   * comes from AtomicLemma.get_call_lemma_subst; the result records both in a new Rewritearg.
   */
  def tl_forall_lemma_rule_arg_old(check_unique_lemma: Boolean)(seq0: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult = {
    val csig = devinfo.get_unitinfo.unitinfocursig
    val specvars = csig.xovlist
    def static_seq(seq: Seq, removetrivial: Boolean = true): Seq = MakeStaticSeq.static_seq_specvars_step(seq, specvars, removetrivial)
    // A Rewritearg supplies a preselected lemma and substitution; a position argument leaves the
    // lemma open.
    val (position, preselected_lemma, given_subst) = rulearg match {
      case Fmaposarg(position) => (position, None, None)
      case Rewritearg(specinstopt, lemmaname, _, subst, _, (List(List(1, 0, pos)), _)) =>
        (Fmapos(Rightloc, pos), Some((specinstopt, lemmaname)), Some(subst.to_substlist))
      // Any other argument falls back to the first succedent formula with no preselection.
      case _ => (Fmapos(Rightloc, 1), None, None)
    }
    // Rotate progfma in succedent in first position.
    val seq = ListFct.rotate_rule(List(position), seq0).prem(1)
    val Seq(gamma, phi :: delta) = seq
    val Forall(forallvl, forallbxp, phi_call: Call, orgf) :: stmts = phi.prog.flatten_comp
    val forallType = GlobalSig.unit_type
    val phi_vl = phi.vl
    val phi_excs = phi.exceptions
    // Candidate lemmas for the goal call, each with its optional spec/instance pair.
    val lemmas = getRgLemmaForCall(phi_call, devinfo, phi.rgdiap)
    val (lemmainfo, specinst) = preselected_lemma match {
      case Some((specinst, lemmaname)) =>
        // A preselected lemma must be among the candidates with the same name and spec/instance
        // pair, otherwise the rule fails.
        lemmas.find({ case (lemmainfo, lemspecinst) => lemspecinst == specinst && lemmainfo.lemmaname == lemmaname }).getOrElse(fail)
      case None =>
        lemmas match {
          // A single candidate is taken without asking; with several, unique mode fails and
          // otherwise the user picks one.
          case List(singlelemma) => singlelemma
          case lemmas =>
            if (check_unique_lemma) fail
            OutputFunctions.print_buttonlist_2("Which lemma should be applied?", "The following lemmas are available:",
              lemmas.map(lemma => (
                Prettyprint.xformat("~A:\n~A", lemma._1.lemmaname, lemma._1.lemmagoal.goalseq),
                lemma))
            )
        }
    }
    // The lemma must have exactly one succedent formula.
    val orig_lemma@Seq(orig_lem_pres0, List(orig_lem_phi0)) = lemmainfo.lemmagoal.goalseq
    val (orig_lem_pres, orig_lem_phi) = dl_to_rg_lemma(orig_lem_pres0, orig_lem_phi0, seq, specvars)
    val orig_liftedlemma = Seq(orig_lem_pres, List(orig_lem_phi))
    // As in the main rule, the stable identifier phi_call.proc makes the pattern check that the
    // lemma calls the same procedure.
    val Rgfma(orig_lem_vl, orig_lem_rely, orig_lem_guar, orig_lem_inv, orig_lem_optrun, orig_lem_call@Call(phi_call.proc, orig_lem_apl), orig_lem_post, orig_lem_especs) = orig_lem_phi
    val allow_user_input = !check_unique_lemma
    // Returns the full substitution, its basic part and its equation part, plus extra
    // preconditions; user input is allowed only outside unique mode.
    val ((subst, subst_basic, subst_eqs), additional_pre) =
      AtomicLemma.get_call_lemma_subst(seq, phi_vl, forallvl, phi_call, orig_lem_vl, orig_lem_apl, orig_lem_pres,
        orig_liftedlemma, lemmainfo.lemmaname, goalinfo, devinfo, given_subst, "Apply forall lemma", allow_user_input)

    // maps primed and double primed forall variables back to the unprimed ones
    val unprime_forallvl_mapping = forallvl.map(mkprime).zip(forallvl) ::: forallvl.map(mkdprime).zip(forallvl)
    // For each substituted term, its primed and double-primed forms map to the versions with the
    // Forall variables unprimed, and unchanged forms add no entry; Laststep and Blocked map to
    // themselves.
    val mapping_forallvlunprimed: List[(Expr, Expr)] = (Laststep, Laststep) :: (Blocked, Blocked) :: subst.sutermlist.flatMap(suterm => {
      val suterm_p = suterm.prime_plfma()
      val suterm_p_fu = suterm_p.mapping_apply_expr(unprime_forallvl_mapping)
      val suterm_dp = suterm.dprime_plfma()
      val suterm_dp_fu = suterm_dp.mapping_apply_expr(unprime_forallvl_mapping)
      (if (suterm_p_fu == suterm_p) Nil else List((suterm_p, suterm_p_fu))) :::
        (if (suterm_dp_fu == suterm_dp) Nil else List((suterm_dp, suterm_dp_fu)))
    })
    // Every variable assigned by the lemma's call must be in the lemma's variable list.
    val asgButNotinVl = detdifference_eq(orig_lem_call.asgv, orig_lem_vl)
    if (asgButNotinVl.nonEmpty)
      throw Usererror(Prettyprint.xformat("call of the lemma assigns variables ~A, but those are not in the variable list", asgButNotinVl))

    // Instantiates with the substitution and then keeps the Forall variables unprimed inside the
    // primed terms.
    def substitute(e: Expr): Expr = e.subst(subst.suvarlist, subst.sutermlist, true, false).mapping_apply_expr(mapping_forallvlunprimed)
    def mapToCallvl(elem: Expr): Expr = phi_vl.find(_ == elem.top_fctvar).getOrElse(elem)

    val inst_lem_vl = orig_lem_vl.map(substitute(_)).map(mapToCallvl)
    // Goal frame variables not covered by the instantiated lemma get static copies and must stay
    // unchanged in the guarantee.
    val phi_vlrest = detdifference_eq(phi_vl, inst_lem_vl)
    val phi_vlrest_static = get_new_static_vars_if_needed(phi_vlrest, phi.allvars, phi.allvars, devinfo)
    val phi_vlrest_eqs = phi_vlrest.zip(phi_vlrest_static).map(vs => Eq(vs._1, vs._2))
    val phi_vlrest_guar_unchanged_eqs = phi_vlrest.map(v => Eq(v, mkprime(v)))
    val inst_lem_pres = mk_t_f_conjunction(orig_lem_pres.map(substitute) ::: additional_pre)
    val inst_lem_rely = substitute(orig_lem_rely)
    val inst_lem_guar = mk_t_f_conjunction(substitute(orig_lem_guar) :: phi_vlrest_guar_unchanged_eqs)
    val inst_lem_inv = substitute(orig_lem_inv)
    val inst_lem_optrun = orig_lem_optrun.map(substitute)
    val inst_lem_post = substitute(orig_lem_post)
    val unchanged_call = detdifference_eq(phi.vl, phi_call.asgv)
    val unchanged_call_primeeqs = unchanged_call.map(variable => Eq(Prime(variable), variable))
    val inst_lem_varp = orig_lem_call.apl.avarparams.map(substitute)
    val inst_lem_outp = orig_lem_call.apl.aoutparams.map(substitute)
    val inst_lem_ioparms = inst_lem_varp ++ inst_lem_outp
    val inst_lem_fullguar = mk_t_f_conjunction(substitute(orig_lem_phi.fullguar_t_f) :: unchanged_call_primeeqs)
    val inst_lem_fullrely = substitute(orig_lem_phi.fullrely_t_f)
    // The substituted reference and output parameters must occur in the goal's variable list.
    val missing = detdifference(inst_lem_ioparms.map(mapToCallvl), phi_vl)
    if (missing.nonEmpty)
      throw Usererror(Prettyprint.xformat("variable list of sequence is missing the (substituted) variables ~A of the lemma", missing))
    // The goal call must not assign any Forall variable.
    val illegalForallvl = detintersection_eq(forallvl, phi_call.asgv)
    if (illegalForallvl.nonEmpty)
      throw Usererror(Prettyprint.xformat("substituted assigned variables of lemma contain variables ~A which are also forall variables", illegalForallvl))

    val (forallbxp_delta, forallbxp_epslist) = forallbxp.deltaEpsilon
    val full_forallbxp = if (GlobalOptions.tlwithdefinedness) mk_t_f_con(forallbxp_delta, forallbxp) else forallbxp

    val (inst_lem_flexvars, inst_lem_staticvars) =
      // Collects every variable of the substituted lemma formula, without duplicates, and splits
      // it into flexible and static ones.
      distinct_eq(orig_lem_phi.allvars.map(substitute(_)).flatMap(_.vars)).partition(_.flexiblep)
    // Compute new name for each local variable.
    val (inst_lem_forallvl, inst_lem_vars) = inst_lem_flexvars.partition(forallvl.contains)
    val inst_lem_vars0 = new_static_xov_list(inst_lem_vars, specvars, inst_lem_staticvars)
    val inst_lem_vars1 = new_static_xov_list(inst_lem_vars, specvars, inst_lem_staticvars ::: inst_lem_vars0)
    val inst_lem_forallvl0 = new_static_xov_list(inst_lem_forallvl, specvars, inst_lem_staticvars ::: inst_lem_vars0 ::: inst_lem_vars1)
    val inst_lem_forallvl1 = new_static_xov_list(inst_lem_forallvl, specvars, inst_lem_staticvars ::: inst_lem_vars0 ::: inst_lem_vars1 ::: inst_lem_forallvl0)
    // lemma pre implies invariant: inv /\ lem_pre |= lem_inv
    val prem2_lemma_pre_inv = Seq(gamma, mk_t_f_imp(Alw(mk_conjunction(unchanged_call_primeeqs)),
      mk_t_f_con(inst_lem_inv, mk_t_f_all(inst_lem_forallvl, mk_t_f_imp(full_forallbxp, inst_lem_pres)))) :: delta)
    // lemma progress refinement: G && I |= guar[primed(vars) \ vars0 ,vars1]
    val gr_guar_mapping = (Blocked, GlobalSig.false_op) :: (inst_lem_forallvl.zip(inst_lem_forallvl0) ++ make_prime_mapping(inst_lem_forallvl, inst_lem_forallvl0) ++
      inst_lem_vars.zip(inst_lem_vars0) ++ make_prime_mapping(inst_lem_vars, inst_lem_vars1))
    val gr_lem_guar = inst_lem_fullguar.mapping_apply_expr(gr_guar_mapping)
    val gr_lem_inv = inst_lem_inv.mapping_apply_expr(gr_guar_mapping)
    // lemma progress refinement: rely[primed(vars0)\vars, primed(vars1)\dprimed(vars)] |= primed(rely)[forallvl1 \ forallvl0, primed(forallvl1)\primed(forallvl0),dprimed(forallvl1)\dprimed(forallvl0)]]
    val gr_rely_mapping = make_prime_mapping(inst_lem_vars, inst_lem_vars0) ++ make_dprime_mapping(inst_lem_vars, inst_lem_vars1) ++
      inst_lem_forallvl.zip(inst_lem_forallvl1) ++ make_prime_mapping(inst_lem_forallvl, inst_lem_forallvl1) ++ make_dprime_mapping(inst_lem_forallvl, inst_lem_forallvl1)
    val gr_lem_rely = inst_lem_fullrely.mapping_apply_expr(gr_rely_mapping)
    // the second order variables need to change for progress to hold
    val gr_forallvars_eqs = inst_lem_forallvl0.zip(inst_lem_forallvl1).map(vs => Neg(Eq(vs._1, vs._2)))
    val gr_forallbxp_mapping = inst_lem_forallvl.zip(inst_lem_forallvl1) ++ inst_lem_vars.zip(inst_lem_vars0)
    val gr_forallbxp = full_forallbxp.mapping_apply_expr(gr_forallbxp_mapping)
    val prem2_g_r =
      Seq(Nil, List(mk_t_f_imp(mk_t_f_con(gr_lem_inv, gr_lem_guar),
        mk_t_f_all(inst_lem_forallvl1, mk_t_f_imp(mk_t_f_conjunction(gr_forallbxp :: gr_forallvars_eqs), gr_lem_rely)))))
    // Reflexivity and transitivity are checked on the instantiated guarantee and rely, with the
    // instantiated invariant as assumption.
    val prem2_g_refl = PredLogicPOs.predicateReflexivePO(inst_lem_guar, List(inst_lem_inv), specvars)
    val prem2_r_trans = PredLogicPOs.predicateTransitivePO(inst_lem_rely, List(inst_lem_inv), specvars)
    //lemma rely-po: inst_lem_inv /\ inst_lem_rely && inv.prime(new vars)/rely.prime(new vars)[new vars <- old vars] /\ rely |= inv /\ rely[dprimed(vars) <- primed(vars)]
    val rpo_rely_mapping = make_prime_mapping(inst_lem_vars, inst_lem_vars0) ++ make_dprime_mapping(inst_lem_vars, inst_lem_vars1) ++
      inst_lem_forallvl.zip(inst_lem_forallvl0) ++ make_prime_mapping(inst_lem_forallvl, inst_lem_forallvl0) ++ make_dprime_mapping(inst_lem_forallvl, inst_lem_forallvl0)
    val rpo_lem_rely =
      mk_t_f_con(inst_lem_inv.prime_plfma().mapping_apply_expr(rpo_rely_mapping), inst_lem_fullrely.mapping_apply_expr(rpo_rely_mapping))
    val rpo_post_mapping = inst_lem_forallvl.zip(inst_lem_forallvl0) ++ inst_lem_vars.zip(inst_lem_vars0)
    val rpo_lem_post = inst_lem_post.mapping_apply_expr(rpo_post_mapping)
    val rpo_post_mapping0 = inst_lem_forallvl.zip(inst_lem_forallvl0) ++ inst_lem_vars.zip(inst_lem_vars1)
    val rpo_lem_post0 = inst_lem_post.mapping_apply_expr(rpo_post_mapping0)
    val prem2_rely_po = Seq(Nil, List(mk_t_f_imp(mk_t_f_con(rpo_lem_rely, rpo_lem_post), rpo_lem_post0)))
    //lemma rely-pres: inst_lem_inv /\ inst_lem_rely && inv.prime(new vars)/rely.prime(new vars)[new vars <- old vars] /\ rely |= inv /\ rely[dprimed(vars) <- primed(vars)]
    val rpr_rely_mapping = make_prime_mapping(inst_lem_vars, inst_lem_vars0) ++ make_dprime_mapping(inst_lem_vars, inst_lem_vars1) ++
      inst_lem_forallvl.zip(inst_lem_forallvl0) ++ make_prime_mapping(inst_lem_forallvl, inst_lem_forallvl0) ++ make_dprime_mapping(inst_lem_forallvl, inst_lem_forallvl0)
    val rpr_lem_rely =
      mk_t_f_con(inst_lem_inv.prime_plfma().mapping_apply_expr(rpr_rely_mapping), inst_lem_fullrely.mapping_apply_expr(rpr_rely_mapping))
    val rpr_pres_mapping = inst_lem_forallvl.zip(inst_lem_forallvl0) ++ inst_lem_vars.zip(inst_lem_vars0)
    val rpr_lem_pres = inst_lem_pres.mapping_apply_expr(rpr_pres_mapping)
    val rpr_pres_mapping0 = inst_lem_forallvl.zip(inst_lem_forallvl0) ++ inst_lem_vars.zip(inst_lem_vars1)
    val rpr_lem_pres0 = inst_lem_pres.mapping_apply_expr(rpr_pres_mapping0)
    val prem2_rely_pr = Seq(Nil, List(mk_t_f_imp(mk_t_f_con(rpr_lem_rely, rpr_lem_pres), rpr_lem_pres0)))

    // proof obligations of goal seq
    val phi_inv = phi.inv

    val lem_invp = inst_lem_inv.prime_plfma()
    val lem_invd = inst_lem_inv.dprime_plfma()

    // handle always assumptions in the sequent
    val alwaysfmas = gamma.filterType[Alw].map(_.fma).flatMap(_.split_conjunction)

    def isRely(fma: Expr): Boolean = fma.plfmap() && fma.unprimedvars == Nil && fma.primedvars != Nil && fma.dprimedvars != Nil

    def isGuar(fma: Expr): Boolean = fma.plfmap() && fma.unprimedvars != Nil && fma.primedvars != Nil && fma.dprimedvars == Nil

    def isInv(fma: Expr): Boolean = fma.plfmap() && fma.unprimedvars != Nil && fma.primedvars == Nil && fma.dprimedvars == Nil

    val always_rely0 = alwaysfmas.filter(isRely)
    val always_rely1 = alwaysfmas.collect({ case Imp(Neg(Laststep), fma) if isRely(fma) => fma })
    val always_guar = alwaysfmas.filter(isGuar)
    val always_inv = alwaysfmas.filter(isInv)
    val (phi_rely_nounprimed, countdownvs) = phi.fullrely_nounprimed_t_f
    val unchanged = unchangedEnv(gamma).map(variable => Eq(Dprime(variable), Prime(variable)))
    val alwaysInvRelyStep = mk_t_f_imp(mk_t_f_conjunction(always_inv).prime_plfma, mk_t_f_conjunction(always_inv).dprime_plfma)
    val phi_fullrely = mk_t_f_conjunction((phi.fullrely_t_f :: alwaysInvRelyStep :: (always_rely0 ++ always_rely1 ++ unchanged)).distinct)
    val phi_fullrely_nounprimed = mk_t_f_conjunction((phi_rely_nounprimed :: (always_rely0 ++ always_rely1 ++ unchanged)).distinct)
    val phi_fullguar = mk_t_f_conjunction(phi.fullguar_t_f :: always_guar ++ unchanged_call_primeeqs)

    val forall_mapping = inst_lem_vars.zip(inst_lem_vars.map(mkprime))
    val rely_mapping = make_prime_mapping(forallvl, forallvl) ++ make_dprime_mapping(forallvl, forallvl)

    // goal guarantee: guar(snd-order vars & vars \ primed(V_lem)) && fullforallbxp |= guar(primed(X) \ X because primed(lem_guar(vars\V_Call, V_Call \ vars)[vars\fresh-in-phi]))
    val forallbxp_rely = full_forallbxp.mapping_apply_expr(forall_mapping)
    val bfullrely_subst = phi_fullrely.mapping_apply_expr(rely_mapping)
    val subst_lem_fullrely_subst = inst_lem_fullrely.mapping_apply_expr(rely_mapping)
    val prem3_grely = static_seq(
      Seq(gamma.map(restrict_phi_postfixstep(_, true)),
        mk_t_f_imp(mk_t_f_conjunction(List(phi_inv.prime_plfma(), bfullrely_subst, lem_invp, lem_invd, forallbxp_rely)), subst_lem_fullrely_subst) :: delta.map(restrict_phi_postfixstep(_, false))), false)
    val prem3_gguar = static_seq(
      Seq(gamma.map(restrict_phi_postfixstep(_, true)),
        mk_t_f_imp(mk_t_f_conjunction(List(inst_lem_inv, inst_lem_fullguar, full_forallbxp)), phi_fullguar) :: delta.map(restrict_phi_postfixstep(_, false))), false)
    // goal invariant kept: inv /\ inv(primed(new vars) \ primed(vars)) /\ guar(snd-order vars & vars \ primed(V_lem)) |= inv(new vars)
    val prem3_ginv = Seq(gamma, mk_t_f_imp(mk_t_f_con(Alw(mk_conjunction(unchanged_call_primeeqs)), inst_lem_inv), phi_inv) :: delta)

    // fresh static variables for the flexible variables of the post state
    val post_flexvars = distinct_eq(seq.free.filter(_.flexiblep) ::: forallvl)
    val post_pats = seq.vars
    // Fresh static copies avoid all goal variables and the static copies of the remaining frame
    // variables.
    val post_unprimedxovs = get_new_static_vars_if_needed(post_flexvars, post_pats, post_pats ::: phi_vlrest_static, devinfo)
    // For each flexible x, x maps to its static copy and x' maps to x, tying post-state formulas
    // to the saved old state.
    val post_mapping = FlatMap2((flex: Xov, xov: Xov) => List[(Expr, Xov)]((flex, xov), (Prime(flex), flex)), post_flexvars, post_unprimedxovs)
    // Predicate-logic context of the goal: antecedent conjuncts plus negated succedent formulas,
    // later moved into the old state.
    val gpre0list = (gamma ::: delta.map(mkneg)).flatMap(_.split_conjunction).filter(_.plfmap())
    val gpre0_subst = mk_t_f_conjunction(gpre0list.map(_.mapping_apply_expr(phi_vlrest.zip(phi_vlrest_static)).mapping_apply_expr(post_mapping)))
    // Each remaining frame variable equals its old-state copy, which expresses that the call
    // leaves it unchanged.
    val gpost_eqs = mk_t_f_conjunction(post_mapping.flatMap(vt => {
      val (elem, t) = vt
      elem match {
        case xov: Xov => if (phi_vlrest.contains(xov)) List(mkeq(xov, t)) else Nil
        case _ => Nil
      }
    })).mapping_apply_expr(post_mapping)
    // Same combined reflexive-transitive rely/guarantee relation as in the main rule, with the
    // countdown bound added when needed.
    val rgstep = RGLemma.strongest_reflexive_transitive_union(phi_fullrely_nounprimed, inst_lem_fullguar)
    val rgstepandcountdownind = if (countdownvs.nonEmpty)
      mkcon(mk_conjunction(countdownvs.map(x => Ap(GlobalSig.nat_lesseq_op, List(Prime(x), x)))), rgstep)
    else rgstep
    val transitiveRG = rgstepandcountdownind.mapping_apply_expr(post_mapping)
    val indhyppos = if (goalinfo.indhypp) seq.get_indhyppos(goalinfo) else 0
    // The equation part of the substitution is moved into the old state and appended to the basic
    // part before the postcondition and invariant are instantiated.
    val new_subst_eqs = new Substlist(subst_eqs.suvarlist, subst_eqs.sutermlist.map(_.mapping_apply_expr(post_mapping)))
    val new_subst = subst_basic.append(new_subst_eqs)
    val new_lem_post = orig_lem_post.subst(new_subst.suvarlist, new_subst.sutermlist, true, false)
    val new_lem_inv = orig_lem_inv.subst(new_subst.suvarlist, new_subst.sutermlist, true, false)
    val gpost_gpre = mk_t_f_conjunction(List(gpost_eqs, gpre0_subst, new_lem_inv, phi_inv))

    val gpost_final_fma = Imp(if (GlobalOptions.tlwithdefinedness) Con(Laststep, Neg(LastExc(None))) else Laststep, phi.fma)
    val newrgfma = orl(phi.repl_leading_stm_phi(None, true), gpost_final_fma)
    // The continuation may assume, for every Forall value meeting the expression, the lemma
    // postcondition and the combined relation, together with the old-state context, the lemma
    // invariant and the goal invariant.
    val new_phi = mk_t_f_imp(mk_t_f_con(mk_t_f_all(forallvl, mk_t_f_imp(full_forallbxp, mk_t_f_con(new_lem_post, transitiveRG))), gpost_gpre), newrgfma)
    val new_seq = Seq(gamma, new_phi :: delta)
    val prem3_gpost = CompoundSplit.restrict_sucpos_seq(1, new_phi, new_seq, indhyppos, restrict_phi_postfix_gen(Some((post_flexvars, post_unprimedxovs))))
    val phi_optrun = if (phi.rgdiap) Some(phi.run) else None
    val prem3_grun = phi_optrun.map(phi_run =>
      Seq(Nil, List(mk_t_f_imp(mk_t_f_conjunction(List(phi_run, phi_inv, full_forallbxp)), mk_t_f_ex(forallvl, mk_t_f_imp(full_forallbxp, inst_lem_optrun.getOrElse(GlobalSig.true_op)))))))
    // goal exhaustiveness: inv /\ fullbox /\ pre /\ bigand_i excs_i[vars <- fresh-in-phi] |= bigor_i excs_goal_i[new vars \ vars],
    // where pre also includes equalities of call variables not in one of the lemma instantiations (refout)
    // and for each lemmaguarantee progress:
    // inv /\ fullbox /\ pre /\ bigand_i excs_i[vars <- fresh-in-phi] |= excs_guar[new vars \ vars],
    // and each exception separately:
    // inv /\ fullbox /\ pre /\ excs_guar[vars <- fresh-in-phi] |= excs_goal[new vars \ vars]
    val prems4_epsprems = if (GlobalOptions.tlwithdefinedness) forallbxp_epslist.map(opeps =>
      Seq(gamma.map(restrict_phi_postfixstep(_, true)),
        mk_t_f_imp(opeps._2, phi.repl_leading_stm_phi(Some(Throw0(opeps._1, forallType)), true)) :: delta.map(restrict_phi_postfixstep(_, false))))
    else Nil
    // Each operation exception of the lemma gives a premise whose assumption uses that exception's
    // condition instead of the postcondition.
    val prems5_especprems = if (GlobalOptions.tlwithdefinedness) {
      val prems5 = orig_lem_especs.flatMap({
        case OpExceptionSpecification(op, fma) =>
          List(mk_t_f_imp(mk_t_f_conjunction(List(mk_t_f_all(forallvl, mk_t_f_imp(full_forallbxp, mk_t_f_con(substitute(fma), transitiveRG))), gpost_gpre)),
            phi.repl_leading_stm_phi(Some(Throw0(op, forallType)), false)))
        case _ => Nil
      })
      prems5.map(prem => CompoundSplit.restrict_sucpos_seq(1, prem, Seq(gamma, prem :: delta), indhyppos, restrict_phi_postfix_gen(Some((post_flexvars, post_unprimedxovs)))))
    } else Nil
    val lemma_gtypeinfo = specinst match {
      case Some((specname, instname)) => new Pllemmagoaltypeinfo(orig_lemma, subst, specname, instname, lemmainfo.lemmaname)
      case None => new Lemmagoaltypeinfo(lemmainfo.lemmaname)
    }
    val lemma_ginfo = Goalinfo.default_goalinfo.setGoaltypeinfo(lemma_gtypeinfo)
    val relguarginfo = goalinfo.setAntfmainfos(Nil).setSucfmainfos(List(Fmainfo.default_fmainfo(false))).setIndhypinfos(Nil)
    val allprems = orig_lemma :: prem2_lemma_pre_inv :: prem2_g_r :: prem2_g_refl :: prem2_r_trans :: prem2_rely_po :: prem2_rely_pr :: prem3_grely :: prem3_gguar :: prem3_ginv :: prem3_grun.toList ::: prem3_gpost :: prems4_epsprems ::: prems5_especprems
    val allginfos_dia = List(lemma_ginfo, goalinfo.setFromrule(1), relguarginfo.setFromrule(2), relguarginfo.setFromrule(3), relguarginfo.setFromrule(4), relguarginfo.setFromrule(5), relguarginfo.setFromrule(6), goalinfo.setFromrule(7), goalinfo.setFromrule(8), goalinfo.setFromrule(9), relguarginfo.setFromrule(10), goalinfo.setFromrule(11))
    val allginfos_box = List(lemma_ginfo, goalinfo.setFromrule(1), relguarginfo.setFromrule(2), relguarginfo.setFromrule(3), relguarginfo.setFromrule(4), relguarginfo.setFromrule(5), relguarginfo.setFromrule(6), goalinfo.setFromrule(7), goalinfo.setFromrule(8), goalinfo.setFromrule(9), goalinfo.setFromrule(10))
    val prems4_fromrule_init = if (phi.rgdiap) allginfos_dia.size else allginfos_box.size
    val allginfos_prems4 = prems4_epsprems.zipWithIndex.map(seqidx => goalinfo.setFromrule(prems4_fromrule_init + seqidx._2))
    val allginfos_prems5 = prems5_especprems.zipWithIndex.map(seqidx => goalinfo.setFromrule(prems4_fromrule_init + allginfos_prems4.size + seqidx._2))
    val allginfos = (if (phi.rgdiap) allginfos_dia else allginfos_box) ::: allginfos_prems4 ::: allginfos_prems5

    val tree = mkvtree(seq, allprems, new Text("tl forall lemma"))
    // Records the position used, so the returned Rewritearg can be replayed.
    val path = List(1, 0, position.thepos)
    // Builds the instantiation from the substitution pairs, with an empty type substitution.
    val inst = new Instlist(subst.suvarlist.zip(subst.sutermlist).toMap, Map.empty)
    val ruleargs = new Rewritearg(specinst, lemmainfo.lemmaname, lemmainfo.lemmagoal.goalseq, inst, false, (List(path), false))
    Ruleresult("tl forall lemma", tree, Refineredtype, ruleargs, Newinfosrestarg(allginfos), Oktestres)
  }


  /**
   * Returns the call lemmas for phi when it is an rg box or diamond whose leading statement is a
   * Forall over a Call with a Some fourth component, and Nil otherwise; unlike
   * tl_forall_lemma_pred, it does not check the invariant.
   */
  def getAllForallLemmasForFma(phi:Expr, devinfo: Devinfo) : List[(Lemmainfo0, Option[(String, String)])] = {
    if(!phi.rgboxp && !phi.rgdiap) return Nil
    phi.leading_seq_stm_phi match {
      case Forall(_, _, call: Call, Some(_)) =>
        getRgLemmaForCall(call, devinfo, phi.rgdiap)
      case _ => Nil
    }
  }

  /**
   * Pairs each succedent formula that has at least one lemma with its zero-based index; for a
   * succedent [A, B, C] where only C has lemmas, the result is [(lemmas of C, 2)].
   */
  def getAllForallLemmasForSeq(seq:Seq, devinfo: Devinfo) : List[(List[(Lemmainfo0, Option[(String, String)])], Int)] = {
    val suc = seq.suc
    val range = (0 until suc.length).toList
    range.flatMap(i => {
      val progfma = suc(i)
      val rglems = getAllForallLemmasForFma(progfma, devinfo)
      if(rglems.isEmpty) None else Some( (rglems, i) )
    })
  }

  /**
   * Interactive entry point: picks a succedent position with candidate lemmas, asking the user
   * when several exist, then continues with the lemma choice.
   */
  def tl_forall_lemma_rule(check_unique_lemma:Boolean)(seq:Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val alllemmas = getAllForallLemmasForSeq(seq, devinfo)
    val possiblePositions = alllemmas.map(_._2)
    // The button list returns a one-based selection, hence the - 1 to index the zero-based
    // position list.
    val selectedPos = if(possiblePositions.length==1) possiblePositions.head
    else possiblePositions(OutputFunctions.print_buttonlist("Which formula should the rule be applied?",
      "The following formulas are available:", possiblePositions.map(pos => Prettyprint.xformat("~A:\n~A", pos, seq.suc(pos))) )._1 - 1)
    // The selected index came from alllemmas, so find succeeds and get cannot fail here.
    val lemmas = alllemmas.find(_._2==selectedPos).get._1
    // The zero-based index becomes the one-based succedent position.
    tl_forall_lemma_rule_given_pos(check_unique_lemma)(seq, goalinfo, testres, devinfo, Fmapos(Rightloc, selectedPos+1), lemmas)
  }

  def tl_forall_lemma_rule_given_pos(check_unique_lemma:Boolean)(seq:Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, fpos:Fmapos, possibleLemmas: List[(Lemmainfo0, Option[(String, String)])]): Ruleresult = {
    // A single candidate is used directly; otherwise the candidates are sorted by name and the
    // user's one-based selection picks from the sorted list.
    val selectedLemma = if(possibleLemmas.length == 1) { possibleLemmas.head }
    else {
      val sortedPossibleLemmas = possibleLemmas.sortBy(_._1.lemmaname)
      val selectionLabels = sortedPossibleLemmas.map(li => (li._1.lemmaname, li._1.lemmagoal, ""))
      val lemmaSelection = OutputFunctions.print_buttonlist ("Lemma", "Select the theorem.", IOFunctions.format_lemmatriples (selectionLabels, true) )
      sortedPossibleLemmas( lemmaSelection._1 - 1 )
    }
    // Passes on the lemma's spec/instance pair, name and sequent; tl_forall_lemma_rule_given_lem
    // then computes the instantiation.
    tl_forall_lemma_rule_given_lem(check_unique_lemma)(seq, goalinfo, testres, devinfo, selectedLemma._2, selectedLemma._1.lemmaname, selectedLemma._1.thelemma, fpos)
  }

}
