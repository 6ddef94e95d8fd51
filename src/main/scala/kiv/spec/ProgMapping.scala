/*
 * Maps a concrete procedure to an abstract program, so progmappingp is true.
 */
package kiv.spec

import kiv.prog.{Proc, Prog}

case class ProgMapping(concreteProc: Proc, abstractProg: Prog) extends ProcOrProgMapping {
  override def progmappingp: Boolean = true
}
