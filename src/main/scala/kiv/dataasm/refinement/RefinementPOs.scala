/*
 * Generates the proof obligations, as named theorems, for refining an exported data ASM by an
 * imported one under an abstraction formula. The entry method removes recovery mappings and splits
 * the others into sequential and concurrent ones. It instantiates both machines' invariants with
 * the lambda variables and then concatenates the output of each helper generator: diamond
 * refinement POs, rely-guarantee POs, recovery, synced, internal-equivalence and guard POs. Most
 * helpers send their sequents through static_seq with specVars. The companion object supplies the
 * fixed result variables used when a concrete procedure returns a non-unit value.
 */
package kiv.dataasm.refinement

import kiv.dataasm.MakeStaticSeq.static_seq_specvars
import kiv.dataasm.Utils
import kiv.expr.FormulaFct._
import kiv.expr.{Expr, Exprfuns, FormulaFct, FormulaPattern, Op, Xov}
import kiv.prog.{Apl, Assign, Atomic, Call, InitializationOperation, Opdeclaration0, Parasg1, ProgConstrs, Rasg, Skip}
import kiv.proof.{Seq, TreeConstrs}
import kiv.signature.DefNewSig
import kiv.signature.GlobalSig.{false_op, true_op, unit_type}
import kiv.spec.{DataASMSpec7, ProcMapping, ProcOrProgMapping, ProgMapping, SequentialDataASM, Theorem}
import kiv.util.{Primitive, Typeerror}
import kiv.util.ScalaExtensions._
import RefinementPOs._
import kiv.prog.Prog
import kiv.spec.ProcMappingWithLPs

/**
 * Holds both machines, the abstraction relating their states, the lambda variables that stand for
 * each machine's state in obligations, an optional internal equivalence and the static
 * specification variables; generate_asmrefinement_obligations is the entry point.
 */
