package kiv.graph

import kiv.gui.DialogFactory
import kiv.project.Devgraph

/**
 * A development graph as the user interface shows it. The graph of the current project (currentp)
 * is shown as soon as it changes; another project's graph is only kept, e.g. to choose nodes of
 * it (DialogFct.select_node_set).
 */
class DevGraphUpdate(currentp: Boolean) {
  var projectname: String = ""
  var devgraph: Devgraph = null

  def update(dvg: Devgraph): Unit = {
    devgraph = dvg
    projectname = dvg.projectname
    if (currentp) DevGraphUpdate.update_devgraph(projectname, dvg)
  }
}

object DevGraphUpdate {
  /** Shows the changed graph of the current project. */
  def update_devgraph(projectname: String, dvg: Devgraph): Unit =
    DialogFactory.getInstance().update_devgraph(projectname, dvg)
}
