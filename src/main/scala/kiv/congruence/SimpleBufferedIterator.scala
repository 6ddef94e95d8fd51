package kiv.congruence

/**
 * A buffered iterator defined by one method: nextHeadOption computes the next element, or None
 * at the end. The element is computed when it is first looked at.
 */
abstract class SimpleBufferedIterator[A] extends BufferedIterator[A] {
  private var computed = false
  private var headOpt: Option[A] = None

  /** The next element, or None when there is none. Called at most once per element. */
  protected def nextHeadOption(): Option[A]

  private def fill(): Unit =
    if (!computed) { headOpt = nextHeadOption(); computed = true }

  override def head: A = { fill(); headOpt.getOrElse(throw new NoSuchElementException("head of empty iterator")) }
  override def headOption: Option[A] = { fill(); headOpt }
  override def hasNext: Boolean = { fill(); headOpt.isDefined }
  override def next(): A = {
    val res = head
    computed = false
    headOpt = None
    res
  }
}
