/*
 * Builds position-indexed lookup tables over one parsed specification, mapping source ranges to
 * variables, sorts, operations, procedures, theorem names, invariants, annotations and labels. The
 * constructor gathers the top-level expressions and declarations once into listExpr and listDecl,
 * and the lazy maps draw on those or on prespec directly, so each table is built only on first
 * access. Most per-line maps key first by line and then by a column Range from column to column
 * plus length, end exclusive. Procedure tokens resolve names and symbols through procnameMap.
 * Where two entries share a key, toMap keeps the later one.
 */
package languageserver.old

import kiv.parser._
import kiv.prog.Proc
import languageserver.parser._
import languageserver.util.AssertionExtractor
import kiv.expr.Xov

class KIVSpecificationContent(val prespec: PreSpec, override val procnameMap: Map[String, Proc], override val specvars: List[Xov]) extends KIVDocumentContent {

  /**
   * Destructures the pair from getPre; a null prespec gives two empty lists instead.
   */
  val (listExpr, listDecl) = if (prespec != null) {
    getPre(prespec)
  } else {
    (Nil, Nil)
  }

  override lazy val variableDefinitionMap: Map[Int, Map[Range, PreXov]] = {
    prespec.toplevelDeclaredVariables.map(prexov => {
      val location = prexov.location.getOrElse(ZeroLocation)
      (location.line, (Range(location.column, location.column + location.length), prexov))
    }).groupBy(_._1).map({ case (k, v) => (k, v.map(_._2))}).map({ case (k, v) => (k, v.toMap)})
  }

  /**
   * Covers every variable occurrence in expressions, including those inside declarations, and
   * marks each as declared or undeclared against specvars.
   */
  override lazy val variableMap: Map[Int, Map[Range, VariableToken]] = {
    getAllPreXov(listExpr, listDecl).map(prexov => {
      val declaredXovPrefixSyms : List[Symbol] = specvars.map(_.prefixsym)
      val location = prexov.location.getOrElse(ZeroLocation)
      val xovSym = prexov.prefixsym
      val lowercaseXovSym = Symbol(xovSym.name.toLowerCase)
      // A variable counts as declared if its prefix symbol or its lowercased form matches a
      // specvars prefix symbol, so an occurrence X is declared when x is a spec variable.
      val token : VariableToken = if(!declaredXovPrefixSyms.contains(xovSym) && !declaredXovPrefixSyms.contains(lowercaseXovSym)) UndeclaredVariableToken(prexov) else DeclaredVariableToken(prexov)
      (location.line, (Range(location.column, location.column + location.length), token))
    }).groupBy(_._1).map({ case (k, v) => (k, v.map(_._2))}).map({ case (k, v) => (k, v.toMap)})
  }

  /**
   * Keyword tokens come from theorems, declarations and the specification itself, in that order,
   * so a later source wins on an identical range.
   */
  override lazy val keywordMap: Map[Range, StringAndLocation] =
    prespec.allPreTheorems.flatMap(_.keywordTokens)
      .++(prespec.declarations.flatMap(_.keywordTokens))
      .++(prespec.keywordTokens)
      .map(strloc => (strloc.loc.toRange, strloc))
      .toMap

  /**
   * Specification names come from the spec's own list, from declaration annotations, from theorems
   * and from spec assertions.
   */
  override lazy val specificationMap: Map[Int, Map[Range, SpecificationNameToken]] = {
    val annotationSpecs = getAllSpecNamesFromDecls(prespec.declarations)

    val theoremSpecs = getAllSpecNamesFromTheorems(prespec.allPreTheorems)

    val prespecSpecs = prespec.specifications.map(_.strloc)

    val assertionSpecs = AssertionExtractor.getAllSpecNamesFromAssertions(prespec.specassertions)

    (prespecSpecs ++ annotationSpecs ++ theoremSpecs ++ assertionSpecs).map(strloc => {
      val location = strloc.loc
      (location.line, (Range(location.column, location.column + location.length), SpecificationNameToken(strloc)))
    }).groupBy(_._1).map({ case (k,v) => (k, v.map(_._2))}).map({ case (k, v) => (k, v.toMap)})
  }

