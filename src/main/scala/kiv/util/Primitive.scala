package kiv.util

import kiv.util.Basicfuns._

/**
 * This object contains several short useful functions involving standard Scala datatypes.
 */
object Primitive {
  //This function turns a map into two lists. The first one consists of the keys and the
  //second one of the associated values; the result is a tuple consisting of the two.
  //Transforms map into a tuple (keyslist, valueslist)
  def unzipMap[K, V](x: Map[K, V]): (List[K], List[V]) = {
    // Both buffers are filled in the same pass, so the key at each position of the first list
    // belongs to the value at the same position of the second.
    val ks: scala.collection.mutable.ListBuffer[K] = new scala.collection.mutable.ListBuffer
    val vs: scala.collection.mutable.ListBuffer[V] = new scala.collection.mutable.ListBuffer
    for ((k, v) <- x) {
      ks += k
      vs += v
    }
    (ks.toList, vs.toList)
  }

  //This function checks whether an element of the given list occurs twice. If this is the case, true is
  //returned, else false.
  def has_duplicates[A](li: List[A]): Boolean = {
    if (li.isEmpty)
      return false
    // Hash-based, so it relies on hashCode agreeing with ==. Returns at the first repeat without
    // scanning the rest.
    val checkset = new scala.collection.mutable.HashSet[A]
    checkset += li.head
    var rest = li.tail //avoid the empty list check for the first element
    while (!rest.isEmpty) {
      val hd = rest.head
      if (checkset.contains(hd))
        return true
      else
        checkset += hd;
      rest = rest.tail
    }
    return false
  }

  /*Removes eq-duplicates. This function preserves the order and keeps the first occurrence*/
  private def distinct_eq_h[A <: AnyRef](li: List[A], acc: List[A]): List[A] = {
    li match {
      case List() => li
      // acc holds the elements already kept, in reverse order. Each check is a linear eq scan, so
      // the whole pass is quadratic in the list length.
      case x :: xs => if (!contains_eq(acc, li.head)) x :: distinct_eq_h(xs, li.head :: acc) else distinct_eq_h(xs, acc)
    }
  }

  def distinct_eq[A <: AnyRef](li: List[A]) = distinct_eq_h(li, List())

  def get_duplicates[A](li: List[A]): List[A] = {
    // diff removes one occurrence per element of the distinct list, so every occurrence after the
    // first remains. Example: [1,2,1,1] gives [1,1].
    li.diff(li.distinct)
  }

  /**
   * distli is li without later eq-repeats, in the same order. So an element eq to the current head
   * of distli is a first occurrence, and anything else is a repeat.
   */
  private def get_duplicates_eq_h[A <: AnyRef](li: List[A], distli: List[A]): List[A] = {
    (li, distli) match {
      case (List(), _) => List()
      case (li1, List()) => li1
      // Example: li = [a,b,a,c,b], distli = [a,b,c]. a and b match and are skipped, the second a
      // is kept, c matches, then distli is empty and the rest [b] is returned, giving [a,b].
      case (x :: xs, y :: ys) => if (x eq y) get_duplicates_eq_h(xs, ys) else x :: get_duplicates_eq_h(xs, distli)
    }
  }

  def get_duplicates_eq[A <: AnyRef](li: List[A]): List[A] = get_duplicates_eq_h(li, distinct_eq(li))

  def append[A](li1: List[A], li2: List[A]): List[A] = {
    def appnd(li: List[A]): List[A] = {
      // Copies li1 cell by cell (not tail recursive) and shares li2 as the tail.
      if (!li.isEmpty) li.head :: appnd(li.tail) else li2
    }
    appnd(li1)
  }

  //Finds a tuple with the first component key. Fails if nothing is found.
  def assoc[A, B](key: A, pali: List[(A, B)]): (A, B) = {
    var pli_ = pali
    while (!pli_.isEmpty) {
      if (key == pli_.head._1) return pli_.head
      pli_ = pli_.tail
    }
    fail
  }

  //Creates a list of n conses of cl. If n is 0 the result is NIL.
  def make_list[A](n: Int, cl: A): List[A] =
    // n must not be negative; the recursion only stops at 0.
    if (n == 0) Nil else cl :: make_list(n - 1, cl)

  //Returns the first element of the list for which testpred returns true. Fails if there is none.
  @scala.annotation.tailrec
  def find[A](testpred: (A => Boolean), ll: List[A]): A = {
    if (ll.isEmpty) fail
    else if (testpred(ll.head)) ll.head
    else find(testpred, ll.tail)
  }

  @scala.annotation.tailrec
  def Forall2_h[A, B](fun: (A, B) => Boolean, li1: List[A], li2: List[B]): Boolean =
    // Only reads li2.head while li1 is non-empty, so it needs li2 at least as long as li1. Forall2
    // guarantees this by checking the lengths first.
    if (li1.isEmpty) true else if (!fun(li1.head, li2.head)) false else Forall2_h(fun, li1.tail, li2.tail)

