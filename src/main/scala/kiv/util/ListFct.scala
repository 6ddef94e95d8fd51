/*
 * Generic list helpers: positional access with 1-based indices, association lists kept as
 * List[(key, value)] and rebuilt on every update, set-like operations, lock-step walks over two
 * lists, and graph routines for dependency ordering, connected components and strongly connected
 * components. Many functions signal "no result" by calling fail and use orl to fall back to an
 * alternative when an attempt fails, so callers depend on that failure rather than on Option. Most
 * functions recurse over head and tail. Partition2, Filter2, FilterNot2 and PartitionMap loop over
 * ListBuffers instead. The rotate functions reorder a sequent's antecedent and succedent and wrap
 * the result as a one-premise proof-tree step.
 */
package kiv.util

import kiv.expr.{Expr, Exprfuns, FormulaPattern}
import kiv.printer.Prettyprint
import kiv.proof.{Seq, Tree, TreeConstrs, Text}
import kiv.rule.{Fmaloc, Fmapos}
import kiv.util.Primitive.assoc
import scala.annotation.tailrec
import scala.collection.mutable.ListBuffer

import Basicfuns._
//Als Performance hacks: tail rec, einige imperativ

object ListFct {

  /**
   * Returns fun's result for the earliest element on which fun does not fail, trying the rest of
   * the list through orl; an empty or exhausted list ends in fail.
   */
  def findfirst[A,B](fun: A=> B, li:List[A]) : B =
    li match {
      case Nil => fail
      case x::xs => orl(fun(x), findfirst(fun,xs))
  }

  /**
   * Decrements but clamps at zero, so dec(0) is 0; negative inputs are still decremented.
   */
  def dec(no:Int) : Int =
    if(no==0) 0 else no-1

  /**
   * Indices in li are 1-based, so gets(List(2,1), List(a,b,c)) gives List(b,a); an index of 0 or
   * above obj.length throws.
   */
  def gets[A](li : List[Int], obj : List[A]) : List[A] = {
    for(x<- li) yield obj(x-1)
  }

  def triple1s[A,B,C](trili: List[(A,B,C)]) : List[A] = {
    for(x<- trili) yield x._1
  }

  def triple2s[A,B,C](trili: List[(A,B,C)]) : List[B] = {
    for(x<- trili) yield x._2
  }

  def triple3s[A,B,C](trili: List[(A,B,C)]) : List[C] = {
    for(x<- trili) yield x._3
  }

  /**
   * Folds left with adjoin, so the keys come out without repeats; their order depends on how
   * adjoin places new elements.
   */
  def nodupfsts[A,B](li: List[(A,B)]) : List[A] ={
    li.foldLeft(List[A]()){(res,x) =>
      Primitive.adjoin(x._1, res)}
  }

  def nodupsnds[A,B](li: List[(A,B)]) : List[B] ={
    li.foldLeft(List[B]()){(res,x) =>
      Primitive.adjoin(x._2, res)}
  }

  /**
   * Stops when li1 is empty, so li2, li3 and li4 must each be at least as long as li1 or head
   * throws.
   */
  def Map4[A,B,C,D,E](afun: (A, B, C, D) => E,
                      li1: List[A], li2: List[B], li3: List[C], li4: List[D]): List[E] = {
    if (li1.isEmpty) Nil
    else afun(li1.head, li2.head, li3.head, li4.head) :: Map4(afun, li1.tail, li2.tail, li3.tail, li4.tail)
  }

  /**
   * Applies afun to each suffix, not to each element: maplist(_.length, List(a,b,c)) gives
   * List(3,2,1).
   */
  def maplist[A, B](afun: List[A] => B, li: List[A]): List[B] = {
    if (li.isEmpty) Nil
    else afun(li) :: maplist(afun, li.tail)
  }

  /**
   * Passes each element's 1-based position as the first argument, e.g. fun(1,a), fun(2,b).
   */
  def mapcount[A, B](fun: (Int, A) => B, li: List[A]): List[B] = {
    val li2=List.range(1,li.length+1)
    Primitive.Map2[Int,A,B](fun,li2,li)
  }

  //maps fun over both lists, dropping the pairs for which fun fails
  def mapremove2[A, B, C](fun: (A, B) => C, li1: List[A], li2: List[B]): List[C] = {
    // Stops at the shorter list; the recursive tail is evaluated in both orl branches, so a fail
    // on one pair costs a second traversal of the rest.
    if (li1.isEmpty) Nil
    else if (li2.isEmpty) Nil
    else orl(fun(li1.head, li2.head) :: mapremove2(fun, li1.tail, li2.tail),
      mapremove2(fun, li1.tail, li2.tail))
  }

  def mapremove3[A,B,C,D](fun: (A,B,C)=>D, x: List[A], y:List[B], z:List[C]) : List[D] = {
    if (x.isEmpty) Nil
    else if(y.isEmpty) Nil
    else if(z.isEmpty) Nil
    else orl(fun(x.head,y.head,z.head) :: mapremove3(fun,x.tail,y.tail,z.tail),
       mapremove3(fun, x.tail, y.tail, z.tail))}

  /**
   * Like mapremove2, but the second argument is a running position that starts at pos and grows by
   * one per element, whether or not fun fails on it.
   */
  def mapremovech[A,B](fun : (Int,A)=>B, pos:Int, li : List[A]): List[B] = {
    if(li.isEmpty) Nil
    else orl(fun(pos,li.head) :: mapremovech(fun,pos+1,li.tail),
      mapremovech(fun,pos+1,li.tail))}

  def remove_elems[A](to_remove: List[A], remove_in: List[A]): List[A] = {
     remove_in.filterNot(to_remove.contains(_))
  }

