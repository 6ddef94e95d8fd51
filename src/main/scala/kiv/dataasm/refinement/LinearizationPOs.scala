/*
 * Builds the proof obligations for refining a data ASM through linearization points.
 * generateLinearizationMap gives each concrete procedure that has linearization points an extended
 * procedure whose parameters also carry the abstract state and fresh abstract outputs.
 * generateLinearizationPOs takes that map, determinizes the abstract operations and checks the
 * linearization points, then has linearization.generateLinDecls build mixed declarations. It
 * passes the remaining mappings to generateInitProofObligations and each mixed declaration to
 * generateProofObligations, and returns the declarations, all theorems and an enriched
 * specification holding the declarations.
 */
package kiv.dataasm.refinement

import kiv.dataasm.MakeStaticSeq
import kiv.printer.Prettyprint
import kiv.util.Primitive
import kiv.expr.{Ex, _}
import kiv.prog._
import kiv.signature.{Csignature, DefNewSig, GlobalSig}
import kiv.spec.{Spec, _}
import kiv.util.Typeerror
import kiv.util.ScalaExtensions._

import kiv.proof.TreeConstrs
import kiv.dataasm.PredLogicPOs.primeExpr

//proof obligations!
object LinearizationPOs {

	/**
	 * The map's key is the concrete procedure; its value is the extended procedure, the fresh
	 * abstract output variables and the extended formal parameter list. The returned list holds
	 * the extended procedures in mapping order.
	 */
	def generateLinearizationMap(procmappingswithlps: List[ProcMappingWithLPs], exportspec: DataASMSpec7, importspec: DataASMSpec7):
					(Map[Proc,(Proc, List[Xov], Fpl)], List[Proc]) = {
		val linlist = for (ProcMappingWithLPs(cproc, aproc, _) <- procmappingswithlps) yield {
			//old proc
			// Pc:=Pc({0,2}) vs Q:=Q(5)
			//proctype for new proc
			// Pa(globalin, localin, globalout, localout)
			val cdecl = importspec.decllist.find(x => (x.declprocdecl.proc == cproc)).get.declprocdecl
			// Like the lookup above, .get throws NoSuchElementException when the procedure has no
			// declaration in its spec.
			val adecl = exportspec.decllist.find(x=>x.declprocdecl.proc == aproc).get.declprocdecl
			val outputs = cdecl.fpl.foutparams
			// One fresh variable per concrete output, kept apart from every variable of the
			// concrete declaration, to hold the abstract counterpart of that output.
			val absoutputs = DefNewSig.new_xov_list(outputs, cdecl.allvars, outputs, false)
			// Abstract state passed by reference: the abstract var parameters plus those abstract
			// value parameters the concrete procedure does not take.
			val absvars = adecl.fpl.fvarparams ::: (adecl.fpl.fvalueparams diff cdecl.fpl.fvalueparams)
			val absvartys = absvars.map{_.typ}
			val absmachinename = exportspec.name.name
			val ProcType(valtys, vartys, outtys, resty) = cproc.proctype
			// The var-parameter types are a boolean, then the concrete var types, the abstract var
			// types and the output types; value, output and result types stay as in the concrete
			// procedure.
			val linproctype = ProcType(valtys, GlobalSig.bool_type :: vartys ::: absvartys ::: outtys, outtys, resty)
			// The name is the export spec name followed by the concrete procedure name, e.g. spec
			// A and procedure push give Apush.
			val extname = Symbol(absmachinename + cproc.procsym.name)
			val extproc = GlobalSig.add_cached_entry(Proc(extname, linproctype, cproc.determp))
			(cproc, (extproc,absoutputs, Fpl(cdecl.fpl.fvalueparams, cdecl.fpl.fvarparams ::: absvars ::: absoutputs, cdecl.fpl.foutparams)))
		}
		val extprocs  = linlist.map{_._2._1}
		(linlist.toMap, extprocs)
	}


