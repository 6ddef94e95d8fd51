package kiv.project

import kiv.module.Module

/** A module of the development graph: its export and import specification, path and (once installed) the module. */
case class Devmod(override val modname: String, override val modstatus: Unitstatus, override val modexport: String,
                  override val modimport: String, override val modmodule: Option[Module], override val modpath: String,
                  libp: Boolean, libname: String) extends Devunit {
  def unitname: Unitname = Modulename(modname)
  def unitstatus: Unitstatus = modstatus
}
