package kiv.gui

import kiv.kivstate.Devinfo

trait OutputFunctionsDevinfo {
  self: Devinfo =>

  /**
   * Writes the status line again (after messages about work in progress): the current unit's, or
   * the project directory if no unit is open.
   */
  def restore_message(): Unit =
    if (devinfocurrentunitp) devinfosysinfo.restore_line() else OutputFunctions.write_projectdir()
}