	def generateLinearizationPOs(exportspec: DataASMSpec7, importspec: DataASMSpec7, procmappingswithlps: List[ProcMappingWithLPs], restmappings : List[ProcOrProgMapping],
															 extprocmappings : List[ProcOrProgMapping], abstraction : Expr, extprocs: List[Proc], csig0: Csignature,  linearizationMap : Map[Proc,(Proc, List[Xov], Fpl)],
															 usedspeclist : List[Spec])
	: (List[Opdeclaration0], List[Theorem], Spec) = {

		// Yields the deterministic abstract declarations, the variables determinization added to
		// each abstract procedure, and pairs of old and new abstract procedures.
		val ((detexportopdeclist, absprocdetvarlist), abstrProcNameMapping: List[(Proc, Proc)]) = determinize.determinize_start(exportspec.decllist)
		// Keeps every program mapping and every procedure mapping whose concrete procedure is not
		// an initialization; anything left is a mapping without linearization points and raises a
		// Typeerror.
		val restmappingsNoninit = restmappings.filterNot(mp => !mp.progmappingp &&
							(!importspec.opdecls.find(d => d.decltype.isInitialization() &&
								mp.concreteProc == d.declprocdecl.proc).isEmpty))
		if (!restmappingsNoninit.isEmpty)
			throw Typeerror(Prettyprint.xformat("procedure mappings for ~{~A, ~^, ~} should have a list of linearization points", restmappingsNoninit.map{_.concreteProc}))

		val lpmappingspec = procmappingswithlps.map(_.abstractProc)
		val propmappingspec = detexportopdeclist.map(_.declprocdecl.proc)
		//1. check that amount of nondeterministic vars in export spec and mapping with LP is the same
		//2. check that the types match up
		//in export spec (absprocdetvarlist) these are the already added vars
		//in linspoints these are the manually added vars
		procmappingswithlps.foreach(procmap => {
			// Looked up by reference; .get throws if the abstract procedure has no entry.
			val detvars = absprocdetvarlist.find(_._1 eq procmap.abstractProc).get._2
			procmap.linpoints.map(lp => {
				// Each linearization point must give exactly one nondeterministic parameter per
				// added variable.
				if (detvars.length != lp.nondetparams.length)
					throw Typeerror(Prettyprint.xformat("Linearizationpoint ~A has a wrong amount of non deterministic vars", lp))
				detvars.zip(lp.nondetparams).foreach({case (detv, nondetpm) => {
					// Types are compared by reference, so equal but distinct type objects fail
					// here.
					if (detv.typ ne nondetpm.typ)
						throw Typeerror(Prettyprint.xformat("Linearizationpoint ~A has a wrong non deterministic var type", lp))
				}})
			})
		})

		val (oldAbstrProcs, newAbstrProcs)  = abstrProcNameMapping.unzip

		// The new extended and determinized procedures get empty comments in the signature.
		val proccomments = Primitive.detunion(csig0.proccommentlist, (extprocs ::: newAbstrProcs).map{(_, "")})
		val csigwithextprocs3 = csig0.copy(proccommentlist = proccomments)

		//concrete procedures have the same fpl as abstract ones
		val concProcAbstrFplMap = procmappingswithlps.map{case ProcMappingWithLPs(conc, abs, _) => (conc, exportspec.decllist.find(opdecl => (abs eq opdecl.declprocdecl.proc)).get.declprocdecl.fpl)}
		val lpmappingNewNames = procmappingswithlps.map(procmap => {
			// A mapping whose abstract procedure was renamed by determinization is pointed at the
			// new procedure; if several names match, the first wins.
			val newAbsNamesMap = abstrProcNameMapping.filter((tpl)=>(tpl._1.procsym.name eq procmap.abstractProc.procsym.name))
			if (!newAbsNamesMap.isEmpty){
				ProcMappingWithLPs(procmap.concreteProc, newAbsNamesMap.head._2, procmap.linpoints)
			} else procmap
		})
		val atomicprocs = importspec.specdecls.map(_.declprocdecl).filter(_.is_atomic_procedure).map(_.proc)
		// The second component is a stable identifier pattern, so the returned formula must equal
		// linearization.LIN or a MatchError is thrown.
		val (mixeddecls, linearization.LIN) = linearization.generateLinDecls(concProcAbstrFplMap, detexportopdeclist, importspec.decllist, atomicprocs, lpmappingNewNames, linearizationMap)

		// Procedure mappings without linearization points, by the check above the initialization
		// ones.
		val remainingprocmappings = (extprocmappings diff procmappingswithlps).filterType[ProcMapping]

		val initProofobs = generateInitProofObligations(importspec, abstraction, detexportopdeclist, remainingprocmappings)
		val proofobs = generateProofObligations(importspec, exportspec, abstraction, mixeddecls, remainingprocmappings, linearizationMap)

		val modifiedAbstrProcdecls = detexportopdeclist.filter(x => newAbstrProcs contains (x.declprocdecl.proc))
		// Renamed deterministic abstract declarations come first, then the mixed declarations.
		val finaldecls = modifiedAbstrProcdecls ::: mixeddecls.map(_._2)
		val enriched3 = EnrGenspecConstrs.mkenrichedspec("", usedspeclist, csigwithextprocs3, Nil, Nil, Nil, finaldecls, "", Nil)
		(finaldecls, (initProofobs ::: proofobs), enriched3)
	}

