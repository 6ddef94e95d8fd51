/*
 * Builds the single "recovery" proof obligation for a refinement between the export (abstract) and
 * import (concrete) ASM when crashes are specified. genRecoveryPO first checks the recovery
 * declarations, then aligns and renames the parameters of both recovery procedures, builds
 * matching calls, and gives each machine's pre-crash state fresh variables. Those parts end up in
 * one sequent. Its antecedent holds the concrete crash, the crash restriction, and the abstraction
 * and invariants over the pre-crash state, plus reference and input equations. Its succedent is a
 * diamond over the concrete recovery call. The helpers share the lazily computed crash predicates
 * and recovery declarations below.
 */
package kiv.dataasm.refinement

import kiv.expr._
import kiv.prog.ProgConstrs.mkcall
import kiv.prog._
import kiv.proof.TreeConstrs
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.spec._
import kiv.util.{Primitive, Typeerror}
import kiv.printer.Prettyprint._

trait RecoveryPO {
  this : RefinementPOs =>

  /*
   * Specification structure fragments for recovery procedures
   */
  private val (aCrashSpec) = exportSpec.crash
  /**
   * When the abstract crash introduces syncing, its predicate is taken without the domain part;
   * otherwise with it.
   */
  private lazy val (aCrashPred) = if (aCrashSpec.introducingsynced) aCrashSpec.getCrashWithoutDomain else aCrashSpec.getCrashWithDomain
  /**
   * None when no recovery procedure is named or no declaration in the export decllist matches its
   * proc.
   */
  private lazy val (aRecovery) = aCrashSpec.recoveryproc.flatMap(proc =>
    exportSpec.decllist.find(_.declprocdecl.proc == proc.proc))

  private val (cCrashSpec) = importSpec.crash
  /**
   * Conjunction of the import crash and every submachine crash, each taken with its domain.
   */
  private lazy val (cCrashPred) = FormulaFct.mk_t_f_conjunction(cCrashSpec.getCrashWithDomain :: importSpec.submachines.map(_.crash.getCrashWithDomain))
  private lazy val (cRecovery) = cCrashSpec.recoveryproc.flatMap(proc =>
    importSpec.decllist.find(_.declprocdecl.proc == proc.proc))
  /**
   * None exactly when the import ASM names no recovery procedure; genRecoveryPO then uses true.
   */
  private lazy val (cRecoveryRestr) = cCrashSpec.recoveryproc.map(_.restriction)

  /*
   * The flag STRONG_FAILED_RECOVERY_CONDITION determines how the
   * correctness condition for a crash where the restriction of the concrete recovery
   * does not hold is generated.
   * If flag is set to true, the concrete crash predicate before the crash must hold.
   * If flag is set to false, the abstract recovery call must lead to the same
   * reference and output values.
   * */
  private val STRONG_FAILED_RECOVERY_CONDITION = true