  //Combines Forall and mapcar2. The first call of fun is with the first elements of li1
  //and li2. The second call with the second elements of li1 and li2, ..., until there is no
  //element left or fun returns false. Lists of different length give false.
  def Forall2[A, B](fun: (A, B) => Boolean, li1: List[A], li2: List[B]): Boolean = {
    li1.length == li2.length && Forall2_h(fun, li1, li2)
  }

  //Similar to mapcar, however takes two lists as arguments.
  def Map2[A, B, C](fun: (A, B) => C, li1: List[A], li2: List[B]): List[C] = {
    val listBuffer = new scala.collection.mutable.ListBuffer[C]
    var list1 = li1
    var list2 = li2
    // Stops at the shorter list, so extra elements of the longer one are ignored.
    while (list1.nonEmpty && list2.nonEmpty) {
      listBuffer.append(fun(list1.head, list2.head))
      list1 = list1.tail
      list2 = list2.tail
    }
    listBuffer.toList
  }

  /**
   * Positions are numbered from the starting pos. li must have at least max - pos + 1 elements,
   * because head is read without a check. If first_or_all is true, only the first hit is returned.
   */
  def position_test_max_h[A](li: List[A], pos: Int, max: Int, testpred: (A => Boolean), first_or_all: Boolean): List[Int] =
    if (pos > max) Nil else if (testpred(li.head)) (if (first_or_all) List(pos) else pos :: position_test_max_h(li.tail, pos + 1, max, testpred, first_or_all)) else position_test_max_h(li.tail, pos + 1, max, testpred, first_or_all)

  //Returns the position of the first element in list that is equal to comp. Returns 0 if no such number is found.
  def position[A](comp: A, ll: List[A]): Int = {
    // indexOf is 0-based and gives -1 when nothing is found, so this is 1-based, with 0 meaning
    // absent.
    ll.indexOf(comp) + 1
  }

  def posfail[A](comp: A, ll: List[A]): Int = {
    val pos = position(comp, ll)
    if (pos == 0) fail else pos
  }

  //Returns the position of the first element in ll for which testpred returns true. Returns 0 if no such number is found.
  def position_test[A](testpred: (A => Boolean), ll: List[A]): Int = {
    ll.indexWhere(testpred) + 1
  }

  //Works like reduce-left, but with an additional list for the second argument of op.
  def foldLeft2Option[A, B, C](op: (B, C, A) => Option[A], z: A, li1: List[B], li2: List[C]): Option[A] = {
    var these1 = li1
    var these2 = li2
    var acc = z
    // Only li1 controls the loop; li2 must be at least as long. The first None stops the fold and
    // is returned.
    while (these1.nonEmpty) {
      val optnewacc = op(these1.head, these2.head, acc)
      if (optnewacc.isEmpty) return None else acc = optnewacc.get
      these1 = these1.tail;
      these2 = these2.tail
    }
    Some(acc)
  }

  //Works like foldLeft2Option, but with 2 start values; op has to return Some[Tuple2[A1, A2]] to continue
  def foldLeft2Option2[A1, A2, B, C](op: (B, C, A1, A2) => Option[(A1, A2)], z1: A1, z2: A2, li1: List[B], li2: List[C]): Option[(A1, A2)] = {
    var these1 = li1
    var these2 = li2
    var acc1 = z1
    var acc2 = z2
    while (these1.nonEmpty) {
      op(these1.head, these2.head, acc1, acc2) match {
        case None => return None
        case Some((a1, a2)) => acc1 = a1; acc2 = a2
      }
      these1 = these1.tail;
      these2 = these2.tail
    }
    // Wraps the two accumulators in a pair.
    Some(acc1, acc2)
  }

  //Works like reduce-left, but with an additional list for the second argument of op.
  def foldLeft2[A, B, C](op: (A, B, C) => A, z: A, li1: List[B], li2: List[C]): A = {
    var these1 = li1
    var these2 = li2
    var acc = z
    while (these1.nonEmpty) {
      acc = op(acc, these1.head, these2.head);
      these1 = these1.tail;
      these2 = these2.tail
    }
    acc
  }

  def filterMap[A, B](li: List[A], fn: (A) => Option[B]): List[B] = {
    val buffer: scala.collection.mutable.ListBuffer[B] = new scala.collection.mutable.ListBuffer
    var li0 = li
    while (li0.nonEmpty) {
      val head1: A = li0.head
      fn(head1) match {
        case Some(x) => buffer += x
        case None =>
      }
      li0 = li0.tail
    }
    buffer.toList
  }

  //similar to mapcan, just that mapcan destroys the argument list
  def FlatMap[A, B](afun: (A => List[B]), li: List[A]): List[B] =
    if (li.isEmpty) Nil else afun(li.head) ::: FlatMap(afun, li.tail)

