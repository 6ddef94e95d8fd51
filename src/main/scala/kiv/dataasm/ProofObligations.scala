package kiv.dataasm

import kiv.expr.Xov
import kiv.lemmabase.{FindBaseContracts, LemmaVariant}
import kiv.parser.PreTheorem
import kiv.prog.{Anydeclaration, Opdeclaration0, OpdeclsWithAssertions, Proc}
import kiv.signature.Csignature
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
   * state, initialization, type, crash specification and declarations, and its generated proof
   * obligations; auts says that the declarations come from a reduction.
   */
  def mkdataasmspec(specname: String, asmname: Symbol, speclist: List[Spec], usedsubmachines: List[Symbol],
                    csignature: Csignature, axiomlist: List[Theorem], theoremlist: List[Theorem],
                    preaxiomlist: List[PreTheorem], pretheoremlist: List[PreTheorem], lemmavariants: List[LemmaVariant],
                    contracttheoremlist: List[ContractTheorem], options: List[DataASMOption], threadid: Option[Xov],
                    state: List[Xov], localstate: List[Xov], ghoststate: List[Xov], initproc: ProcRestricted,
                    dataasmtype: DataASMType, crash: CrashSpecification,
                    declswithassertions: List[OpdeclsWithAssertions], extradecls: List[Anydeclaration],
                    speccomment: String, contractFinding: Option[FindBaseContracts], auts: Boolean): DataASMSpec7 = ???
}
