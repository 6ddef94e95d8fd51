/*
 * Renames one procedure; as a Symmap it is the Procmap with the same comment.
 */
package kiv.spec

import kiv.prog.Proc

case class Procren(override val proc: Proc, override val renproc: Proc, comment: String) extends Symren {
  override def procrenp: Boolean = true
  def symrentosymmap: Symmap = Procmap(proc, renproc, comment)
}