  def list_tuple2_mapcan[A, B, C](afun: (A => (List[B], List[C])), li: List[A]): (List[B], List[C]) =
    if (li.isEmpty) (Nil, Nil) else {
      val (m, n) = afun(li.head);
      val (o, p) = list_tuple2_mapcan(afun, li.tail); (m ::: o, n ::: p)
    }

  def copy_list[A](li: List[A]): List[A] = if (!li.isEmpty) li.head :: copy_list(li.tail) else li

  //as mapcan
  def FlatMapCopy[A, B](afun: (A => List[B]), li: List[A]): List[B] = if (!li.isEmpty) append(afun(li.head), FlatMapCopy(afun, li.tail)) else Nil

  def FlatMap2[A, B, C](afun: (A, B) => List[C], li1: List[A], li2: List[B]): List[C] =
    // li2 must be at least as long as li1, since its head is read for every element of li1.
    if (li1.isEmpty) Nil else afun(li1.head, li2.head) ::: FlatMap2(afun, li1.tail, li2.tail)

  //Removes all elements equal to elem.
  def remove[A](elem: A, li: List[A]): List[A] = {
    li.filterNot(_ == elem)
  }

  /**
   * Returns a list which contains only those elements of the
   * given list which satisfy the given predicate.
   *
   * This method has the same effect as `List.filter'; however,
   * if every element of the list satisfies the predicate then
   * it is guaranteed to return the original list (not a copy).
   */
  def sfilter[A](li: List[A], p: A => Boolean): List[A] =
    sfilterImpl(li, p, isFlipped = false)

  /**
   * Returns a list which contains only those elements of the
   * given list which do not satisfy the given predicate.
   *
   * This method has the same effect as `List.filterNot'; however,
   * if every element of the list fails to satisfy the predicate
   * then it is guaranteed to return the original list (not a copy).
   */
  def sfilterNot[A](li: List[A], p: A => Boolean): List[A] =
    sfilterImpl(li, p, isFlipped = true)

  def sfilterImpl[A](li: List[A], p: A => Boolean, isFlipped: Boolean): List[A] = {
    // The array holds every tail of li, so the list can be walked backwards without reversing it.
    val len = li.length
    val ar = new Array[List[A]](len)
    var li0 = li
    var len0 = 0
    //store each tail in an array
    while (len0 < len) {
      ar(len0) = li0;
      li0 = li0.tail; len0 += 1
    }
    /* find the last element that does not satisfy the predicate.
     * because of flipping, it's actually the last element to satisfy isFlipped
     */
    len0 = len - 1
    // For filter (isFlipped false) this stops at the last element with p false, and for filterNot
    // at the last element with p true. That is the last element to drop.
    while (len0 != -1 && (p(ar(len0).head) != isFlipped)) len0 -= 1
    // Nothing needs dropping, so li itself is returned. This is the no-copy guarantee promised in
    // the doc comments.
    if (len0 == -1) {
      li //we have a list that satisfies the predicate, return original list
    } else {
      //now we build a copy of the list
      var res = ar(len0).tail; //skip the one that doesn't satisfy

      while (len0 != 0) {
        //append all valid elems
        len0 -= 1;
        // Elements before the last dropped one are re-consed in front if they pass.
        val el = ar(len0).head; if (p(el) != isFlipped) res = el :: res
      }

      res
    }
  }

  def sdetunion[A](li1: List[A], li2: List[A]): List[A] = {
    // sdetdifference returns li2 itself when nothing is removed from it, so li2 may be shared.
    if (li1.isEmpty) li2 else li1 ::: sdetdifference(li2, li1)
  }

  //Non-destructive union of li1 and li2.
  //Order preserving in the sense that the elements of li2 are appended to the entries of li1. Duplicates within li1 are not deleted,
  //elements of li2 that occur in li1 are dropped.
  def detunion[A](li1: List[A], li2: List[A]): List[A] = {
    // Duplicates inside li2 survive. Example: detunion([a,b], [b,c,c]) gives [a,b,c,c].
    if (li1.isEmpty) li2 else li1 ::: detdifference(li2, li1)
  }

  //Optimized version  detunion[A <: AnyRef]
  //Note: assumes no duplicates in input lists
  def detunion_eq[A <: AnyRef](li1: List[A], li2: List[A]): List[A] = if (li1.isEmpty) li2 else li1 ::: detdifference_eq(li2, li1)

  //Returns the union of the given lists where duplicates are eliminated, by folding detunion_eq over them.
  //note: -assumes no duplicates in input lists
  def detunionfold_eq[A <: AnyRef](lists: List[A]*): List[A] = lists.foldLeft[List[A]](List())(detunion_eq[A])

  //Elements of li1 that also occur in li2.
  // -note: assumes no duplicates in input lists
  def detintersection[A, B <: A](li1: List[B], li2: List[A]): List[B] = {
    if (li2.isEmpty) Nil
    else {
      // Hash-based, so it relies on hashCode agreeing with ==.
      val li2set = scala.collection.mutable.HashSet[A]() ++= li2
      li1.filter(x => li2set.contains(x))
    }
  }

