package kiv.parser

import kiv.expr.Op

/** A renaming of an operation (to one or to several operations). */
abstract class PreAnyOpren extends PreSymren {
  def preop: PreOp
  def op: Op = preop.op
  def locrenamed: Location
  def locoriginal: Location = preop.location.getOrElse(ZeroLocation)
}
