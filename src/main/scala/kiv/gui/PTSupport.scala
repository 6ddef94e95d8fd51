package kiv.gui

/**
 * What the painter keeps about a drawn tree: its nodes, the path of the drawn tree in the whole
 * proof tree, the positions (x, y) of the nodes and the selected node (or null).
 */
class PTSupport(var nodes: PTNode, var treepath: List[Int], var poslist: List[(Int, Int, PTNode)],
                var lastpos: (Int, Int, PTNode))

object PTSupport {
  /** A new support without nodes. */
  def default_support: PTSupport = new PTSupport(null, Nil, Nil, null)
}
