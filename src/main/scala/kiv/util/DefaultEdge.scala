package kiv.util

/**
 * An edge without further data; edges with the same nodes are equal.
 */
case class DefaultEdge[Node](source: Node, target: Node) extends GenericEdge[Node]
