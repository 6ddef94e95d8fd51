package kiv.command

import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.project.Unitname

trait ShowDevinfo {
  self: Devinfo =>

  /** Shows the specification (or the module) of the unit in a window. */
  def devinput_view_unit_arg(unit_name: Unitname): Devinfo = {
    val text =
      if (unit_name.modulenamep) Prettyprint.xpp(devinfodvg.get_module_dvg(unit_name.name))
      else Prettyprint.xpp(devinfodvg.get_spec_dvg(unit_name.name))
    DialogFct.display(unit_name.pp_unitname, text)
    self
  }
}
