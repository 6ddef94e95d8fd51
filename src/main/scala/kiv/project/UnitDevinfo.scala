package kiv.project

import kiv.expr.Xov
import kiv.kivstate.Devinfo
import kiv.util.Basicfuns

trait UnitDevinfo {
  self: Devinfo =>

  /** the development graph entry of the current unit */
  def devinfounit: Devunit = devinfodvg.devget_unit(devinfounitname)

  /** the variables of the signature of the current unit (none without current unit) */
  def varsOfCurrentUnit: List[Xov] = Basicfuns.orl(get_unitinfo.unitinfocursig.xovlist, Nil)
}
