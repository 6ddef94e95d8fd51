package languageserver.documents

import java.io.File

import kiv.parser._
import kiv.prog._
import kiv.expr.Xov
import kiv.spec._
import kiv.util.ScalaExtensions._
import languageserver._
import languageserver.parser.{KIVParser, KIVTokensSpecification}
import languageserver.semantictokens.SemanticTokensSpecification

class KIVSpecification(private val _file: File,
                       private val _textLines: Array[String]) extends KIVDocument(_file, _textLines) with SemanticTokensSpecification with KIVTokensSpecification {
  override val isSpecification: Boolean = true

  private var _theSpec: Option[Spec] = None
  private var _thePreSpec: Option[PreSpec] = None
  private var _knownProcs: Map[String, Proc] = Map()
  protected var allPreExprs: List[PreExpr] = List()
  protected var allPreXov: List[PreAnyXov] = List()
  protected var allDeclaredPreXov: List[PreAnyXov] = List()
  protected var allUndeclaredPreXov: List[PreAnyXov] = List()
  protected var allPreAnnotations: List[PreAnnotated] = List()

  //**********************************************************************************************************************************

  def getTheSpec: Option[Spec] = {
    _theSpec
  }

  def getThePreSpec: Option[PreSpec] = {
    _thePreSpec
  }

  def getKnownProcs: Map[String, Proc] = {
    _knownProcs
  }

  def getKnownVariables: List[Xov] = _theSpec match {
    case None => List() //No specification parsed
    case Some(spec) => {
      //Get specification variables
      val topDeclsVars = kiv.util.Primitive.detunionmap((x: Anydeclaration) => x.declprocdecl.allvars, spec.top_decls)
      val specVars: List[Xov] = kiv.util.Primitive.detunion(spec.specvars, topDeclsVars)
      //Add lowercase, non-flexible copies of the flexible vars
      val additionalSpecCars = specVars.filter(x => x.flexiblep).map(fxov => Xov(Symbol(fxov.xovsym.name.toLowerCase), fxov.typ, false))
      //Combine them
      kiv.util.Primitive.detunion(specVars, additionalSpecCars)
    }
  }

  //**********************************************************************************************************************************

  override protected def parse(): Unit = {
    KIVParser.parse(getDocumentText, this) match {
      case (spec: Spec, prespec: PreSpec) => {
        //Store specification
        _theSpec = Some(spec)
        _thePreSpec = Some(prespec)
        //Get details of specification
        extractSpecificationDetails()
        //Parsing complete
        isParsed = true
      }
      // A null result clears stored details only when INVALIDATE_ON_ERROR is set. In any failure
      // case isParsed keeps its previous value, and other results retain the old details.
      case null if KIVLanguageServer.INVALIDATE_ON_ERROR => invalidateSpecificationDetails() //Parsing incorrect, invalidate any previously stored values
      case _ => //Parsing incorrect, but previous values are retained
    }
  }

  private def extractSpecificationDetails(): Unit = {
    // The call to get relies on parse() having just stored Some. Calling this at any other point
    // can throw.
    val preSpec = _thePreSpec.get
    //Calculate known procedures
    _knownProcs = calculateKnownProcs
    //Get all prover theorems/toplevel expressions
    allPreExprs = preSpec.toplevelExprs
    //Get all Xov (both declared and undeclared)
    allPreXov = allPreExprs flatMap (expr => expr.getAllPreAnyXov)
    //Check if toplevel expressions use undeclared variables and/or polymorphic variables
    val (preXov: List[PreXov], polyXov: List[PreAnyXov]) = allPreXov.partition(x => x match {
      case xov: PreXov => true
      case _ => false
    }) //Partition any xov from polyxov
    // Uses the freshly stored _theSpec. An empty result marks every polymorphic variable
    // undeclared.
    val knownVarPrefixes: List[Symbol] = getKnownVariables.map(x => x.prefixsym)
    val (declaredPolyXov, undeclaredPolyXov) = polyXov.partition(polyxov => { //For polyxov, check if prefix is a known variable
      val xovPrefixSym = polyxov.prefixsym
      val lowercaseXovSym = Symbol(xovPrefixSym.name.toLowerCase)
      // The lowercased prefix is also tried, matching the lowercase copies of flexible variables
      // added in getKnownVariables.
      knownVarPrefixes.contains(xovPrefixSym) || knownVarPrefixes.contains(lowercaseXovSym)
    })
    allDeclaredPreXov = preXov ::: declaredPolyXov
    allUndeclaredPreXov = undeclaredPolyXov
    //Get all annotations for constraint checking
    val annotationPrePExprs = allPreExprs ::: preSpec.declarations.map(x => x.declarationProg) //Concatenate prover theorems and procedure declarations
    allPreAnnotations = annotationPrePExprs flatMap (x => x.getAllPreAnnotations)
  }

  private def invalidateSpecificationDetails(): Unit = {
    _knownProcs = Map()
    allPreExprs = List()
    allPreXov = List()
    allDeclaredPreXov = List()
    allUndeclaredPreXov = List()
    allPreAnnotations = List()
    _theSpec = None
    _thePreSpec = None
  }

  /**
   * If the specification is an ASM specification, return its name
   * @return The name of the ASM, or None if not an ASM specification
   */
  def getASMName: Option[Symbol] = {
    _theSpec match {
      case Some(spec: DataASMSpec7) => Some(spec.name)
      case Some(spec: ReducedDataASMSpec) => Some(spec.reduceddataasm.name)
      case Some(spec: DataASMRenamingSpec) => Some(spec.renamedASM.name)
      case _ => None
    }
  }

  /**
   * Calculates the visible procedures in the specification, and returns them as a Map (Key: Procedure name, Value: AST).
   *
   * These are the procedures of the signature, plus the ASM procedures without their prefix for ASM specifications,
   * or the renamed procedures for actualized, renamed and instantiated specifications.
   *
   * @return Returns the visible procedures in the specification, as a Map (Key: Procedure name, Value: AST)
   */
  private def calculateKnownProcs: Map[String, Proc] = {
    // The call to get requires _theSpec to be set. This is only called from
    // extractSpecificationDetails after a successful parse.
    val spec = _theSpec.get
    val csignature = spec.specsignature.toCurrentsigWithKeep
    //Normal procedures
    val regularProcs: List[(String, Proc)] = csignature.proclist.map(proc => (proc.procsym.name, proc))
    val irregularProcs: List[(String, Proc)] = spec match {
      case spec: DataASMSpec7 => {
        //ASM procedures: Are prefixed with specname_
        val prefix = spec.name.name + "_"
        val asmProcs = csignature.proclist.filter(proc => proc.procsym.name.startsWith(prefix))
        // For spec name M, procedure M_step is also registered as step. Its full name stays in
        // regularProcs, so both keys map to the same procedure.
        asmProcs.map(proc => (proc.procsym.name.substring(prefix.length), proc)) //Remove prefix
      }
      // Actualized and renamed specifications take their procedures from the morphism's renaming
      // list.
      case _: ActualizedSpec5 | _: RenamedSpec5 => { //Renamed/actualized procedures
        val renamedProcs = spec.morphism.procrenlist.map(x => x.proc)
        renamedProcs.map(p => (p.procsym.name, p))
      }
      case _: InstantiatedSpec5 => { //Renamed/actualized procedures
        // For instantiated specifications only the Procren entries of the mapping are used. Other
        // renamings are dropped.
        val renamedProcs = spec.mapping.symrenlist.filterType[Procren].map(x => x.proc)
        renamedProcs.map(p => (p.procsym.name, p))
      }
      case _ => List() //No further procedures
    }
    (regularProcs ::: irregularProcs).toMap
  }
}