  /**
   * Holds the definition sites of top-level types, whereas sortMap holds their constructor
   * symbols.
   */
  override lazy val sortDefinitionMap: Map[Int, Map[Range, SortDefinitionToken]] =
    prespec.toplevelTypeDefs.map(tycodef => {
      val location = tycodef.location.getOrElse(ZeroLocation)
      (location.line, (Range(location.column, location.column + location.length), SortDefinitionToken(tycodef)))
    }).groupBy(_._1).map({ case (k,v) => (k, v.map(_._2))}).map({ case (k, v) => (k, v.toMap)})

  override lazy val sortMap: Map[Int, Map[Range, SortToken]] = {
    // Each type contributes one token per constructor, placed at the constructor symbol's
    // location.
    prespec.toplevelTypes.flatMap(pretype => {
      pretype.pretycos.map(pretyco => {
        val location = pretyco.pretycosymloc.loc
        (location.line, (Range(location.column, location.column + location.length), SortToken(pretyco)))
      })
    }).groupBy(_._1).map({ case (k, v) => (k, v.map(_._2))}).map({ case (k, v) => (k, v.toMap)})
  }

  override lazy val opdefMap: Map[Range, PreSigOp] = {
    // A zero-length location gives an empty range such as Range(4, 4), and the filter below drops
    // it.
    val premap = prespec.toplevelOpdefs.map(opdef => (opdef.symloc.loc.toRange, opdef)).toMap
    // we only want to return true ranges
    premap.filterNot(_._1.isEmpty)
  }

  /**
   * Collects every place a theorem name appears: theorem and variant names, base contracts,
   * declaration names, and theorem names cited in annotations and assertions.
   */
  override lazy val theoremMap: Map[Range, StringAndLocation] = {

    val namesFromTheorems = prespec.allPreTheorems.flatMap(theorem => {
      val theoremName = (theorem.theoremname.loc.toRange, theorem.theoremname)
      val variantNames = theorem.prelemmavariants.map(variant => (variant.variantName.loc.toRange, variant.variantName))
      val contractNames = theorem match {
        case PreContractTheorem(_, _, _, baseContract, _) => List((baseContract.loc.toRange, baseContract))
        case _ => List()
      }
      // Because ++ binds tighter than ::, the theorem name is prepended to the joined variant and
      // contract lists.
      theoremName :: variantNames ++ contractNames
    })

    val declarationNames = prespec.declarations.map(decl => {
      val strloc = decl.declname
      (strloc.loc.toRange, strloc)
    })

    val annotationTheoremNames = AssertionExtractor.getAllTheoremNamesFromDecls(prespec.declarations).map(theoremName => (theoremName.loc.toRange, theoremName))

    val specassertionTheoremNames = AssertionExtractor.getAllTheoremNamesFromAssertions(prespec.specassertions).map(theoremName => (theoremName.loc.toRange, theoremName))

    (namesFromTheorems ++ declarationNames ++ annotationTheoremNames ++ specassertionTheoremNames).toMap
  }

  /**
   * Gathers the used-for flags of each theorem and the flags on each lemma variant.
   */
  override lazy val simplifierFlagsMap: Map[Range, StringAndLocation] = {

    val theoremFlags = prespec.allPreTheorems.flatMap(theorem =>
      theorem.preusedfors.map(strloc => (strloc.loc.toRange, strloc))
    )

    val variantFlags = prespec.allPreTheorems.flatMap(theorem =>
      theorem.prelemmavariants.flatMap(_.variantFlags.map(strloc => (strloc.loc.toRange, strloc))))

    (theoremFlags ++ variantFlags).toMap
  }