  /**
   * Keeps the elements of li1 that contains_eq does not find in li2, followed by all of li2; an
   * empty li1 returns li2 itself.
   */
  def detunion2_eq[A <: AnyRef](li1: List[A], li2 :List[A]) : List[A] =
    if(li1.isEmpty) li2 else
      li1.filterNot(Primitive.contains_eq(li2,_)):::li2

  def detunion_reduce[A](li: List[List[A]]): List[A] =
    li.foldLeft(List[A]())((li1,li2) => Primitive.detunion(li1,li2))

  def detunion_reduce_eq[A <: AnyRef](li: List[List[A]]): List[A] =
    li.foldLeft(List[A]())((li1,li2) => Primitive.detunion_eq(li1,li2))

  /**
   * Requires a non-empty list, since l.head throws on Nil; a single element is returned without
   * calling func.
   */
  def foldl1[A](func: (A,A)=>A, l: List[A]) : A =
    l.tail.foldLeft(l.head)(func)

  /**
   * Right-nested fold: foldr1(_ - _, List(1,2,3)) is 1-(2-3) = 2. An empty list throws on l.tail.
   */
  def foldr1[A](func : (A,A) => A, l : List[A]) : A =
    if(l.tail.isEmpty) l.head else func(l.head,foldr1(func,l.tail))

  /**
   * Cuts ll into chunks of no elements, the last one holding the remainder: firsts_n(2,
   * List(a,b,c)) gives List(List(a,b), List(c)). no must be positive for a list longer than no,
   * otherwise take(0) and drop(0) recurse on the same list forever.
   */
  def firsts_n[A](no:Int, ll: List[A]):List[List[A]] =
    if(no<ll.length) ll.take(no) :: (firsts_n(no,ll.drop(no)))
    else List(ll)

  /**
   * range is a 1-based index into all_ranges; a pair (lo,hi) is half-open, so a number is kept
   * when lo <= no < hi.
   */
  def inrange(range: Int, nos: List[Int], all_ranges: List[(Int,Int)]) = {
      val the_range = all_ranges(range-1)
      nos.filterNot(no => no<the_range._1 || no>=the_range._2)
  }

  /**
   * Turns global positions into indices of li, which holds only the elements of the chosen range.
   * With ranges List((1,3),(3,6)) and range 2, nos List(3,5,7) keeps 3 and 5, offset is 2, and the
   * result is li(0) and li(2).
   */
  def getrange[A](range: Int, nos: List[Int], all_ranges: List[(Int,Int)], li:List[A]) : List[A] = {
     val ok_nos=inrange(range,nos,all_ranges)
     val offset=all_ranges(range-1)._1-1
  ok_nos.map(x => li(x-offset-1))
  }

  /**
   * Builds consecutive half-open ranges from lengths: starting at 1, List(2,3) gives
   * List((1,3),(3,6)).
   */
  def make_ranges_h(pos : Int, length_list: List[Int]) : List[(Int,Int)] = {
    if(length_list.isEmpty) Nil
    else (pos,pos+length_list.head) :: make_ranges_h(pos+length_list.head,length_list.tail)
  }

  def make_ranges(length_list : List[Int]) : List[(Int,Int)] = {
    make_ranges_h(1, length_list )
  }

  /**
   * 1-based; 0 returns the list unchanged. A position beyond the length reaches head of Nil and
   * throws.
   */
  def remove_element[A](no : Int, llist: List[A]): List[A] = {
    if (no==0) llist
    else if(no==1)llist.tail
    else llist.head :: remove_element(no-1, llist.tail)
  }

  /**
   * 1-based removal that also returns the removed element; an empty list or a position past the
   * end ends in fail.
   */
  def rempos[A](po:Int, li:List[A]) : (A,List[A]) = {
    if(li.isEmpty) fail
    else if(po==1) (li.head,li.tail)
    else {val res =rempos(po-1, li.tail)
      (res._1, li.head :: res._2)}
  }

  /**
   * A counter assoc list: bumps the first entry with key, or appends (key,1) at the end if the key
   * is absent.
   */
  def increment_entry[A](key: A, li: List[(A,Int)]): List[(A,Int)] =
    if(li.isEmpty) List((key,1))
    else if(key == li.head._1) ((key, 1+li.head._2) :: li.tail)
    else li.head :: increment_entry(key,li.tail)

  /**
   * Prepends value to the key's list, or appends a new (key, List(value)) entry at the end.
   */
  def add_to_entry[A, B](key: A, value: B, li: List[(A, List[B])]): List[(A, List[B])] = {
    if(li.isEmpty) List((key,List(value)))
    else if(key == li.head._1) ((key, value :: li.head._2) :: li.tail)
    else li.head :: add_to_entry(key, value, li.tail)
  }

  def adjoin_to_entry[A, B](key: A, value: B, li: List[(A, List[B])]): List[(A, List[B])] = {
    if (li.isEmpty) List((key,List(value)))
    else if (key == li.head._1) ((key, Primitive.adjoin(value, li.head._2)) :: li.tail)
    else li.head :: adjoin_to_entry(key, value, li.tail)
  }

  def union_to_entry[A, B](key: A, value: List[B], li: List[(A, List[B])]): List[(A, List[B])] = {
    if (li.isEmpty) List((key, value))
    else if (key == li.head._1) ((key, Primitive.detunion(value, li.head._2)) :: li.tail)
    else li.head :: union_to_entry(key, value, li.tail)
  }

  /**
   * Rotating position oldpos to the front shifts every earlier element of the same location up by
   * one. Remaining positions in that location that are below oldpos are therefore incremented.
   * Positions in other locations, and positions above oldpos, keep their value. For example,
   * rotating 3 in List(a,b,c,d) gives List(c,a,b,d), so positions 1 and 2 become 2 and 3.
   */
  def adjust_poslist(oldpos : Int, left:Fmaloc, poslist:List[Fmapos]) : List[Fmapos] = {
    if(poslist.isEmpty) Nil
    else if(left==poslist.head.theloc) {
      if(poslist.head.thepos < oldpos) Fmapos(poslist.head.theloc, 1+poslist.head.thepos)::adjust_poslist(oldpos,left,poslist.tail)
      else poslist.head::adjust_poslist(oldpos,left,poslist.tail)
    }
    else poslist.head:: adjust_poslist(oldpos,left,poslist.tail)
  }

