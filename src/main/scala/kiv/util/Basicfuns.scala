/*
 * Collects general helpers: a structural difference finder for debugging, checked conversion of
 * expressions to variables, error wrapping and rethrowing, dialog wrappers, backtracking with orl,
 * and 1-based list access. Many dialog helpers show a message and then call fail, which throws
 * Failure. The orl overloads catch exactly that Failure and try the next alternative, so a helper
 * that fails can serve as one branch of an orl. Other exceptions pass through orl untouched.
 */
package kiv.util

import kiv.printer.Prettyprint._
import kiv.gui.DialogFct
import kiv.expr.{Xov, Expr}


object Basicfuns {

  /**
   * Returns the path from o1 and o2 down to the first point where they differ, one (step, sub1,
   * sub2) entry per level, and ends with a "???" entry at the leaf. For example, List(1,2) against
   * List(1,3) gives ("(1)", lists) followed by ("???", 2, 3). Two Options that are not both Some
   * give an empty list.
   */
  def firstdiff(o1 : Any, o2 : Any) : List[(String, Any, Any)] =
  (o1, o2) match {
    case (Some(so1), Some(so2)) => ("get", o1, o2) :: firstdiff(so1, so2)
    case (_ : Option[_], _ : Option[_]) => List()
    case (li1 : List[_], li2 : List[_]) =>
      if (li1.length != li2.length) List(("length", o1, o2))
      else {
        val pos = li1.zip(li2).indexWhere({case (a,b) => a != b})
        // No element differs, yet the caller reached this point, so the path ends with "???" here.
        if (pos == -1) List(("???", o1, o2))
        else ("("+pos+")", o1, o2) :: firstdiff(li1(pos), li2(pos))
      }
    case (kt1 : KivType, kt2 : KivType) =>
       if (kt1.simpleClassName != kt2.simpleClassName) List(("???", o1, o2))
       else {
         val li1 = kt1.factors
         val li2 = kt2.factors
         val pos = li1.zip(li2).indexWhere({case (a,b) => a != b})
         if (pos == -1) List(("???", o1, o2))
         else {
           // The name comes from the declared field at the same index as the differing factor, or
           // is "unknown" if there are fewer declared fields than that.
           val fieldnames = kt1.getClass.getDeclaredFields.toList.map(_.getName)
           val name = if (pos < fieldnames.length) fieldnames(pos) else "unknown"
           (name, o1, o2) :: firstdiff(li1(pos), li2(pos))
         }
       }
    case _ => List(("???", o1, o2))
  }

  def el2xl (el : List[Expr]) : List[Xov] =
  // Every element must satisfy xovp, and then the same list is returned as a List[Xov]. An empty
  // list passes. Otherwise a Typeerror lists all the expressions.
  if (el.forall(_.xovp)) el.asInstanceOf[List[Xov]] else throw Typeerror(List(lformat("Nonvariables in ~A", el), "Type error in el2xl"))

  /**
   * A KIVError is returned as it is; any other Throwable becomes a Javaerror holding only its
   * toString.
   */
  def throwable2KIVerror(x:Throwable):KIVError = x match {
    case e : KIVError => e
    case e : Throwable => Javaerror(List(e.toString))
  }

  //Rethrow an exception x, treating it as a usererror and adding another item to the error list.
  def kivrethrow(str : String, x : Throwable) : Nothing = x match {
    case e : KIVError => throw Usererror (str :: e.errorstringlist)
    case e : Throwable => throw Usererror (List(str, e.toString))
  }

  /**
   * Unlike kivrethrow, str is merged into the last message through the "~A~%~A" format instead of
   * being prepended. For example, errors List("a","b") become List("a", "b" formatted with str).
   * An empty list becomes List(str).
   */
  def kivrethrow2(str : String, x : KIVError) : Nothing = {
    val errs = x.errorstringlist
    val newvar = if (errs.isEmpty) List(str)
    else errs.init:::List(lformat("~A~%~A", errs.last, str))
    throw Usererror (newvar)
  }

  def print_confirm(str : String) : Boolean = DialogFct.confirm(str)

  def print_confirm_or_cancel(str : String) : Boolean = DialogFct.confirm_or_cancel(str)

  /**
   * Throws Failure only when the user does not confirm.
   */
  def print_confirm_fail(str : String) : Unit = if (!print_confirm(str))  fail

  def print_error(str : String) : Unit =
    DialogFct.warn(str)

   def print_error_fail(str : String) : Unit = { print_error(str); fail }
   // Same as print_error_fail, but typed Nothing, so it can stand where any value is expected.
   def print_error_anyfail(str : String) : Nothing = { print_error(str); fail }

   def show_info(msg:String): Unit = {
       DialogFct.display("Display", msg)
   }

  def show_titled_info(title:String, msg:String): Unit = {
       DialogFct.display(title, msg)
   }

   def show_info_anyfail(msg:String):Nothing = { DialogFct.display("Display", msg) ; fail }

   def show_info_fail(msg:String):Unit = { DialogFct.display("Display", msg) ; fail }

  def show_titled_info_fail[A](title:String, msg:A):Nothing ={
      DialogFct.display(title, lformat("~A", msg)) ; fail
  }

  def print_info[A,B](lbl:A, msg:B) :Unit = DialogFct.display("Display", lformat("~A~2%~A", lbl, msg))

  def print_titled_info[A,B](title : String, lbl:A, msg:B) :Unit = DialogFct.display(title, lformat("~A~2%~A", lbl, msg))

