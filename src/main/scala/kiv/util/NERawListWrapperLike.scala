package kiv.util

trait NERawListWrapperLike[T, This <: RawListWrapperLike[T, This]] { this : This =>
  def isEmpty = false
  def nonEmpty = true

  /** Selectors and mutators, must be implemented by the subclasses NERawListWrapper and
      NERawListWrapperDeep
   */
  var prev : This
  var elem : T
  var next : This

  /** attachNoCopy and prependNoCopy are only implemented in the subclasses. */

  def last : T =
    // Recursive walk to the end, linear in the length.
    if (next.isEmpty) elem else next.last

}
