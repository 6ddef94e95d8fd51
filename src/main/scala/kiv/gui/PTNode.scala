package kiv.gui

import kiv.proof.Goalinfo

/**
 * A node of a drawn proof tree, built from a node of the tree (real_tree) and kept between
 * drawings to reuse its layout. p_l is its width in node units, p_goalno and p_seqno its goal and
 * sequent numbers, y its depth, sub_t its sons, treepos its path in the tree; ginfo, text,
 * comment, premno, closed, nodeform, nodecolor and edgecolors say how it is drawn, height is the
 * height of its subtree and arrowdata its arrow (or null). The layout adds the contours l_m and
 * r_m (left and right margin per depth, the node itself first), the offsets and the absolute
 * position (abx, aby).
 */
case class PTNode(var p_l: Int, var p_goalno: Int, var p_seqno: Int, var y: Int, var sub_t: List[PTNode],
                  var treepos: List[Int], var real_tree: PTTree, var ginfo: Goalinfo, var text: String,
                  var comment: String, var premno: Int, var closed: Boolean, var nodeform: String,
                  var nodecolor: Int, var edgecolors: List[Int], var height: Int, var arrowdata: PTArrow) {
  var l_m: List[Int] = Nil
  var r_m: List[Int] = Nil
  /** Offset of the node from its subtree's left border, and of the subtree from its father. */
  var f_offset: Int = 0
  var s_offset: Int = 0
  /** Relative x position, and the largest x of the tree up to this subtree (in pre-order). */
  var x: Int = 0
  var relwidth: Int = 0
  var abx: Int = 0
  var aby: Int = 0
  var unchanged: Boolean = false
  var has_unchanged_subtrees: Boolean = false
  var displayed_data_changed: Boolean = true
  /** The node is the selected one, whose sequent is shown. */
  var displayed: Boolean = false
  /** The nodes whose arrows point to this node. */
  var arrowsources: List[PTNode] = Nil
  var collapsed: Boolean = false
  var collapsedSymbolicExec: Boolean = false
  /** Expanded by the user, so it is not collapsed automatically. */
  var expanded: Boolean = false

  def setCollapsed: Unit = { collapsed = true; collapsedSymbolicExec = false; expanded = false }

  def setCollapsedSymbolicExec: Unit = { collapsedSymbolicExec = true; collapsed = false; expanded = false }

  def setExpanded: Unit = { collapsed = false; collapsedSymbolicExec = false; expanded = true }

  // Nodes are compared by identity: the same node may be drawn twice with equal data.
  override def equals(other: Any): Boolean = this eq other.asInstanceOf[AnyRef]
  override def hashCode(): Int = System.identityHashCode(this)
  override def toString: String = "PTNode(" + p_goalno + ", " + text + ")"
}
