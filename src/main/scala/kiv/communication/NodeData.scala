package kiv.communication

/**
 * A node of a drawn proof tree: its goal number, sequent number, box (x, y, width, height),
 * color number, comment and form ('C' closed, 'c' open premise, 'Q' closed collapsed, 'q' open
 * collapsed).
 */
case class NodeData(nodeno: Int, seqno: Int, x: Int, y: Int, width: Int, height: Int, color: Int, comment: String, form: Char)