  protected def genRecoveryPO(state : RefinementState, cInstSynced : Expr) : List[Theorem] = {
    // Without an abstract crash there is nothing to prove, so no theorem is produced.
    if(!aCrashSpec.crashDefined) return Nil

    // Must run before the .get calls below: it throws unless both recoveries or neither are
    // declared, and unless their preconditions are true.
    checkRecoveryDeclarations

    // Without recovery procedures both calls become Skip and no equations arise, so the obligation
    // only relates the crash predicates.
    val (abstractEqs, cRecCall, aRecCall, refEqs, outEqs) = if(aRecovery.isEmpty) (Nil, Skip, Skip, Nil, Nil) else {
      // Both aRecovery and cRecovery are defined here
      val aRecDecl = aRecovery.get.declprocdecl
      val cRecDecl = cRecovery.get.declprocdecl

      // From here on only the renamed parameter lists are used, so abstract and concrete non-state
      // parameters cannot capture the other machine's state variables.
      val (aRecFpl, cRecFpl) = checkRecoveryParameters(aRecDecl.fpl, cRecDecl.fpl, state)
      val abstractEqs = buildRecoveryInputEqs(aRecFpl, cRecFpl, state)
      val (cRecApl, aRecApl, aNewRefVars, aNewOutVars) = buildRecoveryCallApls(cRecFpl, aRecFpl, state)

      val cRecCall = state.replLambdaVarsC(mkcall(cRecDecl.proc, cRecApl))
      val aRecCall = state.replLambdaVarsA(mkcall(aRecDecl.proc, aRecApl))

      // Concrete non-state reference parameters are equated with the fresh abstract ones; outputs
      // are paired the same way on the next line.
      val refEqs = buildRecoveryRefOutEqs(cRecApl.avarparams, aNewRefVars, state)
      val outEqs = buildRecoveryRefOutEqs(cRecApl.aoutparams, aNewOutVars, state)

      (abstractEqs, cRecCall, aRecCall, refEqs, outEqs)
    }

    // Fresh pre-crash variables must avoid both states and every variable in the reference and
    // output equations.
    val forbiddenVars = Primitive.detunionfold_eq(state.cLambdaVars, state.aLambdaVars, (refEqs:::outEqs).flatMap(_.free))
    val aStateBeforeCrash = DefNewSig.new_xov_list(state.aLambdaVars, forbiddenVars, forbiddenVars, false)
    // Concrete pre-crash names also avoid the abstract ones just created, so the two lists stay
    // disjoint.
    val cStateBeforeCrash = DefNewSig.new_xov_list(state.cLambdaVars, forbiddenVars:::aStateBeforeCrash, forbiddenVars:::aStateBeforeCrash, false)

    // A missing concrete restriction becomes true, so the failed-restriction branch gets the
    // premise not true and holds trivially.
    val cRecRestrCondition = state.replLambdaVarsC(cRecoveryRestr.getOrElse(GlobalSig.true_op))
    val aPostRestrT = buildAbstractCrashTraceRestrT(cRecRestrCondition, aRecCall, refEqs:::outEqs, aStateBeforeCrash, state)
    // The flag is fixed to true here, so the strong variant is always the one taken.
    val aPostRestrF =
      if(!STRONG_FAILED_RECOVERY_CONDITION) {
        buildAbstractCrashTraceRestrF(cRecRestrCondition, aRecCall, refEqs:::outEqs, state)
      } else {
        buildAbstractCrashTraceRestrFStrong(cRecRestrCondition, cStateBeforeCrash, state)
      }

    // After the concrete recovery both branches must hold together: the one for a satisfied
    // restriction and the one for a violated restriction.
    val combRecProgFma = Sdiae(cRecCall, FormulaFct.mk_t_f_con(aPostRestrT, aPostRestrF), ExceptionSpecification.default_dia)

    val crashPreconds =
      buildCrashRecPreconditions(cInstSynced, aStateBeforeCrash, cStateBeforeCrash, state)

    // Antecedent order: crash facts first, then reference equations, then input equations; the
    // diamond formula is the sole succedent.
    val obligationSeq = TreeConstrs.mkseq(crashPreconds:::refEqs:::abstractEqs, combRecProgFma::Nil)

    List(Theorem("recovery", static_seq(obligationSeq), Nil, ""))
  }

  private def checkRecoveryDeclarations() {
    if(aRecovery.isDefined && !aRecovery.get.pre.truep)
      throw Typeerror(xformat("Precondition of recovery procedure ~A of export ASM is not true.", aRecovery.get.declprocdecl.proc) ::
        "Dynamic type error in RefinementPOs.genRecoveryPO." :: Nil)
    if(cRecovery.isDefined && !cRecovery.get.pre.truep)
      throw Typeerror(xformat("Precondition of recovery procedure ~A of import ASM is not true.", cRecovery.get.declprocdecl.proc) ::
        "Dynamic type error in RefinementPOs.genRecoveryPO." :: Nil)

    if(aRecovery.isDefined!=cRecovery.isDefined)
      throw Typeerror("Either both or none of the ASMs must declare a recovery operation." ::
        "Dynamic type error in RefinementPOs.genRecoveryPO." :: Nil)
  }

