package kiv.project

import kiv.fileio.{Directory, GlobalFileDirNames, LoadFct}
import kiv.kivstate.Devinfo
import kiv.util.Basicfuns

object Create {
  /**
   * The development info of the project in the current directory: its development graph, its
   * configs (none without config file) and the projects of the global projects file. None if the
   * graph can't be loaded.
   */
  def create_devinfo_load(): Option[Devinfo] =
    try {
      val dir = Directory("./")
      val dvg = DevgraphFct.load_devgraph_til_ok()
      val configs = Basicfuns.orl(LoadFct.load_config_file_if_exists(dir), Nil)
      val projects_file = LoadFct.load_projects_file_name_file_if_exists(dir).getOrElse(GlobalFileDirNames.cosi_projects_file_name)
      val pros = Basicfuns.orl(kiv.gui.file.load_cosi_projects_file_til_ok(projects_file), Nil)
      Some(Devinfo.create_devinfo(dvg, configs, pros))
    } catch {
      case kiv.util.Failure => None
    }
}