  /**
   * Procedures come from declaration bodies, from theorem expressions and from mappedProcedures.
   * An entry without a location is reported on standard output and then dropped.
   */
  override lazy val procMap: Map[Int, Map[Range, ProcedureToken]] = {
    (getAllPreProcDecl(listDecl) ++ getAllPreProcThm ++ getAllPotentialPreProc(prespec.mappedProcedures)).flatMap(preproc => preproc.location match {
      // The two arguments are auto-tupled into one (line, entry) pair.
      case Some(location) => Some(location.line,
        (Range(location.column, location.column + location.length), ProcedureToken(preproc)))
      case None => println("Location from anyproc: " + preproc + " is missing"); None
    }).groupBy(_._1).map({ case (k, v) => (k, v.map(_._2))}).map({ case (k, v) => (k, v.toMap)})
  }

  override lazy val preopMap: Map[Int, Map[Range, OperationToken]] =
    // Unlike procMap, operations without a location are dropped silently.
    getAllPreOp(listExpr, listDecl).flatMap(preop => preop.location match {
      case Some(location) => Some(location.line,
        (Range(location.column, location.column + location.length), OperationToken(preop)))
      case None => None
    }).groupBy(_._1).map({ case (k, v) => (k, v.map(_._2))}).map({ case (k, v) => (k, v.toMap)})

  /**
   * Only data ASM specifications, full or reduced, define named invariants; any other
   * specification yields an empty map.
   */
  override lazy val invariantDefsMap: Map[Range, StringAndLocation] = {
    def getInvDefRanges(dataasmtype: PreDataASMType): List[(Range, StringAndLocation)] = {
      val namedInvariants = dataasmtype.namedInvariants
      namedInvariants.map(inv => (inv.name.loc.toRange, inv.name))
    }

    val list: List[(Range, StringAndLocation)] = prespec match {
      case PreDataASMSpec(_, dataasmtype, _, _, _, _, _) => {
        getInvDefRanges(dataasmtype)
      }
      case PreReducedDataASMSpec(_, dataasmtype, _, _, _, _) => getInvDefRanges(dataasmtype)
      case _ => List()
    }
    list.toMap
  }

  /**
   * Invariant references come from auxiliary operations in a full data ASM spec and from auxiliary
   * contract restatements in a reduced one.
   */
  override lazy val invariantRefsMap: Map[Range, StringAndLocation] = {
    val list: List[(Range, StringAndLocation)] = prespec match {
      case PreDataASMSpec(_, _, _, declsWA, _, _, _) => {
        val decls = declsWA.flatMap(_.preASMDecls)

        decls.flatMap(decl => decl.typ match {
          case PreAuxiliaryOperation(_, invariantNames) => invariantNames.map(inv => (inv.loc.toRange, inv))
          case _ => List()
        })
      }

      case PreReducedDataASMSpec(_, _, _, _, contracts, _) => {
        contracts.flatMap({ case
          PreAuxiliaryContractRestatement(_, _, invariantNames, _, _) => invariantNames.map(inv => (inv.loc.toRange, inv))
          case _ => List()
        })
      }
      case _ => List()
    }
    list.toMap
  }

  /**
   * Key and value carry the same location; the map only records where annotation tokens sit, taken
   * from spec assertions, declarations, axioms and theorems.
   */
  override lazy val annotationMap: Map[Range, Location] = {
    val specAnnotationLocs = prespec.specassertions.flatMap(_.tokenlocations)
    val declAnnotationLocs = prespec.declarations.flatMap(AssertionExtractor.getAllAnnotationTokenLocsFromDecl)
    val theoremAnnotationLocs = (prespec.axioms ++ prespec.allPreTheorems).flatMap(AssertionExtractor.getAllAnnotationTokenLocsFromTheorem)
    (specAnnotationLocs ++ declAnnotationLocs ++ theoremAnnotationLocs).map(loc => (loc.toRange, loc)).toMap
  }

  override lazy val labelMap: Map[Range, StringAndLocation] = {
    // Label references follow the definitions, so a reference wins over a definition on the same
    // range.
    val list = prespec.labelDefs
    (list ::: prespec.labelRefs).map(labelToken => (labelToken.token.loc.toRange, labelToken.token)).toMap
  }

  private def getPre(prespec: PreSpec): (List[PreExpr], List[PreDeclaration]) = (getAllPreExpr(prespec), getAllPredeclarations(prespec))