	def generateProofObligations(importspec : DataASMSpec7, exportspec : DataASMSpec7, abstraction : Expr, mixeddecls : List[(Proc, Opdeclaration0)],
															 remainingprocmappings : List[ProcMapping], linearizationMap : Map[Proc,(Proc, List[Xov], Fpl)]) : List[Theorem] = {

		val cinv = importspec.dataasmtype.invariants.map(_.expr)
		// Trivially true abstract invariants are dropped.
		val ainv = exportspec.dataasmtype.invariants.map(_.expr).filterNot(_.truep)
		val inv = cinv ::: ainv
		val exceptions = ExceptionSpecification.default_dia
		val theThreadid = importspec.threadid.get

		val exportrely = primeExpr(DataASMType.toStepFormula(exportspec.dataasmtype.explicitGuarantee, None))
		// Environment steps must satisfy the import rely together with the primed step formula of
		// the export's explicit guarantee.
		val rely = FormulaFct.mk_t_f_con(importspec.rely, exportrely)
		val importguar = importspec.dataasmtype.explicitGuarantee
		DataASMType.toStepFormula(importguar, Some(theThreadid))
		importspec.specvars
		val guar = importspec.guarantee
		val idle = importspec.dataasmtype.idle

		//getting framevars (globals and oldGlobals)
		mixeddecls.map({case (cproc, opdcl) => {
			// Map apply throws if the concrete procedure is missing; the assert checks the mixed
			// declaration belongs to its extended procedure.
			val (mixedproc, aouts, extfpl) = linearizationMap(cproc) //should be the same as opdlc.declproc.proc
			val proc = opdcl.declprocdecl.proc
			assert(mixedproc == proc)
			val pre = opdcl.contract.map(x=>x.pre).getOrElse(GlobalSig.true_op)
			val vl = opdcl.declprocdecl.fpl
			// Frame: all parameters plus both specs' full global state, duplicates removed.
			val framevars = Primitive.detunion_eq(vl.allparams, exportspec.globalFullState ::: importspec.globalFullState)

			val call = ProgConstrs.mkcall(opdcl.declprocdecl.proc, Apl(vl.fvalueparams, vl.fvarparams, vl.foutparams))
			// Postcondition: LIN holds and each concrete output equals its abstract copy,
			// pairwise; outputs r and abstract copy r0 give LIN ∧ r = r0.
			val fma = FormulaFct.mk_t_f_con(linearization.LIN, FormulaFct.mk_t_f_conjunction(FormulaFct.mk_equation(Primitive.detdifference(vl.foutparams, aouts), aouts)))

			val absoutPrimeEq = FormulaFct.mk_t_f_conjunction_simp(aouts.map(x=>FormulaPattern.Eq(Prime(x), Dprime(x))))
			val outPrimeEq = FormulaFct.mk_t_f_conjunction_simp((vl.foutparams map {x=>FormulaPattern.Eq(Prime(x), Dprime(x))}))

			// The environment may not change LIN, the outputs or their abstract copies between
			// primed and double-primed state.
			val finalrely = FormulaFct.mk_t_f_con(rely, FormulaFct.mk_t_f_con(Exprfuns.mkeq(Prime(linearization.LIN), Dprime(linearization.LIN)), FormulaFct.mk_t_f_con(outPrimeEq,absoutPrimeEq)))

			val importlockfree = importspec.dataasmtype.terminationCriterion.lockFreep
			// A lock-free import gets a box formula; otherwise a diamond with false_op as its
			// extra argument.
			val rgfma = if(importlockfree)
				Rgbox0(framevars, finalrely, GlobalSig.true_op, abstraction, call, fma, exceptions)
			else
				Rgdia0(framevars, finalrely, GlobalSig.true_op, abstraction, GlobalSig.false_op, call, fma, exceptions)
			val alw = Alw(FormulaFct.mk_t_f_conjunction(guar :: inv ::: inv.map(_.prime_plfma)))
			// The call starts with LIN false, under the abstraction, precondition, idle and
			// invariants; entries equal to true_op are left out.
			val sq = TreeConstrs.mkseq(alw :: (abstraction :: FormulaFct.mk_t_f_neg(linearization.LIN) :: pre :: idle ::  inv).filterNot{_ == GlobalSig.true_op}, List(rgfma))
			Theorem(opdcl.declprocdecl.proc.procsym.name.replace("#", ""), sq,Nil,"")
		}})
	}


