package kiv.printer

import kiv.communication.ContextNode
import kiv.gui.{Marking, MarkingType}

/** The context tree of a printed object (see ContextNode). */
class PPContext(var ctxttree: ContextNode) {
  /** The tree as the printer recorded it. */
  var ppnode: Prepobj.Ppnode = _
}

object PPContext {
  /** The ContextNode tree of the printer's tree for the printed text. */
  def to_contextnode(node: Prepobj.Ppnode, text: String): ContextNode = {
    def linecol(pos: Int): (Int, Int) = {
      var line = 0
      var lastnl = -1
      var i = 0
      val end = pos min text.length
      while (i < end) { if (text(i) == '\n') { line += 1; lastnl = i }; i += 1 }
      (line, pos - lastnl - 1)
    }
    /* the start of the last token in [start, end) */
    def lasttoken(start: Int, end: Int): Int = {
      var j = end - 1
      while (j > start && text(j).isWhitespace) j -= 1
      if (j >= start && (text(j).isLetterOrDigit || text(j) == '_')) {
        while (j > start && (text(j - 1).isLetterOrDigit || text(j - 1) == '_')) j -= 1
      }
      j max start
    }
    def conv(n: Prepobj.Ppnode, parent: ContextNode): ContextNode = {
      val c = new ContextNode(n.link, parent)
      val (l, col) = linecol(n.startpos)
      c.startline = l
      c.startcolumn = col
      c.startpos = n.startpos
      c.endpos = n.endpos min text.length
      val tok = lasttoken(n.startpos, c.endpos)
      val (el, ec) = linecol(tok)
      c.endline = el
      c.endcolumn = ec
      c.endtokenpos = tok
      n.children.foreach(ch => c.children += conv(ch, c))
      c
    }
    conv(node, null)
  }

  /** The node of the part at path (a path of links, as ParseContextEnv.selctxt follows them). */
  def ctree_select(ctree: ContextNode, path: List[Int]): Option[ContextNode] =
    if (ctree == null) None
    else if (path.isEmpty) Some(ctree)
    else {
      val direct = ctree.children.find(c => c.link.nonEmpty && path.startsWith(c.link))
      direct match {
        case Some(c) => ctree_select(c, path.drop(c.link.length))
        case None =>
          ctree.children.iterator.filter(_.link.isEmpty).map(ctree_select(_, path)).collectFirst { case Some(c) => c }
      }
    }

  /** The marking of kind mt of the printed part at path; null (with a warning) if there is none. */
  def ctree_select_markings(ctree: ContextNode, path: List[Int], mt: MarkingType, warn: Boolean): Marking =
    ctree_select(ctree, path) match {
      case Some(c) if !c.emptyp => new Marking(c.startpos, c.endpos, mt)
      case _ =>
        if (warn) System.err.println("Warning: no printed part at path " + path)
        null
    }
}