  def detintersection_eq[A <: AnyRef, B <: A](li1: List[B], li2: List[A]): List[B] = {
    if (li2.isEmpty) Nil else li1.filter(x => contains_eq(li2, x))
  }

  //Tests whether li1 and li2 have no common element.
  def disjoint[A, B <: A](li1: List[B], li2: List[A]): Boolean = {
    if (li2.isEmpty) true else {
      val li2set = scala.collection.mutable.HashSet[A]() ++= li2
      !li1.exists(x => li2set.contains(x))
    }
  }

  def disjoint_eq[A <: AnyRef, B <: A](li1: List[B], li2: List[A]): Boolean = {
    if (li2.isEmpty) true else !li1.exists(x => contains_eq(li2, x))
  }

  //Same as detdifference, but returns li1 itself if no element has to be removed.
  def sdetdifference[A](li1: List[A], li2: List[A]): List [A] = {
    if (li2.isEmpty)
      li1
    else {
      val li2set = scala.collection.mutable.HashSet[A]() ++= li2
      sfilterNot(li1, li2set.contains)
    }
  }

  //Removes all members of li2 from li1.
  def detdifference[A, B <: A](li1: List[B], li2: List[A]): List [B] = {
    if (li2.isEmpty)
      li1
    else {
      val li2set = scala.collection.mutable.HashSet[A]() ++= li2
      li1.filterNot(x => li2set.contains(x))
    }

  }

  //optimization for AnyRef
  def detdifference_eq[A <: AnyRef, B <: A](li1: List[B], li2: List[A]): List[B] = {
    if (li2.isEmpty) li1 else li1.filterNot(x => contains_eq(li2, x))
  }

  //Appends li2 to the elements of li1 that do not occur in li2.
  //Note: May keep duplicates (e.g. if li1 has intern duplicates)
  def det_runion[A](li1: List[A], li2: List[A]): List[A] = {
    if (li2.isEmpty) li1 else {
      val li2set = scala.collection.mutable.HashSet[A]() ++= li2
      val li1wo2 = li1.filterNot(a => li2set.contains(a))
      // li2 is kept whole at the end. Example: det_runion([a,b,c], [b,d]) gives [a,c,b,d].
      li1wo2 ::: li2
    }
  }

  //Same as det_runion, using reference equality.
  //Note: May keep duplicates
  def det_runion_eq[A <: AnyRef](li1: List[A], li2: List[A]): List[A] = if (li2.isEmpty) li1 else li1.filterNot(a => contains_eq(li2, a)) ::: li2

  //Returns an Option with the union of varset1 and varset2.
  def det_tunion[A](varset1: Option[List[A]], varset2: Option[List[A]]): Option[List[A]] = {
    if (varset1.isEmpty) varset1 else if (varset2.isEmpty) varset2 else Some(detunion(varset1.get, varset2.get))
  }

  //Computes a list of elements that occur in at least one of the lists.
  def mk_union[A](lilist: List[List[A]]): List[A] = {
    // Folds from the right, so elements of earlier lists come first. Example: [[a],[b,a]] gives
    // [a,b].
    if (lilist.isEmpty) Nil else if (lilist.tail.isEmpty) lilist.head else detunion(lilist.head, mk_union(lilist.tail))
  }

  //non-tailrec
  def mk_union_eq[A <: AnyRef](lilist: List[List[A]]): List[A] = {
    if (lilist.isEmpty) Nil else if (lilist.tail.isEmpty) lilist.head else detunion_eq(lilist.head, mk_union_eq(lilist.tail))
  }

  //intersection of varset1 and varet2. Return value is an Option.
  def det_tintersection[A](varset1: Option[List[A]], varset2: Option[List[A]]): Option[List[A]] = {
    // A None side acts as "everything", so the other side is the result.
    if (varset1.isEmpty) varset2
    else if (varset2.isEmpty) varset1
    else Some(detintersection(varset1.get, varset2.get))
  }

  //Same as detdifference, but with varsets. None is equivalent to all possible variables.
  def det_tdifference[A, B <: A](varset1: Option[List[A]], varset2: List[B]): Option[List[A]] = {
    // None stays None.
    if (varset1.isEmpty) varset1 else Some(detdifference(varset1.get, varset2))
  }

  //optimization of [A <: AnyRef]
  def det_tdifference_eq[A <: AnyRef, B <: A](varset1: Option[List[A]], varset2: List[B]): Option[List[A]] = {
    if (varset1.isEmpty) varset1
    else Some(detdifference_eq(varset1.get, varset2))
  }

  //Works like mappend. A simple non-destructive version.
  // simple unique map (non-destructive)
  def detunionmap[A, B](fun: A => List[B], li: List[A]): List[B] = if (li.isEmpty) Nil else detunion(fun(li.head), detunionmap(fun, li.tail))