	def generateInitProofObligations(importspec : DataASMSpec7, abstraction : Expr, detexportopdeclist : List[Opdeclaration0],
																	 remainingprocmappings : List[ProcMapping]) : List[Theorem] = {
		//init procedure might be missing in one or the other!
		if(remainingprocmappings.nonEmpty) {
			val exceptions = ExceptionSpecification.default_dia
			// Both lists keep their spec order and Map2 pairs them by position, not by mapping.
			val remainingabsdecls = detexportopdeclist.filter(decl => remainingprocmappings.map(_.abstractProc).contains(decl.declprocdecl.proc))
			val remainingconcdecls = importspec.opdecls.filter(decl => remainingprocmappings.map(_.concreteProc).contains(decl.declprocdecl.proc))
			Primitive.Map2((abs : Opdeclaration0, conc : Opdeclaration0) => {
				val conccall = ProgConstrs.mkcall(conc.declprocdecl.proc, Apl(conc.declprocdecl.fpl.fvalueparams, conc.declprocdecl.fpl.fvarparams, conc.declprocdecl.fpl.foutparams))
				val abscall = ProgConstrs.mkcall(abs.declprocdecl.proc, Apl(abs.declprocdecl.fpl.fvalueparams, abs.declprocdecl.fpl.fvarparams, abs.declprocdecl.fpl.foutparams))
				//value params can be missing in the export spec!
				val paramDiff = ((abs.declprocdecl.fpl.fvalueparams) diff (conc.declprocdecl.fpl.fvalueparams))
				val conj = FormulaFct.mk_t_f_con(abs.contract.map(_.pre).getOrElse(GlobalSig.true_op), Diae(abscall, abstraction, exceptions))
				// Abstract-only value parameters are bound existentially so the abstract call need
				// not match the concrete inputs.
				val exists = if (!paramDiff.isEmpty) Ex(paramDiff, conj) else conj
				// From the concrete precondition, the concrete call must terminate in a state
				// where the abstract call can reach the abstraction relation.
				val sq = TreeConstrs.mkseq(conc.contract.map(_.pre).getOrElse(GlobalSig.true_op) :: Nil, Sdiae(conccall, exists, exceptions) :: Nil)
				Theorem(conc.declprocdecl.proc.procsym.name.replace("#", ""), MakeStaticSeq.static_seq_specvars(sq, importspec.specvars), Nil,"")
			}, remainingabsdecls, remainingconcdecls)
		}
		else Nil
	}

}
