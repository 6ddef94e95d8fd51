package kiv.kivstate

import kiv.project.Unitname

/** Functions on the list of loaded units of a Devinfo. */
object DevinfoFct {
  /** The unit infos with the info of unit_name replaced by (or, if it is not there, extended by) unit_info. */
  def put_unitinfo_h(unit_name: Unitname, unit_info: Unitinfo, unit_infos: List[Unitinfo]): List[Unitinfo] =
    if (unit_infos.exists(_.unitinfoname == unit_name))
      unit_infos.map(ui => if (ui.unitinfoname == unit_name) unit_info else ui)
    else unit_infos :+ unit_info

  /** The unit infos with the info of unit_name first (it becomes the one worked on). */
  def switch_unitinfo_h(unit_name: Unitname, unit_infos: List[Unitinfo]): List[Unitinfo] = {
    val (these, others) = unit_infos.partition(_.unitinfoname == unit_name)
    these ::: others
  }
}
