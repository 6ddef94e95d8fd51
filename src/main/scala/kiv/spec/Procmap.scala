/*
 * Maps one procedure to another; toPair keeps both and drops the comment.
 */
package kiv.spec

import kiv.prog.Proc

case class Procmap(override val proc: Proc, override val mapproc: Proc, comment: String) extends Symmap {
  override def procmapp: Boolean = true
  def toPair: (Proc, Proc) = (proc, mapproc)
}
