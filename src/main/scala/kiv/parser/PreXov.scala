package kiv.parser

import kiv.expr.Xov

/** A variable of the signature at its place in the text. */
case class PreXov(xov: Xov, loc: Location) extends PreAnyXov {
  def xovsym: Symbol = xov.xovsym
  def xovloc: Location = loc
}
