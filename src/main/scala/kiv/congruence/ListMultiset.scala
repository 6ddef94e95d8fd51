package kiv.congruence

import scala.annotation.tailrec
import IteratorRepeatedOps._

/** Contains some helper methods for multisets.
  *
  * In contrast to [[scala.collection.immutable.Multiset]] many operations
  * work directly on lists. Additionally all methods that do not return an iterator or
  * whose name end with ''Iter'' are multiset preserving, i.e. they assume that their
  * arguments are multisets and return a multiset (argument types start with ''multi'',
  * return type is ''List''; ''Multiset'' designates a sorted list).
  */
object ListMultiset {

  /** Checks whether a given list is a (representation of a) multiset, i.e. is ordered wrt. the given ordering. */
  def isMultiset[A](multiset: List[A], ordering: Ordering[A]): Boolean = {
    // Windows of exactly two elements only, so lists of length 0 or 1 count as multisets and
    // seq(1) always exists.
    multiset.iterator.sliding(2).withPartial(false).forall(seq => ordering.lteq(seq.head, seq(1)))
  }

  /** Returns an iterator representing the difference of two multisets. */
  def differenceIter[A](multiset1: BufferedIterator[A], multiset2: BufferedIterator[A], ordering: Ordering[A]): BufferedIterator[A] = new SimpleBufferedIterator[A] {
    // Lazily consumes both input iterators, so they must not be advanced elsewhere while this
    // iterator is in use.
    override protected def nextHeadOption(): Option[A] = {
      while (!multiset1.isEmpty) {
        // Smaller elements of multiset2 cannot match any later element of the sorted multiset1, so
        // they are dropped.
        while (multiset2.hasNext && ordering.lt(multiset2.head, multiset1.head)) {
          multiset2.next
        }
        if (multiset2.isEmpty || ordering.lt(multiset1.head, multiset2.head)) {
          // next1 cannot be contained in multiset2
          return Some(multiset1.next)
        }
        else {
          // multiset1.head must equal multiset2.head
          multiset1.next
          // Each element of multiset2 cancels exactly one occurrence, so [a,a,b] minus [a] gives
          // [a,b].
          multiset2.next
        }
      }
      // multiset1 is exhausted
      None
    }
  }

  /** Returns an iterator representing the difference of two multisets. */
  def differenceIter[A](multiset1: List[A], multiset2: List[A], ordering: Ordering[A]): BufferedIterator[A] = {
    // Sortedness is checked only here; the BufferedIterator overloads take their arguments
    // unchecked.
    CongruenceDevUtils.assertCC(isMultiset(multiset1, ordering))
    CongruenceDevUtils.assertCC(isMultiset(multiset2, ordering))
    differenceIter(multiset1.iterator.buffered, multiset2.iterator.buffered, ordering)
  }

  /** Returns an iterator representing the intersection of two multisets. */
  def intersectionIter[A](multiset1: BufferedIterator[A], multiset2: BufferedIterator[A], ordering: Ordering[A]): BufferedIterator[A] = new SimpleBufferedIterator[A] {
    override protected def nextHeadOption(): Option[A] = {
      while (!multiset1.isEmpty && !multiset2.isEmpty) {
        val comp = ordering.compare(multiset1.head, multiset2.head)
        if (comp < 0) {multiset1.next}
        else if (comp > 0) {multiset2.next}
        else {
          // Advancing both sides per match makes the count the minimum of the two, so [a,a,b] and
          // [a,b,b] give [a,b].
          val next1 = multiset1.next
          val next2 = multiset2.next
          CongruenceDevUtils.assertCC(next1 == next2)
          return Some(next1)
        }
      }
      None
    }
  }

  /** Returns an iterator representing the intersection of two multisets. */
  def intersectionIter[A](multiset1: List[A], multiset2: List[A], ordering: Ordering[A]): BufferedIterator[A] = {
    CongruenceDevUtils.assertCC(isMultiset(multiset1, ordering))
    CongruenceDevUtils.assertCC(isMultiset(multiset2, ordering))
    intersectionIter(multiset1.iterator.buffered, multiset2.iterator.buffered, ordering)
  }

