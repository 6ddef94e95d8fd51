package kiv.kivstate

import kiv.project.Unitstatus
import kiv.util.KivType

/**
 * A unit as listed in the HTML/XML presentation of a project: its name, kind ("specification" or
 * "module"), status, library (if any) and the path of its exported pages. Ordered by name.
 */
case class Extunitname(extunitname: String, extunittype: String, extunitstatus: Unitstatus, extunitlibp: Boolean,
                       extunitlibname: String, extunitpath: String) extends KivType with Ordered[Extunitname] {
  def compare(that: Extunitname): Int = extunitname.compare(that.extunitname)
}
