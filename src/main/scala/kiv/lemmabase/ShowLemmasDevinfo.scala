package kiv.lemmabase

import kiv.gui.DialogFct
import kiv.kivstate.Devinfo

trait ShowLemmasDevinfo { self: Devinfo =>
  /** Sends the theorem base of the current unit to the user interface, which shows it in its theorem list. */
  def dlg_send_current_theorembase: Devinfo = {
    val lemmas = get_unitinfo.unitinfobase.thelemmas
    DialogFct.display("Theorems of " + devinfounitname.pp_unitname,
      lemmas.map(li => li.lemmaname + (if (li.provedp) " (proved)" else if (li.partiallyprovedp) " (partial)" else "")).mkString("\n"))
    self
  }
}