  /**
   * Moves the 1-based element pos to the front; positions 1 or less, or past the end, leave the
   * list unchanged.
   */
  def rotate_elem[A](pos:Int, li:List[A]) : List[A] =
    if(pos<=1 || pos>li.length) li
    else li(pos-1) :: remove_element(pos,li)

  /**
   * Applies the rotations one after another, adjusting the positions still pending after each one
   * so they keep pointing at the same formulas. Left locations rotate left_list, right locations
   * rotate right_list, and any other location is skipped.
   */
  @tailrec
  def rotate_fmaposlist[A,B](pos_list: List[Fmapos], left_list:List[A], right_list: List[B]) : (List[A], List[B]) = {
    if(pos_list.isEmpty) (left_list, right_list)
    else {
      val the_loc = pos_list.head.theloc
      val the_pos = pos_list.head.thepos
      if(!the_loc.leftlocp() && !the_loc.rightlocp()) rotate_fmaposlist(pos_list.tail, left_list, right_list)
      else {
        val new_poslist=adjust_poslist(the_pos,the_loc,pos_list.tail)
        if( the_loc.leftlocp()) rotate_fmaposlist(new_poslist,rotate_elem(the_pos,left_list), right_list)
        else rotate_fmaposlist(new_poslist, left_list, rotate_elem(the_pos,right_list))}}
  }

  /**
   * Rotates the antecedent and succedent of seq and returns a tree whose single premise is the
   * rotated sequent, labelled "Rotate rule".
   */
  def rotate_rule(fmaposses: List[Fmapos], seq:Seq) : Tree = {
    val ant_suc = rotate_fmaposlist(fmaposses,seq.ant,seq.suc)
    val new_seq = TreeConstrs.mkseq(ant_suc._1,ant_suc._2)
    TreeConstrs.mkvtree(seq,List(new_seq),Text("Rotate rule"))
  }

  //enumerates the ones for which test_pred is true
  def enumerate_if_h[A](test_pred: (A => Boolean), li:List[A], no:Int) : List[(A,Int)] = {
    // no counts every element, matching or not, so the pairs carry the element's 1-based position
    // in the whole list.
    if(li.isEmpty) Nil
    else if(test_pred(li.head)) (li.head,no) ::enumerate_if_h(test_pred,li.tail,1+no)
    else enumerate_if_h(test_pred,li.tail,1+no)
  }

  def enumerate_if[A](test_pred: (A => Boolean), li: List[A] ) : List[(A,Int)] =
    enumerate_if_h(test_pred,li,1)

  //inserts elem in sorted list using testpred
  def insert_ina_list[A](testpred: (A,A) => Boolean,elem : A, ll:List[A]) : List[(A)] = {
    // Inserts elem before the first element for which testpred(elem, that element) holds, or at
    // the end; it keeps the list sorted only if ll is already sorted by the same predicate.
    if(ll.isEmpty) List(elem)
    else if(testpred(elem, ll.head)) elem::ll else ll.head::insert_ina_list(testpred,elem,ll.tail)
  }

  def sort_strings(li:List[String]) : List[String] = li.sortWith((x4, x5) => x4 < x5)
  /**
   * Sorts by the Int component in descending order, largest count first.
   */
  def sort_intpairs[A](li: List[(A,Int)]) : List[(A,Int)] = li.sortWith((x6, x7) => (x6._2> x7._2))
  def sort_stringpairs[A](li: List[(String,A)]) : List[(String,A)] =
  li.sortWith((x8, x9) => x8._1 < x9._1)
  def sort_smessages(smss : List[Structuredmessage]) : List[Structuredmessage] =
    // Orders first by smstype, then by smsmainmessage within the same type.
    smss.sortWith((x,y) => x.smstype<y.smstype || (x.smstype==y.smstype && x.smsmainmessage<y.smsmainmessage))

  /**
   * Counts matching pairs while stepping both lists together; li2 must be at least as long as li1
   * or head throws.
   */
  def count_if2[A,B](a_test: (A, B) => Boolean, li1: List[A], li2:List[B]): Int = {
    if (li1.isEmpty) 0
    else if (a_test(li1.head,li2.head)) 1 + count_if2(a_test, li1.tail,li2.tail) else count_if2(a_test, li1.tail,li2.tail)
  }

  /**
   * An empty pre is a prefix of every list, including the empty one.
   */
  @tailrec
  def is_prefix[A] (pre : List[A], li : List[A]) : Boolean = {
    if(pre.isEmpty) true
    else if(li.isEmpty) false
    else if(pre.head !=li.head) false
    else is_prefix(pre.tail, li.tail)
  }

  /**
   * Strict prefix: equal lists give false, because the empty remainder of pre then needs a
   * non-empty li.
   */
  @tailrec
  def is_true_prefix[A](pre : List[A], li:List[A]) : Boolean = {
    if(pre.isEmpty) li.nonEmpty
    else if(li.isEmpty) false
    else if(pre.head != li.head) false
    else is_true_prefix(pre.tail,li.tail)
  }

  /**
   * Returns l with pre cut off its front, and fails if pre is not a prefix of l.
   */
  @tailrec
  def without_prefix[A](l:List[A], pre:List[A]) :List[A] = {
    if (pre.isEmpty) l
    else if(l.isEmpty) fail
    else if(l.head != pre.head) fail
    else without_prefix(l.tail,pre.tail)
  }