  //Works like mappend. A simple non-destructive version.
  def detunionmap_eq[A, B <: AnyRef](fun: A => List[B], li: List[A]): List[B] = if (li.isEmpty) Nil else detunion_eq(fun(li.head), detunionmap_eq(fun, li.tail))

  //works like detunionmap but uses sdetunion.
  def sdetunionmap[A, B](fun: A => List[B], li: List[A]): List[B] = if (li.isEmpty) Nil else sdetunion(fun(li.head), sdetunionmap(fun, li.tail))

  //Works like map2 in CL. A simple non-destructive version.
  def detunionMap2[A, B, C](fun: (A, B) => List[C], li1: List[A], li2: List[B]): List[C] = if (li1.isEmpty) Nil else detunion(fun(li1.head, li2.head), detunionMap2(fun, li1.tail, li2.tail))

  @scala.annotation.tailrec
  def Exists2[A, B](predicate: (A, B) => Boolean, ll1: List[A], ll2: List[B]): Boolean = {
    // ll2 must be at least as long as ll1.
    if (ll1.isEmpty) return false
    if (predicate(ll1.head, ll2.head)) return true
    return Exists2(predicate, ll1.tail, ll2.tail)
  }

  //Returns index of first occurence of an element in a list (reference equals).
  def indexOf_eq[A <: AnyRef, B <: A](list: List[A], elem: B): Int = {
    // -1 if no element is identical to elem
    var i = 0
    // The result is 0-based with -1 for absent, unlike position, which is 1-based with 0 for
    // absent.
    val it = list.iterator
    while (it.hasNext) {
      val that = it.next();
      if (that eq elem)
        return i
      i += 1
    }
    -1
  }

  //Compares two lists using reference equality as a measure for equality.
  @scala.annotation.tailrec
  def list_equals_eq[A <: AnyRef](li1: List[A], li2: List[A]): Boolean = {
    // Identical lists, including two empty ones, end here. Lists of different length reach false.
    if (li1 eq li2) return true
    if (!li1.isEmpty && !li2.isEmpty && (li1.head eq li2.head)) list_equals_eq(li1.tail, li2.tail) else false
  }

  //Compares x with the elements of li using reference equality as a measure of equality.
  //Returns true if an element of li is found that is equal to x, false if no equal element is found.
  @scala.annotation.tailrec
  def contains_eq[A <: AnyRef](li: List[A], x: A): Boolean = {
    if (li.isEmpty) {
      false
    } else if (li.head eq x) {
      true
    } else {
      contains_eq(li.tail, x)
    }
  }

  //Adjoins x to li, but does not create duplicates. x and the elements of li have to be of the same sort.
  def adjoin[A](x: A, li: List[A]): List[A] = {
    if (li contains x) {
      li
    }else {
      x :: li
    }
  }

  /*Optimized version  adjoin[A <: AnyRef]*/
  def adjoin_eq[A <: AnyRef](x : A, li : List[A]) = if (contains_eq(li, x)) li else x::li

  //Adjoins x to li, but does not create duplicates. The equality of two elements is determined by calling testp
  //with these two elements as arguments. If the predicate testp returns true, the two elements are regarded as equal.
  //Otherwise they are considered to be different.
  def adjoin_test[A](x: A, li: List[A], testp: ((A, A) => Boolean)): List[A] =
    if (li.exists(testp(x, _))) li else x :: li

  //Computes the union of set1 and set2. Duplicates are removed. Arguments are not destructed.
  //Two elements are regarded to be equal if the function testp returns true when being called with these two elements as arguments.
  def union_test[A](set1: List[A], set2: List[A], testp: ((A, A) => Boolean)): List[A] =
    // Elements of set1 are adjoined from the end, so later duplicates in set1 are dropped and set1
    // comes before set2. Duplicates inside set2 are kept. Example: ([a,b], [c]) gives [a,b,c].
    if (set1.isEmpty) set2 else adjoin_test(set1.head, union_test(set1.tail, set2, testp), testp)

  //Returns true if set1 is a subset of set2 and false otherwise.
  //Two elements are regarded to be equal if they are equal with ==.
  def subsetp[A](set1: List[A], set2: List[A]): Boolean = set1.forall(x => (set2 contains x))

  def subsetp_eq[A <: AnyRef](set1: List[A], set2: List[A]): Boolean = set1.forall(x => contains_eq(set2, x))

  //Return true if set1 and set2 are equal, false otherwise.
  //Set equality is the same as two subseteq in different directions.
  def set_equal[A](set1: List[A], set2: List[A]): Boolean = subsetp(set1, set2) && subsetp(set2, set1)

  def set_equal_eq[A <: AnyRef](set1: List[A], set2: List[A]): Boolean = subsetp_eq(set1, set2) && subsetp_eq(set2, set1)

  /* Like position_test, but fails instead of returning 0 if the element can't be found*/
  def posfail_if[A](testfun: (A => Boolean), li: List[A]): Int = {
    val pos = position_test(testfun, li)
    if (pos == 0) fail else pos
  }