  /*
   * Checks that the non-state parameters of both recovery procedures have matching types
   * and renames parameters clashing with the state variables of the other machine
   */
  private def checkRecoveryParameters(aRecFpl : Fpl, cRecFpl : Fpl, state : RefinementState) : (Fpl, Fpl) = {
    val aExcludedParams = state.aStateVars
    val cExcludedParams = state.cStateVars

    // Types are compared as ordered lists after dropping state parameters, so order matters.
    // Example: abstract (n : nat, s) with s a state variable and concrete (m : nat) both give
    // [nat] and pass.
    val aValueParamTypes = Primitive.detdifference_eq(aRecFpl.fvalueparams, aExcludedParams).map(_.typ)
    val cValueParamTypes = Primitive.detdifference_eq(cRecFpl.fvalueparams, cExcludedParams).map(_.typ)
    if(aValueParamTypes!=cValueParamTypes)
      throw Typeerror(xformat("Different types in input parameters of mapped recovery procedures ~A -> ~A (~A vs. ~A).", aRecovery.get.declprocdecl.proc.procsym, cRecovery.get.declprocdecl.proc.procsym, aValueParamTypes, cValueParamTypes) ::
        "Dynamic type error in RefinementPOs.genRecoveryPO." :: Nil)

    val aRefParamTypes = Primitive.detdifference_eq(aRecFpl.fvarparams, aExcludedParams).map(_.typ)
    val cRefParamTypes = Primitive.detdifference_eq(cRecFpl.fvarparams, cExcludedParams).map(_.typ)
    if(aRefParamTypes!=cRefParamTypes)
      throw Typeerror(xformat("Different types in reference parameters of mapped recovery procedures ~A -> ~A (~A vs. ~A).", aRecovery.get.declprocdecl.proc.procsym, cRecovery.get.declprocdecl.proc.procsym, aRefParamTypes, cRefParamTypes) ::
        "Dynamic type error in RefinementPOs.genRecoveryPO." :: Nil)

    val aOutParamTypes = Primitive.detdifference_eq(aRecFpl.foutparams, aExcludedParams).map(_.typ)
    val cOutParamTypes = Primitive.detdifference_eq(cRecFpl.foutparams, cExcludedParams).map(_.typ)
    if(aOutParamTypes!=cOutParamTypes)
      throw Typeerror(xformat("Different types in output parameters of mapped recovery procedures ~A -> ~A (~A vs. ~A).", aRecovery.get.declprocdecl.proc.procsym, cRecovery.get.declprocdecl.proc.procsym, aOutParamTypes, cOutParamTypes) ::
        "Dynamic type error in RefinementPOs.genRecoveryPO." :: Nil)

    /*
     * Repl w.r.t. the refinement state
     */
    //Rename parameters clashing with the other machine's state variables
    val aNonStateParams = Primitive.detdifference_eq(aRecFpl.allparams, state.aStateVars)
    // Only non-state parameters are renamed, and only those whose names equal a concrete state
    // variable.
    val aNonStateClashes = Primitive.detintersection_eq(aNonStateParams, state.cStateVars)
    val aReplRecFpl = if(aNonStateClashes.isEmpty) aRecFpl else {
      // Sig adaptions
      val aForbidden = Primitive.detunionfold_eq(state.allStateVars, aRecFpl.allparams, cRecFpl.allparams)
      // New names avoid every state variable and all parameters of both procedures.
      val aReplVars = DefNewSig.new_xov_list(aNonStateClashes, aForbidden, aForbidden, false)
      val aVarrens = (aNonStateClashes, aReplVars).zipped.map( (v, r) => Varren(v, r))

      aRecFpl.ap_morphism(Morphism(aVarrens))
    }

    val cNonStateParams = Primitive.detdifference_eq(cRecFpl.allparams, state.cStateVars)
    val cNonStateClashes = Primitive.detintersection_eq(cNonStateParams, state.aStateVars)
    val cReplRecFpl = if(cNonStateClashes.isEmpty) cRecFpl else {
      // Sig adaptions
      val cForbidden = Primitive.detunionfold_eq(state.allStateVars, aReplRecFpl.allparams, cRecFpl.allparams)
      val cReplVars = DefNewSig.new_xov_list(cNonStateClashes, cForbidden, cForbidden, false)
      val cVarrens = (cNonStateClashes, cReplVars).zipped.map( (v, r) => Varren(v, r))

      cRecFpl.ap_morphism(Morphism(cVarrens))
    }

    (aReplRecFpl, cReplRecFpl)
  }

