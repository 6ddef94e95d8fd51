package languageserver.semantictokens

import java.io.StringReader

import kiv.parser._
import kiv.signature.Parsersig
import languageserver.documents.{KIVDocument, KIVSequents}
import languageserver.semantictokens.Comments.extractCommentTokens

/**
  * Provide the methods needed to compute semantic tokens for [[KIVSequents]].
  */
trait SemanticTokensSequents extends AbstractDocumentSemanticTokens {
  // This trait mixes only into KIVSequents, which supplies preTheorems and the expression and
  // annotation collections used below.
  self : KIVSequents =>

  /**
    * List all keywords that are used in the sequents, e.g. ''Axioms''.
    * In addition, keywords specifying the proof tree status is provided, e.g. ''open'',
    * ''closed'', ''active''
    *
    * @return A list of locations of all keywords in this document.
    */
  override protected def keywordTokens: List[Location] =
    // The lemmas keyword comes first, followed by each theorem's own keywords in list order.
    preTheorems.lemmasKeyword.loc ::
      preTheorems.pretheoremlist.flatMap(pt => pt.keywordTokens.map(k => k.loc))

  /**
    * List the name of all theorems that are defined in [[preTheorems]].
    *
    * @return A list of theorem names.
    */
  // TODO split in two functions
  // TODO also consider first (non-named theorem)
  override protected def theoremNameTokens: List[Location] =
    // Each theorem adds at least its own name, followed by the names of its variants in order.
    preTheorems.pretheoremlist.flatMap(theorem => {
      val theoremName = theorem.theoremname
      val variantNames = theorem.prelemmavariants.map(variant => variant.variantName)
      val names = theoremName :: variantNames
      names.map(_.loc)
    })

  /**
    * List the name of all specifications that are referenced in [[preTheorems]].
    *
    * @return A list of specification names.
    */
  override protected def specNameTokens: List[Location] =
    allPreAnnotations
      .flatMap(_.assertions.specNames.map(_.loc))

  /**
    * List all the sorts that are used in this document.
    *
    * @return a list of locations of sorts that are used in this document.
    */
  override protected def sortTokens: List[Location] =
    allPreExprs
      .flatMap(_.getAllPreTypes.flatMap(_.pretycolocs))

  /**
    * List all variables that are used in this document and have a declaration found by the parser.
    * Normally all variables should be declared.
    *
    * @return a list of locations of declared variables that are used in this document
    */
  override protected def variableTokens: List[Location] =
    allDeclaredPreXov
      .map(_.xovloc)

  /**
    * List all undeclared variables that are used in this document.
    * Normally this should not contain any variables but erroneous input
    * or missing features in the parser might cause variables to appear in this list.
    *
    * @return a list of locations of undeclared variables in this document
    */
  override protected def undeclaredVariableTokens: List[Location] =
    allUndeclaredPreXov
      .map(_.xovloc)

  /**
    * List all meta-variables that are used in this document.
    *
    * @return a list of locations of meta-variables in this document
    */
  override protected def metaVariableTokens: List[Location] =
    allPreExprs
      .flatMap(_.getAllMetaVars)
      .map(_.nameloc.loc)

  /**
    * List all operators identifiers that are used in this document.
    * KIV treats the dot '.' as an operator application. These are always included in the returned list.
    *
    * @return A list of locations of all operator applications in this document.
    */
  override protected def opTokens: List[Location] =
    allPreExprs
      .flatMap(
        _.getAllPreOp
          .flatMap(_.locations))

  /**
    * List all strings that are used in this document.
    *
    * @return a list of locations of strings in this document
    */
  override protected def stringTokens: List[Location] =
    allPreExprs
      .flatMap(_.getAllPreNumstring
        .map(_._loc))

  /**
    * List all numbers that are used in this document.
    *
    * @return A list of locations of all numerals in this document.
    */
  override protected def numeralTokens: List[Location] = allPreExprs
    .flatMap(_.getAllPreNumint)
    .map(_._loc)