  //Applies f to the content of opt; returns opt itself if the result is eq to the original value.
  def smap[A <: AnyRef](f: A => A, opt: Option[A]): Option[A] = {
    if (opt.isEmpty) opt
    else {
      val r = f(opt.get)
      // Returns the very same Option instance when f changes nothing.
      if (r eq opt.get) opt else Some(r)
    }
  }

  //Atom applications of smap which anticipate if a change is actually necessary and only build a new piece of list if the result
  //is not eq to the original one.
  //Not tail recursive to avoid some unnecessary consing with reverse.
  def smapcar[A <: AnyRef](f: (A => A), li: List[A]): List[A] = {
    if (li.nonEmpty) {
      val r1 = f(li.head)
      val rli = smapcar(f, li.tail)
      // Reuses li whenever both the head and the mapped tail are unchanged, so an unchanged suffix
      // is shared.
      if ((r1.eq(li.head)) && (rli.eq(li.tail))) li else r1 :: rli
    } else li
  }

  /**
   * Advanced version of smapcar. This applies a function to each element of a list,
   * and builds a new list out of the return values. However, if all the function's
   * return values are eq to the original elements, the original list is returned.
   * In other words, if a "real" change occurs anywhere in the list, a new list
   * will be constructed; otherwise nothing is done.
   */
  def smap[A <: AnyRef](f: A => A, li: List[A]): List[A] = {
    // Set up to remember and return `uspfx` if the entire list is identical to the original.
    val uspfx = new scala.collection.mutable.ListBuffer[A]; var stail: List[A] = li
    // Keep track of how far in the original list we have checked
    // so that we can reconstruct any unchanged parts.
    var lirest: List[A] = li

    // stail marks the first original cell not yet copied into uspfx.
    while (lirest.nonEmpty) {
      val lrh = lirest.head; val flrh = f(lrh)
      if (flrh ne lrh) {
        // If we have a difference, then first reconstruct any unchanged parts,
        while (stail ne lirest) {
          uspfx += stail.head; stail = stail.tail
        }
        // and then add in the different element.
        uspfx += flrh; stail = stail.tail
      }
      lirest = lirest.tail
    }
    // Any suffix after the last change is shared rather than copied. If f changed nothing, uspfx
    // is empty and stail is li, so li itself is returned.
    uspfx.prependToList(stail) // normally stail will equal nil at this point.
  }

  /**
   * Advanced version of smapcan. This applies a function to each element of a list,
   * and expects a new list in return for each element; these lists are concatenated
   * together to produce the final returned list. If all the returned lists are
   * singleton lists whose single element is eq to the corresponding original list
   * element, the original list is returned unchanged. (This is used mostly to
   * avoid consing in common cases.)
   */
  def smapcan[A <: AnyRef](f: (A => List[A]), li: List[A]): List[A] = {
    // Not tail recursive to avoid some unnecessary consing with reverse etc.
    if (li.nonEmpty) {
      // First check to see if it's unchanged, by applying f one time.
      val r1li = f(li.head); val rli = smapcan(f, li.tail)
      // Reuse needs exactly one result element, eq to the original one, and an unchanged rest.
      if ((1 == r1li.length) && (r1li.head eq li.head) && (rli eq li.tail)) li else r1li ::: rli
    } else li
  }

  //Similar to <code>smap</code>, but every non-null result of <code>f</code> replaces its element;
  //if <code>f</code> returns null, the element is kept unchanged.
  def smapnull[A](f: (A => A), li: List[A]): List[A] = {
    val uspfx = new scala.collection.mutable.ListBuffer[A]; var stail: List[A] = li;
    var rest = li;
    while (rest.nonEmpty) {
      val restHead = rest.head; val result = f(restHead);
      // A is unbounded, so this tests for null with != rather than comparing references.
      if (result != null) { // if f returns null, do nothing; but otherwise:
        while (stail ne rest) {
          uspfx += stail.head; stail = stail.tail
        }
        uspfx += result;
        stail = stail.tail
      };
      rest = rest.tail
    }
    uspfx.prependToList(stail) // normally stail will equal nil at this point.
  }

  //Goes through li and calls selfun to each element. The second argument of selfun is vars,
  //the accumulated result of the previous calls.
  @scala.annotation.tailrec
  def adjoinmap[A, B](selfun: ((A, B) => B), li: List[A], vars: B): B = if (li.isEmpty) vars else adjoinmap(selfun, li.tail, selfun(li.head, vars))

  //This is like detunionmap but uses the adjoin comparision scheme.
  //Same as standard mapcar but removes duplicates.
  def adjoinmap_list[A, B](f: A => B, li: List[A]): List[B] = if (li.isEmpty) Nil else adjoin(f(li.head), adjoinmap_list(f, li.tail))

