/*
 * Loads a project's development graph from a file named devgraph in the project directory when the
 * object is built, and keeps maps from spec names to specs derived from it. The
 * getAllDefiningSpecs overloads trace an operation, procedure or sort back through actualized,
 * renamed, instantiated and reduced specs to the spec that declares it, recording each renaming
 * layer on the way. They recurse depth-first into sub-specs and keep the first hit. The lookups by
 * name read the state set by the devgraph setter, so they return None until a devgraph has been
 * loaded.
 */
package languageserver.old

import java.io.File

import languageserver._
import kiv.expr._
import kiv.module.Isexpr
import kiv.project.Devgraph
import kiv.signature.{Currentsig, Signature}
import kiv.prog.Proc
import kiv.spec._
import kiv.util.{DefaultEdge, MultiGraph}
import kiv.util.ScalaExtensions._
import languageserver.documents.KIVDocument

/**
  * Projectspecific information (Devgraph, Currentsig) of an projectfile
  *
  * Main Task currently: Find the source of a sort/op/proc in the devgraph
  * // TODO use Operation as return type?
  *
  */
class KIVProjectCopy(projectDir: File) {

  /**
   * Stays None when no devgraph file exists or loading it fails; set only through the devgraph
   * setter.
   */
  private var _dvg: Option[Devgraph] = None
  //The OK-Part of the devgraph (i.e. specs without errors)
  private var _devgraph: Map[String, Spec] = Map()
  /**
   * Consulted before _devgraph by getSpec; the setter keeps only those entries whose name maps to
   * the same spec in the old and the new devgraph.
   */
  private var _current: Map[String, Spec] = Map() //TODO Delete?
  /**
   * Built as _devgraph ++ _current, so on a duplicate name the entry from _current wins.
   */
  private var _specList: List[(String, Spec)] = List()
  /**
   * Maps each dev unit name to the names returned by unit_get_used_units for that unit.
   */
  private var _subSpecs: Map[String, List[String]] = Map() //TODO use speclist

  //Constructor:
  setDevgraph()

  /**
   * Takes the first entry named exactly devgraph, deserializes it and assigns it through the
   * setter, which fills all the derived maps.
   */
  private def setDevgraph(): Unit = {
    for(f <- projectDir.listFiles()) {
      if (f.getName().equals("devgraph")) {
        try {
          // A file holding some other type fails the cast with a ClassCastException, which the
          // handler below catches like any load error.
          val dvg: Devgraph = kiv.fileio.file.load_obj(None, f.getPath()).asInstanceOf[Devgraph]
          devgraph = dvg
          // Returning here skips the no-devgraph log message after the loop.
          return
        }
        catch {
          // The exception is only logged and the project keeps no devgraph, so construction never fails here.
          case e: Exception =>
            KIVLanguageServer.logInfoMessage(s"error while loading devgraph of project $projectDir: $e (cause: ${e.getCause})")
            return
        }
      }
    }
    // Only reached when no file named devgraph exists.
    KIVLanguageServer.logInfoMessage(s"no devgraph file found in project $projectDir")
  }

  def devgraph: Option[Devgraph] = _dvg

  /**
   * Rebuilds every derived map from the new devgraph; only the specs without errors
   * (getokdevspecs) become name lookups.
   */
  def devgraph_=(dvg: Devgraph): Unit = {
    _dvg = Some(dvg)
    val newDevgraph = dvg.getokdevspecs.toMap
    val devgraphMultigraph = MultiGraph.fromDevgraph(dvg)
    //TODO Extract
    val reversedMultigraph = new MultiGraph[MultiGraph.DevgraphNode, DefaultEdge[MultiGraph.DevgraphNode]]()
    // Copies every node first, then adds each edge with source and target swapped, so an edge a to
    // b becomes b to a.
    devgraphMultigraph.foreachNode(node => reversedMultigraph.add(node))
    devgraphMultigraph.foreachEdge(edge => reversedMultigraph.add(new DefaultEdge(edge.target, edge.source)))
    // Must run before _devgraph is replaced, because it compares against the previous map.
    // Example: an entry list kept in _current survives if the old and new devgraph both map list
    // to spec A, and it is dropped if the new one maps it to B. A name absent from both still
    // passes, since None equals None.
    _current = _current.filter(x => _devgraph.get(x._1) == newDevgraph.get(x._1))
    //TODO Semantics of filter
    _devgraph = newDevgraph
    _specList = (_devgraph ++ _current).toList

    _subSpecs = dvg.devunits.map(du => (du.unitname.name, du.unit_get_used_units)).toMap
  }

