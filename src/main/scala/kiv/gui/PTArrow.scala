package kiv.gui

/**
 * An arrow of a drawn proof tree from the node that applied an induction hypothesis (artyp 1) or
 * a proof lemma (artyp 2) to the node at targetpath; source and target are filled in when the
 * nodes are known.
 */
case class PTArrow(var targetpath: List[Int], var source: PTNode, var target: PTNode, var artyp: Int, var color: Int) {
  def indhyparrowp: Boolean = artyp == 1
  def plemarrowp: Boolean = artyp == 2
}