  def print_titled_info_html[A,B](title : String, lbl:A, msg:B) :Unit = DialogFct.display(title, lformat("<HTML><PRE>~%~A~2%~A~%</PRE></HTML>~%", lbl, msg))

  def print_info_fail[A,B](lbl:A, msg:B):Unit = { print_info(lbl, msg); fail}

  def print_info_anyfail[A,B](lbl:A, msg:B):Nothing = { print_info(lbl, msg); fail }

     //prints a warning
   def print_warning_fail[A](str:A):Unit = { print_info("", str); fail }

   def print_warning_anyfail[A](str:A):Nothing = { print_info("", str); fail }

   // Prints to standard output, not to a dialog, and then fails.
   def kivdebug(str:String):Nothing = { println(str); fail }

   // Without an open window the label goes to the console, otherwise to a warning dialog.
   def break(lbl:String):Unit = lbl match {
    case _ if "" == DialogFct.currentwindow => { println(lbl); fail }
    case _ => {DialogFct.warn(lbl); fail }
  }

   // Same dispatch as break, typed Nothing.
   def breakany(lbl:String):Nothing = lbl match {
    case _ if "" == DialogFct.currentwindow => { println(lbl); fail }
    case _ => {  DialogFct.warn(lbl); fail }
  }

   // Evaluates the alternatives in order until one does not fail.
   def orl[T](x1 : => T, x2 : => T) : T =
    // Both arguments are by-name, so x2 runs only if x1 throws Failure. Any other exception from
    // x1 propagates.
    try { x1 }
    catch { case Failure => x2 }
  def fail : Nothing = throw Failure
  /**
   * The larger overloads nest to the right, so alternatives are tried left to right. A Failure
   * from the last one propagates.
   */
  def orl[T](x1 : => T, x2 : => T, x3 : => T) : T = orl(x1, orl(x2, x3))
  def orl[T](x1: => T, x2 : => T, x3 : => T, x4 : => T) : T = orl(x1, orl(x2, x3, x4))
  def orl[T](x1: => T, x2 : => T, x3 : => T, x4 : => T, x5 : => T) : T = orl(x1, orl(x2, x3, x4, x5))
  def orl[T](x1: => T, x2 : => T, x3 : => T, x4 : => T, x5 : => T, x6 : => T) : T = orl(x1, orl(x2, x3, x4, x5, x6))
  def orl[T](x1: => T, x2 : => T, x3 : => T, x4 : => T, x5 : => T, x6 : => T, x7 : => T) : T = orl(x1, orl(x2, x3, x4, x5, x6, x7))
  def orl[T](x1: => T, x2 : => T, x3 : => T, x4 : => T, x5 : => T, x6 : => T, x7 : => T, x8 : => T) : T = orl(x1, orl(x2, x3, x4, x5, x6, x7, x8))
  def orl[T](x1: => T, x2 : => T, x3 : => T, x4 : => T, x5 : => T, x6 : => T, x7 : => T, x8 : => T, x9 : => T) : T = orl(x1, orl(x2, x3, x4, x5, x6, x7, x8, x9))
  def orl[T](x1: => T, x2 : => T, x3 : => T, x4 : => T, x5 : => T, x6 : => T, x7 : => T, x8 : => T, x9 : => T, x10 : => T) : T = orl(x1, orl(x2, x3, x4, x5, x6, x7, x8, x9, x10))
  def orl[T](x1: => T, x2 : => T, x3 : => T, x4 : => T, x5 : => T, x6 : => T, x7 : => T, x8 : => T, x9 : => T, x10 : => T, x11 : => T) : T = orl(x1, orl(x2, x3, x4, x5, x6, x7, x8, x9, x10, x11))
  def orl[T](x1: => T, x2 : => T, x3 : => T, x4 : => T, x5 : => T, x6 : => T, x7 : => T, x8 : => T, x9 : => T, x10 : => T, x11 : => T, x12 : => T) : T = orl(x1, orl(x2, x3, x4, x5, x6, x7, x8, x9, x10, x11, x12))

  /**
   * Indexing is 1-based: get(1, List(a,b)) is a. An index of 0 or greater than the size throws a
   * Typeerror.
   */
  def get[A](n0:Int, li0:List[A]) : A = {
    if (n0 < 1 || n0 > li0.size) throw Typeerror(List(n0+" is not a number between 1 and the length "+li0.length+" of the list.", "Type error in 1-based 'get' operation on lists."))
    else li0(n0 - 1)
  }
  
  def set[A](n0:Int, newval:A, li0:List[A]) : List[A] = {
    if (n0 < 1 || n0 > li0.size) throw Typeerror(List(n0+" is not a number between 1 and the length "+li0.length+" of the list.", "Type error in 1-based 'set' operation on lists."))
    else {
      // Copies the elements before position n and puts newval in front of the original tail. For
      // example, st(2, List(a,b,c)) gives a :: st(1, List(b,c)), which is a :: b-replaced ::
      // List(c).
      def st(n:Int, li:List[A]) : List[A] = {
        if (li.isEmpty || n == 0) throw Typeerror(List(n0+" is not a number between 1 and the length "+li0.length+" of the list.", "Type error in 1-based 'set' operation on lists."))
        else if (n==1) newval::li.tail else li.head :: st(n - 1, li.tail)
      }
      st(n0, li0)
    }
  }
}
