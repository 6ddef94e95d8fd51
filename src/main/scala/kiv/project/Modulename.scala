/*
 * A module unit name: modulenamep is true, printed "module name", directory modules/name/.
 */
package kiv.project

import kiv.fileio.Directory

case class Modulename(name: String) extends Unitname {
  override def modulenamep: Boolean = true
  def pp_unitname: String = "module " + name
  def localunitdir: Directory = Directory("modules/" + name + "/")
}
