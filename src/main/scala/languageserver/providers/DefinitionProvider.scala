package languageserver.providers

import java.util

import kiv.signature.Sigentry
import languageserver.documents.KIVDocument
import languageserver.parser._
import languageserver.project.{KIVProject, KIVWorkspace}
import languageserver.util.KIVLanguageServerException
import languageserver.KIVLanguageServer
import org.eclipse.lsp4j.{Location, Position, Range}

import scala.collection.JavaConverters._

object DefinitionProvider {
  /**
   * Definitions resolve to whole specification files, so the location always points at the start
   * of the file.
   */
  val zeroPosition = new Position(0, 0)
  val zeroRange    = new Range(zeroPosition, zeroPosition)
}

/** A Capability providing the possibility to request definitions of a symbol */
trait DefinitionProvider { self: KIVDocument =>

  /** Return the Locations where the requested symbol's definition is located (if found) **/
  def getDefinitionLocations(position: Position): util.List[Location] = {
    buildKIVTokens()
    // An empty token table after building means the document could not be tokenized, so this is
    // reported as an internal error.
    if (kivTokensPerLine.isEmpty)
      throw KIVLanguageServerException(
        s"INTERNAL ERROR: token information of document '$uri' was not initialized properly!")

    val matchingToken = findEntryAtPosition(position)
    // Callers always get a list, empty when no token covers the position.
    if (matchingToken.isEmpty) return new util.ArrayList[Location]() // no token found at position
    val theSearchToken = matchingToken.get

    /* We cannot find out what (SymbolKind -> Definition) since this entry may not even be backed by a
    specification (e.g. local variables). These can occur multiple times in a single file, thus
    a correct answer is not possible in all cases. This also holds for some global uninterpreted
    symbols (e.g. if they occur under the same name in multiple specifications).
    Thus, it is always possible that we return multiple candidates for the definition.
   */
    findDefinitionsForToken(theSearchToken)
  }

  /**
    * Computes the locations of the definitions for the given token.
    * @param kivToken The token for which the definitions should be found
    * @return A list of locations where definitions for the given token are located, may be empty.
    */
  private def findDefinitionsForToken(kivToken: KIVToken): util.List[Location] = {
    // The project is created and its devgraph loaded here if no document of it is open yet.
    val kivProject = KIVWorkspace.getProject(projectUri)
    val results    = new util.ArrayList[Location]()
    kivToken match {

      // The spec name is read from strloc, so it must be non-null.
      case SpecificationNameToken(_, strloc) if strloc != null =>
        val specName = strloc.str
        findSpec(specName, kivProject).foreach(results.add)
      case OperationToken(_, op) =>
        // Operations, sorts and procedures all resolve to the file of the specification that
        // defines them; when none is found, only an error is logged and the list stays empty.
        val definingSpec = findDefiningSpecOfSigentry(op.op, kivProject)
        if (definingSpec.isEmpty)
          KIVLanguageServer.logErrorMessage(
            s"ERROR: Could not find specification defining operation '${op.op}'!")
       else findSpec(definingSpec.get, kivProject).foreach (results.add)
      case SortToken(_, tyco) =>
        val definingSpec =
          // The lookup key holds both the sort symbol and its arity.
          findDefiningSpecOfSigentry(kiv.expr.TyCo(tyco.pretycosym, tyco.pretycoarity), kivProject)
        if (definingSpec.isEmpty)
          KIVLanguageServer.logErrorMessage(
            s"ERROR: Could not find specification defining sort '${tyco.pretycosym.name}'!")
        else findSpec(definingSpec.get, kivProject).foreach(results.add)

      case ProcedureToken(_, proc) =>
        val definingSpec = findDefiningSpecOfSigentry(proc.proc, kivProject)
        if (definingSpec.isEmpty)
          KIVLanguageServer.logErrorMessage(
            s"ERROR: Could not find specification defining procedure '${proc.proc.procsym}'!")
        else findSpec(definingSpec.get, kivProject).foreach(results.add)

      // Unsupported kinds are logged at info level and give an empty list.
      case VariableToken(_, s) => KIVLanguageServer.logInfoMessage(s"Definition request for variable '${kivToken.stringPresentation}' currently not supported.")
      case LabelRefToken(_, s) => KIVLanguageServer.logInfoMessage(s"Definition request for label '${kivToken.stringPresentation}' currently not supported.")
      case MachineNameToken(_, s) => KIVLanguageServer.logInfoMessage(s"Definition request for machine '${kivToken.stringPresentation}' currently not supported.")
      // The token already sits at its definition, so nothing is returned.
      case SortDefinitionToken(_) => //is Definition
      case OperationDefinitionToken(_) => //is Definition
      case ProcedureDefinitionToken(_) => //is Definition
      case LabelDefToken(_,_) => //is Definition
    }
    results
  }

  private def findSpec(specName: String, kivProject: KIVProject): Option[Location] = {
    val optLibrary = kivProject.getLibraryNameForSpec(specName)
    // A specification that belongs to no library is looked up in the current project; otherwise
    // the library's project is opened.
    val theProjectToSearch =
      optLibrary match {
        case None          => Some(kivProject)
        case Some(libName) => KIVWorkspace.getLibraryProject(libName)
      }

    if (theProjectToSearch.isEmpty) {
      KIVLanguageServer.logErrorMessage(
        s"ERROR: Could not find a project containing specification '${specName}'!")
      return None
    }
    val specFile = theProjectToSearch.get.getSpecificationFile(specName)
    // A resolved specification whose file is missing gives no location, only a logged error.
    if (specFile.exists())
      return Some(new Location(languageserver.util.Utilities.uriString(specFile), DefinitionProvider.zeroRange))
    else
      KIVLanguageServer.logErrorMessage(
        s"ERROR: Determined specification file '${specFile.toString}' of specification '$specName' does not exist!")

    None
  }

  private def findDefiningSpecOfSigentry(sigentry: Sigentry,
                                         kivProject: KIVProject): Option[String] = {
    val sigentryDefSpecs = kivProject.getSignatureEntriesDefSpecs(specName)
    // None when the map has no defining specification for this entry.
    sigentryDefSpecs.get(sigentry)

  }
}