  /**
   * Replaces only the first entry with key and keeps its position; a missing key is appended at
   * the end.
   */
  def set_assoc[A, B](key:A, value:B, alist:List[(A,B)]) : List[(A,B)] = {
    if(alist.isEmpty) List((key,value))
    else if(key==alist.head._1) (key,value)::alist.tail
    else alist.head::set_assoc(key,value, alist.tail)
  }

  /**
   * Combines the old and new value with func at the key's first entry. If func fails, orl falls
   * back to dropping that entry altogether.
   */
  def set_assoc_f[A,B](key: A, new_value:B, alist: List[(A,B)], func : (B,B)=>B) : List[(A,B)] = {
    if(alist.isEmpty) List((key,new_value))
    else if(key==alist.head._1) orl((key,func(alist.head._2,new_value))::alist.tail,alist.tail)
    else alist.head::set_assoc_f(key,new_value, alist.tail,func)
  }

  /**
   * Removes every entry with the key, not just the first; an absent key leaves the list unchanged.
   */
  def del_assoc[A,B](key:A, alist: List[(A,B)]) : List[(A,B)] = {
    if(alist.isEmpty) alist
    else if(key!=alist.head._1)alist.head::del_assoc(key,alist.tail)
    else del_assoc(key,alist.tail)
  }

  def assocsnd[A, B](comp: A, tupel_list: List[(A, B)]): B = assoc(comp, tupel_list)._2

  def assocsnds[A,B](key:A, alist: List[(A,B)]) : List[B] = {
      alist.flatMap(x => if(x._1 == key) List(x._2) else Nil)
  }

  //returns those list elements occuring more than one time. Every occurences is reported only once
  def get_dups_once[A](li : List[A]) : List[A]  = {
    // For List(a,b,a,c,b,a), a and b each appear once in the result, because adjoin is used on the
    // way back up.
    if (li.isEmpty) li
    else if (li.tail.contains(li.head)) Primitive.adjoin(li.head, get_dups_once(li.tail))
    else get_dups_once(li.tail)
  }

  /**
   * Drops an element when some later element matches it, so the last of each group of matches
   * survives and keeps its place.
   */
  def remove_duplicates_if[A](test_pred: (A,A) => Boolean, li: List[A]) : List[A] = {
    if(li.isEmpty) Nil
    else if(li.tail.exists(x => test_pred(li.head,x))) remove_duplicates_if(test_pred,li.tail)
    else li.head::remove_duplicates_if(test_pred,li.tail)
  }

  //removes duplicates, takes eqp into account
  def remove_duplicates_eq(llist: List[Expr]):List[Expr] = {
    // Keeps only the last occurrence. An equation is also dropped when its rotatedEq form appears
    // later, and a negated equation is dropped when the negation of the inner equation's rotatedEq
    // form appears later.
    if(llist.isEmpty) Nil
    else if(llist.tail.contains(llist.head)) remove_duplicates_eq(llist.tail)
    else if(llist.head.eqp()){
      if(llist.tail.contains(llist.head.rotatedEq)) remove_duplicates_eq(llist.tail)
      else llist.head::remove_duplicates_eq(llist.tail)
    }
    else if(!llist.head.negp() || !llist.head.fma.eqp()) llist.head :: remove_duplicates_eq(llist.tail)
    else if(llist.tail.contains(Exprfuns.mkneg(llist.head.fma.rotatedEq))) remove_duplicates_eq(llist.tail)
    else llist.head::remove_duplicates_eq(llist.tail)
  }

  /**
   * Walks both lists in lock step and stops at the shorter one, so surplus elements of the longer
   * list appear in neither result. The pairs on which tst holds go to the first pair of lists and
   * the rest to the second, with order preserved.
   */
  def Partition2[A, B](tst: (A, B) => Boolean, li1: List[A], li2: List[B])
  : ((List[A], List[B]), (List[A], List[B])) = {
    // sometimes speed is relevant here: mutability enables tail call optimization
    // cleaner would be partition of zip, but the nested data structure with library partiton is not good
    val res1 = new ListBuffer[A]
    val res2 = new ListBuffer[B]
    val res3 = new ListBuffer[A]
    val res4 = new ListBuffer[B]
    var li1rest = li1
    var li2rest = li2
    while (li1rest.nonEmpty && li2rest.nonEmpty) {
      val a1 = li1rest.head
      val a2 = li2rest.head
      if (tst(a1, a2)) {
        res1 += a1
        res2 += a2
      }
      else {
        res3 += a1
        res4 += a2
      }
      li1rest = li1rest.tail
      li2rest = li2rest.tail
    }
    ((res1.toList, res2.toList), (res3.toList, res4.toList))
  }

  /**
   * Keeps the pairs on which a_fun holds, with both lists stepped together and cut off at the
   * shorter one.
   */
  def Filter2[A, B](a_fun: (A, B) => Boolean, li1: List[A], li2: List[B]): (List[A], List[B]) = {
    val res1 = new ListBuffer[A]
    val res2 = new ListBuffer[B]
    var li1rest = li1
    var li2rest = li2
    while (li1rest.nonEmpty && li2rest.nonEmpty) {
      val a1 = li1rest.head
      val a2 = li2rest.head
      if (a_fun(a1,a2)) {
        res1 += a1
        res2 += a2
      }
      li1rest = li1rest.tail
      li2rest = li2rest.tail
    }
    (res1.toList, res2.toList)
  }

  /**
   * Mirror of Filter2: keeps the pairs on which a_fun is false.
   */
  def FilterNot2[A,B](a_fun: (A, B) => Boolean, li1: List[A], li2: List[B]): (List[A], List[B]) = {
    val res1 = new ListBuffer[A]
    val res2 = new ListBuffer[B]
    var li1rest = li1
    var li2rest = li2
    while (li1rest.nonEmpty && li2rest.nonEmpty) {
      val a1 = li1rest.head
      val a2 = li2rest.head
      if (!a_fun(a1,a2)) {
        res1 += a1
        res2 += a2
      }
      li1rest = li1rest.tail
      li2rest = li2rest.tail
    }
    (res1.toList, res2.toList)
  }

