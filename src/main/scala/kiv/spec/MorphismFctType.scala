package kiv.spec

import kiv.expr.Type

trait MorphismFctType {
  self: Type =>

  /** the symbol of the type constructor of the type */
  def tycosym: Symbol = tyco.tycosym
}
