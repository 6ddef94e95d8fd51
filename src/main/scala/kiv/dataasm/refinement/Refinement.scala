/**
 * This file collects methods for generating refinement formulas and the subsequent POs.
 */

package kiv.dataasm.refinement

import kiv.parser.{Location, PreContractTheorem, PreSeqTheorem, PreTheorem}
import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.prog._
import kiv.proof.TreeConstrs
import kiv.signature._
import kiv.spec._
import kiv.util._
import kiv.util.ScalaExtensions._
import kiv.lemmabase.{FindBaseContracts, GenerateContractTheorems, LemmaVariant}

import LinearizationPOs._

object Refinement {

  /**
   * Type of the abstraction relation, can be expression or lambda expression.
   */
  abstract class DataASMAbstractionRelation {
    /**
     * A method to get the abstraction relation as expression. For lambda expressions it creates the corresponding lambda expression
     * @return The abstraction relation as an expression
     */
    val toExpr : Expr
    val absType : Type
  }

  case class LambdaAbstractionRelation(vl: List[Xov], expr: Expr) extends DataASMAbstractionRelation {
    override val toExpr: Expr =  Lambda(vl, expr)
    override val absType: Type = expr.typ
  }

  /**
   * A wrapper for expressions that should be used as abstraction relation
   * @param expr the expression used as abstraction relation
   */
  case class StandardAbstractionRelation(expr: Expr) extends DataASMAbstractionRelation {
    override val toExpr: Expr = expr
    override val absType: Type = expr.typ
  }


  /* check that the proc types of cproc and aproc
         (restricted to non-state parameters) match.
         Does another check, too. */

  def check_proctype(cproc:Proc, cdecl:Procdecl, cstate:List[Xov], aproc:Proc, adecl:Procdecl, astate:List[Xov]) {
    val ctype = cproc.proctype.resulttype
    val atype = aproc.proctype.resulttype
    if(atype != ctype) throw Typeerror(cproc.procsym.name + " cannot be mapped to " + aproc.procsym.name + " due to different return type")

    val cfpl = cdecl.fpl
    val afpl = adecl.fpl

    // State variables passed as parameters are ignored. Only the remaining value params must agree
    // in type and order.
    val cinputs = Primitive.detdifference(cfpl.fvalueparams, cstate)
    val ainputs = Primitive.detdifference(afpl.fvalueparams, astate)
    val cinputtypes:List[Type] = cinputs.map( _.typ )
    val ainputtypes:List[Type] = ainputs.map( _.typ )

    // Outputs include reference params as well as out params, again without state variables.
    val coutputs = Primitive.detdifference(List.concat(cfpl.fvarparams,cfpl.foutparams), cstate)
    val coutputtypes:List[Type] = coutputs.map( _.typ )
    val aoutputs = Primitive.detdifference(List.concat(afpl.fvarparams,afpl.foutparams), astate)
    val aoutputtypes:List[Type] = aoutputs.map( _.typ )

    if(cinputtypes != ainputtypes) throw Typeerror(cproc.procsym.name + " cannot be mapped to " + aproc.procsym.name + " due to different input types (value params that are not state)")
    if(coutputtypes != aoutputtypes) throw Typeerror(cproc.procsym.name + " cannot be mapped to " + aproc.procsym.name + " due to different reference/output types (that are not state)")
  }

  /**
    * This method processes the command "mkdataasmrefinementspec", i.e. creates the refinement specification and generates the proof obligations.
    * @param specName         name of the refinement spec
    * @param expSpec          the export (high-level) ASM
    * @param impSpec          the import (low-level) ASM
    * @param usedspeclist     imported specifications
    * @param comment          a comment
    * @param csig             current signature
    * @param procMappings     the mappings between the abstract and concrete ASM procedures. For LP methods, linearization points
    *                         and return values this containes the required information. All procedures that are not added to this list
    *                         are augemented, if there is a procedure with the same name is found in the respective interface.
    * @param abstractionPred  the abstraction predicate
    * @param internalEquivalence the internal equivalence relation
    * @param crashRestriction predicate restricting the reachable crash states of the conrete ASM
    * @param theoremlist      manually proven theorems
    * @param lemmaVariants    automatically generated theorems for procedures that are less general than an already proven theoreme, stronger pre-, and weaker postconditions and/or subtitution of logical variables with expressions
    * @param contracttheoremlist     contract theorems that have been proven already
    * @param contractFinding  may contain a ContractFinding if contracttheorems should be generated
    * @param labassertions    assertions attached to spec labels
    * @return the refinement specification
    */

