/*
 * Maps a concrete procedure to one abstract procedure, without linearization points.
 */
package kiv.spec

import kiv.prog.Proc

case class ProcMapping(concreteProc: Proc, abstractProc: Proc) extends ProcOrProgMapping
