package kiv.gui

import kiv.communication.{CosiCommand, TreeData}
import kiv.graph.DevGraphUpdate
import kiv.project.Devgraph

/**
 * The user interface as the prover sees it. The prover's start registers the implementation with
 * DialogFactory; DialogFct, OutputFunctions and the tree painter reach it through there. Positions
 * in lists of choices count from 0.
 */
trait JKIVDialogInterface {
  /** A message that needs no answer. */
  def jkiv_send_scala(event: JKIVEvent): Unit

  def write_status(text: String): Unit
  def write_goal_string(text: String): Unit
  def write_command(commands: List[String]): Unit

  /** Shows a text in a window with the title. */
  def display(title: String, text: String): Unit
  def warn(text: String): Unit

  /** Asks a yes/no question. */
  def confirm(text: String): Boolean
  /** Asks a yes/no question that may be cancelled (None). */
  def confirm_or_cancel(text: String): Option[Boolean]

  /**
   * Lets the user choose among the choices: one of them (multiple false) or any number of them.
   * Returns the positions chosen; empty if the user cancelled.
   */
  def select(title: String, label: String, choices: List[String], multiple: Boolean): List[Int]

  /**
   * Lets the user choose one of the choices or type a text, prefilled with default; with editablep
   * a chosen choice's text can be edited before it is taken, and is then returned as a text.
   * None if the user cancelled.
   */
  def select_or_input(title: String, label: String, choices: List[String], default: String,
                      editablep: Boolean): Option[Either[Int, String]]

  /** Lets the user edit the text; None if the user cancelled. */
  def read_input(title: String, label: String, default: String): Option[String]

  /** Opens the main window of the given kind for the named project, which keeps its state in statefile. */
  def window(kind: String, name: String, statefile: String): Unit
  def show_devgraph(projectname: String): Unit
  def update_devgraph(projectname: String, dvg: Devgraph): Unit
  /** Lets the user choose nodes of the graph; returns their names. */
  def select_nodes(names: List[String], graph: DevGraphUpdate): List[String]

  def send_tree(treedata: TreeData): Unit
  def tree_close(id: Int): Unit
  def tree_hide(id: Int): Unit
  def tree_open(id: Int): Unit
  def rename_tree_window(id: Int, title: String): Unit
  def draw_string(id: Int, x: Int, y: Int, text: String): Unit
  def focus_tree(id: Int, x: Int, y: Int): Unit
  /** Saves the drawing of tree window id as a picture in the file. */
  def export_tree(id: Int, filename: String): Unit
  /** Waits for the next command that the user gives in tree window id. */
  def read_tree_command(id: Int): CosiCommand

  /** Tells the user interface the heuristics of the current unit's heuristics file. */
  def send_heuristics(names: List[String]): Unit

  /**
   * Lets the user choose proof strategies again (after a proof was reset); an interface without
   * such buttons has nothing to do.
   */
  def enable_strategy_buttons(): Unit = ()
}
