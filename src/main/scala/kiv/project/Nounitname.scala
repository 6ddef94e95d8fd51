package kiv.project

import kiv.fileio.Directory

/** The name that stands for no unit. */
case object Nounitname extends Unitname {
  def name: String = ""
  override def anamep: Boolean = true
  def pp_unitname: String = "no unit"
  def localunitdir: Directory = Directory("./")
}
