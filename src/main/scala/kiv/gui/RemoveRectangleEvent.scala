package kiv.gui

/** Removes the selection rectangle from tree window id. */
case class RemoveRectangleEvent(id: Int) extends JKIVEvent
