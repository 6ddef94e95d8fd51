package kiv.communication

/**
 * The nodes from goal number firstchanged to lastchanged have changed, and the tree has
 * nodediff more nodes than before; the nodes and lines sent replace these.
 */
case class TreeDataUpdate(firstchanged: Int, lastchanged: Int, nodediff: Int) extends TreeDataData
