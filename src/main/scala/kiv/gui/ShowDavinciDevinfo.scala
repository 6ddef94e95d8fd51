package kiv.gui

import kiv.graph.DevGraphUpdate
import kiv.kivstate.Devinfo

trait ShowDavinciDevinfo {
  self: Devinfo =>

  /** Shows the project's development graph, with the status of its units, in the graph viewer. */
  def show_davinci_graph_with_status(): Unit = {
    DevGraphUpdate.update_devgraph(projectname, devinfodvg)
    DialogFct.showDevgraph(projectname)
  }
}
