package kiv.spec

import kiv.expr.{Expr, TyCo, TyOv, Type}

/**
 * Maps the (polymorphic) sort to the tuple of types maptypelist; restrexpr restricts the values
 * and eqexpr is the equality on them (true_op if none).
 */
case class Sortmap(override val sort: Type, override val maptypelist: List[Type], override val restrexpr: Expr,
                   override val eqexpr: Expr, comment: String) extends Symmap {
  override def sortmapp: Boolean = true
  def polysort: Type = sort
  def toPair: (TyCo, MappedSort) =
    (sort.tyco, MappedSort(sort.typeargs.asInstanceOf[List[TyOv]], maptypelist, restrexpr, eqexpr))
}