  /**
   * A name in _current hides a spec of the same name in _devgraph; None when neither map has it.
   */
  def getSpec(name: String): Option[Spec] = {
    if (_current.get(name).isDefined) return _current.get(name)
    _devgraph.get(name)
  }

  /**
   * Returns the libname of the first devspeclist entry with that spec name; None without a
   * devgraph or without a match.
   */
  def getSpecLibrary(specname: String): Option[String] = {
    if (_dvg.isEmpty) {
      None
    }
    else {
      _dvg.get.devspeclist.find(_.specname == specname).map(_.libname)
    }
  }

  /**
    * Search in the devgraph for the specs where the operation was actually declared (thereby searching with
    * with the corresponding operation in the spec)
    *
    * @param specname name of the KIV-Spec
    * @param op       Operation
    * @return list of operations with their declaring specification
    */
  def getAllDefiningSpecs(specname: String, op: Op): Option[List[(Op, Spec)]] = {
    // The type ascription picks the Op overload; an unknown spec name gives None without
    // searching.
    getSpec(specname).flatMap(spec => getAllDefiningSpecs(spec, op: Op))
  }

  /**
    * Search in the devgraph for the specs where the operation was actually declared (thereby searching with
    * with the corresponding operation in the spec)
    *
    * @param spec Specification
    * @param op   Operation
    * @return list of operations with their declaring specification
    */
  def getAllDefiningSpecs(spec: Spec, op: Op): Option[List[(Op, Spec)]] = {
    // result of the first subspec in which a definition is found
    def getFirstOpDefinitionInSubspecs(subspecs: List[Spec], op: Op): Option[List[(Op, Spec)]] =
      // The partial function only matches Some, so sub-specs that yield None are skipped and the
      // first success in list order is returned; None if every sub-spec fails.
      subspecs.collectFirst(subspec => getAllDefiningSpecs(subspec, op) match { case Some(res) => res })

    // Resolved definitions are built innermost first and each renaming layer appends its pair.
    // Example: if B renames f from A to g and A declares f, querying g in B recurses with f into
    // A, giving [(f, A)], then appends (g, B), giving [(f, A), (g, B)].
    spec match {
      case actualized: ActualizedSpec5 =>
        val specname = actualized.specname
        val parameterizedspec = actualized.parameterizedspec
        val actualspeclist = actualized.actualspeclist
        val morphism = actualized.morphism
        // Finds an operation renaming whose target equals op and takes the operation it was
        // renamed from.
        val optOrigOp = morphism.symrenlist.collectFirst({ case o: Opren if op == o.renop => o.op }) //TODO Signature-extra-stuff
        optOrigOp match {
          case Some(origop) =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Actualized - $origop -> $op in $specname")
            val origOpres: Option[List[(Op, Spec)]] = getAllDefiningSpecs(parameterizedspec, origop)
            origOpres.map(_ :+ (op, spec))
          case None =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Actualized, nothing found in $specname.")
            // Without a renaming, op keeps its name and the parameterized spec is searched before
            // the actual specs.
            getFirstOpDefinitionInSubspecs(parameterizedspec :: actualspeclist, op)
        }
      case renamed: RenamedSpec5 =>
        val specname = renamed.specname
        val renspec = renamed.renspec
        val morphism = renamed.morphism
        morphism.symrenlist.collectFirst({ case o: Opren if op == o.renop => o.op }) match {
          case Some(origop) =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Renaming in $specname: $origop -> $op")
            getAllDefiningSpecs(renspec, origop).map(_ :+ (op, spec))
          case None =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Renamed, nothing found. Continue in $renspec")
            getAllDefiningSpecs(renspec, op)
        }
      case instantiated: InstantiatedSpec5 =>
        val specname = instantiated.specname
        val parameterizedspec = instantiated.parameterizedspec
        val actualspeclist = instantiated.actualspeclist
        val mapping = instantiated.mapping
        // An Opmap matches only if its expression list is exactly one Isexpr of op.toInstOp; a
        // mapped op comes from the actual specs, so only those are searched and no layer is added.
        val mappedOptOp = (mapping.symmaplist ++ mapping.extsymmaplist).filterType[Opmap]
          .find(_.mapexprorproclist == List(new Isexpr(op.toInstOp))).map(_.op)
        if (mappedOptOp.isDefined) {
          KIVLanguageServer.logInfoMessage(s"DEBUG: Instanciated: $op mapped")
          return getFirstOpDefinitionInSubspecs(actualspeclist, op)
        } else {
          mapping.symrenlist.collectFirst({ case o: Opren if op == o.renop => o.op }) match {
            case Some(origop) =>
              KIVLanguageServer.logInfoMessage(s"DEBUG: Instanciated: $origop -> $op")
              getAllDefiningSpecs(parameterizedspec, origop).map(_ :+ (op, spec))
            case None =>
              KIVLanguageServer.logInfoMessage(s"DEBUG: Instanciated, not mapped, not renamed in $specname")
              getFirstOpDefinitionInSubspecs(parameterizedspec :: actualspeclist, op)
          }
        }
      // Any other spec declares op itself if its top signature lists it as an operation or in
      // poplist; otherwise the search continues in its sub-specs, and a spec without sub-specs
      // gives None.
      case _ =>
        val ownsig = spec.top_signature
        if (ownsig.oplist.contains(op) || ownsig.poplist.contains(op)) {
          return Some(List((op, spec)))
        } else {
          getFirstOpDefinitionInSubspecs(spec.sub_specs, op)
        }
    }
  }

