package kiv.gui

/** Draws the selection rectangle in tree window id. */
case class DrawRectangleEvent(id: Int, x: Int, y: Int, width: Int, height: Int) extends JKIVEvent
