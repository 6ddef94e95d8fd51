package kiv.gui

import kiv.communication.{SimpleInputValidator, StringInputValidator, TreeData}
import kiv.graph.DevGraphUpdate
import kiv.kivstate.Options
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.proof.{Goalinfo, Seq}
import kiv.signature.Currentsig
import kiv.util.{Failure, Stoperror}

/**
 * The dialogs of the prover with the user, through the registered user interface
 * (DialogFactory). A dialog that the user cancels fails (Basicfuns.fail).
 */
object DialogFct {

  private def gui: JKIVDialogInterface = DialogFactory.getInstance()

  /** The kind of main window that is open ("" if none, e.g. in a batch run). */
  var currentwindow: String = ""

  def write_status(text: String): Unit = gui.write_status(text)

  def write_goal_string(text: String): Unit = gui.write_goal_string(text)

  def write_command(commands: List[String]): Unit = gui.write_command(commands)

  def display(title: String, text: String): Unit = gui.display(title, text)

  def warn(text: String): Unit = gui.warn(text)

  def confirm(text: String): Boolean = gui.confirm(text)

  def read_confirm(text: String): Boolean = gui.confirm(text)

  /** Yes or no; cancelling fails. */
  def confirm_or_cancel(text: String): Boolean = gui.confirm_or_cancel(text) match {
    case Some(answer) => answer
    case None => throw Failure
  }

  def window(kind: String, name: String, statefile: String): Unit = {
    gui.window(kind, name, statefile)
    currentwindow = kind
  }

  def showDevgraph(projectname: String): Unit = gui.show_devgraph(projectname)

  /** Lets the user choose nodes of the graph (named by names). */
  def select_node_set(names: List[String], graph: DevGraphUpdate): List[String] =
    gui.select_nodes(names, graph)

  // ------------------------------------------------------------------ interruption

  /** Set by the user interface when the user asks to stop the running computation. */
  @volatile private var interrupted: Boolean = false

  def interrupt(): Unit = interrupted = true

  def resetInterruptFlag(): Unit = interrupted = false

  /** Stops the running computation (throws Stoperror) if the user asked for it. */
  def checkInterrupted(): Unit =
    if (interrupted) {
      interrupted = false
      throw Stoperror
    }

  /** Called by the rewriter for every rule application at the operation topop. */
  def check_stop_overflow(topop: Any): Unit = checkInterrupted()

  // ------------------------------------------------------------------ selections

  /**
   * Lets the user choose one of the buttons or type a text, which the validator turns into a
   * value; a warning of the validator must be confirmed. With editablep the text of a button can
   * be edited before it is taken.
   */
  def select_elem[T](title: String, label: String, buttons: List[(String, T)], validator: SimpleInputValidator[T],
                     editablep: Boolean): T = {
    var default = ""
    while (true) {
      gui.select_or_input(title, label, buttons.map(_._1), default, editablep) match {
        case None => throw Failure
        case Some(Left(pos)) => return buttons(pos)._2
        case Some(Right(text)) =>
          default = text
          try {
            val (value, warning) = validator.validate(text)
            if (warning == "" || confirm(warning)) return value
          } catch {
            case Failure => throw Failure
            case e: Exception => warn(e.toString)
          }
      }
    }
    throw Failure
  }

  /** Like select_elem, with a text that stands for itself. */
  def select_elem(title: String, label: String, buttons: List[(String, String)], editablep: Boolean): String =
    select_elem(title, label, buttons, new StringInputValidator, editablep)

  /** Lets the user choose any number of the named values. */
  def select_set[T](label: String, title: String, choices: List[(String, T)]): List[T] =
    gui.select(title, label, choices.map(_._1), true).map(pos => choices(pos)._2)

  /**
   * Reads a text that the validator accepts, prefilled with default; a warning of the validator
   * must be confirmed. With repeatp a rejected text is asked again, otherwise it fails.
   */
  def read_input_validate(title: String, label: String, repeatp: Boolean, validator: SimpleInputValidator[String],
                          default: Option[String]): String = {
    var text = default.getOrElse("")
    while (true) {
      gui.read_input(title, label, text) match {
        case None => throw Failure
        case Some(input) =>
          text = input
          try {
            val (value, warning) = validator.validate(input)
            if (warning == "" || confirm(warning)) return value
          } catch {
            case Failure => throw Failure
            case e: Exception =>
              warn(e.getMessage)
              if (!repeatp) throw Failure
          }
      }
    }
    throw Failure
  }

  /** Lets the user edit the sequent; the result is parsed over csig until it is a sequent. */
  def edit_seq(title: String, label: String, seq: Seq, csig: Currentsig): Seq = {
    var text = Prettyprint.xpp(seq)
    while (true) {
      gui.read_input(title, label, text) match {
        case None => throw Failure
        case Some(input) =>
          text = input
          try return Parse.parse_seq(input, Nil, csig)
          catch {
            case Failure => throw Failure
            case e: Exception => warn(e.getMessage)
          }
      }
    }
    throw Failure
  }

  def send_unit_own_heuristics_from_file(heunames: List[String]): Unit = gui.send_heuristics(heunames)

  // ------------------------------------------------------------------ proof tree windows

  /** Paints the tree in window id (0: a new window); returns the window's id. */
  def pptree(tree: PTTree, id: Int, title: String, current: Boolean, curpremno: Int,
             ginfos: List[Goalinfo], options: Options): Int =
    PaintTree.pptree(tree, id, title, current, curpremno, ginfos, options)

  def updatetree(tree: PTTree, id: Int, title: String, current: Boolean, curpremno: Int,
                 ginfos: List[Goalinfo], options: Options): Int =
    PaintTree.updatetree(tree, id, title, current, curpremno, ginfos, options)

  def close_treewin(id: Int): Unit = PaintTree.close_tree(id)

  def hide_treewin(id: Int): Unit = PaintTree.hide_tree(id)

  def close_all_treewins: Unit = PaintTree.all_treeinfoids.foreach(PaintTree.close_tree)

  def draw_text_right_to_node(id: Int, treepath: List[Int], text: String): Unit =
    PaintTree.ppl_draw_text_right_to_node(id, treepath, text)

  /** Scrolls tree window id to premise premno. */
  def focus_proof_tree(id: Int, premno: Int): Unit = {
    val point = PaintTree.focus_proof_tree(id, premno)
    if (point != null) gui.focus_tree(id, point._1, point._2)
  }

  def send_tree(treedata: TreeData): Unit = gui.send_tree(treedata)

  def tree_close(id: Int): Unit = gui.tree_close(id)

  def tree_hide(id: Int): Unit = gui.tree_hide(id)

  def tree_open(id: Int): Unit = gui.tree_open(id)

  def rename_tree_window(id: Int, title: String): Unit = gui.rename_tree_window(id, title)

  def c_draw_string(id: Int, x: Int, y: Int, text: String): Unit = gui.draw_string(id, x, y, text)

  def dialog_export_tree(id: Int, filename: String): Unit = gui.export_tree(id, filename)
}
