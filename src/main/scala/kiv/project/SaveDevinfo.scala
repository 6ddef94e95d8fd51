package kiv.project

import kiv.fileio.{Directory, GlobalFileDirNames, Save}
import kiv.kivstate.Devinfo

trait SaveDevinfo {
  self: Devinfo =>

  /** Saves the development graph if it was changed; the saved graph counts as unchanged. */
  def save_devgraph_if_necessary: Devinfo =
    if (devinfodvg.devgraph_unmodifiedp) self
    else {
      val dvg = devinfodvg.setDevmodified(false)
      Save(dvg, Directory.concdir(Directory("./").truename(), GlobalFileDirNames.devgraph_file_name), true)
      copy(devinfodvg = dvg)
    }

  /** Saves the theorem base of the (loaded) unit if it has unsaved changes. */
  def save_theorembase_unit(unit_name: Unitname): Devinfo =
    devinfounits.find(_.unitinfoname == unit_name) match {
      case Some(ui) if ui.unitinfobase.base_needs_savep =>
        val base = ui.unitinfobase.save_lemmas(Nil, ui.unitinfocursig)
        copy(devinfounits = devinfounits.map(u => if (u.unitinfoname == unit_name) u.copy(unitinfobase = base) else u))
      case _ => self
    }
}