  /**
   * nos are 1-based positions; pairing li with 1..length lets FilterNot2 drop the listed
   * positions, and positions out of range have no effect.
   */
  def remove_elements[A](nos : List[Int], li: List[A]) : List[A] =
    FilterNot2((duli_elem_ignoreit:A,pos:Int) => nos.contains(pos), li, List.range(1,li.length+1))._1

  def remove_equal_once_fail[A](comp: A, ll : List[A]) : List[A] = {
    if(ll.isEmpty ) fail
    else if(comp==ll.head) ll.tail
    else ll.head::remove_equal_once_fail(comp,ll.tail)
  }

  //do li1 and li2 contain the same elements with the same multiplicities (in any order)?
  def order_equal[A] (li1 : List[A], li2 : List[A]) :Boolean = {
    // Multiset equality: each head of li1 removes one equal element from li2.
    // remove_equal_once_fail fails when no equal element is left, and orl turns that failure into
    // false. For example, List(a,a,b) against List(b,a,a) is true, but against List(a,b,b) it is
    // false.
    if(li1.isEmpty) li2.isEmpty
      else orl(order_equal(li1.tail,remove_equal_once_fail(li1.head,li2)), false)
  }

  /**
   * 1-based insertion: 1 prepends, length+1 appends, and 0 returns the list unchanged.
   */
  def insert_element[A](pos:Int, vali: A, ll: List[A]) : List[A] = {
    if(pos==0) ll else if(pos==1) vali::ll
    else ll.head::insert_element(pos-1,vali,ll.tail)
  }

  /**
   * Interleaves list1 and list2 starting with list1 and stops when list2 runs out, so list1 must
   * be at least as long as list2.
   */
  def special_merge[A](list1 : List[A], list2: List[A]) :List[A] = {
    if(list2.isEmpty) Nil
    else list1.head :: list2.head:: special_merge(list1.tail,list2.tail)
  }

  /**
   * Inverse of special_merge: the elements at odd positions go to li1 and those at even positions
   * to li2. ll must have even length, otherwise ll.tail.head throws.
   */
  @tailrec
  def special_unmerge_h[A](ll : List[A], li1: List[A], li2: List[A]) : (List[A], List[A]) = {
    if(ll.isEmpty) (li1,li2)
    else special_unmerge_h(ll.tail.tail, li1:::List(ll.head), li2:::List(ll.tail.head))
  }

  @tailrec
  def divide_list_h[A](no: Int, ll: List[A], res:List[A]) : (List[A],List[A]) = {
    if(no==0) (res,ll)
    else if(ll.isEmpty) (res,ll)
    else divide_list_h(no-1,ll.tail,res:::List(ll.head))
  }

  /**
   * Splits ll into its first no elements and the rest; no must lie between 0 and the length,
   * otherwise a Usererror carrying the stack trace is thrown.
   */
  def divide_list[A](no: Int, ll: List[A]) : (List[A],List[A]) = {
    if(no<0 || no>ll.length) throw Usererror(Prettyprint.lformat("divide-list: Illegal index ~A for list of length ~A.~%~A",
      no, ll.length, StringFct.printstacktrace))
    else divide_list_h(no,ll,Nil)
  }

  /**
   * Chunks li into pieces of no elements; no must be positive for a non-empty list, because
   * take(0) and drop(0) would repeat the same call forever.
   */
  def divide_list_at[A](no : Int, li: List[A]): List[List[A]] =
    if(no>=li.length) List(li)
    else
      li.take(no) :: divide_list_at(no, li.drop(no))

  /**
   * Returns the elements only in xs, the elements in both lists, and what remains of ys after
   * removing the common ones. The ys element is removed as soon as it matches, so a repeated x is
   * common only as often as ys supplies it.
   */
  def divide_listsandcommons[A](xs: List[A], ys: List[A]): (List[A], List[A], List[A]) =
    if (xs.isEmpty) (Nil, Nil, ys)
    else if (ys.isEmpty) (xs, Nil, Nil)
    else {
      val x = xs.head
      val commonp = ys.contains(x)

      val res = divide_listsandcommons(xs.tail, if(commonp) Primitive.remove(x, ys) else ys)
      if (commonp) (res._1, x :: res._2, res._3)
      else (x :: res._1, res._2, res._3)
    }

  /**
   * 1-based positions of all elements equal to comp, in list order.
   */
  def positions[A](comp : A, ll : List[A]) : List[Int] = Primitive.position_test_max_h[A](ll,1,ll.length, _ == comp, false)

  def positions_test[A](testpred: A => Boolean, ll : List[A]) : List[Int] =
    Primitive.position_test_max_h(ll, 1, ll.length, testpred, false)

  def positions_if[A](elem1:(A=> Boolean), li:List[A]) : List[Int] = positions_test(elem1,li)

  def replace_equal_once[A](old : A, newvar : A,  ll : List[A])  : List[A] = {
    if(ll.isEmpty) Nil
    else if(old==ll.head) newvar::ll.tail
    else ll.head::replace_equal_once(old,newvar,ll.tail)
  }

  def subst_element_list[A](pos:Int, valli: List[A], ll : List[A]): List[A] = {
    if(pos==0) ll
    else if(pos==1) valli:::ll.tail
    else ll.head::subst_element_list(pos-1,valli,ll.tail)
  }

  def mk_list[A](len : Int, init : A) : List[A] = {
    if(len==0)Nil else init :: mk_list(len-1,init)
  }

