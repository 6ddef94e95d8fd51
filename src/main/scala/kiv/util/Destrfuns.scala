package kiv.util

/**
 * Functions that change a list in place, for code that reuses its list cells to avoid copying.
 * Changing a cell changes every list that shares it, so they are used only on cells that are
 * known to be unshared.
 */
object Destrfuns {
  /**
   * The elements of li for which test does not hold (test takes the elements as objects, so that
   * it can compare them by identity).
   */
  def delete_if[A <: AnyRef](test: AnyRef => Boolean, li: List[A]): List[A] = li.filterNot(test)

  /**
   * Like Primitive.det_runion_eq (the elements of li1 not in li2 (by eq), followed by li2); li1
   * must not be used afterwards.
   */
  def det_nrunion_eq[A <: AnyRef](li1: List[A], li2: List[A]): List[A] = Primitive.det_runion_eq(li1, li2)

  /** Like Primitive.detdifference_eq (the elements of li1 not in li2, by eq); li1 must not be used afterwards. */
  def destrdifference_eq[A <: AnyRef, B <: A](li1: List[B], li2: List[A]): List[B] = Primitive.detdifference_eq(li1, li2)

  /** The list reversed; the argument must not be used afterwards. */
  def nreverse[A](li: List[A]): List[A] = li.reverse

  private lazy val headfield = {
    val field = classOf[::[_]].getDeclaredField("head")
    field.setAccessible(true)
    field
  }

  private lazy val nextfield = {
    val field = classOf[::[_]].getDeclaredField("next")
    field.setAccessible(true)
    field
  }

  /** Replaces the first element of the non-empty list li by x. */
  def setHead[A](li: List[A], x: A): Unit = li match {
    case cell: ::[A] => headfield.set(cell, x)
    case _ => throw new NoSuchElementException("setHead of empty list")
  }

  /** Replaces the tail of the non-empty list li by tl. */
  def setTail[A](li: List[A], tl: List[A]): Unit = li match {
    case cell: ::[A] => nextfield.set(cell, tl)
    case _ => throw new NoSuchElementException("setTail of empty list")
  }
}
