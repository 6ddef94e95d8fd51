/*
 * A specification unit name: specnamep is true, printed "specification name", directory
 * specs/name/.
 */
package kiv.project

import kiv.fileio.Directory

case class Specname(name: String) extends Unitname {
  override def specnamep: Boolean = true
  def pp_unitname: String = "specification " + name
  def localunitdir: Directory = Directory("specs/" + name + "/")
}
