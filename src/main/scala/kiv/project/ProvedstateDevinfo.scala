package kiv.project

import kiv.kivstate.Devinfo

trait ProvedstateDevinfo {
  self: Devinfo =>

  /** The units leave the proved state; the changed development graph is saved. */
  def leave_proved_state_save_dvg(units: List[Unitname]): Devinfo = {
    val dvg = units.foldLeft(devinfodvg)((g, u) => g.unit_leave_proved_state(u))
    if (dvg == devinfodvg) self else copy(devinfodvg = dvg.setDevmodified(true)).save_devgraph_if_necessary
  }
}
