package kiv.util

/**
 * An edge of a MultiGraph from the node source to the node target.
 */
trait GenericEdge[Node] {
  def source: Node
  def target: Node
}
