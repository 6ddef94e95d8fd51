package kiv.gui

import java.awt.image.BufferedImage
import java.awt.{Color, Font}
import java.io.{BufferedReader, FileOutputStream, IOException, InputStream, InputStreamReader, OutputStreamWriter, PrintStream, PrintWriter}
import java.nio.charset.StandardCharsets

import javax.imageio.ImageIO
import kiv.command.{Applyrulecmdparam, Beginproofcmdparam}
import kiv.communication._
import kiv.graph.DevGraphUpdate
import kiv.project.{Devgraph, Devunit, Modulename, Specname, Unitstatus}

/**
 * The user interface in a terminal: the user's choices are typed lines read from in, messages,
 * goals, proof trees and the project's status are written to out.
 *
 * A choice is typed as its number (as listed, counting from 1) or its text (or an unambiguous
 * beginning of it); several choices are separated by blanks or commas, "all" takes all of them.
 * An empty line takes the default (shown in brackets) or, where there is none, cancels; the line
 * ":cancel" always cancels. A line ending with a backslash continues on the next line.
 *
 * The development graph is also sent, as lines of text, to the viewer program (viewercmd), which
 * is started when the graph is shown for the first time: "graph PROJECT", one line per unit
 * ("spec NAME STATUS USED..." or "module NAME STATUS EXPORT IMPORT"), "end"; and "show PROJECT".
 */
class ConsoleDialog(in: InputStream, out: PrintStream, viewercmd: Option[String]) extends JKIVDialogInterface {

