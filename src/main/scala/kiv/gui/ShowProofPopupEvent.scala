package kiv.gui

/** Opens the popup menu of the selected node in tree window id. */
case class ShowProofPopupEvent(id: Int) extends JKIVEvent
