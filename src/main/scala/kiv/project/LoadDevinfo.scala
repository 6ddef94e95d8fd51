package kiv.project

import kiv.kivstate.Devinfo

trait LoadDevinfo {
  self: Devinfo =>

  /**
   * The devinfo with the unit loaded: its specification or module, theorem base and data
   * (silentp: without asking or reporting).
   */
  def load_unit(unit_name: Unitname, silentp: Boolean): Devinfo = ???
}