  /**
   * Joins top-level expressions with the expressions of every theorem.
   */
  private def getAllPreExpr(prespec: PreSpec): List[PreExpr] = prespec.toplevelExprs ++ prespec.allPreTheorems.flatMap(_.getAllPreExprs)

  private def getAllPredeclarations(prespec: PreSpec): List[PreDeclaration] = prespec.declarations

  /**
   * Declarations contribute their inner expressions, and every expression then yields its
   * variables.
   */
  private def getAllPreXov(preexprList: List[PreExpr], predeclarationList: List[PreDeclaration]): List[PreAnyXov] =
    (preexprList ++ predeclarationList.flatMap(_.getAllPreExprs)).flatMap(_.getAllPreAnyXov)

  private def getAllPreProcDecl(predeclarationList: List[PreDeclaration]): List[PreProc] = {
    predeclarationList.flatMap(getAllPreProc)
  }

  /**
   * ASM and automaton declarations add the procedures called in their program, plus the
   * declaration name and procedure symbol where procnameMap knows them. Regular and extended
   * procedure declarations put the declared procedure first.
   */
  private def getAllPreProc(predeclaration: PreDeclaration): List[PreProc] = predeclaration match {
    case PreASMDeclaration(declname, procsym, _, _, _, preprog, _, _) => {
      preprog.getAllPreProc(procnameMap) ++ checkNameAndProcSym(declname, procsym)
    }

    case PreAutomatonDeclaration(declname, _, procsym, _, _, _, _, preprog) => {
      preprog.getAllPreProc(procnameMap) ++ checkNameAndProcSym(declname, procsym)
    }

    case PreRegularDeclaration(_, PreProcdecl(preproc, _, preprog, _), _) => preproc :: preprog.getAllPreProc(procnameMap)
    case PreExtDeclaration(_, PreProcdecl(preproc, _, preprog, _), _, _) => preproc :: preprog.getAllPreProc(procnameMap)
  }

  /**
   * The name is looked up by its string and the symbol by its symbol name, so each lookup adds at
   * most one PreProc at the matching location.
   */
  private def checkNameAndProcSym(nameandloc: StringAndLocation, procsym: SymbolAndLocation): List[PreProc] = {
    val list = procnameMap.get(nameandloc.str) match {
      case Some(proc) => List(PreProc(proc, nameandloc.loc))
      case None => List()
    }

    list ++ checkSymbolLocation(procsym)
  }

  /**
   * Finds procedure uses inside the expressions of all theorems.
   */
  private def getAllPreProcThm: List[PreProc] = prespec.allPreTheorems.flatMap(_.getAllPreExprs).flatMap(_.getAllPreProc(procnameMap))

  private def getAllPotentialPreProc(list: List[SymbolAndLocation]): List[PreProc] = list.flatMap(checkSymbolLocation)

  /**
   * An unknown name gives an empty list, which lets callers flatMap over many symbols.
   */
  private def checkSymbolLocation(symbolloc: SymbolAndLocation): List[PreProc] = procnameMap.get(symbolloc.sym.name) match {
    case Some(proc) => List(PreProc(proc, symbolloc.loc))
    case None => List()
  }

  /**
   * Operations come from the given expressions and from the expressions inside each declaration.
   */
  private def getAllPreOp(preexprList: List[PreExpr], predeclarationList: List[PreDeclaration]): List[PreOp] = {
    preexprList.flatMap(_.getAllPreOp()) ++ getAllPreOpDecl(predeclarationList)
  }

  private def getAllPreOpDecl(predeclarationList: List[PreDeclaration]): List[PreOp] = predeclarationList.flatMap(getAllPreOpDecl)

  /**
   * The single catch-all case applies to every declaration and collects the operations of all its
   * expressions.
   */
  private def getAllPreOpDecl(predeclaration: PreDeclaration): List[PreOp] = predeclaration match {
    case decl => decl.getAllPreExprs.flatMap(_.getAllPreOp())
  }
}