  //Returns the sublist of x starting at position a up to position b-1, throws a Typeerror on invalid bounds
  def subseq[A](x: List[A], a: Int, b: Int): List[A] = {
    // Requires 0 <= a <= b <= length. Example: subseq([a,b,c], 1, 3) gives [b,c].
    if (a < 0) throw Typeerror("subseq: start < 0" :: Nil)
    else if (b < a) throw Typeerror("subseq: not start <= end" :: Nil)
    else if (x.length < b) throw Typeerror("subseq: not end <= length" :: Nil)
    else x.slice(a, b)
  }

  //Returns the symbol with its name in upper case.
  def sym_capitalize(sym: Symbol) = Symbol(sym.name.toUpperCase)

  //the opposite of sym_capitalize
  def sym_downcase(sym: Symbol) = Symbol(sym.name.toLowerCase)

  //Removes the first element of the list that is equal to comp.
  def remove_equal_once[A](comp: A, ll: List[A]): List[A] = {
    val buffer: scala.collection.mutable.ListBuffer[A] = new scala.collection.mutable.ListBuffer
    var list = ll
    while (list.nonEmpty) {
      // The part after the removed element is shared. If comp is absent, a full copy is returned.
      if (comp == list.head) return buffer.prependToList(list.tail)
      buffer += list.head
      list = list.tail
    }
    buffer.toList
  }

  def assocsndbag[A, B](comp: A, tupel_list: List[(A, B)]): Option[B] = {
    tupel_list.find(x => x._1 == comp) match {
      case None => None
      case Some(x) => Some(x._2)
    }
  }

  //Enumerates the elements of a list (starting with no).
  def enumerate_h[A](no: Int, li: List[A]): List[(Int, A)] =
    // Numbering starts at no; enumerate below starts at 1.
    if (li.isEmpty) Nil else (no, li.head) :: enumerate_h(no + 1, li.tail)

  def enumerate[A](li: List[A]): List[(Int, A)] = Map2((x: Int, y: A) =>
    (x, y), List.range(1, li.length + 1), li)

  @scala.annotation.tailrec
  def lengthLte[A](list: List[A], n: Int): Boolean = {
    // A negative n gives false even for the empty list.
    if (list.isEmpty) 0 <= n
    else if (n < 1) false
    else lengthLte(list.tail, n - 1)
  }
  @scala.annotation.tailrec
  def lengthEq[A](list: List[A], n: Int): Boolean = {
    if (list.isEmpty) 0 == n
    else if (n < 1) false
    else lengthEq(list.tail, n - 1)
  }
  @inline def lengthNeq[A](list: List[A], n: Int): Boolean = !lengthEq(list, n)

  @scala.annotation.tailrec
  def lengthGte[A](list: List[A], n: Int): Boolean = {
    if (list.isEmpty) 0 >= n
    else if (n <= 1) true
    else lengthGte(list.tail, n - 1)
  }
  @scala.annotation.tailrec
  def lengthCompare[A](x: List[A], y: List[A]): Int = {
    if (x.isEmpty && y.isEmpty) 0
    else if (x.isEmpty) -1
    else if (y.isEmpty) 1
    else lengthCompare(x.tail, y.tail)
  }
  def lengthMin[A](x: List[A], y: List[A]): Int = {
    var n: Int = 0; var y0: List[A] = y; var x0: List[A] = x
    while (!(x0.isEmpty || y0.isEmpty)) {
      n += 1; x0 = x0.tail; y0 = y0.tail
    }
    n
  }

  //Returns the result of fun for the first element of li on which fun does not fail. Fails if there is none.
  def tryf[A, B](fun: (A => B), li: List[A]): B = {
    // Only Failure is caught; any other exception from fun propagates.
    if (li.isEmpty) fail
    else try {
      fun(li.head)
    } catch {
      case Failure => tryf(fun, li.tail)
    }
  }

  @scala.annotation.tailrec
  def tryo[A, B](fun: (A => Option[B]), li: List[A]): Option[B] = {
    if (li.isEmpty) {
      None
    } else {
      val res = fun(li.head)
      if (res.nonEmpty) res else tryo(fun, li.tail)
    }
  }

  //Works like mapcar, but removes all such elements of the given list on which the given function fails.
  def mapremove[A, B](fun: (A => B), li: List[A]): List[B] = {
    val res: scala.collection.mutable.ListBuffer[B] = new scala.collection.mutable.ListBuffer
    li.foreach(x => try {
      val fres = fun(x);
      res += fres
    } catch {
      // Only Failure drops an element; other exceptions propagate.
      case Failure =>
    })
    res.toList
  }

  //replaces every element equal to old by newvar
  def replace_element[A](old: A, newvar: A, li: List[A]): List[A] = {
    li map (x => if (x == old) newvar else x)
  }

