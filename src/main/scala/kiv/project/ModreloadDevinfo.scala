package kiv.project

import kiv.fileio.Directory
import kiv.kivstate.Devinfo
import kiv.module.Module

trait ModreloadDevinfo {
  self: Devinfo =>

  /** Reloads the module (which is not the current unit) and saves its base; the new graph. */
  def reload_module(mod_name: Modulename): Devgraph = {
    val base = kiv.lemmabase.Basicfuns.load_lemmabase_no_fuss_locks(unitlemmadir(mod_name))
    val (_, _, new_dvg) = base.reload_the_module(mod_name, unitdir(mod_name), self)
    new_dvg
  }

  /** Reloads the module that is the current unit; the unit keeps its proof state. */
  def reload_current_module: Devinfo = {
    val mod_name = devinfocurrentunit.asInstanceOf[Modulename]
    val unit_info = get_unitinfo
    val (datadata, new_base, new_dvg) = unit_info.unitinfobase.reload_the_module(mod_name, unitdir(mod_name), self)
    val sysinfo = unit_info.unitinfosysinfo
    new_dvg.update_jgraph
    put_unitinfo(unit_info.copy(unitinfobase = new_base,
                                unitinfosysinfo = sysinfo.setSysdatas(sysinfo.sysdatas.copy(datadata = datadata))))
      .copy(devinfodvg = new_dvg.setDevmodified(true))
  }

  /**
   * Reads the module of mod_name from its file in dir; the restriction of its sorts is part of
   * the module's implementation. A file that does not parse may be retried by the user.
   */
  def load_module_and_restriction(mod_name: String, dir: Directory): Module =
    load_module_til_ok(mod_name, dir, false)
}
