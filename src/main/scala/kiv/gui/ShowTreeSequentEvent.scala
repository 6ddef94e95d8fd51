package kiv.gui

/** Shows the sequent of the node named name of tree window id, with the comment comm. */
case class ShowTreeSequentEvent(name: String, id: Int, comm: String, sequent: Sequent) extends JKIVEvent
