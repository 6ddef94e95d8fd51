package kiv.project

import scala.annotation.tailrec

import kiv.util.Basicfuns._
import kiv.util.StringFct._
import kiv.gui.OutputFunctions
import kiv.printer.Prettyprint._

/* An enter proved state command may give rise to several error messages, one
for each selected unit. Instead of showing them one after another with print_info,
the eps messages are collected in a message list. If there is only one eps message,
it is shown directly; otherwise a list of buttons, one for each failed unit,
lets the user view the reasons. */
object Provedstate {

  def handle_eps_message(howmany : Int, mess : List[(Unitname,List[String])]) {
    orl({
      // A single unit with no messages ends silently; the fail is absorbed by the empty orl
      // branch.
      if(mess.isEmpty && howmany<2) fail
      // With several units and no failures, only a summary success notice is shown.
      if(mess.isEmpty)print_info_fail("Enter proved state","Successful for all selected units.")
      val cmess = mess.map(x=>(x._1,x._2.mkString("\n")))
      if(1==cmess.length) print_info_fail(lformat(
       "Enter proved state ~A", cmess.head._1.pp_unitname), cmess.head._2)
      val buts  = cmess.map(x=> lformat("~A (~A ...)",
                         x._1.pp_unitname, substring(x._2,1,40)))
      handle_eps_messages_loop(cmess,buts)
    }, {})
  }

  @tailrec
  def handle_eps_messages_loop[A, B](cmess : List[(A, B)], buts : List[String]) : Nothing = {
     val res = OutputFunctions.print_buttonlist(
        "Enter Proved State",
        lformat("Enter proved state failed for the following units.~%~\n"+
         "                          Select a button to view the reason or cancel to continue."),
        buts)
     // Button numbers start at 1, so they are shifted to index the list.
     print_info("Detailed failure message",cmess(res._1 - 1)._2)
     handle_eps_messages_loop(cmess, buts)
  }
}