  def mkdataasmrefinementspec(specName:String, expSpec:Spec, impSpec:Spec, usedspeclist:List[Spec], comment:String,
                              csig:Csignature, procMappings:List[ProcOrProgMapping], abstractionPred:Expr,
                              internalEquivalence:Option[Expr], crashRestriction:Option[Expr], theoremlist:List[Theorem],
                              pretheoremlist: List[PreTheorem], lemmaVariants : List[LemmaVariant], contracttheoremlist:List[ContractTheorem],
                              contractFinding: Option[FindBaseContracts],
                              labassertions:List[LabelRangedAssertions0]):Spec = {
    /* first some syntactic tests: spectype ok, procedures ident in both specs ...*/
    val exportSpec: DataASMSpec7 = expSpec match {
      case a: DataASMSpec7 => a
      case a: ReducedDataASMSpec => a.reduceddataasm
      case a: DataASMRenamingSpec => a.renamedASM
      case _ => throw Typeerror("Export specification of a Data ASM refinement specification must be a Data ASM specification"::Nil) };
    val importSpec: DataASMSpec7 = impSpec match {
      case a: DataASMSpec7 => a
      case a: ReducedDataASMSpec => a.reduceddataasm
      case a: DataASMRenamingSpec => a.renamedASM
      case _ => throw Typeerror("Import specification of a Data ASM refinement specification must be a Data ASM specification"::Nil) };

    /* Type check abstraction relation */
    val abstractionRel = abstractionPred match {
      case Lambda(vl, expr) =>  LambdaAbstractionRelation(vl,expr)
      case _ => StandardAbstractionRelation(abstractionPred)
    }
    // For a lambda, the body's type is checked, not the lambda's function type.
    if(abstractionRel.absType != GlobalSig.bool_type) throw Typeerror(xformat("Abstraction relation is not an expression of type bool: ~A", abstractionRel.toExpr)::Nil)

    if(crashRestriction.isDefined && crashRestriction.get.typ != GlobalSig.bool_type) throw Typeerror(xformat("Crash state restriction is not an expression of type bool: ~A", crashRestriction.get)::Nil)

    // A concurrent data asm cannot be refined by a sequential one
    if(exportSpec.dataasmtype.isConcurrent && !importSpec.dataasmtype.isConcurrent) throw Typeerror("Can not refine a concurrent data asm by a sequential one!")

    // Import final? Export final? All non-atomic procedures mapped?
    val finalImport = importSpec.dataasmtype.isFinal
    // Only the export machine must be final. A non-final import selects the linearization path
    // below.
    if(!exportSpec.dataasmtype.isFinal)
      throw Typeerror(xformat("Data ASM ~A is not final", exportSpec.name))

    if(exportSpec.nonatomicInterface.nonEmpty)
      throw Typeerror(xformat("The data asm ~A still has non-atomic operations ~A",exportSpec.name, exportSpec.nonatomicInterface))
    // Non-atomic operations are forbidden in the import only when it is final.
    if(finalImport && importSpec.nonatomicInterface.nonEmpty)
      throw Typeerror(xformat("The data asm ~A still has non-atomic operations ~A",importSpec.name, importSpec.nonatomicInterface))

    /* Check abstraction relation for usage of disallowed variables and whether import and export state-variables are distinct.
    *  Collect also the effective abstraction relation and the export and import state variables that are used in the abstraction relation.
    * */
    val ( adaptedAbstraction, expsubst, impsubst ) = abstractionRel match {
      case LambdaAbstractionRelation(lambdavars, abstraction) =>
        if(lambdavars.distinct != lambdavars) throw Typeerror(xformat("Variables of lambda expression are not distinct: ~A", lambdavars)::"dynamic type error in mkdataasmrefinementspecwithlambda"::Nil)

        val flexlambdavars = lambdavars.filter(_.flexiblep)
        if(!flexlambdavars.isEmpty) throw Typeerror(xformat("Lambda vars have to be static, but some are not: ~A",flexlambdavars)::"dynamic type error in mkdataasmrefinementspecwithlambda"::Nil)

        // For the lambda abstraction we require that the types of the bound variables match the types of the state variables
        val lambdatyplist = lambdavars.map(_.typ)
        // The lambda must bind exactly the export state followed by the import state, in that
        // order. The type lists are compared element by element, so a reordered or shorter binder
        // list is rejected.
        val originalstatevars = List.concat(exportSpec.globalFullStateWithoutTid ,importSpec.globalFullStateWithoutTid)
        val originaltyplist = originalstatevars.map(_.typ)
        if(lambdatyplist != originaltyplist) throw Typeerror(xformat("Types of lamda variables and state variables are not identical: ~A -> ~A",lambdatyplist,originaltyplist)::"dynamic type error in mkdataasmrefinementspecwithlambda"::Nil)

        // With a lambda, the body may mention only bound variables. State variables must appear
        // through their lambda counterparts.
        val disallowedVars = abstraction.free.toSet -- lambdavars.toSet
        if(disallowedVars.nonEmpty) throw Typeerror((s"The abstraction relation may only contain lambda variables, but contains ${disallowedVars.map(xpp).mkString("{",", ","}")}"::Nil) :+ "dynamic type error in mkdataasmrefinementspec")

        val (explambdavars, implambdavars) = lambdavars.splitAt(exportSpec.globalFullStateWithoutTid.length)

        (abstraction, explambdavars, implambdavars)
      case StandardAbstractionRelation(abstraction) =>
        val commonstatevars = exportSpec.globalFullStateWithoutTid intersect importSpec.globalFullStateWithoutTid
        if (!commonstatevars.isEmpty) throw Typeerror(xformat("The export and import ASM share common state variables ~A" , commonstatevars)::Nil)

        val disallowedVars = abstraction.free.toSet -- List.concat(exportSpec.globalFullStateWithoutTid ,importSpec.globalFullStateWithoutTid).toSet
        if(disallowedVars.nonEmpty) throw Typeerror((s"The abstraction relation may only contain state variables from the import and export specification and their submachines, but contains ${disallowedVars.map(xpp).mkString("{",", ","}")}"::Nil) :+ "dynamic type error in mkdataasmrefinementspec")

        (abstraction, exportSpec.globalFullStateWithoutTid, importSpec.globalFullStateWithoutTid)
    }

    /* find procedures that should be mapped.*/
    val concretemappedprocs = procMappings.map{ _.concreteProc }
    // ProgMappings have no abstract procedure, so only the two procedure-to-procedure variants
    // count toward abstract coverage and duplicates.
    val abstractmappedprocs = procMappings.filterType[ProcMapping].map{_.abstractProc} ++ procMappings.filterType[ProcMappingWithLPs].map{_.abstractProc}

    // A procedure may only be mapped once
    if(concretemappedprocs.distinct != concretemappedprocs) throw Typeerror(xformat("Concrete procedures ~A are mapped more than once.", concretemappedprocs.diff(concretemappedprocs.distinct))::Nil)
    if(abstractmappedprocs.distinct != abstractmappedprocs) throw Typeerror(xformat("Abstract procedures ~A are mapped more than once.", abstractmappedprocs.diff(abstractmappedprocs.distinct))::Nil)

    // handle missing procedures - add them if they exist with the same name after the spec name prefix.
    val xmissing = exportSpec.interface.diff(abstractmappedprocs)
    val added : List[ProcMapping] =
      xmissing.flatMap{aproc =>
        // Names are matched after dropping as many leading characters as the spec name has. A proc
        // "ASpush" in spec "AS" and "CSpush" in spec "CS" both reduce to "push" and get paired.
        val aname = aproc.procsym.name.substring(exportSpec.name.name.length)
        importSpec.interface.find{cproc=>
          val cname = cproc.procsym.name.substring(importSpec.name.name.length)
          cname==aname} match {
            case Some(cproc) => List(ProcMapping(cproc, aproc))
            case None => Nil
          }
      }

    // Internal procedures of the import ASM that are not mapped yet are mapped to skip
    val importSpecInternals = importSpec.internal
    val exportSpecInternals = exportSpec.internal
    // Every import internal procedure without a user mapping is mapped to Skip, so it refines a
    // step that changes nothing.
    val addedinterrnal: List[ProcOrProgMapping] = Primitive.detdifference_eq(importSpecInternals,concretemappedprocs).map(ProgMapping(_,Skip)) // With empty programs

    val addedabstractprocs = added.map(_.abstractProc)
    // Export interface procedures that neither the user nor the name matching covered. Any
    // leftover aborts the command below.
    val missing = Primitive.detdifference_eq(xmissing,addedabstractprocs) // we assume that exportSpec.procnames does not contain duplicates; importSpec.interface doesn't either

    // Check that we now have a mapping for all procedures
    if(missing.nonEmpty) throw Typeerror(xformat("Not all public procedures are mapped. Missing: ~{~A~^,~}", missing.map(_.procsym))::Nil)

    val extprocmappings = procMappings ++ added ++ addedinterrnal

    // Check procedure types and renamings
    extprocmappings.foreach{procren =>
      val cproc = procren.concreteProc
      val iscinit = cproc == importSpec.initproc.proc
      val iscrecover = importSpec.crash.recoveryproc.map(_.proc).contains(cproc)
      // A ProgMapping counts as neither init nor recovery, so mapping a concrete init or recovery
      // procedure to a program always fails the checks below.
      val (isainit, isarecover) = procren match{
        case ProcMapping(_, aproc) => (aproc == exportSpec.initproc.proc ,exportSpec.crash.recoveryproc.map(_.proc).contains(aproc))
        case _ => (false, false)
      }

      // Both directions are enforced: init maps only to init, and nothing else may map to init.
      // Recovery follows the same rule.
      if(iscinit != isainit) throw Typeerror(xformat("Initialization may only refine initialization: ~A", procren)::Nil)
      if(iscrecover != isarecover) throw Typeerror(xformat("Recovery may only refine recovery: ~A", procren)::Nil)

      // Check that the concrete procedure is in the interface of the concrete machine
      if(!importSpec.interface.contains(cproc) && !importSpec.internal.contains(cproc)) throw Typeerror(xformat("Interface of Data ASM ~A does not contain procedure ~A or the procedure is not public, but it is mapped", importSpec.name, cproc)::Nil)

      procren match{
        // For both variants of procedure renaming we check that the abstract procedure is in the interface of the abstract machine and that the type of the procedures match.
        case ProcMapping(cproc, aproc) =>
          if(!exportSpec.interface.contains(aproc) && !exportSpec.internal.contains(aproc)) throw Typeerror(xformat("Interface of Data ASM ~A does not contain procedure ~A or the procedure is not public, but it is mapped", exportSpec.name, aproc))
          // Parameter types are compared after removing the full state including Tid, while the
          // abstraction checks use the state without Tid.
          check_proctype(cproc,importSpec.decllist.find{_.declprocdecl.proc.eq(cproc)}.get.declprocdecl, importSpec.globalFullState,
            aproc, exportSpec.decllist.find{_.declprocdecl.proc.eq(aproc)}.get.declprocdecl, exportSpec.globalFullState)
        case lpmapping: ProcMappingWithLPs =>
          val cproc = lpmapping.concreteProc
          val aproc = lpmapping.abstractProc
          if(finalImport) throw Typeerror("Internal error: sequential/atomic import is incompatible with defined linearization points")

          if(!exportSpec.interface.contains(aproc) && !exportSpec.internal.contains(aproc)) throw Typeerror(xformat("Interface of Data ASM ~A does not contain procedure ~A or the procedure is not public, but it is mapped", exportSpec.name, aproc))
          check_proctype(cproc,importSpec.decllist.find{_.declprocdecl.proc.eq(cproc)}.get.declprocdecl, importSpec.globalFullState,
            aproc, exportSpec.decllist.find{_.declprocdecl.proc.eq(aproc)}.get.declprocdecl, exportSpec.globalFullState)
        // For the program renamings we require that the program only contains global state variables
        case ProgMapping(cproc, prog) =>
          val progvars = prog.vars
          // A program standing in for an abstract step may only mention export state variables
          // (without Tid).
          val othervars = Primitive.detdifference_eq(progvars,exportSpec.globalFullStateWithoutTid)
          if(othervars.nonEmpty) throw Typeerror(xformat("Mapped abstract program contains non-state variables ~A.",othervars)::Nil)
      }

      // Internal procedures: Check that they are only mapped to programs or internal procedures
      if(importSpecInternals.contains(cproc)) {
        // An internal concrete procedure mapped to a procedure needs an internal abstract target.
        // ProgMappings and LP mappings are not restricted here.
        procren match {
          case ProcMapping(concreteProc, abstractProc) =>
            if(!exportSpecInternals.contains(abstractProc))
              throw Typeerror(xformat("Internal procedure ~A of ASM ~A must be mapped to a program or an internal procedure of the ASM ~A.", cproc.procsym, importSpec.name, exportSpec.name)::Nil)
          case _ =>
        }
      }
    }

    // Only user-given mappings are partitioned. Name-matched and Skip mappings appear in
    // extprocmappings but not in restmappings.
    val (procmappingswithlps, restmappings) = procMappings.partitionType[ProcMappingWithLPs]

    if (procmappingswithlps.nonEmpty && finalImport) {
      val e = Typeerror("No linearization points allowed for import specification with atomic operations")
      throw (e)
    }

    // Linearization map and external procedures; none for final imports
    val (linearizationMap, extprocs) = if(finalImport) (Map[Proc, (Proc, List[Xov], Fpl)](),Nil) else generateLinearizationMap(procmappingswithlps, exportSpec, importSpec)

    // Add external procedures to signature
    val csigwithextprocs = csig.copy(proccommentlist = Primitive.detunion(csig.proccommentlist,extprocs.map{x=>(x, "")}))
    val enriched0 = EnrGenspecConstrs.mkenrichedspec("", usedspeclist, csigwithextprocs,
      Nil, Nil, Nil, Nil, "", Nil)

    // The abstraction is checked against the signature that already includes the external
    // procedures.
    if(!TreeConstrs.mkseq(Nil, List(adaptedAbstraction)).check_currentsig_seq(enriched0.specsignature.toCurrentsig))
      throw Typeerror("abstraction predicate not valid over the signature"::"dynamic type error in mkdataasmrefinementspec"::Nil)

    // check internal equivalence relation
    internalEquivalence match{
      case Some(internalequiv) =>
        // Internal equivalence relations are not allowed to use additional variables
        val vars = internalequiv.free
        val additionalvars = Primitive.detdifference_eq(vars,exportSpec.globalFullStateWithoutTid)
        if (additionalvars.nonEmpty) throw Typeerror(xformat("internal equivalence relation contains variables ~A that are not part of the state of the ASM ~A.", additionalvars, exportSpec.name)::Nil)

        // Internal equivalence relations have to be valid expression
        if (!TreeConstrs.mkseq(Nil, List(internalequiv)).check_currentsig_seq(enriched0.specsignature.toCurrentsig)) {
          val e = Typeerror("internal equivalence relation not valid over the signature"::"dynamic type error in mkdataasmrefinementspec"::Nil)
          throw(e)
        }
      case _ => ;
    }

    if(exportSpec.crash.crashpred.isDefined){
      // A crash predicate on the export machine requires every import submachine to be
      // crash-neutral.
      val wocrashneutralitysubs = importSpec.submachines.filterNot(_.crash.withcrashneutrality)
      if(wocrashneutralitysubs.nonEmpty) throw Typeerror(xformat("The submachines ~A of the Data ASM ~A are not crash-neutral",wocrashneutralitysubs.map(_.name), importSpec.name)::Nil)
    }

    DefNewSig.setcurrentsig(enriched0.specsignature)

    // The crash restriction may only use state variables of the import machine
    crashRestriction match {
      case Some(restriction) =>
        // impsubst holds the import lambda variables for a lambda relation and the import state
        // otherwise. The restriction must stay within that set.
        val usedForbidden = Primitive.detdifference_eq(restriction.free, impsubst)
        if(usedForbidden.nonEmpty) throw Typeerror(xformat("Recovery restriction may only access state variables of import machine but uses ~A", usedForbidden))
      case None =>
    }

    // Final refinement adds no declarations and keeps the signature. Non-final refinement takes
    // both from the linearization POs.
    val (decllist, obligations, enriched2) = if(finalImport) {
      // Final refinements: create proof obligations for atomic refinement
      val l = new RefinementPOs(exportSpec, importSpec, adaptedAbstraction, expsubst, impsubst, internalEquivalence, crashRestriction, enriched0.specsignature.varlist)
      val obligations = l.generate_asmrefinement_obligations(extprocmappings)

      val decllist = Nil
      val enriched2 = enriched0
      (decllist, obligations, enriched2)
    } else generateLinearizationPOs(exportSpec, importSpec, procmappingswithlps, restmappings, extprocmappings, adaptedAbstraction, extprocs, csig, linearizationMap, usedspeclist)
    DefNewSig.setcurrentsig(enriched2.specsignature)

    // generate lemma variants
    val groupedVariants = lemmaVariants.groupBy[String]{ variant =>
      variant.origLemmaName match {
        case Some(baselemmaName) => baselemmaName
        case None =>
          val errStr = xformat("Could not Generate lemma variant '~A' since no base lemma is defined.", variant.variantName)
          throw Typeerror(errStr)
      }
    }

    val variantTheorems = groupedVariants.toList.flatMap { case (baselemmaName, variants) =>
      val baselemmaOpt = theoremlist.find(_.theoremname == baselemmaName)
      if(baselemmaOpt.isDefined) {
        val baselemma = baselemmaOpt.get
        val prebaselemmaOpt = pretheoremlist.find(_.theoremname.str == baselemmaName)
        val variantZips = variants map { variant =>
          // A base lemma with no pre-theorem gives None for each of its variants. A pre-theorem
          // that is not a sequent theorem is an error.
          val prevariantOpt = prebaselemmaOpt match {
            case Some(seq: PreSeqTheorem) => seq._prelemmavariants.find(_.variantName.str == variant.variantName)
            case Some(_) =>
              val errStr = xformat("Could not Generate lemma variants for base lemma '~A' since it is not a SeqTheorem.", baselemmaName)
              throw Typeerror(errStr)
            case None =>
              None
          }

          (variant, prevariantOpt)
        }
        baselemma.generateLemmaVariants(variantZips)
      } else {
        val errStr = xformat("Could not Generate lemma variants for base lemma '~A' since it could not be found.", baselemmaName)
        throw Typeerror(errStr)
      }
    }

    variantTheorems.foreach{ theo =>
      if (!theo.theoremseq.check_currentsig_seq(enriched2.specsignature.toCurrentsig)) {
        val prevariant = pretheoremlist.flatMap(_.prelemmavariants).find(pv => pv.variantName.str == theo.theoremname)
        throw Typeerror(s"Generated lemma variant theorem '${theo.theoremname}' not valid over the signature.", prevariant.map(_.variantName.loc))
      }
    }

    // generate contract theorems
    val contractTheorems = contractFinding match {
      case None => Nil
      case Some(finding) =>
        val contractZips = contracttheoremlist.map {contract =>
          // Pre-theorems are matched by name and must be flagged as contract theorems. A missing
          // one yields None.
          val preContractOpt = pretheoremlist.find(pt => pt.contracttheoremp && pt.theoremname.str == contract.theoremname)
          (contract, preContractOpt.map(_.asInstanceOf[PreContractTheorem]))
        }

        GenerateContractTheorems.generateTheoremsFromContracts(contractZips, obligations, finding)

    }

    contractTheorems.foreach{ theo =>
      if (!theo.theoremseq.check_currentsig_seq(enriched2.specsignature.toCurrentsig)) {
        val preTheoLoc: Option[Location] = pretheoremlist.find(_.theoremname.str == theo.theoremname).map(_.theoremname.loc)
        throw Typeerror(s"Generated contract theorem '${theo.theoremname}' not valid over the signature.", preTheoLoc)
      }
    }

    /* Assertions */
    val (_, annotations, speclabels) = if(finalImport)
    //Final refinement: we only care about the toplevel annotations in the specifications used to refine the data asms
      SpecAssertions.extractAnnotations(specName, enriched2.rawdecllist, labassertions, SpecAssertions.annotations_speclist(List(exportSpec, importSpec)), SpecAssertions.labvars_speclist(List(exportSpec, importSpec)))
    else{
      //Non final refinement: also add RG conditions using assumptions
      val importassertions = importSpec.labassertions
      val impspecname = importSpec.specname
      // Only obligation names longer than three characters that start with "rg-" count. A name of
      // exactly "rg-" is ignored.
      val rgObligationNames = importSpec.obligations.map(_.theoremname).filter(theoremname =>
        theoremname.length() > 3 && theoremname.substring(0, 3) == "rg-")

      // cut assertions of the toplevel import spec that concern rg obligations become weak assumptions
      val (topassertions, restassertions) = importassertions.partition(x => x.specname == impspecname && x.instname == "")
      val topassumeassertions: List[LabelRangedAssertions0] = topassertions.flatMap{la =>
        // Of the top-level assertions, only cut assertions whose scope names an rg obligation
        // survive. They are re-scoped to this spec as weak assumptions. Other top-level assertions
        // are not passed on.
        val cutassertions = la.assertions.filter(as => as.anycutassertp && as.scope.scopeContainsSomeProofname(rgObligationNames))
        if(cutassertions.isEmpty) None
        else Some(LabelRangedAssertions0(specName, "", la.labelrangelist, cutassertions.map(as => WeakAssumeAssertion(SpecScope(specName::Nil), as.cutfma))))
      }

      // Annotations are gathered from the export spec and every spec in the import spec list, not
      // just the two machines.
      SpecAssertions.extractAnnotations(specName, enriched2.rawdecllist, labassertions ++ topassumeassertions ++ restassertions, SpecAssertions.annotations_speclist(exportSpec::importSpec.speclist), SpecAssertions.labvars_speclist(List(exportSpec, importSpec)))
    }

    new DataASMRefinementSpec6(specName, exportSpec, importSpec, extprocmappings,
      abstractionRel.toExpr, internalEquivalence, crashRestriction,
      csigwithextprocs, obligations, theoremlist, contracttheoremlist, lemmaVariants,
      variantTheorems ++ contractTheorems, enriched2.speclist,
      Primitive.detunion(impSpec.availablesubmachines_direct, expSpec.availablesubmachines_direct),
      decllist, annotations, labassertions, comment,
      enriched2.specparamsignature, enriched2.specparamaxioms,
      enriched2.specparamdecls, enriched2.specsignature,
      Primitive.detunionmap({ (spec: Spec) => spec.specgens }, enriched2.speclist),
      enriched2.specaxioms, enriched2.specdecls, speclabels)
  }

}