  /**
    * List all used program identifiers.
    * List all identifiers that are used for ''if'' and ''while'' clauses.
    * This also contains test operators '?' and the do operator '*' (kleene star).
    *
    * @return a list of locations of all program operators and meta variables in this document.
    */
  override protected def progTokens: List[Location] =
    allPreExprs
      .flatMap(_.progTokens.map(_.loc))

  /**
    * List identifiers that are used to substitute programs into the test formulas in sequents.
    *
    * @return A list of locations of all procedure identifiers in the document.
    */
  override protected def procTokens: List[Location] =
    allPreExprs
      .flatMap(_.getAllPreProc(Map()))
      .map(_._loc)

  /**
    * List all comments in this document.
    *
    * @return a list of locations of comments in the document
    */
  override protected def commentTokens: List[Location] = {
    // KIV internal comments
    val kivComments: List[Location] =
      // Each theorem contributes exactly one comment location, and locations equal to ZeroLocation
      // are dropped.
      preTheorems.pretheoremlist
      .map(_.theoremComment.loc)
      .filterNot(_ == ZeroLocation) // Remove comments with unknown location

    // user defined comments (i.e. comments marked by %)
    val userComments: List[Location] =
      getKIVSpec match {
        // User comments are read only when a spec exists and the document parsed. The cast throws
        // ClassCastException if the mixing class is not a KIVDocument.
        case Some(kivSpec) if this.asInstanceOf[KIVDocument].isParsed =>

          val fileContent: String = this.asInstanceOf[KIVDocument].getDocumentText
          // String.split drops trailing empty strings, so a trailing newline adds no extra line.
          val lines: Array[String] = fileContent.split("\n")
          // Each line length counts one extra character for its "\n". A "\r" stays in the line and
          // is counted as well.
          val lineLengths: Array[Int] = lines.map(_.length + 1)
          // This holds the offset just past each line's newline. For example, "ab\ncd\n" gives
          // lengths [3, 3], scanLeft gives [0, 3, 6], and tail gives [3, 6].
          val lineEndPositions: Array[Int] = lineLengths.scanLeft(0)(_ + _).tail
          val theSpecOpt = kivSpec.getTheSpec
          // Without a spec there is no signature for the lexer, so no user comments are reported.
          if (theSpecOpt.isEmpty) {
            Nil
          } else {
            // The lexer tokenizes with the spec's signature, so the symbols declared in that spec
            // are recognised while scanning for comments.
            val specParserSig: Parsersig = theSpecOpt.get.specsignature.toCurrentsig.toParsersig(Nil)
            // In this method this parser is only handed to the lexer; nothing is parsed with it
            // here.
            val parser: Parse = new kiv.parser.Parse(null, Nil, Map(), specParserSig)
            // The lexer reads the whole document text, not just the parts covered by parsed
            // theorems.
            val lexer: Lexer = new Lexer(new StringReader(fileContent), parser)

            extractCommentTokens(lexer, fileContent, lines, lineEndPositions)
          }

        case _ => Nil // this KIV document is not associated to a KIV specification, i.e. there is no parser signature
      }

    // Theorem comments come before user comments, and neither list is sorted by position here.
    kivComments ::: userComments
  }

  /**
    * List all annotations ("assertions") with their corresponding parentheses.
    *
    * @return a list of locations of annotations in this document
    */
  override protected def annotationTokens: List[Location] =
    allPreAnnotations.flatMap(_.assertions.alltokenlocations)

  /**
    * List all labels associated with formulas.
    *
    * @return a list of locations of labels in this document
    */
  override protected def labelTokens: List[Location] =
    allPreExprs.flatMap(_.labelTokens.map(_.token.loc))

  /**
   * List tokens that are used as names for variables, meta-variables, operations and programs.
   * Since these tokens can also be found using their location and their semantic use, this returns an empty list.
   *
   * @return the empty list
   */
  override protected def nameTokens: List[Location] = Nil

}
