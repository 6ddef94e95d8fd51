package kiv.spec

import kiv.prog.Proc
import kiv.util.KivType

/** How a data ASM refinement maps a concrete procedure (to an abstract procedure or a program). */
abstract class ProcOrProgMapping extends KivType {
  def concreteProc: Proc
  def progmappingp: Boolean = false
}
