package kiv.dataasm

import kiv.expr.Xov
import kiv.lemmabase.{FindBaseContracts, LemmaVariant}
import kiv.parser.PreTheorem
import kiv.prog.{Anydeclaration, Opdeclaration0, OpdeclsWithAssertions, Proc, SpecAssertions, TheoremsFromDecls}
import kiv.signature.{Csignature, Signature}
import kiv.util.Primitive
import kiv.spec.{ContractTheorem, CrashSpecification, DataASMOption, DataASMSpec7, DataASMType, ProcRestricted, Spec, Theorem}
import kiv.util.ScalaExtensions._

/** The construction of data ASM specifications with their proof obligations. */
object ProofObligations {

  /**
   * The procedures of a concurrent data ASM that run concurrently: the interface operations
   * other than the initialization and the recovery, and all procedures they call. A sequential
   * data ASM has none.
   */
  def find_concurrent_procs(decls: List[Opdeclaration0], dataasmtype: DataASMType, initproc: ProcRestricted,
                            recovery: Option[ProcRestricted]): List[Proc] =
    if (!dataasmtype.isConcurrent) Nil
    else {
      val excluded = initproc.proc :: recovery.map(_.proc).toList
      val roots = decls.filter(decl => decl.isInterface && !excluded.contains(decl.declprocdecl.proc)).map(_.declprocdecl.proc)
      val callgraph = Callgraph(decls)
      val reachable = callgraph.reachableNodes(roots.toSet)
      decls.map(_.declprocdecl.proc).filter(reachable.contains)
    }

  /** The operation declarations of decls split into the sequential and the concurrent ones (see find_concurrent_procs). */
  def split_sequential_concurrent(decls: List[Anydeclaration], dataasmtype: DataASMType, initproc: ProcRestricted,
                                  recovery: Option[ProcRestricted]): (List[Opdeclaration0], List[Opdeclaration0]) = {
    val opdecls = decls.filterType[Opdeclaration0]
    val concurrent = find_concurrent_procs(opdecls, dataasmtype, initproc, recovery)
    opdecls.partition(decl => !concurrent.contains(decl.declprocdecl.proc))
  }

  /**
   * The data ASM specification asmname with its parts: the signature, axioms and theorems (also
   * as given by the parser, with lemma variants and contract theorems), options, thread id,
   * state, initialization, type, crash specification and declarations; auts says that the
   * declarations come from a reduction. The ASM gets its proof obligations and, as generated
   * axioms, the definitions of its RGI predicates (see DataASMPOs). Contract theorems and lemma
   * variants get no theorems yet (contractFinding is for them).
   */
  def mkdataasmspec(specname: String, asmname: Symbol, speclist: List[Spec], usedsubmachines: List[Symbol],
                    csignature: Csignature, axiomlist: List[Theorem], theoremlist: List[Theorem],
                    preaxiomlist: List[PreTheorem], pretheoremlist: List[PreTheorem], lemmavariants: List[LemmaVariant],
                    contracttheoremlist: List[ContractTheorem], options: List[DataASMOption], threadid: Option[Xov],
                    state: List[Xov], localstate: List[Xov], ghoststate: List[Xov], initproc: ProcRestricted,
                    dataasmtype: DataASMType, crash: CrashSpecification,
                    declswithassertions: List[OpdeclsWithAssertions], extradecls: List[Anydeclaration],
                    speccomment: String, contractFinding: Option[FindBaseContracts], auts: Boolean): DataASMSpec7 = {
    val rawdecllist: List[Anydeclaration] = declswithassertions.flatMap(_.opdeclarationlist) ++ extradecls
    val labassertions = declswithassertions.flatMap(_.labassertions)
    // the signature of the ASM: that of the used specifications and its own, as in an enrichment
    val sig = csignature.csigtosig
    val sigs = speclist.map(_.specsignature) :+ sig
    val newsig0 = sigs.tail.foldLeft(sigs.head)(_ rawsignature_union _).replvars(sig.varlist)
    val newpsig = (if (speclist.isEmpty) Signature.empty_signature
                   else speclist.tail.foldLeft(speclist.head.specparamsignature)(_ rawsignature_union _.specparamsignature)).replvars(Nil)
    val newsig = newsig0.replvars(sig.varlist.map(_.prefixvar).distinct)
    val (decllist, annotations, speclabels) = SpecAssertions.extractAnnotations(specname, rawdecllist, labassertions,
      SpecAssertions.annotations_speclist(speclist), SpecAssertions.labvars_speclist(speclist))
    val theorems = TheoremsFromDecls.add_theorems_from_decls(theoremlist, rawdecllist)
    val dataasm = DataASMSpec7(specname, asmname, speclist, Submachines.getSubmachines(speclist), usedsubmachines, csignature, axiomlist, theorems,
      options, threadid, state, localstate, ghoststate, dataasmtype, crash, declswithassertions, decllist, annotations, speccomment,
      Nil, Nil, Nil, Nil, lemmavariants, contracttheoremlist, Nil, newpsig,
      Primitive.detunionmap((x: Spec) => x.specparamaxioms, speclist),
      Primitive.detunionmap((x: Spec) => x.specparamdecls, speclist),
      newsig,
      Primitive.detunionmap((x: Spec) => x.specgens, speclist),
      Primitive.detunion(axiomlist.map(_.theoremseq), Primitive.detunionmap((x: Spec) => x.specaxioms, speclist)),
      Primitive.detunion(decllist, Primitive.detunionmap((x: Spec) => x.specdecls, speclist)),
      speclabels)
    val rgidefs = DataASMPOs.rgidefinitions(dataasm, auts)
    dataasm.copy(obligations = DataASMPOs.obligations(dataasm, auts), genaxiomlist = rgidefs,
      specaxioms = Primitive.detunion(dataasm.specaxioms, rgidefs.map(_.theoremseq)))
  }
}