  /*
   * Build input equations for recovery operations
   */
  private def buildRecoveryInputEqs(aRecFpl : Fpl, cRecFpl : Fpl, state : RefinementState) : List[Expr] = {
    val aNonStateInputs = Primitive.detdifference_eq(aRecFpl.fvalueparams, state.aStateVars)
    val cNonStateInputs = Primitive.detdifference_eq(cRecFpl.fvalueparams, state.cStateVars)
    // Pairs inputs by position and stops at the shorter list. Identical variables need no
    // equation: i with i gives nothing, i with j gives i = j.
    aNonStateInputs.zip(cNonStateInputs).collect{case (i1, i2) if i1!=i2 => {
      Exprfuns.mkeq(i1, i2)
    }}
  }

  /*
   * Returns matching apls with new vars for recovery call generation
   */
  private def buildRecoveryCallApls(cRecFpl : Fpl, aRecFpl : Fpl, state : RefinementState) : (Apl, Apl, List[Xov], List[Xov]) = {
    // The concrete call passes its formal parameters unchanged as actual parameters.
    val cRecApl = ProgConstrs.mkapl(cRecFpl.fvalueparams, cRecFpl.fvarparams, cRecFpl.foutparams)

    // The non-state reference and output parameters of the abstract call get fresh variables,
    // which are returned for building the equations
    val forbiddenVars = Primitive.detunionfold_eq(state.allStateVars, state.aLambdaVars, state.cLambdaVars, cRecFpl.allparams, aRecFpl.fvalueparams)
    // Abstract state variables stay in place; only the remaining reference and output parameters
    // receive fresh variables.
    val (toReplVarparams, toReplOutparams) = (aRecFpl.fvarparams.filterNot(state.aStateVars.contains(_)),
      aRecFpl.foutparams.filterNot(state.aStateVars.contains(_)))
    val replVarparams = DefNewSig.new_xov_list(toReplVarparams, forbiddenVars, forbiddenVars, false)
    // Output names also avoid the new reference names, keeping the two fresh lists disjoint.
    val replOutparams = DefNewSig.new_xov_list(toReplOutparams, forbiddenVars++replVarparams, forbiddenVars++replVarparams, false)

    val (aVarParams, aOutParams) = (aRecFpl.fvarparams.map(_.repl_xov(toReplVarparams, replVarparams)),
      aRecFpl.foutparams.map(_.repl_xov(toReplOutparams, replOutparams)))
    val aRecApl = ProgConstrs.mkapl(aRecFpl.fvalueparams, aVarParams, aOutParams)

    (cRecApl, aRecApl, replVarparams, replOutparams)
  }

  private def buildRecoveryRefOutEqs(cParams : List[Expr], aEqParams : List[Expr], state : RefinementState) : List[Expr] = {
    // State variables are dropped from the concrete parameters; the rest are equated position by
    // position with the fresh abstract variables.
    val cEqParams = Primitive.detdifference_eq(cParams, state.cStateVars)
    FormulaFct.mk_equation(cEqParams, aEqParams)
  }

