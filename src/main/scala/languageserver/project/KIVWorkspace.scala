/*
 * Tracks the language server's open KIV documents and projects, keyed by URI, plus a map from
 * library names to locations read from the projects file under the KIV home. Documents are loaded
 * on first request and cached, and each one registers with its project, which is created and has
 * its devgraph loaded on first use. Closing a document unregisters it, and its project is dropped
 * once no open documents remain. The library map starts empty and is filled only by setKivHome, so
 * getLibraryProject finds nothing before that call. Calls that touch the document or project maps
 * lock this object.
 */
package languageserver.project

import java.io.File

import kiv.fileio.{Project, file}
import kiv.util.GlobalOptions
import languageserver.KIVLanguageServer
import languageserver.documents.KIVDocument

import scala.collection.mutable
import java.net.URI

/**
  * Reflects the content of the entire workspace of a KIVServer instance.
  * Note however, that the current implementation supports only a single opened workspace folder.
  */
object KIVWorkspace {
  private var kivHome                                      = GlobalOptions.get_kiv_home()
  private val libraries: mutable.Map[String, String]       = new mutable.HashMap[String, String]() // maps spec/library name to location.
  private val openDocuments: mutable.Map[URI, KIVDocument] = mutable.HashMap[URI, KIVDocument]()
  /**
   * Entries added by getProject or getLibraryProject without an open document are not removed by
   * dropDocumentFromProject.
   */
  private val openProjects: mutable.Map[URI, KIVProject]   = mutable.HashMap[URI, KIVProject]() // projects with with an opened document

  def setKivHome(newKivHomeDir: String): Unit = {
    kivHome = newKivHomeDir
    refreshLibraries()
  }
  /**
   * Recomputed on each call from kivHome; with kivHome "H" this is "H/projects", and projectsFile
   * is "H/projects/projects".
   */
  def projectsDir: File  = new File(kivHome, "projects")
  def projectsFile: File = new File(projectsDir, "projects")

  def getDocument(uri: URI): Option[KIVDocument] = {
    synchronized {
      val openDocument = openDocuments.get(uri)
      if (openDocument.nonEmpty) Some(openDocument.get)
      else {
        val kivDoc = KIVDocument(new File(uri))
        // In stateless mode the parsed document is returned but neither cached nor registered with
        // a project, so each request parses the file again.
        if (!KIVLanguageServer.STATELESS && kivDoc.nonEmpty) {
          openDocuments += (uri -> kivDoc.get)
          addDocumentToProject(kivDoc.get)
        }
        kivDoc
      }
    }
  }

  def getDocument(file: File): Option[KIVDocument] = getDocument(file.toURI)

  def updateDocument(uri: URI, updatedText: String): Unit = {
    // "a\r\nb\n" splits into ["a", "b", ""]; a final line break still yields an empty last line.
    val newTextLines = updatedText.split("\\r?\\n", -1) // negative limit value to preserve trailing empty strings.
    updateDocument(uri, newTextLines)
  }

  def updateDocument(uri: URI, updatedText: Array[String]): Unit = {
    synchronized {
      if (!KIVLanguageServer.STATELESS) {
        val openDocument = openDocuments.get(uri)
        if (openDocument.nonEmpty)
          openDocument.get.setDocumentText(updatedText)
        else {
          // A document created here is cached but not registered with its project; closeDocument
          // then finds no project to update unless one was opened elsewhere.
          val newDoc = KIVDocument(new File(uri), updatedText) //TODO: should we throw an exception if the document was not open but a change notification was received?
          if (newDoc.nonEmpty) openDocuments += (uri -> newDoc.get)
        }
      }
    }
  }

  def closeDocument(uri: URI): Unit = {
    synchronized {
      if (openDocuments.isDefinedAt(uri)) {
        dropDocumentFromProject(openDocuments(uri))
        openDocuments -= uri
      }
    }
  }

  def isActiveProject(uri: URI): Boolean = {
    synchronized {
      openProjects.isDefinedAt(uri)
    }
  }

  def getProject(uri: URI): KIVProject = {
    synchronized {
      if (!openProjects.isDefinedAt(uri)) {
        openProjects += (uri -> new KIVProject(new File(uri)))
        // The devgraph is loaded only when the project entry is first created, not on later
        // lookups.
        openProjects(uri).loadDevgraph()
      }
      openProjects(uri)
    }
  }

  /**
   * Called only from getDocument inside its synchronized block, so it runs under the object's
   * lock.
   */
  private def addDocumentToProject(kivDoc: KIVDocument): Unit = {
    val projectUri = kivDoc.projectUri
    if (!openProjects.isDefinedAt(projectUri)) {
      openProjects += (projectUri -> new KIVProject(new File(projectUri)))
      openProjects(projectUri).loadDevgraph()
    }
    openProjects(projectUri).openDocument(kivDoc)
  }

  private def dropDocumentFromProject(kivDoc: KIVDocument): Unit = {
    val projectUri = kivDoc.projectUri
    if (openProjects.isDefinedAt(projectUri)) {
      openProjects(projectUri).closeDocument(kivDoc)
      // Once the project is removed, a later lookup creates a new KIVProject and loads its
      // devgraph again.
      if (!openProjects(projectUri).openDocumentsRemaining) openProjects -= projectUri
    }
  }

  def getLibraryProject(libName: String): Option[KIVProject] = {
    val optLibPath = libraries.get(libName) // determine location of library, given its name.
    if (optLibPath.isEmpty) {
      KIVLanguageServer.logWarningMessage(
        s"WARNING: Could not find location of library '${libName}'!")
      return None
    }
    val libraryDir = file.resolveKIVPath(optLibPath.get)
    if (!libraryDir.exists()) {
      KIVLanguageServer.logWarningMessage(
        s"WARNING: Library directory '${libraryDir.toString}' does not exist!")
      return None
    }
    // The library project is opened through getProject, so it is cached in openProjects and never
    // dropped by closing documents.
    Some(getProject(libraryDir.toURI))
  }

  private def refreshLibraries(): Unit = {
    libraries.clear()
    if (projectsFile.exists()) {
      val projects = kiv.gui.file.load_cosi_projects_file_til_ok(
        projectsFile.getAbsolutePath
      ) // load projects file.
      // If two entries share a name, the later one overwrites the earlier location.
      projects.foreach { case Project(name, path) => libraries += (name -> path) }
    } else
      KIVLanguageServer.logWarningMessage(
        s"WARNING: Could not initialize library dependencies since projects file '${projectsFile.getAbsolutePath}' does not exist!")
  }

}
