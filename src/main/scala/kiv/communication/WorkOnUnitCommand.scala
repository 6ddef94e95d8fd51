package kiv.communication

import kiv.project.Unitname

/**
 * Opens a unit (specification or module) of the project; None lets the user choose it.
 */
case class WorkOnUnitCommand(unitname: Option[Unitname]) extends CosiCommand

object WorkOnUnitCommand {
  def apply(unitname: Unitname): WorkOnUnitCommand = new WorkOnUnitCommand(Some(unitname))
}
