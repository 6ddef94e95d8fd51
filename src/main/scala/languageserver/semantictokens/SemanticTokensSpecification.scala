/*
 * Builds the location lists that a specification document contributes to semantic highlighting,
 * one method per token kind. Most methods read from the pre-parsed specification returned by
 * getThePreSpec and give Nil when there is none; the variable and meta-variable lists instead come
 * straight from the collected pre-variables and pre-expressions. Comments take the most work: the
 * comment locations the pre-spec records are joined with those found by lexing the whole document
 * text, and the lexing runs only once the document has been parsed.
 */
package languageserver.semantictokens

import java.io.StringReader

import kiv.parser._
import kiv.util.Primitive
import languageserver.documents.KIVSpecification

/**
 * The self-type requires mixing into a KIVSpecification, whose pre-spec, annotations, document
 * text and parse state every method here reads.
 */
trait SemanticTokensSpecification {
  this: KIVSpecification =>

  override protected def keywordTokens: List[Location] = this.getThePreSpec match {
    case None => Nil
    case Some(preSpec) => preSpec.keywordTokens.map(_.loc)
  }

  override protected def theoremNameTokens: List[Location] = this.getThePreSpec match {
    case None => Nil
    case Some(preSpec) => preSpec.theoremNames.map(_.loc)
  }

  override protected def specNameTokens: List[Location] =  this.getThePreSpec match {
    case None => Nil
    case Some(preSpec) =>
      // Specification names come from three sources: the specification list, the spec names inside
      // annotation assertions, and the spec assertions. They are concatenated, so a location found
      // twice yields two entries.
      val specStrlocs = preSpec.specifications.map(_.strloc) :::
        allPreAnnotations.flatMap(_.assertions.specNames) :::
        preSpec.specassertions.flatMap(_.specNames)
      specStrlocs.map(_.loc)
  }

  override protected def sortTokens: List[Location] = this.getThePreSpec match {
    case None => Nil
    case Some(preSpec) =>
      // Sort locations come from the type occurrences of top-level types and from the symbol of
      // each top-level type definition, merged with Primitive.detunion.
      Primitive.detunion(preSpec.toplevelTypes.flatMap(_.pretycolocs),
        preSpec.toplevelTypeDefs.map(tyCoDef => tyCoDef.symloc.loc))
  }

  override protected def variableTokens: List[Location] =
    allDeclaredPreXov.map(_.xovloc)

  override protected def undeclaredVariableTokens: List[Location] =
    allUndeclaredPreXov.map(_.xovloc)

  override protected def metaVariableTokens: List[Location] =
    allPreExprs.flatMap(_.getAllMetaVars).map(_.nameloc.loc)

  override protected def opTokens: List[Location] = this.getThePreSpec match {
    case None => Nil
    case Some(preSpec) =>
      // Operators are the ones used inside any pre-expression, plus the defining symbol of each
      // top-level operation definition.
      val opInExpr = allPreExprs.flatMap(_.getAllPreOp).flatMap(_.locations)
      opInExpr ::: preSpec.toplevelOpdefs.map(_.symloc.loc)
  }

  override protected def stringTokens: List[Location] =
    this.getThePreSpec match {
      case None => Nil
      case Some(preSpec) =>
        preSpec.toplevelStrings.map(_._loc)
    }

  override protected def numeralTokens: List[Location] = this.getThePreSpec match {
    case None => Nil
    case Some(preSpec) => preSpec.toplevelNumerals.map(_._loc)
  }

  override protected def progTokens: List[Location] = this.getThePreSpec match {
    case None => Nil
    case Some(preSpec) => preSpec.progTokens.map(_.loc)
  }

  override protected def procTokens: List[Location] = this.getThePreSpec match {
    case None => Nil
    case Some(preSpec) =>
      // Procedure locations come from mapped procedures, from procedure uses in top-level
      // expressions, and from procedure symbols in declarations. The last two are resolved against
      // getKnownProcs.
      val toplevelExprs = preSpec.mappedProcedures.map(_.loc) :::
        preSpec.toplevelExprs.flatMap(_.getAllPreProc(getKnownProcs)).flatMap(_.locations)
      toplevelExprs ::: preSpec.declarations.flatMap(_.getAllProcSyms(getKnownProcs)).map(_.loc)
  }

  override protected def commentTokens: List[Location] = this.getThePreSpec match {
    case None => Nil
    case Some(preSpec) =>
      val fileContent: String = this.getDocumentText
      val lines = fileContent.split("\n")
      val lineLengths: Array[Int] = lines.map(string => string.length + 1)//line terminator is always one character
      // For lines "ab" and "c", the lengths are 3 and 2, scanLeft gives 0, 3, 5, and tail leaves
      // 3, 5. So entry i is the offset just past line i, which is the start of line i+1.
      val lineStarts: Array[Int] = lineLengths.scanLeft(0)(_ + _).tail

      //only comments in kiv comment tokens
      val kivComments = preSpec.kivComments.flatMap(Comments.getKivCommentLocation(_, lines, lineStarts))

      //all other tokens are scanned with the lexer
      val userComments =
        // The lexer needs the signature of the fully parsed spec, so an unparsed document gets
        // only the kiv comments.
        if (this.isParsed) {
          val specParserSig = this.getTheSpec.get.specsignature.toCurrentsig.toParsersig(Nil)
          // This parser serves here only to hand the spec's signature to the Lexer.
          val specParser = new Parse(null, Nil, Map(), specParserSig)
          val lexer = new Lexer(new StringReader(fileContent), specParser)
          Comments.extractCommentTokens(lexer, fileContent, lines, lineStarts)
        } else Nil

      //return the kiv generated tokens with the parser+lexer generated tokens
      kivComments ::: userComments
  }

  override protected def annotationTokens: List[Location] = this.getThePreSpec match {
    case None => Nil
    case Some(preSpec) =>
      allPreAnnotations.flatMap(_.assertions.alltokenlocations) :::
        preSpec.specassertions.flatMap(f => f.tokenlocations)
  }

  override protected def labelTokens: List[Location] = this.getThePreSpec match {
    case None => Nil
    case Some(preSpec) =>
      // "bla:" in front of expression
      preSpec.labelTokens.map(_.token.loc)
  }

  override protected def nameTokens: List[Location] = this.getThePreSpec match {
    case None => Nil
    case Some(preSpec) =>
      //Invariant names
      val invNames = preSpec match {
        case preDataASMSpec: PreDataASMSpec =>
          val invNameDefs = preDataASMSpec.dataasmtype.namedInvariants.map(_.name.loc)
          val asmOpTypes = preDataASMSpec.declsWA.flatMap(_.preASMDecls.map(_.typ))
          val invNameRefs = asmOpTypes.flatMap {
            case operation: PreAuxiliaryOperation => operation.invariantNames.map(_.loc)
            case _ => Nil
          }
          invNameDefs ::: invNameRefs

        case preSpec: PreReducedDataASMSpec =>
          val invNameDefs = preSpec.dataasmtype.namedInvariants.map(_.name.loc)

          val invNameRefs = preSpec.contracts.flatMap{
            case auxContract: PreAuxiliaryContractRestatement => auxContract.invariantNames.map(_.loc)
            case _ => Nil
          }
          invNameDefs ::: invNameRefs
        case _ => Nil
      }
      // ASM names are taken for every spec kind, not just the ASM cases matched above.
      val asmNames: List[Location] = preSpec.asmNames.map(_.loc)

      asmNames ::: invNames
  }

}