  /**
   * Same as the operation variant: resolves the name with getSpec and gives None for an unknown
   * spec.
   */
  def getAllDefiningSpecs(specname: String, proc: Proc): Option[List[(Proc, Spec)]] = {
    getSpec(specname).flatMap(spec => getAllDefiningSpecs(spec, proc: Proc))
  }

  /**
    * Search in the devgraph for the specs where the procedure was actually declared (thereby searching with
    * with the corresponding procedure in the spec)
    *
    * @param spec Specification
    * @param proc Procedure
    * @return list of procedures with their declaring specification
    */
  private def getAllDefiningSpecs(spec: Spec, proc: Proc): Option[List[(Proc, Spec)]] = {
    // result of the first subspec in which a declaration is found
    def getFirstProcDeclarationInSubspecs(subspecs: List[Spec], proc: Proc): Option[List[(Proc, Spec)]] =
      // Returns the first sub-spec result that is Some, in list order.
      subspecs.collectFirst(subspec => getAllDefiningSpecs(subspec, proc) match { case Some(res) => res })

    spec match {
      case actualized: ActualizedSpec5 =>
        val specname = actualized.specname
        val parameterizedspec = actualized.parameterizedspec
        val actualspeclist = actualized.actualspeclist
        val morphism = actualized.morphism
        morphism.symrenlist.collectFirst({ case p: Procren if proc == p.renproc => p.proc }) match {
          case Some(origproc) =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Actualization in $specname: $origproc -> $proc")
            getAllDefiningSpecs(parameterizedspec, origproc).map(_ :+ (proc, spec))
          case None =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Actualized, nothing found in $specname.")
            getFirstProcDeclarationInSubspecs(parameterizedspec :: actualspeclist, proc)
        }
      case renamed: RenamedSpec5 =>
        val specname = renamed.specname
        val renspec = renamed.renspec
        val morphism = renamed.morphism
        morphism.symrenlist.collectFirst({ case p: Procren if proc == p.renproc => p.proc }) match {
          case Some(origproc) =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Renaming in $specname: $origproc -> $proc")
            getAllDefiningSpecs(renspec, origproc).map(_ :+ (proc, spec))
          case None =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Renamed, nothing found. Continue in $renspec")
            getAllDefiningSpecs(renspec, proc)
        }
      case instantiated: InstantiatedSpec5 =>
        val specname = instantiated.specname
        val parameterizedspec = instantiated.parameterizedspec
        val actualspeclist = instantiated.actualspeclist
        val mapping = instantiated.mapping
        // A procedure counts as mapped when a Procmap has it as mapproc; then only the actual
        // specs are searched, with proc unchanged.
        val mappedOptProc = (mapping.symmaplist ++ mapping.extsymmaplist).filterType[Procmap]
          .find(_.mapproc == proc).map(_.proc) //TODO Stimmt mapproc
        mappedOptProc match {
          case Some(_) =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Instanciated: $proc mapped")
            return getFirstProcDeclarationInSubspecs(actualspeclist, proc)
          case None => {}
        }
        mapping.symrenlist.collectFirst({ case p: Procren if proc == p.renproc => p.proc }) match {
          case Some(origproc) =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Instanciated: Renamed $origproc -> $proc")
            getAllDefiningSpecs(parameterizedspec, origproc).map(_ :+ (proc, spec))
          case None =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Instanciated, not mapped, not renamed in $specname")
            getFirstProcDeclarationInSubspecs(parameterizedspec :: actualspeclist, proc)
        }
      // Finds the declaration for proc in the reduced data ASM, then the declaration with the same
      // declname in the reduction spec's data ASM, and continues there with that declaration's
      // procedure. Either miss falls back to the sub-specs.
      case reduced: ReducedDataASMSpec =>
        val specname = reduced.specname
        val reductionspec = reduced.reductionspec
        val reduceddataasm = reduced.reduceddataasm
        val reducedOptDecl = reduceddataasm.decllist.find(_.declproc == proc)
        reducedOptDecl match {
          case Some(decl) => reductionspec.dataasm.decllist.find(_.declname == decl.declname) match {
            case Some(origdecl) =>
              KIVLanguageServer.logInfoMessage(s"DEBUG: Reduction in $specname. Searching for ${origdecl.declproc}")
              getAllDefiningSpecs(reductionspec, origdecl.declproc).map(_ :+ (proc, spec))
            case None => {
              KIVLanguageServer.logInfoMessage(s"DEBUG: Reduced: Nothing found in $specname.")
              getFirstProcDeclarationInSubspecs(spec.sub_specs, proc)
            }
          }
          case None => {
            KIVLanguageServer.logInfoMessage(s"DEBUG: Reduced: Nothing found in $specname.")
            getFirstProcDeclarationInSubspecs(spec.sub_specs, proc)
          }
        }
      // Only these spec kinds are searched through their own decllist; other kinds go straight to
      // their sub-specs.
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: DataASMSpec7 | _: ASMSpec4 | _: ComplexSpec4 =>
        spec.decllist.find(_.declproc == proc) match {
          case Some(_) =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Found ${spec.specname}")
            Some(List((proc, spec)))
          case None =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Nothing found in ${spec.specname}.")
            getFirstProcDeclarationInSubspecs(spec.sub_specs, proc)
        }
      case _ =>
        KIVLanguageServer.logInfoMessage(s"DEBUG: Nothing found in ${spec.specname}.")
        getFirstProcDeclarationInSubspecs(spec.sub_specs, proc)
    }
  }

