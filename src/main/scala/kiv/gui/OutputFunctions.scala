package kiv.gui

import kiv.communication.CosiCommand
import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.proof.Seq
import kiv.util.{Failure, ListFct, Structuredmessage}

/**
 * Output to the user and selections from lists. Positions that are returned count from 1.
 */
object OutputFunctions {

  /** Lets the user choose one of the names; returns its position and the name. Cancelling fails. */
  def print_buttonlist(title: String, label: String, names: List[String]): (Int, String) =
    DialogFactory.getInstance().select(title, label, names, false) match {
      case pos :: _ => (pos + 1, names(pos))
      case Nil => throw Failure
    }

  /** Like print_buttonlist, returning the chosen name only. */
  def print_buttonlist_alt(title: String, label: String, names: List[String]): String =
    print_buttonlist(title, label, names)._2

  /** Lets the user choose one of the named values and returns it. */
  def print_buttonlist_2[T](title: String, label: String, buttons: List[(String, T)]): T =
    buttons(print_buttonlist(title, label, buttons.map(_._1))._1 - 1)._2

  /** Lets the user choose any number of the names; returns their positions and the names. */
  def print_multichoice_list(label: String, names: List[String]): (List[Int], List[String]) = {
    val poss = DialogFactory.getInstance().select("Select", label, names, true).distinct.sorted
    (poss.map(_ + 1), poss.map(names(_)))
  }

  def get_selections(label: String, names: List[String]): List[String] =
    print_multichoice_list(label, names)._2

  /**
   * Lets the user choose one of the extra entries premenu or of the names; returns the position
   * among both (the extra entries first) and the chosen text.
   */
  def read_name2(title: String, label: String, premenu: List[String], names: List[String]): (Int, String) =
    print_buttonlist(title, label, premenu ::: names)

  /** Lets the user choose one of the pairs of formula positions of the sequent. */
  def read_execute_fmas[A](title: String, seq: Seq, posses: List[(A, A)]): (A, A) = {
    val label = Prettyprint.lformat("Select the formulas of~2%~A", seq)
    posses(print_buttonlist(title, label, posses.map(pos => Prettyprint.lformat("~A and ~A", pos._1, pos._2)))._1 - 1)
  }

  /** The formulas, printed, for a selection. */
  def format_fmas(fmas: List[Expr]): List[String] = fmas.map(fma => Prettyprint.xpp(fma))

  /** Shows the messages, sorted by their type. */
  def display_smessages(title: String, msgs: List[Structuredmessage]): Unit =
    DialogFct.display(title, ListFct.sort_smessages(msgs).map(msg =>
      Prettyprint.lformat("~A: ~A~{~%   ~A~}", msg.smstype, msg.smsmainmessage, msg.smsmessages)).mkString("\n"))

  /** Reads the commands of tree window id until one that test accepts, which is returned. */
  def read_tree_command_until(id: Int, test: CosiCommand => Boolean): CosiCommand = {
    var cmd = DialogFactory.getInstance().read_tree_command(id)
    while (!test(cmd)) cmd = DialogFactory.getInstance().read_tree_command(id)
    cmd
  }

  /** The directory of the current project (the current directory). */
  def get_projectdir: String = kiv.fileio.file.pwd()

  /** Shows the current project's directory in the status line. */
  def write_projectdir(): Unit = DialogFct.write_status(Prettyprint.lformat("Project ~A", get_projectdir))

  /** Shows the current project's name and directory in the status line. */
  def write_projectdir_plus(devinfo: Devinfo): Unit =
    DialogFct.write_status(Prettyprint.lformat("Project ~A in ~A", devinfo.projectname, get_projectdir))
}
