package kiv.project

import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.util.Basicfuns

trait InstallDevinfo {
  self: Devinfo =>

  /**
   * Installs the created specification: its specification file is parsed (the specifications it
   * uses must be installed) and the specification is kept in the development graph, which is saved.
   */
  def install_spec(spec_name: String): Devinfo = {
    val dev_spec = devinfodvg.devget_spec(spec_name)
    if (!dev_spec.devspec_createdp) self
    else {
      val notinstalled = dev_spec.specusing.filterNot(devinfodvg.devget_spec(_).specstatus.unitinstalledp)
      if (notinstalled.nonEmpty)
        Basicfuns.print_error_anyfail(Prettyprint.lformat("Install the used specifications ~{~A~^, ~} first.", notinstalled))
      DialogFct.write_status(Prettyprint.lformat("Installing specification ~A ...", spec_name))
      val spec = load_specification_til_ok(spec_name, unitdir(Specname(spec_name)), devinfononinteractivep)
      val devinfo = copy(devinfodvg = devinfodvg.devspec_install(spec_name, spec)).save_devgraph_if_necessary
      if (!devinfononinteractivep) devinfo.show_davinci_graph_with_status()
      DialogFct.write_status(Prettyprint.lformat("Specification ~A installed.", spec_name))
      devinfo
    }
  }
}