  /*
   * Genereate A_post_trace_t
   */
  private def buildAbstractCrashTraceRestrT(cRestrCondition : Expr, aRecCall : Prog, postEqs : List[Expr], aStateBeforeCrash : List[Xov], state : RefinementState) : Expr = {
    val forbiddenVars = aStateBeforeCrash:::postEqs.flatMap(_.free)

    // The post-crash abstract state gets static variables, avoiding the pre-crash state and the
    // equation variables.
    val aStateAfterCrash = DefNewSig.new_static_xov_list(state.aLambdaVars, specVars, forbiddenVars)

    val tracePost = {
      val absSubst = state.abstraction.subst(state.aLambdaVars, aStateAfterCrash, false, false)
      FormulaFct.mk_t_f_conjunction(absSubst::postEqs)
    }

    // The abstract recovery runs on the post-crash variables. Its result must satisfy the
    // abstraction over those variables together with the reference and output equations.
    val aRecTrace = if(aRecCall.skipp) tracePost else Diae(aRecCall.repl(state.aLambdaVars, aStateAfterCrash, true), tracePost, ExceptionSpecification.default_dia)

    // In the abstract crash predicate, old values refer to the pre-crash state and current values
    // refer to the post-crash state.
    val aCrash = aCrashPred.replold(state.sStateVarsNoTid, aStateBeforeCrash).subst(state.sStateVarsNoTid, aStateAfterCrash, false, false)

    // If the concrete restriction holds, some abstract crash from the pre-crash state must lead to
    // a state from which the abstract recovery reaches the post condition.
    FormulaFct.mk_t_f_imp(
      cRestrCondition,
      Ex(aStateAfterCrash, FormulaFct.mk_t_f_con(aCrash, aRecTrace))
    )
  }

  /*
   * Generate A_post_trace_f
   */
  private def buildAbstractCrashTraceRestrF(cRestrCondition : Expr, aRecCall : Prog, postEqs : List[Expr], state : RefinementState) : Expr = {
    // Used only by the weak variant: the fresh state avoids the call's variables, both states and
    // the equation variables.
    val forbiddenVars = Primitive.detunionfold_eq(aRecCall.vars, state.cLambdaVars, state.aLambdaVars, postEqs.flatMap(_.free))

    val aStateAfterCrash = DefNewSig.new_static_xov_list(state.aLambdaVars, specVars, forbiddenVars)

    val tracePost = {
      val aStateEqs = FormulaFct.mk_equation(aStateAfterCrash, state.aLambdaVars)
      FormulaFct.mk_t_f_conjunction(aStateEqs:::postEqs)
    }

    val aRecTrace = if(aRecCall.skipp) tracePost else Diae(aRecCall, tracePost, ExceptionSpecification.default_dia)

    // If the restriction fails, the abstract recovery, started from every possible state, must end
    // with its state equal to those variables and with the equations holding.
    FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_neg(cRestrCondition), All(aStateAfterCrash, aRecTrace))
  }

  /*
   * Generate A_post_trace_f (strong variant)
   */
  private def buildAbstractCrashTraceRestrFStrong(cRestrCondition : Expr, cStateBeforeCrash : List[Xov], state : RefinementState) : Expr = {

    // If the concrete restriction fails, the concrete crash predicate must hold, with its old
    // values read from the pre-crash concrete state.
    FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_neg(cRestrCondition), state.replLambdaVarsC(cCrashPred.replold(state.cStateVarsNoTid, cStateBeforeCrash)))
  }

  /*
   * Align preconditions preceding the recovery's operational term phi based on the
   * Crash rule.
   */
  private def buildCrashRecPreconditions(cInstSynced : Expr, aStateBeforeCrash : List[Xov], cStateBeforeCrash : List[Xov], state : RefinementState) : List[Expr] = {
    // Abstraction relation, synced-instance formula and both machines' invariants form the
    // relation assumed before the crash.
    val fullAbstraction = state.abstraction::cInstSynced::state.aInstInvs:::state.cInstInvs
    // Both states are replaced together by their pre-crash copies, so the relation is assumed
    // about the state the crash started from.
    val fullAbstractionBeforeCrash = fullAbstraction.map(fma => fma.subst(state.aLambdaVars:::state.cLambdaVars, aStateBeforeCrash:::cStateBeforeCrash, false, false))
    val cCrash = state.replLambdaVarsC(cCrashPred.replold(state.cStateVarsNoTid, cStateBeforeCrash))

    // The optional crash restriction is also moved onto the concrete pre-crash state.
    val crashRestr = crashRestriction.map(_.repl(state.cLambdaVars, cStateBeforeCrash, true))
    // Concrete crash first, then the restriction if any, then the relation over the pre-crash
    // states.
    cCrash::(crashRestr.toList:::fullAbstractionBeforeCrash)
  }

}