  /**
   * Intersection of all lists via detintersection; an empty outer list yields Nil rather than a
   * universal set.
   */
  def mk_cut[A](lilist : List[List[A]]) : List[A] = {
    if(lilist.isEmpty) Nil
    else if(lilist.tail.isEmpty) lilist.head
    else Primitive.detintersection(lilist.head, mk_cut(lilist.tail))
  }

  //same as member, difference intersection etc, except that it takes care of eq- and negeq-predicates on toplevel
  def member_eq(phi : Expr, li : List[Expr]) : Boolean = {
    import FormulaPattern.Neg
    // Membership up to symmetry of equations: phi also counts as present if its rotatedEq form is
    // present, or, for a negated equation, if the Neg of the inner rotatedEq is present.
    li.contains(phi) || (phi.eqp() && li.contains(phi.rotatedEq)) || (phi.negp() && phi.fma.eqp() && li.contains(Neg(phi.fma.rotatedEq)))
  }

  def intersection_eq(li1:List[Expr], li2: List[Expr]) : List[Expr] = {
    if(li1.isEmpty) Nil
    else if(member_eq(li1.head,li2)) li1.head::intersection_eq(li1.tail,li2)
    else intersection_eq(li1.tail,li2)
  }

  def difference_eq(li1:List[Expr], li2: List[Expr]): List[Expr] = {
    if(li1.isEmpty) Nil
    else if(!member_eq(li1.head,li2)) li1.head::difference_eq(li1.tail,li2)
    else difference_eq(li1.tail,li2)
  }

  @tailrec
  def subset_eq(li1:List[Expr], li2:List[Expr]) : Boolean = {
    if(li1.isEmpty) true else if(!member_eq(li1.head,li2)) false else subset_eq(li1.tail,li2)
  }

  /**
   * Like mk_cut but with equation-aware membership; each head list is first stripped of duplicates
   * under the same rules.
   */
  def mk_cut_eq( lilist: List[List[Expr]]) : List[Expr] = {
    if(lilist.isEmpty) Nil
    else if(lilist.tail.isEmpty) lilist.head
    else intersection_eq(remove_duplicates_eq(lilist.head),mk_cut_eq(lilist.tail))
  }

  /**
   * Elements that mapFn turns into Some contribute their mapped value to the first list, and the
   * rest keep their original value in the second list; both preserve order.
   */
  def PartitionMap[A,B](mapFn: A => Option[B], li: List[A]):(List[B],List[A]) = {
    val res1 = new ListBuffer[B]
    val res2 = new ListBuffer[A]
    var lirest = li
    while (lirest.nonEmpty) {
      val a = lirest.head
      mapFn(a) match {
        case None => res2 += a
        case Some(b) => res1 += b
      }
      lirest = lirest.tail
    }
    (res1.toList, res2.toList)
  }

  import scala.reflect.ClassTag

  /**
   * The ClassTag of X lets the pattern x: X test the runtime class despite erasure; appending with
   * :+ makes this quadratic in the list length.
   */
  def partitionByType[X <: Y : ClassTag, Y : ClassTag](xs: List[Y]): (List[X], List[Y]) = {
    xs.foldLeft((List.empty[X], List.empty[Y])) {
      // Matching elements go to the first list, and all others stay in the second as Y.
      case ((xs, ys), x: X) => (xs :+ x, ys)
      case ((xs, ys), o) => (xs, ys :+ o)
    }
  }

  /**
   * try1, try2 and try3 return fun's result on the first list element for which it does not fail,
   * passing the extra arguments unchanged. They fail when every element fails.
   */
  def try1[A,B,C](fun: (A,B)=>C, li : List[A],arg1:B): C ={
    if(li.isEmpty) fail
    else orl(fun(li.head,arg1),try1(fun,li.tail,arg1))
  }
  def try2[A,B,C,D](fun: (A,B,C)=>D,  li : List[A],arg1:B, arg2: C): D ={
    if(li.isEmpty) fail
    else orl(fun(li.head,arg1,arg2),try2(fun,li.tail,arg1,arg2))
  }
  def try3[A,B,C,D,E](fun:(A,B,C,D)=>E, li : List[A],arg1:B, arg2:C, arg3:D): E={
    if(li.isEmpty) fail
    else orl(fun(li.head,arg1,arg2,arg3),try3(fun,li.tail,arg1,arg2,arg3))
  }

  /**
   * Besides the first non-failing result, returns only the elements after that element; earlier
   * failing elements are not returned. For example, if fun fails on a but not on b in List(a,b,c),
   * the result is (fun(b), List(c)).
   */
  def try_rest[A, B](fun: A=>B, li:List[A]) : (B, List[A]) = {
    if(li.isEmpty) fail
    else orl((fun(li.head),li.tail),try_rest(fun,li.tail))
  }

  /**
   * Replaces the first element that merge_fun can combine with elem, trying them in order; if
   * merge_fun fails on every element, elem is appended at the end.
   */
  def insert_merge[A](elem: A, merge_fun: (A,A)=> A, li: List[A]): List[A]= {
    if(li.isEmpty) List(elem)
    else orl(merge_fun(elem,li.head)::li.tail, li.head::insert_merge(elem,merge_fun,li.tail))
  }

  /**
   * Inserts the elements of li1 into li2 from the last one to the first, each through
   * insert_merge.
   */
  def merge[A](merge_fun: (A,A)=>A, li1: List[A],li2: List[A]) : List[A] = {
    if(li1.isEmpty) li2 else insert_merge(li1.head,merge_fun,merge(merge_fun,li1.tail,li2))
  }

  def add_entry[A](key : A, value : Int, li: List[(A,Int)]) : List[(A,Int)] ={
    if(li.isEmpty) List((key,value))
    else if(key==li.head._1) ((key,value+li.head._2)::li.tail)
    else li.head::add_entry(key,value,li.tail)
  }

