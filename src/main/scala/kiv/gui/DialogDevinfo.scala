package kiv.gui

import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.kivstate.Devinfo

trait DialogDevinfo {
  self: Devinfo =>

  /**
   * Makes the user interface show the main window that fits the state: the current unit's window,
   * or the project's window if no unit is open.
   */
  def correct_window: Unit =
    if (devinfocurrentunitp) DialogFct.window("WindowUnit", devinfounitname.pp_unitname, "")
    else DialogFct.window("WindowProject", projectname,
      Directory.concdir(Directory(kiv.fileio.file.pwd()).truename(), GlobalFileDirNames.devgraph_status_file_name))

  /** Lets the user choose the proof strategies (rules, heuristics) again, after a proof was reset. */
  def enable_strategy_buttons: Unit = DialogFactory.getInstance().enable_strategy_buttons()
}
