/*
 * Forwards editor actions to an IDE over a local HTTP connection. Only opening a file is sent, as
 * a JSON request; the other actions either report an error through the display callback or do
 * nothing.
 */
package kiv.editor

class EditorHttpProxy[A](displayfun: ((String,String) => Unit)) extends EditorServer[A] {
  private val editorConnection = new LocalhostHttpConnection(displayfun)

  override def openEditor(file : String): Unit = {
    val jsonReq = EditorServerJsonRequests.openFileRequest(file)
    editorConnection.sendRequest(jsonReq)
  }

  override def openTheorem(file : String, name : String): Unit = {
    displayfun("Error", "Editor feature 'openTheorem' not yet implemented for HTTP IDE connection.")
  }
  override def updateDevgraph(devgraphPath : String): Unit = {}

  override def gotoDefinition(file: String, op: A): Unit =
    displayfun("Error", "Editor feature 'gotoDefinition' not yet implemented for HTTP IDE connection.")
}
