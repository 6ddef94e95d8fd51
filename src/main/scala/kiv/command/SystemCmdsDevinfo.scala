package kiv.command

import kiv.kivstate.{Booloption, Devinfo, Options}

trait SystemCmdsDevinfo {
  self: Devinfo =>

  /** Switches on the named boolean options of the current unit (and all others off). */
  def devinput_options_arg(names: List[String]): Devinfo = {
    val sysinfo = devinfosysinfo
    val newoptions = Options(sysinfo.sysoptions.theoptions.map {
      case bo: Booloption => bo.copy(thebooloption = names.contains(bo.optionname))
      case o => o
    })
    set_devinfosysinfo(sysinfo.setSysoptions(newoptions))
  }
}
