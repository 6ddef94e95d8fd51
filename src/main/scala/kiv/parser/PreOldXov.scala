package kiv.parser

/** The old value of a variable in a postcondition. */
case class PreOldXov(prexov: PreAnyXov) extends PreAnyXov {
  def xovsym: Symbol = prexov.xovsym
  def xovloc: Location = prexov.xovloc
}
