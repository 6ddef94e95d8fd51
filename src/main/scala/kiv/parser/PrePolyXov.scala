package kiv.parser

/** A new (possibly polymorphic) variable with its written type, e.g. the target of a variable renaming. */
case class PrePolyXov(polyxovsym: Symbol, pretype: PreType, loc: Location) extends PreAnyXov {
  def xovsym: Symbol = polyxovsym
  def xovloc: Location = loc
}