class RefinementPOs(val exportSpec : DataASMSpec7, val importSpec : DataASMSpec7,
                    val abstraction : Expr,
                    val expLambdaVars : List[Xov],
                    val impLambdaVars : List[Xov],
                    val internalEquivalence : Option[Expr],
                    val crashRestriction : Option[Expr],
                    val specVars : List[Xov]) extends RecoveryPO {

  /**
   * Every sequent built here except the concurrent ones passes through this, so specVars are
   * handled the same way across all obligations.
   */
  def static_seq(seq : Seq) : Seq = static_seq_specvars(seq, specVars)

  /**
   * The result order is fixed: sequential, concurrent, recovery, synced, synced-restriction,
   * equivalence laws, eq-io, eq-preserved, then guard obligations. A ProcMappingWithLPs in the
   * input raises a Typeerror.
   */
  def generate_asmrefinement_obligations(procmappings : List[ProcOrProgMapping]) : List[Theorem] = {

    // Shared by the recovery PO and the lambda instantiation of the concrete synced predicate.
    val state = new RefinementState(exportSpec, importSpec, abstraction, expLambdaVars, impLambdaVars)
    
    val expstatevars : List[Xov] = exportSpec.globalFullStateWithoutTid
    val impstatevars : List[Xov] = importSpec.globalFullStateWithoutTid
    // Export variables first, then import variables; the sequential and guard helpers receive this
    // list.
    val statevars : List[Xov] = exportSpec.globalFullStateWithoutTid ++ importSpec.globalFullStateWithoutTid

    val csynced = calcInstCSycned(importSpec, state)

    //recovery procedure mappings are treated separately
    val procmappingsWoRecovery = procmappings.filter( {
      case m: ProcMapping =>
        val aproc = m.abstractProc
        // forall on the optional recovery procedure keeps every mapping when the export machine
        // declares none.
        exportSpec.crash.recoveryproc.forall(x => x.proc != aproc)
      case _ => true
    })

    //partition into sequential and concurrent mappings
    val (sequentialprocmapping, concurrentprocmapping) = procmappingsWoRecovery.partition( p =>
      p match {
        case m: ProcMapping => {
          val cdecl = importSpec.declarationOf(m.concreteProc)
          val cprog = cdecl.declprocdecl.prog
          // A concrete procedure must be an initialization, belong to a sequential machine, or be
          // single-step; otherwise the assertion fails and reports the program.
          assert(cdecl.decltype.isInstanceOf[InitializationOperation] || importSpec.dataasmtype.isInstanceOf[SequentialDataASM] || Utils.isSinglestep(cprog), cprog)

          val adecl = exportSpec.declarationOf(m.abstractProc)
          val aprog = adecl.declprocdecl.prog

          assert(adecl.decltype.isInstanceOf[InitializationOperation] ||
            exportSpec.dataasmtype.isInstanceOf[SequentialDataASM] || Utils.isSinglestep(aprog), aprog)

          true
        }
        case m: ProgMapping => {
          val aprog = m.abstractProg
          // An abstract program in a concurrent export machine may only be skip or a parallel
          // assignment, the shapes concurrentRefinePO accepts.
          assert(exportSpec.dataasmtype.isInstanceOf[SequentialDataASM] || aprog == Skip || aprog.parasgp)
          val cdecl = importSpec.declarationOf(m.concreteProc)
          val cprog = cdecl.declprocdecl.prog
          // A ProgMapping is sequential only when the import machine is sequential or the concrete
          // body is single-step; otherwise it goes to the rely-guarantee obligations.
          importSpec.dataasmtype.isInstanceOf[SequentialDataASM] || Utils.isSinglestep(cprog)
        }
        case _: ProcMappingWithLPs => throw Typeerror("Internal error: generate_asmrefinement_obligations is incompatible with defined linearization points")
      })

    //instatiated invariants of the export and import machine respectively
    val ainvold = exportSpec.invariants
    // State variables are replaced by the lambda variables, so invariants of both machines can
    // share one sequent without name clashes.
    val ainv = ainvold.map(_.repl(expstatevars, expLambdaVars, true))
    val cinvold = importSpec.invariants
    val cinv = cinvold.map(_.repl(impstatevars, impLambdaVars, true))

    val seqentialObligations = sequentialRefinePOs(expstatevars, impstatevars, statevars, sequentialprocmapping, ainv, cinv)
    val concurrentObligations = concurrentRefinePOs(concurrentprocmapping)
    val recoveryObligation = genRecoveryPO(state, csynced)
    val syncedObligation = syncedPO(expstatevars, csynced, ainv, cinv)
    val syncedRestrObligation = syncedRestrPO()
    // The equivalence obligations below only matter when some procedure is mapped to a plain
    // abstract program.
    val hasProgMappings: Boolean = procmappings.filterType[ProgMapping].nonEmpty

    val eqObligations = if(hasProgMappings) eqPOs() else List()

    // Without a user equivalence, the default is the conjunction of old(x) = x over the export
    // state, and isDefaultEquiv suppresses the eq-io obligations.
    val (equiv, isDefaultEquiv) = internalEquivalence match {
      case Some(equiv) => (equiv, false)
      case None => (mk_t_f_conjunction(
        exportSpec.globalFullStateWithoutTid.map(state => FormulaPattern.Eq(new kiv.expr.OldXov(state), state))
      ), true)
    }

    val eqIoObligations = if(hasProgMappings && !isDefaultEquiv) eqIoPOs(equiv) else List()
    val eqPreservedObligations = if(hasProgMappings) eqPreservedPOs(equiv, procmappings) else List()

    val guardObligations = guardPOs(sequentialprocmapping, expstatevars, impstatevars, statevars, ainv, cinv)

    seqentialObligations ++ concurrentObligations ++ recoveryObligation ++ syncedObligation ++ syncedRestrObligation ++
      eqObligations ++ eqIoObligations ++ eqPreservedObligations ++ guardObligations
  }

  /**
   * If the machine has submachines, their synced predicates are conjoined and its own is ignored;
   * the result is then instantiated with the concrete lambda variables.
   */
  private def calcInstCSycned(cSpec : DataASMSpec7, state : RefinementState) : Expr = {
    val fullCSynced = if(cSpec.submachines.isEmpty) cSpec.crash.syncedpred else
      mk_t_f_conjunction(cSpec.submachines.map(_.crash.syncedpred))
    state.replLambdaVarsC(fullCSynced)
  }
  /**
   * For each ProgMapping whose abstract program is not skip, one theorem: from a state equal to a
   * fresh copy state1, aprog must terminate in a state equivalent to state1, with state1 in the
   * old-value positions of equiv.
   */
  private def eqPreservedPOs(equiv : Expr, procmappings : List[ProcOrProgMapping]) : List[Theorem] =
    procmappings.filterType[ProgMapping].flatMap( p => {
     p.abstractProg match {
      case Skip => Nil
      case _ =>
        val cproc = p.concreteProc
        val aprog = p.abstractProg
        val name = importSpec.declarationOf(cproc).declname
        val state = exportSpec.globalFullStateWithoutTid
        // Fresh copies avoid the state names themselves, so state and state1 can occur together in
        // one formula.
        val state1 = DefNewSig.new_xov_list(state, state, state, false)
        val eqstate = mk_t_f_conjunction( state.zip(state1).map { case (s, s1) => FormulaPattern.Eq(s, s1) })
        val eq = equiv.replold(state, state1)
        (new Theorem("eq-preserved-" + name, static_seq( new Seq(List(eqstate), List(new kiv.expr.Sdiae(aprog, eq, kiv.expr.ExceptionSpecification.default_dia))) ), List(), "") )::Nil
      }
  })

  /**
   * One theorem per export interface procedure. refout holds the parameters that are not state
   * variables, refout1 fresh copies of them, and state1 and state2 are fresh copies of the state,
   * each avoiding the earlier ones and the parameters.
   */
  private def eqIoPOs( equiv : Expr) : List[Theorem] =
    exportSpec.interface.map(aproc => {
      val adecl = exportSpec.declarationOf(aproc)
      val fpl = adecl.declprocdecl.fpl
      val state = exportSpec.globalFullStateWithoutTid
      val refout = Primitive.detdifference_eq(fpl.allparams, state)
      val state1 = DefNewSig.new_xov_list(state, state ++ adecl.declprocdecl.fpl.allparams, state ++ fpl.allparams, false)
      val state2 = DefNewSig.new_xov_list(state, state ++ state1 ++ adecl.declprocdecl.fpl.allparams, state ++ state1 ++ adecl.declprocdecl.fpl.allparams, false)
      val refout1 = DefNewSig.new_xov_list(refout, state ++ state1 ++ state2 ++ adecl.declprocdecl.fpl.allparams, state ++ state1 ++ state2 ++ adecl.declprocdecl.fpl.allparams, false)
      val eqrefout =   mk_t_f_conjunction( refout.zip(refout1).map { case (r, r1) => FormulaPattern.Eq(r, r1) })
      val eqstate = mk_t_f_conjunction( state.zip(state1).map { case (s, s1) => FormulaPattern.Eq(s, s1) })
      // The first run of the call must end in state1 with parameter values refout1.
      val call = new kiv.expr.Diae(new Call(aproc, Apl(fpl.fvalueparams, fpl.fvarparams, fpl.foutparams) ), mk_t_f_con(eqrefout, eqstate), kiv.expr.ExceptionSpecification.default_dia)
      // The renamings run in order: old variables go to state1, the current state to state2, then
      // state1 back to state, so old positions end up on state and current positions on state2.
      val eq = equiv.replold(state, state1).repl(state, state2, true).repl(state1, state, true)
      // The second call takes its arguments with state variables renamed to state2.
      val newapl = Apl(fpl.fvalueparams.map(_.repl_xov(state, state2)), fpl.fvarparams.map(_.repl_xov(state, state2)),
        fpl.foutparams.map(_.repl_xov(state, state2)) )
      // Here old positions are bound to state2 and current ones to state1.
      val eqnewstate = equiv.replold(state, state2).repl(state, state1, true)
      val othercall = new kiv.expr.Diae(new Call(aproc, newapl), mk_t_f_con(eqrefout, eqnewstate), kiv.expr.ExceptionSpecification.default_dia)
      new Theorem("eq-io-" + adecl.declname, static_seq( Seq(List(call, eq), List(othercall)) ), List(), "")
    } )

  /**
   * Only a user-given equivalence yields obligations; it must be reflexive, symmetric and
   * transitive.
   */
  private def eqPOs() : List[Theorem] =
    internalEquivalence match {
      case None => List()
      case Some(equiv) =>  {
        val state = equiv.vars
        val state1 = DefNewSig.new_xov_list(state, state, state, false)
        // state2 is fresh with respect to both state and state1, so three distinct copies exist
        // for the transitivity law.
        val state2 = DefNewSig.new_xov_list(state, state ++ state1, state ++ state1, false)

        val oldvars = equiv.oldvars
        // Each old variable is mapped to the state1 variable at the same position that the
        // variable has in equiv.vars.
        val oldvars1 = oldvars.map(xov => state1(Primitive.indexOf_eq(state, xov) ) )

        // Binding old variables to their own current counterparts gives E(x, x).
        val refl = equiv.replold(oldvars, oldvars)
        val reflthm = new Theorem("eq-refl", static_seq( Seq(List(), List(refl)) ), List(), "")

        // Old variables go temporarily to state2, the current state to state1, then state2 back to
        // state, giving E(state, state1) without the renamings interfering.
        val sym0 = equiv.replold(oldvars, oldvars.map(xov => state2(Primitive.indexOf_eq(state, xov)))).repl(state, state1, true).repl(state2, state, true)
        // Old positions on state1 and current on state; the theorem reads E(state, state1) ⊢
        // E(state1, state).
        val sym1 = equiv.replold(oldvars, oldvars1)
        val symthm = new Theorem("eq-sym", static_seq( Seq(List(sym0), List(sym1)) ), List(), "")

        val trans0 = sym0
        // E(state1, state2): old positions on state1, current on state2.
        val trans1 = equiv.replold(oldvars, oldvars1).repl(state, state2, true)
        // Renaming state1 to state2 in E(state, state1) gives the goal E(state, state2).
        val trans2 = sym0.repl(state1, state2, true)
        val transthm = new Theorem("eq-trans", static_seq( new Seq(List(trans0, trans1), List(trans2)) ), List(), "")

        List(reflthm, symthm, transthm)
      }
    }

    // Contributes no obligations: the result is the empty list whatever the crash settings are.
    private def syncedRestrPO() : List[Theorem] = {
      if(exportSpec.crash.reexecrestriction == true_op || exportSpec.crash.introducingsynced ) {
        //No checking if the conditions of introducingSynced is stufficient
      }
      List()
    }

    private def syncedPO(expstatevars : List[Xov], csynced : Expr, ainv : List[Expr], cinv : List[Expr]) : List[Theorem] = {
      // When both machines' synced predicates are trivially true, no obligation is produced.
      if(exportSpec.crash.syncedpred == true_op && csynced == true_op)
        return List()

      val expr1 = exportSpec.crash.syncedpred.repl(expstatevars, expLambdaVars, true)
      val expr2 = abstraction
      val name = "synced"
      // Abstract synced predicate, abstraction and both invariant sets must imply the concrete
      // synced predicate.
      List(new Theorem(name, static_seq( TreeConstrs.mkseq(expr1 :: expr2 :: ainv ++ cinv, csynced :: Nil) ), Nil, ""))
    }

    private def sequentialRefinePOs(expstatevars : List[kiv.expr.Xov], impstatevars : List[kiv.expr.Xov], statevars : List[kiv.expr.Xov],
                             sequentialprocmapping : List[ProcOrProgMapping], ainv : List[Expr], cinv : List[Expr]) : List[Theorem] = {

      sequentialprocmapping.map(sequentialRefinePO(_, expstatevars, impstatevars,
        statevars, ainv, cinv))
    }

    // Builds one refinement or initialization theorem: from the abstraction, the invariants and
    // the precondition, the concrete call must strongly terminate in a state where the abstract
    // program can reach the abstraction again with matching parameters.
    private def sequentialRefinePO(procren : ProcOrProgMapping, expstatevars : List[kiv.expr.Xov], impstatevars : List[kiv.expr.Xov], statevars : List[kiv.expr.Xov],
                                   ainv : List[Expr], cinv : List[Expr]) : Theorem = {

      // Only the concrete initialization procedure produces an initialization PO; its antecedent
      // carries no invariants or abstraction.
      val isinitPO = procren.concreteProc == importSpec.initproc.proc

      // A ProgMapping has no abstract declaration, so the precondition, parameter checks and
      // equations below fall back to trivial values.
      val adecl : Option[Opdeclaration0] = procren match {
        case m: ProcMapping =>
          val aproc = m.abstractProc
          // .get throws if the abstract procedure has no declaration in the export machine.
          Some(exportSpec.opdecls.find(_.declprocdecl.proc == aproc).get)
        case _ => None
      }
      val cdecl = importSpec.decllist.find(_.declprocdecl.proc == procren.concreteProc).get

      val afpl = adecl.map(_.declprocdecl.fpl)
      val cfpl = cdecl.declprocdecl.fpl

      val apre = adecl match {
        case None => true_op
        case Some(pre) =>
          pre.pre.repl(expstatevars, expLambdaVars, true)
      }
      val cpre = cdecl.pre.repl(impstatevars, impLambdaVars, true)

      val eqs = afpl match {
        // Value parameters that are not state variables are paired by position, and only distinct
        // pairs become equations. Example: concrete (n, s) with s a state variable and abstract
        // (m) reduce to (n) and (m), giving n = m; identical names give nothing.
        case Some(afpl) => Primitive.detdifference_eq(cfpl.fvalueparams, importSpec.globalFullState).zip(Primitive.detdifference_eq(afpl.fvalueparams, exportSpec.globalFullState)).collect( {
            case (i1, i2) if i1 != i2 => FormulaPattern.Eq(i1, i2)} )
        case None => List()
      }

      val exportExcludedParams: List[kiv.expr.Xov] = exportSpec.globalFullState
      val importExcludedParams: List[kiv.expr.Xov] = importSpec.globalFullState

      val cvaluetypes = Primitive.detdifference_eq(cfpl.fvalueparams, importExcludedParams).map(_.typ)
      val creftypes   = Primitive.detdifference_eq(cfpl.fvarparams, importExcludedParams).map(_.typ)
      val couttypes   = Primitive.detdifference_eq(cfpl.foutparams, importExcludedParams).map(_.typ)

      afpl match {
        case Some(afpl) =>
          val avaluetypes = Primitive.detdifference_eq(afpl.fvalueparams, exportExcludedParams).map(_.typ)
          val areftypes   = Primitive.detdifference_eq(afpl.fvarparams, exportExcludedParams).map(_.typ)
          val aouttypes   = Primitive.detdifference_eq(afpl.foutparams, exportExcludedParams).map(_.typ)
          val aprocsym = adecl.get.declprocdecl.proc.procsym
          val cprocsym = procren.concreteProc.procsym

          // Non-state parameter types must agree by kind and position; any mismatch aborts
          // generation with a Typeerror.
          if (avaluetypes != cvaluetypes)
            throw Typeerror(kiv.printer.Prettyprint.xformat("Different value parameter types of mapping ~A -> ~A (~A vs. ~A)", aprocsym, cprocsym, avaluetypes, cvaluetypes) :: Nil)

          if (areftypes != creftypes)
            throw Typeerror(kiv.printer.Prettyprint.xformat("Different reference parameter types of mapping ~A -> ~A (~A vs. ~A)", aprocsym, cprocsym, areftypes, creftypes) :: Nil)

          if (aouttypes != couttypes)
            throw Typeerror(kiv.printer.Prettyprint.xformat("Different output parameter types of mapping ~A -> ~A (~A vs. ~A)", aprocsym, cprocsym, aouttypes, couttypes) :: Nil)
        case None => ()
      }

      val capl = ProgConstrs.mkapl(cfpl.fvalueparams, cfpl.fvarparams, cfpl.foutparams)

      // Names that fresh abstract variables must avoid: concrete reference and output parameters,
      // export state, abstract value parameters and both lambda lists.
      val forbidden = cfpl.fvarparams ++ cfpl.foutparams ++ exportSpec.state ++ afpl.map(_.fvalueparams).getOrElse(List()) ++ expLambdaVars ++ impLambdaVars

      //fresh abstract variables for the reference and output parameters that are not state variables
      val (aprog, _, newforbidden, refoutputeqs, outputeqs) = afpl match {
        case Some(afpl) =>
          // The second half of each partition keeps the parameters that are not state variables;
          // only these get fresh names.
          val (_, rvars) = afpl.fvarparams.partition(exportSpec.globalFullState.contains(_))
          val (_, routvars) = afpl.foutparams.partition(exportSpec.globalFullState.contains(_))
          val avars = DefNewSig.new_xov_list(rvars, forbidden, forbidden, false)
          val aoutvars = DefNewSig.new_xov_list(routvars, forbidden, forbidden, false)
          // Each non-state reference parameter is replaced by its fresh counterpart at the same
          // index, while state-variable parameters are kept.
          val varparams = afpl.fvarparams.map(xov => if(rvars.contains(xov)) avars(Primitive.indexOf_eq(rvars, xov)) else xov)
          val outparams = afpl.foutparams.map(xov => if(routvars.contains(xov)) aoutvars(Primitive.indexOf_eq(routvars, xov)) else xov)

          val aapl = ProgConstrs.mkapl(afpl.fvalueparams, varparams, outparams)

          val callforbidden = statevars ++ capl.allvars ++ aapl.allvars
          val aprog = ProgConstrs.mkcall(adecl.get.declprocdecl.proc, aapl ).repl(expstatevars, expLambdaVars, true)
          // Concrete non-state reference parameters are equated positionally with the fresh
          // abstract ones; outputeqs does the same for output parameters.
          val refoutputeqs =  Primitive.FlatMap2((cvar: Expr, avar: Expr) =>  FormulaPattern.Eq(cvar, avar)::Nil, Primitive.detdifference_eq(cfpl.fvarparams, importSpec.globalFullState), avars)
          val outputeqs = Primitive.FlatMap2((cvar: Expr, avar: Expr) =>  FormulaPattern.Eq(cvar, avar)::Nil, Primitive.detdifference_eq(cfpl.foutparams, importSpec.globalFullState), aoutvars)

          (aprog, callforbidden, avars ++ aoutvars, refoutputeqs, outputeqs)
        // For a ProgMapping the abstract program is used as given, with no parameter equations and
        // no new variables.
        case None => (procren.asInstanceOf[ProgMapping].abstractProg, statevars ++ capl.allvars, List(), List(), List())
      }

      val cProc: kiv.prog.Proc = cdecl.declprocdecl.proc

      val cResType: kiv.expr.Type = cProc.resulttype
      // A non-unit concrete result is captured in the @cres variable by wrapping the call in an
      // assignment.
      val cresVarOpt: Option[Xov] = if (cResType != unit_type) Some(cResVar(cResType)) else None
      val cCall: Prog = ProgConstrs.mkcall(cProc, capl).replace_prog(impstatevars, impLambdaVars, true)
      val cProg: Prog = if (cresVarOpt.isEmpty) cCall else {
        val assign = ProgConstrs.mkasg(cresVarOpt.get, cCall)
        val parasg = ProgConstrs.mkparasg1(List(assign))
        parasg
      }

      // Exception operations come only from the abstract declaration's contract; ProgMappings have
      // none.
      val opExcSpecs = adecl.flatMap(_.contract).map(_.throws).getOrElse(Nil)
      val ops = opExcSpecs.map(_.op)

      // if exception is None, the normal postcondition is generated.
      // if exception is Some(op), the exceptional postcondition for that operation is generated.
      def ccallpost(exception: Option[Op]) = {
        val dia = exception match {
          case None =>
            if (cresVarOpt.isEmpty) {
              kiv.expr.Diae(
                aprog,
                mk_t_f_conjunction(abstraction :: refoutputeqs ++ outputeqs),
                kiv.expr.ExceptionSpecification.default_dia
              )
            } else {
              // A concrete result requires the abstract side to be a call with a non-unit result,
              // which is then captured in @ares and equated with @cres.
              assert(aprog.callp && aprog.proc.proctype.resulttype != unit_type)

              val aRes = aResVar(aprog.proc.proctype.resulttype)
              val eq = Exprfuns.mkeq(aRes, cresVarOpt.get)
              val assig = ProgConstrs.mkasg(aRes, aprog)
              val parasg = Parasg1(List(assig))

              kiv.expr.Diae(
                parasg,
                mk_t_f_conjunction(abstraction :: eq :: refoutputeqs ++ outputeqs),
                kiv.expr.ExceptionSpecification.default_dia
              )
            }
          // For an exception, normal abstract termination is excluded (false_op); raising op must
          // re-establish the abstraction and reference equations, while output equations are not
          // required.
          case Some(op) =>
            val exspec = kiv.expr.OpExceptionSpecification(op,
              mk_t_f_conjunction(abstraction :: refoutputeqs))
            kiv.expr.Diae(aprog, false_op, exspec :: kiv.expr.ExceptionSpecification.default_dia)
        }
        if (isinitPO) {
          // If either machine restricts initialization, the obligation splits on the concrete
          // restriction: when it holds, the plain diamond; otherwise, for all fresh static primed
          // states, aprog must reach a state where the primed variables equal the export lambda
          // variables.
          if (exportSpec.initproc.restriction != true_op || importSpec.initproc.restriction != true_op) {
            val forbs = forbidden ++ newforbidden ++ expLambdaVars ++ impLambdaVars
            val asprimed = DefNewSig.new_xov_list(exportSpec.globalFullStateWithoutTid, forbs, forbs, false)
            val asprimmedstatic = DefNewSig.new_static_xov_list(asprimed, specVars, asprimed)
            val asprimedeqs = (asprimmedstatic, expLambdaVars).zipped.map( (asprime, as) => FormulaPattern.Eq(asprime, as))
            mk_t_f_con(mk_t_f_imp(importSpec.initproc.restriction, dia),
              mk_t_f_imp(mk_t_f_neg(importSpec.initproc.restriction),
                kiv.expr.All(asprimmedstatic, kiv.expr.Diae(aprog, mk_t_f_conjunction(asprimedeqs ++ refoutputeqs ++ outputeqs), kiv.expr.ExceptionSpecification.default_dia))
              )
            )
          } else dia
        } else dia
      }

      // Each abstract exception op gets a matching exceptional postcondition for the concrete
      // program.
      val ccallexceptions = ops.map(op => kiv.expr.OpExceptionSpecification(op, ccallpost(Some(op))))
      val sdia = kiv.expr.Sdiae(cProg, ccallpost(None), ccallexceptions ++ kiv.expr.ExceptionSpecification.default_dia)

      val antfmas: List[Expr] = if (isinitPO) List() else List(abstraction) ++ ainv ++ cinv

      // For internal concrete procedures the concrete precondition is assumed and the abstract one
      // becomes part of the goal; otherwise the abstract precondition is assumed.
      val (precond, goal) = if (importSpec.internal.contains(cdecl.declprocdecl.proc)) (cpre, mk_t_f_con(apre, sdia)) else (apre, sdia)
      val seq = TreeConstrs.mkseq(precond :: antfmas ++ refoutputeqs ++ eqs, goal :: Nil)

      // The initialization PO is always named "initialization"; the others use the concrete
      // declaration name.
      val name = if (!isinitPO) "refine-" + cdecl.declname else "initialization"
      new Theorem(name, static_seq(seq), Nil, "")
    }

    private def concurrentRefinePOs(concurrentProcMappings : List[ProcOrProgMapping]) : List[Theorem] = {
      concurrentProcMappings.map(concurrentRefinePO(_) )
    }
    // Builds a rely-guarantee theorem for a concurrent mapping; only ProgMappings to skip or to a
    // parallel assignment are accepted.
    private def concurrentRefinePO(concurrentProcMapping : ProcOrProgMapping) = {
      // Invariants are assumed both unprimed and primed.
      val cinvs = importSpec.invariants ++ importSpec.invariants.map(_.prime_plfma)
      val ainvs = exportSpec.invariants ++ exportSpec.invariants.map(_.prime_plfma)

      val vars = Primitive.detunion_eq(importSpec.globalFullState, exportSpec.globalFullState)
      // Environment steps must carry the abstraction from primed to double-primed states.
      val absrely = FormulaFct.mk_t_f_imp(abstraction.prime_plfma, abstraction.dprime_plfma)

      val absguar = concurrentProcMapping match {
        case m: ProgMapping => m.abstractProg match {
          // Skip as abstract step means the abstraction itself must persist into the primed state.
          case Skip => FormulaFct.mk_t_f_imp(abstraction, abstraction.prime_plfma)
          case a: Parasg1 =>
            val asgs = a.assignlist1
            val stepAbstraction = abstraction.prime_plfma
            // Random assignments get fresh static variables that are existentially quantified;
            // ordinary assignments substitute their term for the primed variable. Example: x := e
            // with y := ? yields ∃ y0. abs'[x' := e, y' := y0].
            val (rasgs, tasgs) = asgs.partitionType[Rasg]
            val rvars = rasgs.map(_.vari)
            val svars = DefNewSig.new_static_xov_list(rvars, vars, vars)
            val rsubsts = (rvars, svars).zipped.map( (rvar, rsvar) => (new kiv.expr.Prime(rvar), rsvar))
            val tsubsts = tasgs.map( (asg:Assign) => (new kiv.expr.Prime(asg.vari), asg.termAsExpr ))
            val substStepAbstraction = (rsubsts ++ tsubsts).foldLeft(stepAbstraction)( (abs, pair) => abs.subst_term(pair._1, pair._2))
            FormulaFct.mk_t_f_imp(abstraction, FormulaFct.mk_t_f_ex(svars, substStepAbstraction))
          case aprog => throw Typeerror(kiv.printer.Prettyprint.xformat("Refinement.concurrentRefinePO: Unexpected mapping of concurrent procedure ~A to program ~A.", m.concreteProc, aprog))
        }
        case m: ProcMapping => throw Typeerror(kiv.printer.Prettyprint.xformat("Refinement.concurrentRefinePO: Unexpected mapping of concurrent procedure ~A to abstract procedure ~A.", m.concreteProc, m.abstractProc))
        case _: ProcMappingWithLPs => throw Typeerror("Internal error: concurrentRefinePO is incompatible with defined linearzation points")

    }

      val cproc = concurrentProcMapping.concreteProc
      val cdecl = importSpec.declarationOf(cproc)
      val cfpl = cdecl.declprocdecl.fpl

      // The concrete procedure is called with its own formal parameters as arguments.
      val call = kiv.prog.Call(cproc, kiv.prog.Apl(cfpl.fvalueparams, cfpl.fvarparams, cfpl.foutparams))
      // Always-invariants of both machines, each machine's rely unless trivially true, the
      // abstraction and the plain invariants.
      val ant = List(kiv.expr.Alw(FormulaFct.mk_t_f_conjunction(cinvs)), kiv.expr.Alw(FormulaFct.mk_t_f_conjunction(ainvs))) ++
        mkAlwRely(importSpec) ++ mkAlwRely(exportSpec) ++ List(abstraction) ++  importSpec.invariants ++ exportSpec.invariants

      // Covers both machines' state and the call's parameters; the export state is taken without
      // its thread identifier.
      val rgvl = Primitive.detunion_eq(importSpec.globalFullState ++ exportSpec.globalFullStateWithoutTid, cfpl.allparams)
      val rgfma = kiv.expr.Rgbox0(rgvl, absrely, absguar, true_op, call, true_op, kiv.expr.ExceptionSpecification.default_dia)
      // The sequent is built directly, without static_seq.
      Theorem("refine-" + cdecl.declname, TreeConstrs.mkseq(ant, List(rgfma)), Nil, "")
    }

  private def guardPOs(
      procProgMapping: List[ProcOrProgMapping],
      expStateVars : List[Xov],
      impStateVars : List[Xov],
      stateVars : List[Xov],
      aInv: List[Expr],
      cInv: List[Expr]
  ): List[Theorem] = {
    // ProgMappings yield no guard PO, and a pair whose guards are both trivially true is dropped.
    val relevantMappings = procProgMapping.flatMap {
      case _: ProgMapping =>
        List()
      case m: ProcMapping =>
        val cProc = m.concreteProc
        val aProc = m.abstractProc
        // look-up declarations from specifications using procedure mapping
        val cDecl = importSpec.declarationOf(cProc)
        val aDecl = exportSpec.declarationOf(aProc)

        //filter to exclude trivial guard POs
        if(getDeclGuard(cDecl) != true_op || getDeclGuard(aDecl) != true_op )
          List((cDecl, aDecl))
        else
          List()
      case _: ProcMappingWithLPs => throw Typeerror("Internal error: guarPO incompatible with defined linearization points")
    }

    relevantMappings.map({
      case (cDecl, aDecl) => guardPO(
        cDecl,
        aDecl,
        expStateVars,
        impStateVars,
        stateVars,
        aInv,
        cInv
      )
    })
  }

  /**
   * From the abstract precondition, the abstraction and both invariant sets, the abstract guard
   * must imply the concrete guard, after both guards have been instantiated with lambda variables.
   */
  private def guardPO(
      cDecl: Opdeclaration0,
      aDecl: Opdeclaration0,
      expStateVars: List[Xov],
      impStateVars: List[Xov],
      stateVars: List[Xov],
      aInv: List[Expr],
      cInv: List[Expr]
  ): Theorem = {
    val cGuard = getDeclGuard(cDecl).repl(impStateVars, impLambdaVars, true)
    val aGuard = getDeclGuard(aDecl).repl(expStateVars, expLambdaVars, true)
    val aPre = aDecl.pre.repl(expStateVars, expLambdaVars, true)
    val antFmas: List[Expr] = aPre :: abstraction :: aInv ++ cInv

    val guardGoal = mk_t_f_imp(aGuard, cGuard)
    val thmSeq = TreeConstrs.mkseq(antFmas, guardGoal :: Nil)
    val thmName = "guard-" + cDecl.declname

    Theorem(thmName, static_seq(thmSeq), List(), "")
  }

  /**
   * Only an atomic body has a guard, its simplebxp; any other body counts as unguarded (true).
   */
  private def getDeclGuard(decl : Opdeclaration0) : Expr = decl.declprocdecl.prog match {
    case atomic: Atomic  => atomic.simplebxp

    case _ => true_op
  }

  /**
   * A rely equal to true_op adds nothing, so it is left out instead of being wrapped in an always
   * formula.
   */
  private def mkAlwRely(dataasm : DataASMSpec7) : List[Expr] = {
    val rely = dataasm.rely
    if (rely == true_op) List()
    else List(kiv.expr.Alw(rely))
  }
}

/**
 * Fixed symbols for the result variables that capture concrete and abstract return values in
 * sequential refinement POs.
 */
object RefinementPOs {
  val C_RESULT_VARIABLE_SYM : Symbol = Symbol("@cres")
  val A_RESULT_VARIABLE_SYM : Symbol = Symbol("@ares")

  def aResVar(typ : kiv.expr.Type) = Xov(A_RESULT_VARIABLE_SYM, typ, false)
  def cResVar(typ : kiv.expr.Type) = Xov(C_RESULT_VARIABLE_SYM, typ, false)
}