  /** Returns an iterator representing the union of two multisets. */
  def unionIter[A](multiset1: BufferedIterator[A], multiset2: BufferedIterator[A], ordering: Ordering[A]): BufferedIterator[A] = new SimpleBufferedIterator[A] {
    override protected def nextHeadOption(): Option[A] = {
    if (multiset1.isEmpty && multiset2.isEmpty) {
      None
    } else if (multiset1.isEmpty && multiset2.nonEmpty) {
      Some(multiset2.next)
    } else if (multiset2.isEmpty && multiset1.nonEmpty) {
      Some(multiset1.next)
    } else {
      // No element is dropped, so counts add up: [a] and [a] give [a,a]. On ties multiset1 comes
      // first.
      if (ordering.lteq(multiset1.head, multiset2.head)) {
        Some(multiset1.next)
      } else {
        // head2 < head1
        Some(multiset2.next)
      }
    }
    }
  }

  /** Returns an iterator representing the union of two multisets. */
  def unionIter[A](multiset1: List[A], multiset2: List[A], ordering: Ordering[A]): BufferedIterator[A] = {
    CongruenceDevUtils.assertCC(isMultiset(multiset1, ordering))
    CongruenceDevUtils.assertCC(isMultiset(multiset2, ordering))
    unionIter(multiset1.iterator.buffered, multiset2.iterator.buffered, ordering)
  }

  /** Checks whether multiset1 is a (non-strict) subset of multiset2. */
  def isSubset[A](multiset1: Iterator[A], multiset2: BufferedIterator[A], ordering: Ordering[A]): Boolean = {
    // Each element of multiset1 consumes one matching element of multiset2, so [a,a] is not a
    // subset of [a].
    for (it1 <- multiset1) {
      if(multiset2.isEmpty) {
        return false
      }
      var cmp = ordering.compare(multiset2.head, it1) // gives 0 if equal
      while (cmp < 0) { // ignore all elements small than it1.
        multiset2.next
        if(multiset2.isEmpty) return false
        cmp = ordering.compare(multiset2.head, it1)
      }
      // now cmp >= 0
      if (cmp > 0) return false
      else {
        // now cmp == 0: advance m4set2 by one element and go on using it
        val it2 = multiset2.next
        CongruenceDevUtils.assertCC(it1 == it2)
      }
    }
    true // the for loop didn't find any mismatch: multiset1 is a subset of multiset2 (even a sublist)
  }

  /** Checks whether multiset1 is a (non-strict) subset of multiset2. */
  def isSubset[A](multiset1: List[A], multiset2: List[A], ordering: Ordering[A]): Boolean =
    isSubset(multiset1.iterator, multiset2.iterator.buffered, ordering)

  /** Returns whether the multiset contains the given element. */
  def contains[A](multiset: Iterator[A], el: A, ordering: Ordering[A]): Boolean = {
    // Stopping at the first larger element is correct only for sorted input; unsorted input can
    // wrongly give false.
    for (e <- multiset) {
      val cmp = ordering.compare(e, el)
      if (cmp == 0) return true // element found
      else if (cmp > 0) return false // there cannot be any more occurrence of el in list
    }
    false // reached end of list and still no occurrence: it's not contained
  }

  /** Returns whether the multiset contains the given element. */
  def contains[A](multiset: List[A], el: A, ordering: Ordering[A]): Boolean = contains(multiset.iterator, el, ordering)

  /** Returns how often the element occurs in the multiset. */
  def numberOf[A](multiset: Iterator[A], el: A, ordering: Ordering[A]): Int = {
    var n = 0
    // Same early exit as in contains, so this also relies on sorted input.
    for (e <- multiset) {
      val cmp = ordering.compare(e, el)
      if (cmp == 0) n = n + 1
      else if (cmp > 0) return n
    }
    n
  }

  /** Returns how often the element occurs in the multiset. */
  def numberOf[A](multiset: List[A], el: A, ordering: Ordering[A]): Int = numberOf(multiset.iterator, el, ordering)

  /** Given a multiset.
    * For each occurrence of 'elt' replace it by all elements of 'replacement'.
    **/
  def replaceEltByMultiset[A](multiset: List[A], elt: A, replacement: List[A], ordering: Ordering[A]): List[A] = {
    val n = numberOf(multiset, elt, ordering)
    // Returns the input list itself when elt does not occur.
    if (n == 0) multiset
    else {
      // Removes all n occurrences of elt, then merges in replacement repeated n times, keeping the
      // result sorted.
      unionIter(differenceIter(multiset.iterator.buffered, Iterator.fill(n)(elt).buffered, ordering),
        replacement.iterator.repeated(n).buffered, ordering).toList
    }
  }