  /**
   * Adds x's counts into y with add_entry, so shared keys are summed and new keys are appended.
   */
  @tailrec
  def merge_entries[A](x : List[(A, Int)], y: List[(A, Int)]) : List[(A, Int)] = {
    if(x.isEmpty) y
    else merge_entries(x.tail,add_entry(x.head._1,x.head._2,y))
  }

  @tailrec
  def union_assoclists[A, B](x: List[(A, List[B])], y: List[(A, List[B])]): List[(A, List[B])] = {
    if (x.isEmpty) y
    else union_assoclists(x.tail, union_to_entry(x.head._1, x.head._2, y))
  }

  /**
   * Groups values by key: List((k,1),(j,2),(k,3)) gives one k entry whose list is the detunion of
   * List(1) and List(3), plus an entry for j.
   */
  def join_duplicates_assoclist[A, B](li: List[(A, B)]): List[(A, List[B])] = {
    union_assoclists(li.map(x => (x._1, List(x._2))), Nil)
  }

  def divide_assoclist_values[A, B](li: List[(A, List[B])]): List[(A, B)] = {
    Primitive.FlatMap[(A, List[B]), (A, B)]((x: (A, List[B])) => x._2.map((x._1, _)), li)
  }

  /**
   * Inverts a key-to-values list. For List((a,List(x,y)),(b,List(x))), x maps to a list holding
   * both a and b, and y maps to List(a).
   */
  def resort_pairs[A,B](x: List[(A, List[B])]): List[(B, List[A])] = {
    if (x.isEmpty) Nil
    else union_assoclists( for(y <- x.head._2) yield (y, List(x.head._1)), resort_pairs(x.tail))
  }

  /**
   * Splits into the elements satisfying fun and the rest, preserving the original order in both.
   */
  def split_on_predicate[A](fun: A => Boolean, li:List[A]) : (List[A],List[A]) = {
    if(li.isEmpty) (Nil,Nil)
    else {
      val res = split_on_predicate(fun,li.tail)
      val elem=li.head
      if(fun(elem)) (elem::res._1, res._2) else (res._1,elem::res._2)
    }
  }

  /**
   * All combinations picking one element from each inner list: List(List(1,2),List(3)) gives
   * List(List(1,3),List(2,3)). An empty outer list yields List(Nil), and any empty inner list
   * yields Nil.
   */
  def crossproduct[A](lili: List[List[A]]): List[List[A]] =
    if (lili.isEmpty) List(Nil)
    else {
      val cp = crossproduct(lili.tail) //computed once, reused for every element of lili.head
      Primitive.FlatMap[List[A], List[A]]((li: List[A]) => for (x <- lili.head) yield (x::li), cp)
    }

  /**
   * n cycles through 1..r, so elements are dealt round-robin into the rows; set stores the
   * extended row back at index n.
   */
  @tailrec
  def get_rows_h[A] (n:Int, r:Int, li: List[A], res: List[List[A]]) : List[List[A]] = {
    if(li.isEmpty) res
    else get_rows_h(if(n==r) 1 else n+1,r,li.tail,set(n,res(n-1):+li.head,res))
  }

  /**
   * r is the row count, n/cs rounded up, and cs must be non-zero. With 5 elements and cs=2, r is 3
   * and the rows are List(e1,e4), List(e2,e5), List(e3). An empty list gives Nil.
   */
  def get_rows[A](cs:Int, li: List[A]): List[List[A]] = {
    val n=li.length
    val fr=n/cs
    val rr=n-fr*cs
    val r= if(0==rr) fr else fr+1
    get_rows_h(1,r,li,mk_list(r,Nil))
  }

  /**
   * Pairs each element with p extended by the element's 1-based position.
   */
  def add_counts[A](li : List[A], p:List[Int]) : List[(A,List[Int])] = {
    val l = li.length
    val nos = List.range(1,l+1)
    Primitive.Map2[A,Int,(A,List[Int])]((l:A,n:Int) => (l,p:+n), li,nos)

  }

  /**
   * befli collects the skipped elements in reverse, and reversing it when a match is found
   * restores the original order around the removed element; no match ends in fail.
   */
  @tailrec
  def find_and_remove_h[A](fun: (A => Boolean), befli: List[A], afli: List[A]) : (A, List[A]) = {
    if(afli.isEmpty) fail
    else if(fun(afli.head)) (afli.head,befli.reverse:::afli.tail)
    else find_and_remove_h(fun,afli.head::befli,afli.tail)
  }

  def find_and_remove[A](fun : A=>Boolean, li: List[A]) : (A,List[A]) =
    find_and_remove_h(fun,Nil,li)

  //returns us such that usesper of elements of us=resli or in us, assoclist is of usedper-list
  @tailrec
  def transusersof[A] (resli:List[A], alist:List[(A,List[A])]) : List[A] = {
    // Each round moves the entries whose used list meets resli into the result and keeps only the
    // rest for the next round. The list shrinks every round until no entry is added, which makes
    // the recursion end.
    val (res1,res2) = PartitionMap((x:(A,List[A])) => if(Primitive.disjoint(x._2,resli)) None else Some(x._1),alist)
    if(res1.isEmpty)resli else transusersof(Primitive.detunion(resli,res1),res2)
  }

  /**
   * Adds the used lists of all entries whose key is already reached and stops once a round leaves
   * the set unchanged; consumed entries are not looked at again.
   */
  @tailrec
  def transuses[A](resli:List[A], alist:List[(A,List[A])]) : List[A] = {
    val (res1,res2) = PartitionMap((x:(A,List[A])) =>if(resli.contains(x._1)) Some(x._2) else None,alist)
    val new1 = Primitive.mk_union(resli::res1)
    if(Primitive.set_equal(resli,new1)) resli else transuses(new1,res2)
  }

