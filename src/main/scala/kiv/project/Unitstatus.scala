package kiv.project

import kiv.util.KivType

/**
 * The status of a unit in the development graph: created (only entered), installed (its theory
 * is available; invalid if a unit it uses changed since), proved (all its proof obligations are
 * proved) or locked (its theorems are locked against changes).
 */
abstract class Unitstatus extends KivType {
  def unitcreatedp: Boolean = false
  def unitinstalledp: Boolean = false
  def unitinvalidp: Boolean = false
  def unitprovedp: Boolean = false
  def unitlockedp: Boolean = false
}
case object Unitcreated extends Unitstatus { override def unitcreatedp = true }
case object Unitinstalled extends Unitstatus { override def unitinstalledp = true }
case object Unitinvalid extends Unitstatus { override def unitinstalledp = true; override def unitinvalidp = true }
case object Unitproved extends Unitstatus { override def unitinstalledp = true; override def unitprovedp = true }
case object Unitlocked extends Unitstatus { override def unitinstalledp = true; override def unitlockedp = true }