  /** Returns how often 'subset' is contained in 'multiset'. */
  def numberOf[A](multiset: BufferedIterator[A], subset: BufferedIterator[A], ordering: Ordering[A]): Int = {
    // An empty subset would leave n at Int.MaxValue.
    require(!subset.isEmpty)
    // Result is the minimum over distinct elements of count in multiset divided by count in
    // subset. For multiset [a,a,a,a,a,b,b] and subset [a,a,b]: a gives 5/2 = 2 and b gives 2/1 =
    // 2, so the result is 2.
    var n = Int.MaxValue
    while (!subset.isEmpty) {
      // determine how often the first element of `subset` occurs in `subset` and `multiset`
      val curEltSubset = subset.next
      var k = 1
      while (subset.nonEmpty && ordering.equiv(curEltSubset, subset.head)) {
        subset.next
        k += 1
      }
      val nSubset = k
      var cmp = 0
      // Loop with the test first and no body work: skips smaller elements. An exhausted multiset
      // sets cmp to 1, so it counts as not found.
      while ({
        if(multiset.isEmpty) {
          cmp = 1
          false
        }
        else {
          cmp = ordering.compare(multiset.head, curEltSubset)
          cmp < 0
        }
      }) {
        multiset.next
      }
      if(cmp > 0) {
        // we jumped over curEltSubset in multiset
        return 0
      }
      // now multiset.head == curEltSubset
      // determine how often curEltSubset is contained in multiset
      multiset.next
      k = 1
      while (multiset.nonEmpty && ordering.equiv(multiset.head, curEltSubset)) {
        k += 1
        multiset.next
      }
      val nSet = k
      // Fewer copies than the subset needs means the subset is not contained at all.
      if (nSet < nSubset) {
        return 0
      }
      else {
        n = math.min(n, nSet / nSubset)
      }
    }
    n
  }
  /** Returns how often 'subset' is contained in 'multiset'. */
  def numberOf[A](multiset: List[A], subset: List[A], ordering: Ordering[A]): Int = {
    numberOf(multiset.iterator.buffered, subset.iterator.buffered, ordering)
  }

  /** Deletes all multisets of elements of 'subset' from 'multiset'. */
  def removeAllMultisets[A](multiset: List[A], subset: List[A], ordering: Ordering[A]): List[A] = {
    val n = numberOf(multiset, subset, ordering)
    if (n == 0) multiset
    else {
      // Removes n copies of subset, leaving any remainder that does not form a full copy.
      differenceIter(multiset.iterator.buffered, subset.iterator.repeated(n).buffered, ordering).toList
    }
  }

  /** Replace all multisets of elements of 'subset' in 'multiset' by 'replacement'. */
  def replaceMultisetByElt[A](multiset: List[A], subset: List[A], replacement: A, ordering: Ordering[A]): List[A] = {
    val n = numberOf(multiset, subset, ordering)
    if (n == 0) multiset
    else {
      unionIter(differenceIter(multiset.iterator.buffered, subset.iterator.repeated(n).buffered, ordering),
        Iterator.fill(n)(replacement).buffered, ordering).toList
    }
  }

  /** Replace all occurrences of 'find' in 'multiset' by 'replace'.
    * 'find' and 'replace' musn't be equal. */
  def replaceEltByElt[A](multiset: List[A], find: A, replace: A, ordering: Ordering[A]): List[A] = {
    require(find != replace, s"Cannot replace $find by $replace.")
    val n = numberOf(multiset, find, ordering)
    if (n == 0) multiset
    else {
      unionIter(differenceIter(multiset.iterator.buffered, Iterator.fill(n)(find).buffered, ordering),
        Iterator.fill(n)(replace).buffered, ordering).toList
    }
  }

  /** Replace all multiset of elements of 'find' in 'multiset' by elements of 'replace'.
    * 'find' must not be a submultiset of 'replace'. */
  @tailrec
  def replaceMultisetByMultiset[A](multiset: List[A], find: List[A], replace: List[A], ordering: Ordering[A]): List[A] = {
    // If find were contained in replace, every pass would leave find in the result, n would never
    // reach 0 and the recursion would not end.
    CongruenceDevUtils.assertCC(!isSubset(find, replace, ordering))
    val n = numberOf(multiset, find, ordering)
    if (n == 0) {
      multiset
    }
    else {
      val newMultiset = unionIter(differenceIter(multiset.iterator.buffered, find.iterator.repeated(n).buffered, ordering),
        replace.iterator.repeated(n).buffered, ordering).toList
      // Elements merged in from replace can combine with leftovers into new copies of find, so the
      // search is repeated until none remain.
      replaceMultisetByMultiset(newMultiset, find, replace, ordering)
    }
  }
}
