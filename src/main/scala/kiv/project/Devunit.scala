package kiv.project

import kiv.module.Module
import kiv.spec.Spec
import kiv.util.{KivType, Typeerror}

/**
 * A unit of the development graph: a specification (Devspec) or a module (Devmod), with its
 * status, whether it comes from a library (and which), and its path. The accessors of the other
 * kind throw.
 */
abstract class Devunit extends KivType {
  def unitname: Unitname
  def libp: Boolean
  def libname: String
  def unitstatus: Unitstatus

  def specname: String = throw Typeerror(List(simpleClassName + ".specname undefined"))
  def specstatus: Unitstatus = throw Typeerror(List(simpleClassName + ".specstatus undefined"))
  def specusing: List[String] = throw Typeerror(List(simpleClassName + ".specusing undefined"))
  def specspec: Option[Spec] = throw Typeerror(List(simpleClassName + ".specspec undefined"))
  def modname: String = throw Typeerror(List(simpleClassName + ".modname undefined"))
  def modstatus: Unitstatus = throw Typeerror(List(simpleClassName + ".modstatus undefined"))
  def modexport: String = throw Typeerror(List(simpleClassName + ".modexport undefined"))
  def modimport: String = throw Typeerror(List(simpleClassName + ".modimport undefined"))
  def modmodule: Option[Module] = throw Typeerror(List(simpleClassName + ".modmodule undefined"))
  def modpath: String = throw Typeerror(List(simpleClassName + ".modpath undefined"))

  /** the names of the units this unit uses: the specifications a specification uses, the export and import specification of a module */
  def unit_get_used_units: List[String] = this match {
    case s: Devspec => s.specusing
    case m: Devmod => List(m.modexport, m.modimport)
  }

  /**
   * the procedure declarations of the unit: those of the specification (and the ones it uses), or
   * of the implementation of a module (none if not installed)
   */
  def specdecls: List[kiv.prog.Anydeclaration] = this match {
    case s: Devspec => s.specspec.map(_.specdecls).getOrElse(Nil)
    case m: Devmod => m.modmodule.map(_.implemspec.specdecls).getOrElse(Nil)
  }

  def devspec_createdp: Boolean = specstatus.unitcreatedp
  def devspec_invalidp: Boolean = specstatus.unitinvalidp
  def devspec_provedp: Boolean = specstatus.unitprovedp
  def devspec_lockedp: Boolean = specstatus.unitlockedp
  /** installed and valid */
  def devspec_okp: Boolean = specstatus.unitinstalledp && !specstatus.unitinvalidp
  /** installed, valid and not from a library */
  def devspec_normalp: Boolean = devspec_okp && !libp
  def devmod_createdp: Boolean = modstatus.unitcreatedp
  def devmod_invalidp: Boolean = modstatus.unitinvalidp
  def devmod_provedp: Boolean = modstatus.unitprovedp
  def devmod_lockedp: Boolean = modstatus.unitlockedp
  def devmod_okp: Boolean = modstatus.unitinstalledp && !modstatus.unitinvalidp
  def devmod_normalp: Boolean = devmod_okp && !libp
}