  def Map3[A, B, C, D](afun: ((A, B, C) => D), li1: List[A], li2: List[B], li3: List[C]): List[D] = {
    val listBuffer = new scala.collection.mutable.ListBuffer[D]
    var list1 = li1
    var list2 = li2
    var list3 = li3
    // Only li1 controls the loop; li2 and li3 must be at least as long.
    while(list1.nonEmpty){
      listBuffer.append(afun(list1.head, list2.head, list3.head))
      list1 = list1.tail
      list2 = list2.tail
      list3 = list3.tail
    }
    listBuffer.toList
  }
  def FlatMap3[A, B, C, D](afun: (A, B, C) => List[D], li1: List[A], li2: List[B], li3: List[C]): List[D] =
    if (li1.isEmpty) Nil
    else afun(li1.head, li2.head, li3.head) ::: FlatMap3(afun, li1.tail, li2.tail, li3.tail)

  def fsts[A, B](li: List[(A, B)]): List[A] = li map (x => x._1)
  def snds[A, B](li: List[(A, B)]): List[B] = li map (x => x._2)
  def minlist(ll: List[Int]): Int = ll match {
    // An empty list gives 0, the same as a list whose minimum is 0.
    case Nil => 0
    case (x :: xs) => xs.foldLeft(x)(_.min(_))
  }
  def maxlist(ll: List[Int]): Int = ll match {
    // An empty list gives 0, the same as a list whose maximum is 0.
    case Nil => 0
    case (x :: xs) => xs.foldLeft(x)(_.max(_))
  }

  //Returns the greatest common prefix of li1 and li2.
  def greatest_common_prefix[A](li1: List[A], li2: List[A]): List[A] = {
    var pre: List[A] = List()
    var li1_help = li1
    var li2_help = li2
    while (li1_help.nonEmpty && li2_help.nonEmpty && li1_help.head == li2_help.head) {
      pre = li1_help.head :: pre
      li1_help = li1_help.tail
      li2_help = li2_help.tail
    }
    pre.reverse
  }

  //Returns the greatest common prefix of a list of lists.
  def greatest_common_prefix[A](lili: List[List[A]]): List[A] = {
    if (lili.isEmpty) Nil
    else {
      var lili0 = lili
      val buffer: scala.collection.mutable.ListBuffer[A] = new scala.collection.mutable.ListBuffer
      // forall checks the first list first, so lili0.head.head is only read after that list is
      // known to be non-empty.
      while ((lili0 forall ((li) => !li.isEmpty && li.head == lili0.head.head))) {
        buffer += lili0.head.head
        lili0 = lili0.map(_.tail)
      }
      buffer.toList
    }
  }

  /*Returns the greatest common postfix of li1 and li2. Uses reverse on both lists.*/
  def greatest_common_postfix[A](li1: List[A], li2: List[A]): List[A] = {
    var post: List[A] = List()
    var li1_help = li1.reverse
    var li2_help = li2.reverse
    while (li1_help.nonEmpty && li2_help.nonEmpty && li1_help.head == li2_help.head) {
      post = li1_help.head :: post
      li1_help = li1_help.tail
      li2_help = li2_help.tail
    }
    post
  }

  //Checks if given sequence is sorted.
  @scala.annotation.tailrec
  def isSorted[A](list: List[A])(implicit order: Ordering[A]): Boolean = {
    val these = list
    // Equal neighbours are allowed, so this checks for non-decreasing order.
    if (these.isEmpty || these.tail.isEmpty) true else if (order.gt(these.head, these.tail.head)) false
    else isSorted(these.tail)
  }

  /*Stable merge for sorted lists. If two elements are considered equal by the order, the
  one from the left list is taken. This can be used to efficiently remove duplicates from a stable sort
  by setting removeEquivalent to true.*/
  def mergeSorted[A](left: List[A], right: List[A], removeEquivalent: Boolean = true)(implicit order: Ordering[A]
                                                                                     ): List[A] = {
    var left0 = left
    var right0 = right
    val buffer: scala.collection.mutable.ListBuffer[A] = new scala.collection.mutable.ListBuffer
    while(!left0.isEmpty) {
      // Right is used up, so the rest of left is shared without copying.
      if(right0.isEmpty) return buffer.prependToList(left0)
      val comparison = order.compare(left0.head, right0.head)
      if (comparison > 0) {
        buffer += right0.head
        right0 = right0.tail
      } else if (comparison < 0 || !removeEquivalent) {
        buffer += left0.head
        left0 = left0.tail
      } else {
        buffer += left0.head
        left0 = left0.tail
        right0 = right0.tail
      }
    }
    buffer.prependToList(right0)
  }

  //Find the last suffix of list that starts with elt. If elt does not occur in list, the returned suffix is the empty list. Complexity: proportional to the length of the list.
  def lastSuffixWithHead[A](list:List[A], elt:A):List[A] = {
    var res:List[A] = List()
    var li0 = list
    // The scan continues after a match so that the last occurrence wins. Example: [a,b,a,c] with a
    // gives [a,c].
    while (li0.nonEmpty) {
      if (li0.head == elt)
        res = li0
      li0 = li0.tail
    }
    res
  }
}
