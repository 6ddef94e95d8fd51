package kiv.rewrite

import kiv.expr.{TyCo, TyOv}

/**
 * An index on the next type of a type instance: by type constructor, and by type variable (with
 * the flag whether this is its first occurrence, so that it gets bound).
 */
case class Mtypecont(tycopart: Map[TyCo, Cont], tyovpart: List[((TyOv, Boolean), Cont)]) extends Cont {
  override def mtypecontp = true
  def emptycontp: Boolean = tycopart.isEmpty && tyovpart.isEmpty
}
