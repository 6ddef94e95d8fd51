/*
 * Renames the procedure proc to renproc, keeping the original and renamed locations.
 */
package kiv.parser

import kiv.prog.Proc

case class Preprocren(proc: Proc, locoriginal: Location, renproc: Proc, locrenamed: Location, comment: StringAndLocation) extends PreSymren