  /**
   * Repeatedly takes the first entry whose whole dependency list is already done and prepends its
   * key. In the result each key therefore appears before the keys it depends on. If no entry
   * qualifies, because of a cycle or a dependency that is never a key, find_and_remove fails.
   */
  @tailrec
  def dependinglisth[A](todos: List[(A,List[A])], done: List[A]): List[A] = {
    if(todos.isEmpty) done
    else
    {val res = find_and_remove((x:(A,List[A]))=>Primitive.subsetp(x._2,done),todos)
      dependinglisth(res._2,res._1._1::done)}
  }
  def dependinglist[A](alist: List[(A,List[A])]) : List[A] = dependinglisth(alist,Nil)

  /**
   * Keeps only the entries that transitively use onli, trims their dependency lists to that same
   * set, and then orders them with dependinglist; entries outside the set are dropped through
   * fail.
   */
  def dependinglist_on[A](onli: List[A], alist: List[(A,List[A])]) : List[A]= {
    val us=transusersof(onli,alist)
    dependinglist( Primitive.mapremove((x:(A,List[A])) =>
      if(us.contains(x._1)) (x._1, Primitive.detintersection(x._2,us)) else fail
      ,alist))
  }
  //test_fun(x,y) is true if x and y should be in the same bag. test_fun(x,y) only called if x,y is subsequent
  def bagify[A](test_fun: (A, A) => Boolean, li: List[A]): List[List[A]] = {
    // Groups consecutive elements into runs, comparing each element only with its predecessor. For
    // example, with the test y == x+1, List(1,2,4,5) gives List(List(1,2), List(4,5)).
    if (li.isEmpty) Nil
    else if (li.tail.isEmpty) List(List(li.head))
    else li.tail.foldLeft((List(List(li.head)), li.head))((res, entry) =>
    if (test_fun(res._2, entry)) (((res._1.head :+entry) :: res._1.tail), entry)
    else (List(entry)::res._1, entry))._1.reverse
  }

  /**
   * Groups by key with add_to_entry, so keys keep the order of their first appearance and each
   * key's values come out in reverse input order.
   */
  @tailrec
  def bagify_assoclist_h[A, B](ps: List[(A, B)], res: List[(A, List[B])]) : List[(A, List[B])] = {
    if(ps.isEmpty)  res
    else bagify_assoclist_h(ps.tail,add_to_entry(ps.head._1,ps.head._2,res))
  }

  def bagify_assoclist[A,B](ps : List[(A,B)]) : List[(A,List[B])] = bagify_assoclist_h(ps,Nil)

  //depp (a,d) tests if a depends on d. unite(a,d) returns union of a and d
  @tailrec
  def compute_connected_components_h[A, B](node: A, todos: List[B], done: List[B], depp: ((A, B) => Boolean),
                                   unite: (A, B) => A): (A, List[B]) = {
    if (todos.isEmpty) (node, done)
    else if (depp(node, todos.head)) compute_connected_components_h(unite(node, todos.head), done ::: todos.tail, Nil, depp, unite)
    else compute_connected_components_h(node, todos.tail, todos.head :: done, depp, unite)
  }

  /**
   * Each round merges the first remaining item with everything it transitively depends on and
   * prepends the merged item to done.
   */
  @tailrec
  def compute_connected_components[A](todos: List[A], done: List[A], depp: ((A, A) => Boolean),
                              unite: (A, A) => A): List[A] = {
    if (todos.isEmpty) done
    else {
      val res = compute_connected_components_h(todos.head, todos.tail, Nil, depp, unite)
      compute_connected_components(res._2, res._1 :: done, depp, unite)
    }
  }

  def depthfirst_sccs[A](gra0 : List[(A, List[A])]) : List[List[A]] = {
    var gra = gra0.toMap
    var todos = Primitive.fsts(gra0)
    var done = List[A]()
    var sccs = List[List[A]]()
    var stack = List[A]()
    var dfnums = List[Int]()
    var lowlinks = List[Int]()

    // count is the number of nodes visited so far and serves as v's depth-first number and its
    // initial lowlink.
    def searchc(v: A): Unit = {
      val count = done.length
      done ::= v
      stack ::= v
      dfnums ::= count
      lowlinks ::= count
      for (w <- gra(v)) visit(v,w)
      // Indices are looked up again after the loop, because visiting successors prepends entries
      // and shifts v's index.
      val vpos = done.indexOf(v)
      if (dfnums(vpos) == lowlinks(vpos)) {
        // When v's lowlink still equals its number, v is a root; the stack above and including v
        // is popped as one component.
        val stpos = stack.indexOf(v)+1
        val (newscc,reststack) = stack.splitAt(stpos)
        sccs ::= newscc
        stack = reststack
      }
    }

    // An unvisited w is searched first, and its lowlink then lowers v's; a w still on the stack
    // lowers v's lowlink directly. Nodes already assigned to a component are ignored.
    def visit(v: A, w: A): Unit = {
      if (todos.contains(w)) {
        todos = Primitive.remove_equal_once(w, todos)
        searchc(w)
        val vpos = done.indexOf(v)
        val wpos = done.indexOf(w)
        lowlinks = lowlinks.updated(vpos, lowlinks(vpos).min(lowlinks(wpos)))
      } else if (stack.contains(w)) {
        val vpos = done.indexOf(v)
        val wpos = done.indexOf(w)
        lowlinks = lowlinks.updated(vpos, lowlinks(vpos).min(lowlinks(wpos)))
      }
    }

    // Each node not reached by an earlier search starts a new search, so disconnected parts of the
    // graph are covered.
    while (todos.nonEmpty) {
      val v = todos.head
      todos = todos.tail
      searchc(v)
    }

    // Components are prepended as they are completed, so the last completed component comes first.
    sccs
  }

}
