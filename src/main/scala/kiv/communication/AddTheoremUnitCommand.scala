package kiv.communication

import kiv.project.Unitname

/**
 * Opens the unit to add a theorem to it.
 */
case class AddTheoremUnitCommand(unitname: Unitname) extends CosiCommand
