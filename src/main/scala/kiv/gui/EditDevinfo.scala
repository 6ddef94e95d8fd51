package kiv.gui

import kiv.kivstate.Devinfo
import kiv.project.Unitname

trait EditDevinfo {
  self: Devinfo =>

  /** Opens the unit's specification or module file in the editor. */
  def edit_unit_dvg(unit_name: Unitname): Devinfo = {
    kiv.fileio.file.openEditor(unitfile(unit_name))
    self
  }
}
