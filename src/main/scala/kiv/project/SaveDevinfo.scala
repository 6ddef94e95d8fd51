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
      Save(dvg, Directory.concdir(Directory("./").truename(), GlobalFileDirNames.devgraph_file_name))
      copy(devinfodvg = dvg)
    }
}
