package kiv.project

import kiv.gui.DialogFct
import kiv.util.KivType

/**
 * The development graph of a project: its specifications and modules, and whether it was
 * changed since it was loaded (then the project has to be restarted before units are reloaded).
 */
case class Devgraph(projectname: String, devspeclist: List[Devunit], devmodlist: List[Devunit], devmodified: Boolean)
  extends KivType with SelectDevgraph with ReloadDevgraph {

  def setDevmodified(x: Boolean): Devgraph = copy(devmodified = x)
  def devgraph_unmodifiedp: Boolean = !devmodified

  /** Shows the graph in the dialog. */
  def update_jgraph: Unit = DialogFct.showDevgraph(projectname)
}

object Devgraph {
  /** the graph of a new project: no units */
  def default_devgraph(projectname: String): Devgraph = Devgraph(projectname, Nil, Nil, false)
}
