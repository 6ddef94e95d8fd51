package kiv.gui

/**
 * Shows the sequent of node num of tree window id in a new window at (x, y), titled name, in the
 * color colortext, with the comment comm.
 */
case class ShowNewSequentEvent(name: String, id: Int, colortext: String, sequent: Sequent, comm: String,
                               num: Int, x: Int, y: Int) extends JKIVEvent