  private val reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))

  /** Reads after the end of the input; each is answered with a cancel, too many end the program. */
  private var eofreads = 0

  /** The graph of each project, as last sent. */
  private var graphs: Map[String, Devgraph] = Map()

  private var viewer: Option[PrintWriter] = None
  private var viewerfailed = false

  // ------------------------------------------------------------------ reading

  /** A line typed after the prompt (continued over lines ending with a backslash); None at the end of the input. */
  private def read_line(prompt: String): Option[String] = {
    out.print(prompt + "> ")
    out.flush()
    var line = reader.readLine()
    if (line == null) {
      out.println()
      eofreads += 1
      if (eofreads > 100) {
        out.println("The input has ended.")
        sys.exit(1)
      }
      return None
    }
    while (line.endsWith("\\")) {
      val next = reader.readLine()
      line = line.dropRight(1) + (if (next == null) "" else "\n" + next)
    }
    Some(line.trim)
  }

  private def cancelp(line: String): Boolean = line == ":cancel"

  private def print_choices(title: String, label: String, choices: List[String]): Unit = {
    out.println("== " + title + " ==")
    if (label != "") out.println(label)
    choices.zipWithIndex.foreach { case (choice, i) =>
      out.println(f"${i + 1}%4d  " + choice.replace("\n", "\n      "))
    }
  }

  /** The position of the choice that the word names: its number, its text or a unique beginning of it. */
  private def choice_pos(word: String, choices: List[String]): Option[Int] =
    word.toIntOption match {
      case Some(n) => if (n >= 1 && n <= choices.length) Some(n - 1) else None
      case None =>
        val exact = choices.indexWhere(_.equalsIgnoreCase(word))
        if (exact >= 0) Some(exact)
        else choices.zipWithIndex.filter(_._1.toLowerCase.startsWith(word.toLowerCase)) match {
          case List((_, pos)) => Some(pos)
          case _ => None
        }
    }

  def select(title: String, label: String, choices: List[String], multiple: Boolean): List[Int] = {
    print_choices(title, label, choices)
    while (true) {
      read_line(if (multiple) "numbers" else "number") match {
        case None => return Nil
        case Some(line) if line == "" || cancelp(line) => return Nil
        case Some("all") if multiple => return choices.indices.toList
        case Some(line) =>
          // choices separated by commas (a choice's text may hold blanks), else by blanks
          val texts = line.split(",").toList.map(_.trim).filter(_ != "")
          val words = if (!multiple) List(line)
                      else if (texts.forall(choice_pos(_, choices).isDefined)) texts
                      else line.split("[ ,]+").toList.filter(_ != "")
          val poss = words.map(choice_pos(_, choices))
          if (poss.forall(_.isDefined)) return poss.flatten.distinct
          out.println("Type " + (if (multiple) "numbers between" else "a number between") + " 1 and " +
            choices.length + ", or :cancel.")
      }
    }
    Nil
  }

  def select_or_input(title: String, label: String, choices: List[String], default: String,
                      editablep: Boolean): Option[Either[Int, String]] = {
    print_choices(title, label, choices)
    out.println("Type a number" + (if (editablep) " (or =NUMBER to edit that choice)" else "") +
      ", or a text (=TEXT for a text that looks like a number).")
    while (true) {
      read_line(if (default == "") "choice" else "choice [" + default + "]") match {
        case None => return None
        case Some(line) if cancelp(line) => return None
        case Some("") => return if (default == "") None else Some(Right(default))
        case Some(line) if line.startsWith("=") =>
          val text = line.drop(1)
          (if (text.toIntOption.isDefined) choice_pos(text, choices) else None) match {
            case Some(pos) if editablep =>
              return read_input(title, "Edit the choice.", choices(pos)).map(Right(_))
            case _ => return Some(Right(text))
          }
        case Some(line) =>
          line.toIntOption match {
            case Some(_) =>
              choice_pos(line, choices) match {
                case Some(pos) => return Some(Left(pos))
                case None => out.println("Type a number between 1 and " + choices.length + ".")
              }
            case None => return Some(Right(line))
          }
      }
    }
    None
  }

  def read_input(title: String, label: String, default: String): Option[String] = {
    out.println("== " + title + " ==")
    if (label != "") out.println(label)
    if (default.contains("\n")) out.println("Default:\n" + default)
    read_line(if (default == "" || default.contains("\n")) "input" else "input [" + default + "]") match {
      case None => None
      case Some(line) if cancelp(line) => None
      case Some("") => Some(default)
      case Some(line) => Some(line)
    }
  }

  def confirm(text: String): Boolean = confirm_or_cancel(text, false).getOrElse(false)

  def confirm_or_cancel(text: String): Option[Boolean] = confirm_or_cancel(text, true)

  private def confirm_or_cancel(text: String, cancelablep: Boolean): Option[Boolean] = {
    out.println(text)
    while (true) {
      read_line(if (cancelablep) "yes/no/cancel" else "yes/no") match {
        case None => return None
        case Some(line) => line.toLowerCase match {
          case "y" | "yes" => return Some(true)
          case "n" | "no" => return Some(false)
          case "c" | "cancel" | ":cancel" if cancelablep => return None
          case _ =>
        }
      }
    }
    None
  }

  // ------------------------------------------------------------------ messages

  def jkiv_send_scala(event: JKIVEvent): Unit = event match {
    case ShowTreeSequentEvent(name, id, comm, sequent) => show_sequent(name, comm, sequent)
    case ShowNewSequentEvent(name, id, _, sequent, comm, _, _, _) => show_sequent(name, comm, sequent)
    case info: TreeNodeInfoEvent => nodeinfos += (info.id -> info)
    case ShowProofPopupEvent(id) => show_popup(id)
    // selection rectangles, node menus and the like have no place in a terminal
    case _ =>
  }

  /** The last node info of each tree window: what its selected node allows. */
  private var nodeinfos: Map[Int, TreeNodeInfoEvent] = Map()

  /** The commands for the selected node of tree window id. */
  private def show_popup(id: Int): Unit =
    for (info <- nodeinfos.get(id); tinfo <- PaintTree.find_treeinfo_bag(id) if tinfo.support.lastpos != null) {
      val n = tinfo.support.lastpos._3.p_goalno
      val cmds = List("show", "view") ::: (if (info.prune) List("prune", "replay", "lemma", "save", "subtree") else Nil) :::
        (if (info.opthistory.isDefined) List("history") else Nil) ::: (if (info.ginfo) List("goalinfo") else Nil) :::
        (if (info.collapseable) List("collapse", "collapse-symbexec") else Nil)
      out.println("== Node " + n + " ==\n" + cmds.map(_ + " " + n).mkString(", ") +
        (if (info.editable_comment) ", comment " + n + " TEXT" else ""))
    }

  private def show_sequent(name: String, comm: String, sequent: Sequent): Unit = {
    out.println("== " + name + (if (comm == null || comm == "") "" else " (" + comm + ")") + " ==")
    out.println(sequent.text)
  }

  def write_status(text: String): Unit = out.println("Status: " + text)

  def write_goal_string(text: String): Unit = out.println("== Goal ==\n" + text)

  def write_command(commands: List[String]): Unit =
    if (commands.nonEmpty) out.println("Commands: " + commands.mkString(", "))

  def display(title: String, text: String): Unit = out.println("== " + title + " ==\n" + text)

  def warn(text: String): Unit = out.println("Warning: " + text)

  def window(kind: String, name: String, statefile: String): Unit = out.println("== " + kind + " " + name + " ==")

  def send_heuristics(names: List[String]): Unit = out.println("Heuristics: " + names.mkString(", "))

  // ------------------------------------------------------------------ the development graph

  private def status_name(status: Unitstatus): String = status.simpleClassName.stripPrefix("Unit").toLowerCase

  /** The unit as a line for the viewer. */
  private def unit_line(unit: Devunit): String = unit.unitname match {
    case Specname(name) => ("spec" :: name :: status_name(unit.specstatus) :: unit.specusing).mkString(" ")
    case Modulename(name) => List("module", name, status_name(unit.modstatus), unit.modexport, unit.modimport).mkString(" ")
    case other => other.pp_unitname
  }

  /** The unit as a line of the project's status. */
  private def unit_status(unit: Devunit): String = unit.unitname match {
    case Specname(name) =>
      "specification " + name + ": " + status_name(unit.specstatus) +
        (if (unit.specusing.isEmpty) "" else ", uses " + unit.specusing.mkString(", "))
    case Modulename(name) =>
      "module " + name + ": " + status_name(unit.modstatus) + ", exports " + unit.modexport + ", imports " + unit.modimport
    case other => other.pp_unitname
  }

  private def print_devgraph(dvg: Devgraph): Unit = {
    out.println("== Project " + dvg.projectname + (if (dvg.devmodified) " (changed)" else "") + " ==")
    (dvg.devspeclist ::: dvg.devmodlist).foreach(unit => out.println("  " + unit_status(unit)))
    if (dvg.devspeclist.isEmpty && dvg.devmodlist.isEmpty) out.println("  no units")
  }

  /** Sends the lines to the viewer, started at the first time; a viewer that fails is left alone. */
  private def send_viewer(lines: List[String]): Unit =
    if (viewercmd.isDefined && !viewerfailed) {
      try {
        if (viewer.isEmpty) {
          val proc = new ProcessBuilder("sh", "-c", viewercmd.get)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start()
          viewer = Some(new PrintWriter(new OutputStreamWriter(proc.getOutputStream, StandardCharsets.UTF_8)))
        }
        lines.foreach(viewer.get.println)
        viewer.get.flush()
        if (viewer.get.checkError()) throw new IOException("the viewer does not read")
      } catch {
        case e: IOException =>
          viewerfailed = true
          warn("The development graph viewer (" + viewercmd.get + ") failed: " + e.getMessage)
      }
    }

  def update_devgraph(projectname: String, dvg: Devgraph): Unit = {
    graphs += (projectname -> dvg)
    print_devgraph(dvg)
    send_viewer(("graph " + projectname) :: (dvg.devspeclist ::: dvg.devmodlist).map(unit_line) ::: List("end"))
  }

  def show_devgraph(projectname: String): Unit = {
    graphs.get(projectname) match {
      case Some(dvg) => print_devgraph(dvg)
      case None => out.println("== Project " + projectname + " ==")
    }
    send_viewer(List("show " + projectname))
  }

  def select_nodes(names: List[String], graph: DevGraphUpdate): List[String] =
    select("Select units", "Units of project " + graph.projectname + ":", names, true).map(names(_))

  // ------------------------------------------------------------------ proof trees

  /** The tree drawn in window id as lines of text, one per node: its goal number, its text, open goals marked. */
  private def tree_lines(tinfo: PTTreeinfo): List[String] = {
    def lines(node: PTNode, depth: Int): List[String] = {
      val text = try PaintTree.get_short_comment(node, tinfo.params) catch { case _: Exception => node.text }
      val mark = if (node.collapsed) " ..." else if (node.sub_t.isEmpty && !node.closed) " (open)" else ""
      val comment = if (node.comment == null || node.comment == "" || node.comment == text) "" else " -- " + node.comment
      (("  " * depth) + "[" + node.p_goalno + "] " + (if (text == null) "" else text) + mark + comment) ::
        node.sub_t.flatMap(lines(_, depth + 1))
    }
    if (tinfo == null || tinfo.support == null || tinfo.support.nodes == null) Nil
    else lines(tinfo.support.nodes, 0)
  }

  def send_tree(treedata: TreeData): Unit = {
    out.println("== Proof tree " + treedata.id + ": " + treedata.title + (if (treedata.closed) " (closed)" else "") + " ==")
    tree_lines(treedata.tinfo).foreach(out.println)
    if (treedata.dowait) out.println(tree_help)
  }

  def tree_close(id: Int): Unit = ()

  def tree_hide(id: Int): Unit = ()

  def tree_open(id: Int): Unit = PaintTree.find_treeinfo_bag(id).foreach { tinfo =>
    out.println("== Proof tree " + id + ": " + tinfo.params.title + " ==")
    tree_lines(tinfo).foreach(out.println)
  }

  def rename_tree_window(id: Int, title: String): Unit = ()

  /** A text drawn right of a node (see PaintTree.draw_text_right_to_node) names the node. */
  def draw_string(id: Int, x: Int, y: Int, text: String): Unit = {
    val node = PaintTree.find_treeinfo_bag(id).flatMap(tinfo => Option(PTTreeinfo.find_node(x - tinfo.params.nodewidth - 2,
      y - tinfo.params.nodeheight / 2 - 4, tinfo.params, tinfo.support)))
    out.println("Proof tree " + id + node.map(pos => ", node " + pos._3.p_goalno).getOrElse("") + ": " + text)
  }

  def focus_tree(id: Int, x: Int, y: Int): Unit = ()

  /** Saves the text of the tree as a picture (PNG). */
  def export_tree(id: Int, filename: String): Unit = {
    val lines = PaintTree.find_treeinfo_bag(id).map(tree_lines).getOrElse(Nil)
    val font = new Font(Font.MONOSPACED, Font.PLAIN, 12)
    val width = 20 + 8 * (if (lines.isEmpty) 1 else lines.map(_.length).max)
    val height = 20 + 16 * lines.length
    val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.setColor(Color.WHITE)
    g.fillRect(0, 0, width, height)
    g.setColor(Color.BLACK)
    g.setFont(font)
    lines.zipWithIndex.foreach { case (line, i) => g.drawString(line, 10, 24 + 16 * i) }
    g.dispose()
    try { val stream = new FileOutputStream(filename); try ImageIO.write(image, "png", stream) finally stream.close() }
    catch { case e: IOException => warn("The tree can't be saved in " + filename + ": " + e.getMessage); throw kiv.util.Failure }
  }

  /** Selects node goalno of tree window id and (with showp) shows its sequent; false if there is no such node. */
  private def select_node(id: Int, goalno: Int, showp: Boolean = true): Boolean =
    PaintTree.find_treeinfo_bag(id) match {
      case Some(tinfo) if tinfo.support != null =>
        tinfo.support.poslist.find(_._3.p_goalno == goalno) match {
          case Some(pos) if showp => PTTreeinfo.print_ext_sequent(tinfo, pos._1, pos._2, pos); true
          case Some(pos) => PTTreeinfo.print_nosequent(tinfo, pos._1 + 1, pos._2 + 1); true
          case None => false
        }
      case _ => false
    }

  /**
   * Runs the command of tree window id that the text stands for, if it is one that only looks at
   * the tree: "show N" (node N's sequent), "view N" (in a window of its own), "history N" (its
   * rule step), "goalinfo N", "popup N" (the commands for the node), "collapse N" and
   * "collapse-symbexec N" (collapse or expand the branches above it, resp. its symbolic execution),
   * "comment N TEXT", "mark" (marks the nodes of rules chosen from a list), "mark RULE, ...",
   * "subtree N" (draws its subtree as a tree of its own), "open" (shows the tree again) and
   * "export FILE" (saves the drawing as a picture). False if the text is no such command.
   */
  private def tree_view_command(id: Int, text: String): Boolean = {
    def at(n: String, showp: Boolean)(action: PTTreeinfo => Unit): Unit =
      if (n.toIntOption.exists(select_node(id, _, showp))) action(PaintTree.find_treeinfo(id))
      else out.println("Tree " + id + " has no node " + n + ".")
    val words = text.split("\\s+").toList
    if (PaintTree.find_treeinfo_bag(id).isEmpty && List("show", "view", "history", "goalinfo", "popup", "collapse",
      "collapse-symbexec", "comment", "mark", "subtree", "open", "export", "prune", "replay", "lemma", "save").contains(words.head)) {
      out.println("No proof tree is shown here (the command tree shows the current proof's tree).")
      return true
    }
    words match {
      case List("show", n) => at(n, true)(_ => ())
      case List("prune" | "replay" | "lemma" | "save", n) if !n.toIntOption.exists(select_node(id, _, false)) =>
        out.println("Tree " + id + " has no node " + n + ".")
      case List("view", n) => at(n, false)(_.tree_view_sequent(true))
      case List("history", n) => at(n, false) { tinfo =>
        if (nodeinfos.get(id).exists(_.opthistory.isEmpty)) out.println("Node " + n + " has no rule step.") else tinfo.tree_show_history() }
      case List("goalinfo", n) => at(n, false) { tinfo =>
        if (nodeinfos.get(id).exists(!_.ginfo)) out.println("Node " + n + " has no goal info.") else tinfo.tree_show_goalinfo() }
      case List("popup", n) => at(n, false)(_.request_popup())
      case List("collapse", n) => at(n, false)(_ => PaintTree.tree_collapse(id))
      case List("collapse-symbexec", n) => at(n, false)(_ => PaintTree.tree_collapse_symbexec(id))
      case "comment" :: n :: comment =>
        at(n, false) { _ => PaintTree.update_tree_comment(id, n.toInt, comment.mkString(" ")); tree_open(id) }
      case List("mark") => try PaintTree.select_and_mark_rules_tree(id) catch { case kiv.util.Failure => }
      case "mark" :: _ =>
        PaintTree.mark_rules_tree_id(text.trim.drop("mark".length).split(",").toList.map(_.trim).filter(_ != ""), id)
      case List("subtree", n) =>
        PaintTree._show_local_simprules_ = true // drawn without goalinfos: no premise is hidden as a local simplifier rule
        at(n, false)(tinfo => PaintTree.paint_a_tree(PaintTree.tree_select(tinfo.tree, tinfo.support.lastpos._3.treepos),
          tinfo.params.title + ", node " + n))
      case List("open") => PaintTree.open_tree(id)
      case List("export", file) if PaintTree.find_treeinfo_bag(id).isDefined =>
        try { export_tree(id, file); out.println("Tree " + id + " is saved in " + file + ".") } catch { case kiv.util.Failure => }
      case _ => return false
    }
    true
  }

  /**
   * The command that the text stands for in tree window id: "quit", "continue", "prune N",
   * "replay N", "lemma N", "save N" (N selects node N first; without N the selected node is taken),
   * and the commands outside of trees: "exit", "work SPEC", "work module MODULE", "add-lemmas SPEC"
   * (the new theorems of its sequents file), "begin LEMMA" (a new proof), "continue LEMMA", "rule RULE" (applies the rule to the current goal), "replay-all"
   * (with "invalid": only the invalid proofs), "update", "close", "save-close", "fix", "heuristics" (chosen
   * from a list) or "heuristics NAME, NAME ..." (heuristics or heuristic sets, separated by commas),
   * "enable-heuristics", "disable-heuristics", "continue-heuristics" (switches them on if they are off, else off), "reload" (a unit chosen from a list, with the units that use it),
   * "html-proof", "html-unit", "html-all", "html-statistics", "html-symbols" (HTML pages of proofs, the current unit, the
   * theorem bases, the statistics, the symbols), "latex-spec", "latex-base", "latex-proof" (LaTeX files), "statistics".
   * "check-proofs", "delete-proofs", "invalidate-proofs", "delete-lemmas", "make-lemma" (of the current goal),
   * "apply-heuristics", "view-feature", "add-feature", "delete-feature", "lemma-dependency" (the lemmas each proof
   * uses), "lemma-variants LEMMA TYPE" (TYPE: Reduce, CNF or CritPair), "show-forward", "add-forward",
   * "delete-forward" and the same with "-local-" (forward rules local to the proof), the same for "cut".
   * "counterexample" (searches a counterexample for the current goal), "context left|right N [PATH], ..." (the
   * context menu of formula N of the side of the current goal, or of the expression at the path in it, or of
   * several formulas).
   * "add-specs", "add-modules" (units of another project, chosen from lists), "check-units" (whether
   * the units' files have changed), "reload-this-unit", "reload-current-unit",
   * "reload-module", "reload-spec", "reload-specs" (a changed unit read again, its theorem base
   * checked), "discard-units" (the chosen units left), "exit-all" (the prover left without saving),
   * "drop-proof" (the current proof discarded without asking).
   * "tree" (shows the current proof's tree and reads a command in its window), "tree-lemma" (makes a lemma of the
   * node chosen in the current proof's tree).
   * None if the text is no command.
   */
  def parse_command(text: String, id: Int): Option[CosiCommand] = {
    val words = text.split("\\s+").toList.filter(_ != "")
    def at_node(cmd: CosiCommand, args: List[String]): Option[CosiCommand] = args match {
      case Nil => Some(cmd)
      case List(n) if n.toIntOption.exists(select_node(id, _)) => Some(cmd)
      case _ => None
    }
    words match {
      case List("quit" | "q") => Some(TreeQuitCommand(id))
      case List("continue" | "c") => Some(TreeContinueCommand(id))
      case "prune" :: args => at_node(PruneTreeCommand(id), args)
      case "replay" :: args => at_node(ReplayTreeCommand(id), args)
      case "lemma" :: args => at_node(MakeLemmaCommand(id), args)
      case "save" :: args => at_node(SavePruneViewTreeCommand(id), args)
      case List("exit") => Some(ExitKIVCommand())
      case List("work") => Some(WorkOnUnitCommand(None))
      case List("work", name) => Some(WorkOnUnitCommand(Specname(name)))
      case List("work", "module", name) => Some(WorkOnUnitCommand(Modulename(name)))
      case List("replay-all") => Some(ReplayAllProofsCommand(false, false))
      case List("replay-all", "invalid") => Some(ReplayAllProofsCommand(true, false))
      case List("add-lemmas", name) => Some(AddTheoremUnitCommand(Specname(name)))
      case List("begin", name) => Some(ContinueProofArgCommand(Beginproofcmdparam(name, false, false, false, None)))
      case List("continue", name) => Some(ContinueProofArgCommand(Beginproofcmdparam(name, true, false, false, None)))
      case "rule" :: rule if rule.nonEmpty =>
        Some(ApplyRuleArgCommand(Applyrulecmdparam(false, rule.mkString(" "), kiv.rule.Emptyarg, "", kiv.rule.Notestres)))
      case List("update") => Some(UpdateProofCommand())
      case List("close") => Some(CloseProofCommand(false))
      case List("save-close") => Some(CloseProofCommand(true))
      case List("fix") => Some(FixProjectCommand())
      case List(entry @ ("add-specs" | "add-modules" | "check-units" | "reload-this-unit" |
                         "reload-current-unit" | "reload-module" | "reload-spec" | "reload-specs" |
                         "discard-units" | "exit-all" | "drop-proof")) => Some(MenuEntryCommand(entry))
      case List("heuristics") => Some(HeuristicsCommand(None))
      case "heuristics" :: _ =>
        Some(HeuristicsCommand(Some(text.trim.drop("heuristics".length).split(",").toList.map(_.trim).filter(_ != ""))))
      case List("enable-heuristics") => Some(EnableHeuristicsCommand())
      case List("disable-heuristics") => Some(DisableHeuristicsCommand())
      case List("continue-heuristics") => Some(ContinueHeuristicsCommand())
      case List(w @ ("reload" | "html-proof" | "html-unit" | "html-all" | "html-statistics" | "html-symbols" | "latex-spec" |
                     "latex-base" | "latex-proof" | "statistics" | "check-proofs" | "delete-proofs" | "invalidate-proofs" |
                     "make-lemma" | "apply-heuristics" | "view-feature" | "add-feature" | "delete-feature" | "lemma-dependency" |
                     "show-forward" | "add-forward" | "delete-forward" | "show-local-forward" | "add-local-forward" |
                     "delete-local-forward" | "show-cut" | "add-cut" | "delete-cut" | "show-local-cut" | "add-local-cut" |
                     "delete-local-cut" | "counterexample" | "tree" | "tree-lemma")) => Some(MenuEntryCommand(w))
      case List("delete-lemmas") => Some(DeleteTheoremsCommand(None))
      case List("lemma-variants", name, vtype) if List("Reduce", "CNF", "CritPair").contains(vtype) =>
        Some(LemmaVariantsCommand(name, vtype))
      case "context" :: _ =>
        val places = text.trim.drop("context".length).split(",").toList.map(_.trim.split("\\s+").toList)
        val paths = places.map {
          case side :: n :: path if (side == "left" || side == "right") && (n :: path).forall(_.toIntOption.isDefined) =>
            Some((if (side == "left") 0 else 1) :: 0 :: (n.toInt - 1) :: path.map(_.toInt))
          case _ => None
        }
        if (paths.forall(_.isDefined)) Some(ContextMenuCommand(paths.flatten)) else None
      case _ => None
    }
  }

  private val tree_help = "Tree commands: show N, prune N, replay N, lemma N, save N, continue, quit, view N, history N, " +
    "goalinfo N, popup N, collapse N, collapse-symbexec N, comment N TEXT, mark [RULE, ...], subtree N, open, export FILE"

  private val command_help = "Commands: work SPEC, work module MODULE, add-lemmas SPEC, begin LEMMA, continue LEMMA, rule RULE, " +
    "replay-all [invalid], update, close, save-close, fix, heuristics [NAME, ...], enable-heuristics, disable-heuristics, " +
    "continue-heuristics, reload, html-proof, html-unit, html-all, html-statistics, html-symbols, latex-spec, latex-base, " +
    "latex-proof, statistics, check-proofs, delete-proofs, invalidate-proofs, delete-lemmas, make-lemma, apply-heuristics, " +
    "view-feature, add-feature, delete-feature, lemma-dependency, lemma-variants LEMMA Reduce|CNF|CritPair, " +
    "[show-|add-|delete-][local-]forward, [show-|add-|delete-][local-]cut, counterexample, context left|right N [PATH] [, ...], " +
    "add-specs, add-modules, check-units, reload-this-unit, reload-current-unit, reload-module, reload-spec, reload-specs, " +
    "discard-units, drop-proof, exit-all, tree, tree-lemma, exit"

  /** Reads the next command for tree window id (0: a command outside of trees). */
  def read_tree_command(id: Int): CosiCommand = {
    while (true) {
      read_line(if (id == 0) "command" else "tree " + id) match {
        // at the end of the input the prover exits; a tree window is left
        case None => return if (id == 0) ExitKIVCommand() else TreeQuitCommand(id)
        case Some(line) if cancelp(line) => return TreeQuitCommand(id)
        case Some("") =>
        case Some(line) =>
          if (!tree_view_command(id, line)) parse_command(line, id) match {
            case Some(cmd) => return cmd
            case None => out.println(if (id == 0) command_help else tree_help)
          }
      }
    }
    TreeQuitCommand(id)
  }
}
