/*
 * Lazy stream of candidate AC matches: one and append build it without forcing alternatives, and
 * dupFreeList forces it, dropping duplicates.
 */
package kiv.expr

object ACIStream {
  type ACIStream = Stream[ACImatch]

  val ACINil: ACIStream = Stream.empty[ACImatch]

  def one(acimatch: ACImatch): ACIStream = acimatch #:: ACINil

  def append(x: ACIStream, y: ACIStream): ACIStream = x #::: y

  def dupFreeList(x: ACIStream): List[ACImatch] = x.distinct.toList
}
