package kiv.communication

import kiv.parser.{Location, ZeroLocation}

import scala.collection.mutable.ListBuffer

/**
 * The context tree of a printed object: a node stands for a part of the object and gives the
 * place of its text in the printed string. link is the path from the parent part to this part
 * (e.g. List(1, 2) for the second argument of an application); the part's text runs from
 * (startline, startcolumn, startpos) to endpos (exclusive), and its last token starts at
 * (endline, endcolumn, endtokenpos).
 */
class ContextNode(var link: List[Int], var parent: ContextNode) {
  val children: ListBuffer[ContextNode] = ListBuffer()
  var startline: Int = 0
  var startcolumn: Int = 0
  var startpos: Int = 0
  var endpos: Int = 0
  var endline: Int = 0
  var endcolumn: Int = 0
  var endtokenpos: Int = 0

  def emptyp: Boolean = startpos == 0 && endpos == 0

  /** The location of the whole text of the part. */
  def to_loc: Location =
    if (emptyp) ZeroLocation else Location(startline, startcolumn, startpos, endpos)

  /** The location of the last token of the part (e.g. a closing bracket). */
  def to_endloc: Location =
    if (emptyp) ZeroLocation else Location(endline, endcolumn, endtokenpos, endpos)

  def add_child(child: ContextNode): ContextNode = {
    child.parent = this
    children += child
    child
  }

  /** A copy of this node and its subtree with another link and parent. */
  def copyWithNewLink(newlink: List[Int], newparent: ContextNode): ContextNode = {
    val node = new ContextNode(newlink, newparent)
    node.startline = startline
    node.startcolumn = startcolumn
    node.startpos = startpos
    node.endpos = endpos
    node.endline = endline
    node.endcolumn = endcolumn
    node.endtokenpos = endtokenpos
    children.foreach(child => node.children += child.copyWithNewLink(child.link, node))
    node
  }

  override def toString: String = "ContextNode(" + link + ", " + startpos + "-" + endpos + ", " + children.length + " children)"
}

object ContextNode {
  /** A node without text and children. */
  def generateEmptyContext(link: List[Int] = Nil): ContextNode = new ContextNode(link, null)
}
