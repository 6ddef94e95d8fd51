package kiv.communication

import kiv.gui.PTTreeinfo

import scala.collection.mutable.ListBuffer

/**
 * A proof tree to draw in the tree window id: the window's size, the position of the current
 * premise, the line width, the title and the tree's info, with the nodes, lines and texts that
 * the painter adds, the selection rectangle (or null), whether the window waits for a tree
 * command, and the point to scroll to.
 */
case class TreeData(current: Boolean, closed: Boolean, id: Int, width: Int, height: Int, maxy: Int,
                    curpremno_x: Int, curpremno_y: Int, linewidth: Int, title: String, tinfo: PTTreeinfo,
                    data: TreeDataData) {
  val nodelist: ListBuffer[NodeData] = ListBuffer()
  val linelist: ListBuffer[LineData] = ListBuffer()
  /** Texts (node number, x, y, text) above resp. right of nodes. */
  val textabovelist: ListBuffer[(Int, Int, Int, String)] = ListBuffer()
  val textnextlist: ListBuffer[(Int, Int, Int, String)] = ListBuffer()
  var rectangle: RectangleData = null
  var dowait: Boolean = false
  var focus_x: Int = 0
  var focus_y: Int = 0

  def addTextAboveNode(nodeno: Int, x: Int, y: Int, text: String): Unit = textabovelist += ((nodeno, x, y, text))

  def addTextNextToNode(nodeno: Int, x: Int, y: Int, text: String): Unit = textnextlist += ((nodeno, x, y, text))
}
