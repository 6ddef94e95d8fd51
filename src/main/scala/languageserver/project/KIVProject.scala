package languageserver.project

import java.io.File

import kiv.fileio.GlobalFileDirNames
import kiv.project.Devgraph
import kiv.signature.Sigentry
import kiv.spec.Spec
import languageserver.KIVLanguageServer
import languageserver.documents.{KIVDocument, KIVSpecification}

import scala.collection.mutable
import scala.util.Try

/**
 * A project of the workspace: its directory with the development graph (file "devgraph") and the
 * specifications in "specs/<name>/", and the documents of it that are open.
 */
class KIVProject(val projectDir: File) {

  private var devgraph: Option[Devgraph] = None
  private val openDocuments: mutable.Set[KIVDocument] = mutable.LinkedHashSet()
  /** Per specification name: the specification defining each entry of its signature. */
  private val defSpecsCache: mutable.Map[String, (Spec, Map[Sigentry, String])] = mutable.HashMap()

  def projectName: String = projectDir.getName

  def devgraphFile: File = new File(projectDir, GlobalFileDirNames.devgraph_file_name)

  /** (Re)loads the development graph; a missing or unreadable one leaves the project without specifications. */
  def loadDevgraph(): Unit = synchronized {
    defSpecsCache.clear()
    if (!devgraphFile.exists()) {
      KIVLanguageServer.logWarningMessage(s"WARNING: project '${projectDir.getPath}' has no devgraph file.")
      devgraph = None
    } else
      try {
        devgraph = Some(kiv.fileio.file.load_obj(None, devgraphFile.getAbsolutePath).asInstanceOf[Devgraph])
        KIVLanguageServer.logInfoMessage(s"Loaded devgraph of project '${projectDir.getPath}'.")
      } catch {
        case e: Throwable =>
          KIVLanguageServer.logErrorMessage(s"ERROR: could not load devgraph '${devgraphFile.getPath}': $e")
          devgraph = None
      }
  }

  def getDevgraph: Option[Devgraph] = devgraph

  /** The installed specifications without errors, by name, as the parser takes them for used specifications. */
  def getDevgraphSpecs: List[(String, Spec)] = devgraph match {
    case Some(dvg) => Try(dvg.getokdevspecs).getOrElse(Nil)
    case None => Nil
  }

  def openDocument(kivDoc: KIVDocument): Unit = synchronized { openDocuments += kivDoc }

  def closeDocument(kivDoc: KIVDocument): Unit = synchronized { openDocuments -= kivDoc }

  def openDocumentsRemaining: Boolean = synchronized { openDocuments.nonEmpty }

  /** The library a specification of the devgraph comes from; None for specifications of this project. */
  def getLibraryNameForSpec(specName: String): Option[String] =
    devgraph.flatMap(_.devspeclist.find(_.specname == specName)).filter(_.libp).map(_.libname)

  def getSpecificationFile(specName: String): File =
    new File(new File(new File(projectDir, GlobalFileDirNames.default_specs_directory), specName),
      GlobalFileDirNames.specification_file_name)

  /**
   * A specification of the project: as parsed in its document (the open one, else its file), else
   * as installed in the devgraph. The workspace is asked, since a document opened by the client is
   * kept there without being registered here.
   */
  def getSpec(specName: String): Option[Spec] = {
    val fromDocument = KIVWorkspace.getDocument(getSpecificationFile(specName)).collect {
      case spec: KIVSpecification if spec.getTheSpec.isDefined => spec.getTheSpec.get
    }
    fromDocument.orElse(getDevgraphSpecs.find(_._1 == specName).map(_._2))
  }

  /**
   * For each entry of the signature of the specification: the name of the specification that
   * introduces it. The used specifications are searched first, so an entry belongs to the lowest
   * specification whose signature has it (a renamed entry to the renaming specification).
   */
  def getSignatureEntriesDefSpecs(specName: String): Map[Sigentry, String] = {
    val optSpec = getSpec(specName)
    synchronized {
      (optSpec, defSpecsCache.get(specName)) match {
        case (None, _) => Map()
        case (Some(spec), Some((cachedSpec, defSpecs))) if cachedSpec eq spec => defSpecs
        case (Some(spec), _) =>
          val result = mutable.LinkedHashMap[Sigentry, String]()
          val visited = mutable.HashSet[String]()
          def visit(s: Spec): Unit = if (visited.add(s.specname)) {
            Try(s.sub_specs).getOrElse(Nil).foreach(visit)
            Try(s.specsignature.sigentries).getOrElse(Nil).foreach(entry =>
              if (!result.contains(entry)) result(entry) = s.specname)
          }
          visit(spec)
          val defSpecs = result.toMap
          defSpecsCache(specName) = (spec, defSpecs)
          defSpecs
      }
    }
  }
}
