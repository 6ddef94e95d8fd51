package kiv.lemmabase

import kiv.kivstate.Devinfo

trait ShowLemmasDevinfo { self: Devinfo =>
  /** Sends the theorem base of the current unit to the user interface, which shows it in its theorem list. */
  def dlg_send_current_theorembase: Devinfo = ???
}
