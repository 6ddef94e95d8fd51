package kiv.editor

/**
 * An editor (IDE) that the prover can ask to show things: a file, a theorem in a file, the
 * development graph saved at a path, or the definition of an operation op in a file.
 */
trait EditorServer[A] {
  def openEditor(file: String): Unit
  def openTheorem(file: String, name: String): Unit
  def updateDevgraph(devgraphPath: String): Unit
  def gotoDefinition(file: String, op: A): Unit
}