  /**
   * Same as the other name-based overloads: an unknown spec name gives None.
   */
  def getAllDefiningSpecs(specname: String, tyco: TyCo): Option[List[(TyCo, Spec)]] = {
    getSpec(specname).flatMap(spec => getAllDefiningSpecs(spec, tyco))
  }

  def getAllDefiningSpecs(spec: Spec, tyco: TyCo): Option[List[(TyCo, Spec)]] = {
    // result of the first subspec in which a definition is found
    def getFirstSortDefinitionInSubspecs(subspecs: List[Spec], tyco: TyCo): Option[List[(TyCo, Spec)]] =
      subspecs.collectFirst(subspec => getAllDefiningSpecs(subspec, tyco) match { case Some(res) => res })

    // Converted once, because sort renamings and mappings are compared as types.
    val tycoType = tyco.toType
    spec match {
      case actualized: ActualizedSpec5 =>
        val specname = actualized.specname
        val parameterizedspec = actualized.parameterizedspec
        val actualspeclist = actualized.actualspeclist
        val morphism = actualized.morphism
        morphism.symrenlist.collectFirst({ case t: Sortren if tycoType == t.rentype =>
          // If the parameterized or an actual spec already declares a sort under the renamed name
          // itself, that name is kept; otherwise the search continues with the renaming's
          // polysort.
          val origtyco = if ((parameterizedspec :: actualspeclist).exists(_.specsignature.sortlist.contains(tycoType.toSort))) tycoType.toSort else t.polysort.toSort
          origtyco
        }) match {
          case Some(origtyco) =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Actualized $origtyco -> $tyco in $specname")
            // Unlike the operation and procedure searches, each layer is prepended. Example:
            // querying T in B, which renames S from A, gives [(T, B), (S, A)].
            getAllDefiningSpecs(parameterizedspec, origtyco).map((tyco, spec) +: _)
          case None =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Actualized, nothing found in $specname.")
            getFirstSortDefinitionInSubspecs(parameterizedspec :: actualspeclist, tyco)
        }
      case renamed: RenamedSpec5 =>
        val specname = renamed.specname
        val renspec = renamed.renspec
        val morphism = renamed.morphism
        morphism.symrenlist.collectFirst({ case t: Sortren if tycoType == t.rentype => t.polysort.toSort }) match {
          case Some(origtyco) =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Renaming in $specname: $origtyco -> $tyco")
            getAllDefiningSpecs(renspec, origtyco).map((tyco, spec) +: _)
          case None =>
            KIVLanguageServer.logInfoMessage(s"DEBUG: Renamed, nothing found. Continue in $renspec")
            getAllDefiningSpecs(renspec, tyco)
        }
      case instantiated: InstantiatedSpec5 =>
        val specname = instantiated.specname
        val parameterizedspec = instantiated.parameterizedspec
        val actualspeclist = instantiated.actualspeclist
        val mapping = instantiated.mapping
        val mappedOptTyco = (mapping.symmaplist ++ mapping.extsymmaplist).filterType[Sortmap]
          .find(_.maptypelist == List(tycoType)).map(_.sort)
        if (mappedOptTyco.isDefined) {
          KIVLanguageServer.logInfoMessage(s"DEBUG: Instanciated: $tyco mapped")
          getFirstSortDefinitionInSubspecs(actualspeclist, tyco)
        } else {
          mapping.symrenlist.collectFirst({ case t: Sortren if tycoType == t.rentype => t.polysort.toSort }) match {
            case Some(origtyco) =>
              KIVLanguageServer.logInfoMessage(s"DEBUG: Instanciated: $origtyco -> $tyco")
              getAllDefiningSpecs(parameterizedspec, origtyco).map((tyco, spec) +: _)
            case None =>
              KIVLanguageServer.logInfoMessage(s"DEBUG: Instanciated, not mapped, not renamed in $specname")
              getFirstSortDefinitionInSubspecs(parameterizedspec :: actualspeclist, tyco)
          }
        }
      case _ =>
        // Base case: the sort is declared here if the top signature's sortlist contains it.
        if (spec.top_signature.sortlist.contains(tyco)) return Some(List((tyco, spec)))
        else getFirstSortDefinitionInSubspecs(spec.sub_specs, tyco)
    }
  }

//TODO How to find out the procs for a .proof-file
  def getProcMap(file: KIVDocument): Map[String, Proc] = {
    // Uses the spec named by the document, or no spec.
    val spec = getSpec(file)
    val sig = signatureAfter(file)
    // Keys every procedure of the document's signature by its symbol name.
    val procList0 = sig.proclist.filterType[Proc].map((proc: Proc) => (proc.procsym.name, proc))

    val procList = spec match {
      case Some(spec: DataASMSpec7) =>
        // Also keys a data ASM's prefixed procedures by their short name. Example: in a spec named
        // M, M_step is added as step.
        val prefix = spec.name.name + "_"
        sig.proclist.filterType[Proc].collect {
          case proc if proc.procsym.name.startsWith(prefix) => (proc.procsym.name.substring(prefix.length), proc)
        }
      case Some(spec: ActualizedSpec5) =>
        // For actualized, renamed and instantiated specs, the procedures named as renaming sources
        // are added, keyed by their own names.
        val origprocs = getOriginalProcsFromRenamings(spec.morphism.symrenlist)
        origprocs.map(p => (p.procsym.name, p))
      case Some(spec: RenamedSpec5) =>
        val origprocs = getOriginalProcsFromRenamings(spec.morphism.symrenlist)
        origprocs.map(p => (p.procsym.name, p))
      case Some(spec: InstantiatedSpec5) =>
        val origprocs = getOriginalProcsFromRenamings(spec.mapping.symrenlist)
        origprocs.map(p => (p.procsym.name, p))
      case _ => List()
    }
    (procList0 ++ procList).toMap
  }

  /**
   * Falls back to the empty signature when the document's spec name is unknown.
   */
  def signatureAfter(file: KIVDocument): Currentsig = {
    signature(getSpec(file))
  }

  def getSpec(file: KIVDocument): Option[Spec] = {
    getSpec(file.specName)
  }

  private def signature(spec: Option[Spec]): Currentsig = {
    val sig = spec match {
      case None =>
        Signature.empty_signature
      case Some(spec) =>
        spec.specsignature
    }
    sig.toCurrentsigWithKeep
  }

  /**
   * Keeps only procedure renamings, takes the procedure each one renames from, and drops any
   * source that is not a Proc.
   */
  private def getOriginalProcsFromRenamings(rens: List[Symren]): List[Proc] = {
    val procrens = rens.filterType[Procren]
    val origprocs = procrens.map(pr => pr.proc)
    origprocs.filterType[Proc]
  }
}
